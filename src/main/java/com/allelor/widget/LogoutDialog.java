/*
 * A confirmation dialog shows a message supplied by the caller. Cancel only closes it. Confirm
 * closes it and then passes the stored position back through CancelCallback, so the caller can
 * tell which item the dialog was opened for.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.callback.CancelCallback;

public class LogoutDialog extends Dialog {
    private TextView cancelButton;
    private TextView confirmButton;
    private CancelCallback callback;
    private int position;
    private String message;
    private TextView messageText;

    /**
     * The message is held until onCreate puts it into the text view; the position is returned
     * unchanged on confirm.
     */
    public LogoutDialog(Context context, int themeResId, CancelCallback callback, int position, String message) {
        super(context, themeResId);
        this.callback=callback;
        this.position=position;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_logout);
        cancelButton= (TextView) findViewById(R.id.cancel);
        confirmButton= (TextView) findViewById(R.id.confirm);
        messageText = (TextView)findViewById(R.id.text);
        messageText.setText(message);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback acts with the
                // dialog already closing.
                dismiss();
                callback.cancel(position);
            }
        });
    }
}
