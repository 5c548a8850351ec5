/*
 * Shows the mobile-number screen, where the back arrow closes the activity and the change button
 * opens ChangeMobileActivity.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allelor.R;

public class MobileActivity extends Activity {

    private ImageView backButton;
    private Button changeMobileButton;
    private TextView mobileText;

    /**
     * One listener is shared by both buttons and picks the action by view id; any other id does
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.change_mobile:
                    // The new screen is started on top of this one, which stays on the back stack
                    // because finish is not called here.
                    Intent intent = new Intent(MobileActivity.this, ChangeMobileActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile);
        initViews();
    }

    /**
     * Looks up views from activity_mobile, so it must run after setContentView in onCreate.
     */
    private void initViews() {
        changeMobileButton = (Button) findViewById(R.id.change_mobile);
        mobileText = (TextView) findViewById(R.id.tv_mobile);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        changeMobileButton.setOnClickListener(clickListener);
    }
}
