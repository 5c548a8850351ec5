/*
 * Shows the activity_title layout and has no other behavior.
 */
package com.allelor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.allelor.R;

public class TitleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
    }
}
