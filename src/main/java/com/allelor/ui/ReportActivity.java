/*
 * Displays the report screen by inflating its layout when created, with no further behaviour.
 */
package com.allelor.ui;

import android.app.Activity;
import android.os.Bundle;

import com.allelor.R;

public class ReportActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
    }
}
