/*
 * Tab screen whose orders tab hosts `OwnerDingDanFragment` in `main_content`. The fragment is
 * given the "type" value from the launching intent. The orders tab is checked in `initViews`, and
 * the checked-change listener attaches the fragment. The other tabs only launch screens through a
 * click listener. Returning from the shipping screen (request 0) rebuilds the order list with a
 * new fragment.
 */
package com.allelor.ui.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.allelor.R;
import com.allelor.application.SysApplication;
import com.allelor.ui.MeActivity;

public class OwnerMenuActivity extends FragmentActivity {

    private RadioGroup tabGroup;
    private RadioButton mainTab, fahuoTab, dingdanTab, meTab;
    /**
     * Taken from the launching intent's "type" extra, with "" when the key is absent, and passed
     * to every order fragment.
     */
    private String menuType = "";
    /**
     * Points at the fragment currently shown; each rebuild creates and commits a new one.
     */
    private OwnerDingDanFragment dingdanFragment;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.rbMain:
                    intent = new Intent(getApplicationContext(), OwnerMainActivity.class);
                    intent.putExtra("type", "menu");
                    startActivity(intent);
                    break;
                case R.id.rbMe:
                    intent = new Intent(getApplicationContext(), MeActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rbFaHuo:
                    intent = new Intent(getApplicationContext(), OwnerFahuoActivity.class);
                    intent.putExtra("type", "menu");
                    // Request code 0 ties this launch to the rebuild in `onActivityResult`.
                    startActivityForResult(intent, 0);
                    break;
                default:
                    break;
            }
        }
    };

    public void initViews() {
        fahuoTab = (RadioButton) findViewById(R.id.rbFaHuo);
        dingdanTab = (RadioButton) findViewById(R.id.rbDingdan);
        meTab = (RadioButton) findViewById(R.id.rbMe);
        mainTab = (RadioButton) findViewById(R.id.rbMain);
        tabGroup = (RadioGroup) findViewById(R.id.tab_menu);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the orders tab swaps content here. Checking the other tabs leaves the
                // current fragment in place while their click handlers open other screens.
                switch (checkedId) {
                    case R.id.rbDingdan:
                        dingdanFragment = new OwnerDingDanFragment();
                        dingdanFragment.setType(menuType);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, dingdanFragment).commit();
                        break;
                    default:
                        break;
                }
            }
        });
        // Checked after the listener is attached so that the change reaches it and the order list
        // loads when the screen opens.
        dingdanTab.setChecked(true);
        mainTab.setOnClickListener(clickListener);
        fahuoTab.setOnClickListener(clickListener);
        meTab.setOnClickListener(clickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The order list is rebuilt after the shipping screen returns, whatever its result code.
        // This instance is given menuType as well.
        if (requestCode == 0) {
            dingdanFragment = new OwnerDingDanFragment();
            dingdanFragment.setType(menuType);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, dingdanFragment).commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_menu);
        Intent menuValue = getIntent();
        // The launching intent must carry an extras bundle; callers such as the owner home screen
        // always put "type".
        menuType = menuValue.getExtras().getString("type", "");
        initViews();
        SysApplication.getInstance().addActivity(this);
    }
}
