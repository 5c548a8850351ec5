/*
 * Confirm/cancel dialog with two behaviours. When a CompleteCallback is set, confirm dismisses the
 * dialog and calls onComplete. Without one, confirm logs the user out: it stops JPush if push is
 * running, clears the "user" preferences, stops SubmitAddressService, opens LoginActivity with
 * CLEAR_TOP and finishes the host. That logout path casts context to Activity, so the dialog must
 * be created on an Activity.
 */
package com.allelor.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.allelor.R;
import com.allelor.callback.CompleteCallback;
import com.allelor.service.SubmitAddressService;
import com.allelor.ui.LoginActivity;
import com.allelor.util.PrefsUtil;

public class LogoutDialog2 extends Dialog {

    private Context context;
    private TextView confirmButton, cancelButton, messageText;
    private String message="";
    private CompleteCallback listener=null;

    public LogoutDialog2(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_logout);
        cancelButton= (TextView) findViewById(R.id.cancel);
        confirmButton= (TextView) findViewById(R.id.confirm);
        messageText= (TextView) findViewById(R.id.text);
        // The message replaces the layout text only when a callback is set; otherwise the layout's
        // own wording stays.
        if (listener!=null)
        messageText.setText(message);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null) {
                    // Dismissing before onComplete means the callback runs with the dialog already
                    // closed.
                    dismiss();
                    listener.onComplete();
                }else {
                    if (!JPushInterface.isPushStopped(context)) {
                        JPushInterface.stopPush(context);
                    }
                    // Clearing the "user" group removes the token and the other user values that
                    // the dialogs here read from preferences.
                    PrefsUtil.clear(context, "user");
                    Intent intent_submitAddress = new Intent(context, SubmitAddressService.class);
                    ((Activity) context).stopService(intent_submitAddress);

                    ((Activity) context).startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    // The dialog is dismissed before the activity finishes, so its window does not
                    // outlive the activity it belongs to.
                    dismiss();
                    ((Activity) context).finish();
                }

            }
        });


    }
}
