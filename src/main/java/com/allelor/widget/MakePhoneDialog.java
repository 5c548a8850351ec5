/*
 * Shows a phone number and opens the system dialer on confirm. In mode 0 the label shows the
 * number passed in, and confirm dials it. In mode 1 the label is replaced with a fixed support
 * message, and confirm dials the "telephone" value stored in the "user" preferences. For any other
 * mode value, confirm does nothing.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

public class MakePhoneDialog extends Dialog {

    private Context context;
    private TextView cancelButton, confirmButton,phoneText;
    private String phoneNumber,telephone;
    private int mode = 0;// 0 订单货主电话，1 联系平台


    public MakePhoneDialog(Context context, int theme, String phone) {
        super(context, theme);
        this.context = context;
        this.phoneNumber = phone;
    }

    public MakePhoneDialog(Context context, int theme, String phone, int mode) {
        super(context, theme);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_make_phone);
        // Read on every onCreate, so it reflects the preferences at the time the dialog is shown.
        telephone = PrefsUtil.get(context,
                "user", "telephone");
        cancelButton = (TextView) findViewById(R.id.cancel);
        confirmButton = (TextView) findViewById(R.id.confirm);
        phoneText= (TextView) findViewById(R.id.phone_number);
        phoneText.setText(phoneNumber);
        if (mode == 1) {
            phoneText.setText("请联系客服取消");
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 0) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                .parse("tel:" + phoneNumber));
                        // NEW_TASK allows the dialer to be launched even when context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (SecurityException e) {
                        Log.e(MakePhoneDialog.class.getSimpleName(), "没有拨打电话权限");
                        ToastDialog.show3(context, "提示", "没有拨打电话权限");
                    }
                } else if (mode == 1) {
                   phoneText.setText("请联系客服取消");
                    try {
                        // In this mode the dialled number is the stored telephone value, not the
                        // one given to the constructor.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                .parse("tel:" + telephone));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (SecurityException e) {
                        Log.e(MakePhoneDialog.class.getSimpleName(), "没有拨打电话权限");
                        ToastDialog.show3(context, "提示", "没有拨打电话权限");
                    }
                }
            }
        });


    }
}
