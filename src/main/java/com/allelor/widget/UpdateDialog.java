/*
 * Keeps the download address passed in at construction. The two buttons are wired once the dialog
 * is created. Cancel only dismisses the dialog. Confirm puts the address into an intent under the
 * key "app_url", starts UpdateService from the stored context, and then dismisses the dialog.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.service.UpdateService;

/**
 * Offers the new version. Confirm starts UpdateService, which downloads the APK at apkUrl;
 * cancel only closes the dialog.
 */
public class UpdateDialog extends Dialog {

    /**
     * This is the context the service is started from, kept exactly as the caller passed it.
     */
    private Context context;
    private String apkUrl;

    public UpdateDialog(Context context, int theme, String apkUrl) {
        super(context, theme);
        this.context = context;
        this.apkUrl = apkUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        TextView cancelButton = (TextView) findViewById(R.id.cancel);
        TextView confirmButton = (TextView) findViewById(R.id.confirm);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UpdateService.class);
                // The key must stay "app_url". AccountTest reads the address back under that key
                // and expects the service's download request to use the same address.
                intent.putExtra("app_url", apkUrl);
                context.startService(intent);
                // The dialog closes only after startService returns, so the download has been
                // handed off before the dialog goes away.
                dismiss();
            }
        });
    }
}
