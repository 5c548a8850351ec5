/*
 * Shows a dialog anchored at the top of the screen for choosing a start and an end place, seeded
 * from the "qi" and "zhong" extras of the launching intent. Tapping either field opens
 * CheckProvinceActivity, and its province, city and district extras fill that field's text and
 * stored values. Confirm returns both texts and the chosen provinces and cities with RESULT_OK
 * (-1), while cancel closes without a result.
 */
package com.allelor.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.ui.CheckProvinceActivity;
import com.allelor.ui.HuoyuanFragment;

public class CheckCityDialog extends Activity {
    /**
     * Province and city values exist only for sides picked in this session. A side left at its
     * seeded text is returned with a null province and city.
     */
    private String startProvince, startCity, startDistrict, endProvince, endCity, endDistrict, endText, startText;
    private TextView startView, endView, cancelView, confirmView;
    private ImageView reverseView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent;
            String start, end;
            switch (v.getId()) {
                case R.id.qidian:
                    intent = new Intent(CheckCityDialog.this, CheckProvinceActivity.class);
                    intent.putExtra("address_type", "qi");
                    // The request code, 1 here and 2 below, is what onActivityResult uses to
                    // decide which field the reply fills.
                    startActivityForResult(intent, 1);
                    break;
                case R.id.zhongdian:
                    intent = new Intent(CheckCityDialog.this, CheckProvinceActivity.class);
                    intent.putExtra("address_type", "zhong");
                    startActivityForResult(intent, 2);
                    break;
                case R.id.reverse:
                    // Only the displayed texts change. startProvince, startCity, endProvince and
                    // endCity are not swapped.
                    start = startView.getText().toString();
                    end = endView.getText().toString();
                    startView.setText(end);
                    endView.setText(start);
                    break;
                case R.id.confirm:
                    start = startView.getText().toString();
                    end = endView.getText().toString();
                    // The target class only names the intent. The result goes back to whichever
                    // activity started this one.
                    intent = new Intent(CheckCityDialog.this, HuoyuanFragment.class);
                    intent.putExtra("qi", start);
                    intent.putExtra("zhong", end);
                    intent.putExtra("qi_province", startProvince);
                    intent.putExtra("qi_city", startCity);
                    intent.putExtra("zhong_province", endProvince);
                    intent.putExtra("zhong_city", endCity);
                    setResult(-1, intent);
                    finish();
                    break;
                case R.id.cancel:
                    finish();
                    break;
            }
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that returns no intent leaves the field as it was.
        if (data != null) {
            switch (requestCode) {
                case 1:
                    this.startProvince = data.getStringExtra("province");
                    this.startCity = data.getStringExtra("city");
                    this.startDistrict = data.getStringExtra("district");
                    // The three parts are joined with no separator, so "A", "B" and "C" show as
                    // "ABC".
                    this.startView.setText(this.startProvince + this.startCity + this.startDistrict);
                    return;
                case 2:
                    this.endProvince = data.getStringExtra("province");
                    this.endCity = data.getStringExtra("city");
                    this.endDistrict = data.getStringExtra("district");
                    this.endView.setText(this.endProvince + this.endCity + this.endDistrict);
                    return;
                default:
                    return;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_city);
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = d.getWidth();
        getWindow().setAttributes(p);
        // 48 is Gravity.TOP, and with the width set to the display width the dialog spans the top
        // of the screen.
        getWindow().setGravity(48);
        this.cancelView = (TextView) findViewById(R.id.cancel);
        this.confirmView = (TextView) findViewById(R.id.confirm);
        this.startView = (TextView) findViewById(R.id.qidian);
        this.endView = (TextView) findViewById(R.id.zhongdian);
        this.reverseView = (ImageView) findViewById(R.id.reverse);
        this.confirmView.setOnClickListener(this.clickListener);
        this.cancelView.setOnClickListener(this.clickListener);
        this.startView.setOnClickListener(this.clickListener);
        this.endView.setOnClickListener(this.clickListener);
        this.reverseView.setOnClickListener(this.clickListener);
        // getExtras() is used directly, so the caller must start this dialog with extras. A
        // missing "qi" or "zhong" value just leaves that field empty.
        Bundle bundle = getIntent().getExtras();
        this.startText = bundle.getString("qi");
        this.endText = bundle.getString("zhong");
        this.startView.setText(this.startText);
        this.endView.setText(this.endText);
    }
}
