/*
 * Screen that only shows the activity_owner_boarduser layout; it sets no listeners and loads no
 * data.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.os.Bundle;

import com.allelor.R;

public class OwnerBoarduserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_boarduser);
    }
}
