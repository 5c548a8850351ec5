/*
 * AppCompat screen that only inflates the owner_boarduser_activity layout, with no listeners, data
 * loading or state of its own.
 */
package com.allelor.ui.owner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.allelor.R;

public class OwnerBoarduserActivityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.owner_boarduser_activity);
    }
}
