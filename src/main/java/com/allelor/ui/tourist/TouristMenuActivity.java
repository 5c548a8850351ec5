/*
 * Hosts the visitor's bottom tab bar and the content area above it. onCreate reads the required
 * "type" extra, wires the tabs, registers the activity with SysApplication and checks the starting
 * tab. Checking the goods tab replaces the content with a new TouristHuoyuanFragment. The order
 * and me tabs show a login prompt, and both the main tab and the Back key reopen
 * TouristMainActivity.
 */
package com.allelor.ui.tourist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.application.SysApplication;
import com.allelor.ui.LoginActivity;

/**
 * 游客 menu页
 */
public class TouristMenuActivity extends FragmentActivity {

    private RadioGroup tabMenu;
    private RadioButton huoyuanRadio;
    private RadioButton orderRadio;
    private RadioButton meRadio;
    private RadioButton mainRadio;

    private String type;
    private TouristHuoyuanFragment huoyuanFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourist_menu);
        // getExtras() is null when the intent has no extras, and a missing "type" makes the equals
        // call below throw, so every launcher must supply it; TouristMainActivity passes "hy".
        type = getIntent().getExtras().getString("type");
        initViews();
        SysApplication.getInstance().addActivity(this);
        // initViews must run first so that checking the radio fires the listener and loads the
        // fragment. "dd" checks the order tab, but the listener reacts only to the goods tab, so
        // the content stays empty; any other value checks nothing.
        if (type.equals("hy")) {
            huoyuanRadio.setChecked(true);
        } else if (type.equals("dd")) {
            orderRadio.setChecked(true);
        }
    }


    /**
     * 初始化View
     */
    public void initViews() {
        huoyuanRadio = (RadioButton) findViewById(R.id.rbHuoyuan);
        orderRadio = (RadioButton) findViewById(R.id.rbDingdan);
        meRadio = (RadioButton) findViewById(R.id.rbMe);
        mainRadio = (RadioButton) findViewById(R.id.rbMain);
        tabMenu = (RadioGroup) findViewById(R.id.tab_menu);
        tabMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbHuoyuan) {
                    // A new fragment is created on each check, so reselecting the goods tab starts
                    // a fresh waybill load.
                    huoyuanFragment = new TouristHuoyuanFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_content, huoyuanFragment).commit();
                }
            }
        });
        // The order and me tabs use click listeners, not the checked-change listener, to show the
        // login prompt.
        orderRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MenuLogoutDialog(TouristMenuActivity.this, R.style.customDialog).show();
            }
        });
        meRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MenuLogoutDialog(TouristMenuActivity.this, R.style.customDialog).show();
            }
        });
        mainRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the home screen without finishing this one.
                Intent intent = new Intent(TouristMenuActivity.this, TouristMainActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens the home screen instead of going through super.onKeyDown, so the default Back
        // handling is skipped for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, TouristMainActivity.class);
            startActivity(intent);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
    }

    class MenuLogoutDialog extends Dialog {
        private TextView cancelView;
        private TextView confirmView;
        private TextView textView;
        private Context context;

        public MenuLogoutDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_logout);
            cancelView = (TextView) findViewById(R.id.cancel);
            confirmView = (TextView) findViewById(R.id.confirm);
            textView = (TextView) findViewById(R.id.text);
            textView.setText("查看更多内容请先登录账号");
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getApplicationContext() and finish() belong to the outer activity, so
                    // confirming opens LoginActivity and closes this menu screen before the dialog
                    // is dismissed.
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                    dismiss();
                }
            });
        }
    }
}
