/*
 * Lets the user pick one of three order states with radio buttons and opens BatchSubmitActivity
 * with that choice as an int extra named "status". Confirm leaves the dialog open; only cancel
 * dismisses it.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.ui.BatchSubmitActivity;

public class ScreenOrderDialog extends Dialog {
    private Context context;
    private TextView confirmView;
    private TextView cancelView;
    private RadioGroup group;
    private int status = 0;// 默认已出价

    public ScreenOrderDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_screen_order);
        group = (RadioGroup) findViewById(R.id.rg_huokuang);
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        confirmView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
        // Maps rb_ycj to 0, rb_ddfhd to 1 and rb_ztz to 2. Any other id leaves status unchanged.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_ycj:
                        status = 0;
                        break;
                    case R.id.rb_ddfhd:
                        status = 1;
                        break;
                    case R.id.rb_ztz:
                        status = 2;
                        break;
                }
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_confirm:
                    Intent intent = new Intent(context, BatchSubmitActivity.class);
                    // The value is the last one set by the listener, so confirming with rb_ddfhd
                    // checked sends 1. If the selection never changed, 0 is sent.
                    intent.putExtra("status", status);
                    context.startActivity(intent);
                    break;
                case R.id.tv_cancel:
                    // This is the last case, so the missing break does not fall into anything.
                    dismiss();
            }
        }
    };
}
