/*
 * Shows a menu with a back icon and two rows: one opens the login-password screen
 * (UpdatePwdActivity), the other the payment-password flow (OwnerUpdatePayPwdActivity). onCreate
 * reads the user type from preferences before initViews, which uses it to pick a blue title bar
 * for "Owner" or a red bar with replaced row text for any other type.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.util.PrefsUtil;
import com.allelor.ui.UpdatePwdActivity;

public class OwnerUpdatePwdActivity extends Activity{
    private ImageView backIcon;
    private LinearLayout loginPwdLayout, payPwdLayout;
    private Context context;
    private TextView setPwdText;
    private RelativeLayout titleLayout;
    private String userType;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.ly_login_pwd:
                    // Started without a result, so this menu stays open underneath and is returned
                    // to when that screen closes.
                    Intent intent = new Intent(context, UpdatePwdActivity.class);
                    startActivity(intent);
                    break;
                case R.id.ly_pay_pwd:
                    Intent intent2 = new Intent(context, OwnerUpdatePayPwdActivity.class);
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        loginPwdLayout = (LinearLayout) findViewById(R.id.ly_login_pwd);
        payPwdLayout = (LinearLayout) findViewById(R.id.ly_pay_pwd);
        backIcon = (ImageView) findViewById(R.id.back);
        setPwdText = (TextView) findViewById(R.id.tv_set_pwd);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        backIcon.setOnClickListener(clickListener);
        loginPwdLayout.setOnClickListener(clickListener);
        payPwdLayout.setOnClickListener(clickListener);
        // context is set here, before any click can happen, because the click listener builds its
        // intents from it.
        context = this;
        if (userType.equals("Owner")) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.blue));
        } else {
            // Non-Owner users see the row relabelled with the "set payment password" text,
            // matching the titles of the payment screens.
            setPwdText.setText("设置支付密码");
            titleLayout.setBackgroundColor(getResources().getColor(R.color.red));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_update_pwd);
        userType = PrefsUtil.getString(this, "user", "user_type");
        initViews();
    }
}
