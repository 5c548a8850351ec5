/*
 * Hosts a tab bar where two tabs swap HuoyuanFragment or DingdanFragment into main_content and two
 * other buttons start MeActivity or MainActivity. The launching intent's "type" extra picks the
 * starting tab and "reveiver_type" picks the fragment's inner tab. onCreate stores these, installs
 * the listeners in initViews, then checks a radio so the listener builds the fragment. onNewIntent
 * repeats this for an intent delivered to the running instance.
 */
package com.allelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.allelor.R;
import com.allelor.application.SysApplication;

public class MenuActivity extends FragmentActivity {

    /*************** view and widget ******************/
    private RadioGroup tabMenu;
    private RadioButton huoyuanRadio;
    private RadioButton dingdanRadio;
    private RadioButton meRadio;
    private RadioButton mainRadio;

    /***************** fragment obj ********************/
    private HuoyuanFragment huoyuanFragment;
    private DingdanFragment dingdanFragment;

    /**************** string obj *******************/
    private String type;
    /**
     * The checked-change listener reads this when it builds a fragment, so it must be set before
     * any radio is checked; the empty default keeps its equals calls from failing.
     */
    private String receiverType="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        Bundle b = this.getIntent().getExtras();
        // A missing "type" extra leaves type null, and the equals check below then throws.
        type = b.getString("type");
        receiverType = b.getString("reveiver_type","");


        //init all views
        initViews();

        //register this activity with the application
        SysApplication.getInstance().addActivity(MenuActivity.this);


        // Checking a radio fires the listener set in initViews, which creates and commits the
        // fragment; any other type adds no fragment here.
        if(type.equals("hy")){
            huoyuanRadio.setChecked(true);
        }else if(type.equals("dd")){
            dingdanRadio.setChecked(true);
        }


    }

    /**
     * init and define all views
     */
    public void initViews(){
        huoyuanRadio = (RadioButton) findViewById(R.id.rbHuoyuan);
        dingdanRadio = (RadioButton) findViewById(R.id.rbDingdan);
        meRadio = (RadioButton) findViewById(R.id.rbMe);
        mainRadio = (RadioButton) findViewById(R.id.rbMain);
        tabMenu = (RadioGroup) findViewById(R.id.tab_menu);
        // Each check builds a new fragment instead of reusing the field, and replace removes
        // whatever fragment main_content held before.
        tabMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.rbHuoyuan) {
                    huoyuanFragment = new HuoyuanFragment();
                    // For example, receiverType "wddd" opens HuoyuanFragment on its "bid" tab; any
                    // other value passes an empty string.
                    if(receiverType.equals("wddd")){
                        huoyuanFragment.setInitialTab("bid");
                    }else{
                        huoyuanFragment.setInitialTab("");
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_content, huoyuanFragment).commit();
                }else if(checkedId==R.id.rbDingdan){
                    dingdanFragment = new DingdanFragment();
                    // "reveiver_proceed" maps to "progress_list" and "reveiver_history" to
                    // "history_list"; anything else passes an empty string.
                    if(receiverType.equals("reveiver_proceed")){
                        dingdanFragment.setTabType("progress_list");
                    }else if(receiverType.equals("reveiver_history")){
                        dingdanFragment.setTabType("history_list");
                    }else{
                        dingdanFragment.setTabType("");
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_content, dingdanFragment).commit();
                }
            }
        });

        // These two buttons only start activities; if clicking checks them in the group, the
        // checked-change listener matches neither branch and leaves the fragment alone.
        meRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MeActivity.class);
                startActivity(intent);
            }
        });

        mainRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false after starting MainActivity skips the default back handling, so this
        // activity is not finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String msgType = intent.getStringExtra("type");
        try{
            // After reading the new reveiver_type, the fragment is also committed directly,
            // because checking a radio that is already checked fires no change event.
            if (msgType.equals("hy")) {
                receiverType = intent.getExtras().getString("reveiver_type", "");
                huoyuanRadio.setChecked(true);
                huoyuanFragment = new HuoyuanFragment();
                if(receiverType.equals("wddd")){
                    huoyuanFragment.setInitialTab("bid");
                }else{
                    huoyuanFragment.setInitialTab("");
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content, huoyuanFragment).commit();
                return;
            } else if (msgType.equals("dd")) {
                // receiverType is not updated for "dd", so a rebuilt DingdanFragment gets its tab
                // from the earlier value, and an already checked radio rebuilds nothing.
                dingdanRadio.setChecked(true);
                return;
            }
        }catch(Exception ex){
            // A missing "type" extra lands here and the intent is ignored.
            return;
        }

    }
}
