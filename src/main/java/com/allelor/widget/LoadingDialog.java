package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.allelor.R;

/**
 * Busy indicator shown while a request runs; the caller dismisses it when the reply arrives.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
    }
}
