/*
 * Reads the saved login token and server address from preferences, then inflates the carriage
 * merchant layout and looks up its back button and list view.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.allelor.R;
import com.allelor.util.PrefsUtil;

public class CarriageMerchantActivity extends Activity {

    private ImageView backButton;
    private ListView listView;

    private String token;
    private String serverAddress;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and returns
     * null before it exists.
     */
    private void initViews(){
        backButton = (ImageView)findViewById(R.id.back);
        listView = (ListView)findViewById(R.id.listView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carriage_merchant);
        token = PrefsUtil.getValue(this, "user", "token");
        serverAddress = PrefsUtil.getValue(this, "ServerAddress", "server_url"); //服务器地址
        initViews();
    }
}
