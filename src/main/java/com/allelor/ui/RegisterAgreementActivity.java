/*
 * Shows a registration agreement whose background colour and texts depend on the "user_type" extra
 * passed in the starting intent.
 */
package com.allelor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelor.R;

public class RegisterAgreementActivity extends Activity {

    private ImageView backButton;
    private RelativeLayout rootLayout;
    private TextView agreementText;
    private TextView topText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_agreement);
        // The starting intent is expected to carry a user_type string extra, read here before any
        // view is set up.
        Bundle bundle = getIntent().getExtras();
        String user_type = bundle.getString("user_type");
        rootLayout = (RelativeLayout) findViewById(R.id.rl_bg);
        topText = (TextView) findViewById(R.id.xy_top);
        agreementText = (TextView) findViewById(R.id.zcxy);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Type "1" gets the blue background with the hz strings, and "2" the red background with
        // the sj strings. Any other value keeps the layout's own background and texts.
        if (user_type.equals("1")) {
            rootLayout.setBackgroundResource(R.color.blue);
            topText.setText(R.string.xy_hz_top);
            agreementText.setText(R.string.zcxy_hz);
        } else if (user_type.equals("2")) {
            rootLayout.setBackgroundResource(R.color.red);
            topText.setText(R.string.xy_sj_top);
            agreementText.setText(R.string.zcxy_sj);
        }
    }
}
