/*
 * Runs the home screen: a banner carousel, a marquee line, a navigation bar that opens other
 * screens or a call dialog, and a message bell whose badge is filled from the server. Two POST
 * requests share the application's Volley queue and send the stored token as the Authorization
 * header; one sets the badge from an unread count, the other sets the operations text. A repeating
 * task fires both at start and every ten minutes. The badge is also refreshed on return from the
 * message screen, on a new intent and on a local "get_message_driver" broadcast. Server address,
 * token and phone number are read from preferences in onCreate, before any request is built.
 */
package com.allelor.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Operate_data;
import com.allelor.Model.UserMessage;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.AppVersion;
import com.allelor.util.FileUtil;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.MakePhoneDialog;
import com.allelor.widget.MarqueeView;
import com.panxw.android.imageindicator.ImageIndicatorView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MPermissionsActivity {
    private FrameLayout hyLayout;
    private RelativeLayout kfLayout;
    private RelativeLayout ddLayout;
    private FrameLayout wdLayout;
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }
    };
    private ImageIndicatorView bannerIndicator;
    private MakePhoneDialog serviceDialog;
    private String serviceType;
    private String userId;
    private String serverUrl;
    private String token;
    private TextView messageNum;
    private TextView description;//运营数据
    private ImageView messageAlert;
    private FrameLayout userMessageLayout;
    private String telephone;
    private BroadcastReceiver messageReceiver;

    @Override
    public void onBackPressed() {
        // Exit takes two presses within 2000 ms: lastBackPressTime starts at 0, so the first press
        // always shows the toast. A press at 10000 then 11500 exits; 10000 then 12500 shows the
        // toast again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            exiting = true;
            SysApplication.getInstance().exit();
        }
    }

    private long lastBackPressTime;
    private boolean exiting = false;

    /**
     * Both request fields are overwritten by every call of either loader; each request is queued
     * right after it is built, so only the newest one is held here.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private int versionCode;


    /*刷新消息面板*/
    private void refreshMessageBadge() {
        try {
            // Address and token are re-read on every call, so a value changed elsewhere since
            // onCreate is picked up. This also updates the fields that loadDescription reads.
            serverUrl = PrefsUtil.getString(MainActivity.this,"ServerAddress","server_url");
            token = PrefsUtil.getString(this, "user", "token");

            String urlString = serverUrl + ApiUrls.pushMessage;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, urlString, new Response.Listener<String>() {

                @Override
                public void onResponse(String jsonString) {
                    try {
                        Gson gsonResult = new Gson();
                        JSONObject jobj = new JSONObject(jsonString);
                        int code = jobj.getInt("code");
                        String msg = jobj.getString("msg");
                        // The expected reply carries "code", "msg", an integer "count" and a
                        // "message" array; a missing key throws and is swallowed below, leaving
                        // the badge as it was.
                        int count = jobj.getInt("count");

                        // Any code other than 200 leaves the badge unchanged.
                        if (code == 200) {//请求成功
                            JSONArray jsonArray = jobj.getJSONArray("message");
                            if (jsonArray.length() != 0) {
                                Type listType2 = new TypeToken<List<UserMessage>>() {
                                }.getType();
                                List<UserMessage> messageList = gsonResult.fromJson(jsonArray.toString(), listType2);
                                // A non-empty list with count 3 shows the bell image and "3"; a
                                // count of 0 clears both, even though messages were returned.
                                if (messageList.size() != 0) {
                                    if (count != 0) {

                                        messageAlert.setBackgroundResource(R.mipmap.lindang_num);
                                        messageNum.setText(count + "");
                                        return;
                                    } else {

                                        messageAlert.setBackground(null);
                                        messageNum.setText("");
                                    }
                                }
                            } else {
                                // An empty message array clears the badge whatever the count says.
                                messageAlert.setBackground(null);
                                messageNum.setText("");
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // The token is the value stored under "user"/"token" at the last read; it is
                    // sent without any prefix.
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {
        }
        // Ten-second timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // ten seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        requestQueue.add(request);
    }

    /*获取运营数据*/
    private void loadDescription() {
        try {
            versionCode = AppVersion.getVersionCode(this);
            // Uses the serverUrl field as last set by onCreate or refreshMessageBadge; it is not
            // re-read here.
            String urlString = serverUrl + ApiUrls.operateData;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, urlString, new Response.Listener<String>() {

                @Override
                public void onResponse(String jsonString) {
                    try {
                        Gson gsonResult = new Gson();
                        JSONObject jobj = new JSONObject(jsonString);
                        int code = jobj.getInt("code");
                        String msg = jobj.getString("msg");

                        // On code 200 the "operate_data" object is mapped to Operate_data and only
                        // its description is shown; other codes leave the text as it was.
                        if (code == 200) {//请求成功
                            Operate_data operateData = gsonResult.fromJson(jobj.getJSONObject("operate_data").toString(), Operate_data.class);
                            description.setText(operateData.getDescription());
                        }
                    } catch (JSONException e) {
                        // Only JSON errors are caught here; they are logged and the text stays
                        // unchanged.
                        LogUtils.logError("MainActivity", e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    LogUtils.logError("MainActivity", "Authorization");
                    return headers;
                }
            };
        } catch (Exception e) {
        }
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        requestQueue.add(request);
    }

    /*每隔10分钟请求一次*/
    private Handler handler = new Handler();
    /**
     * Each run reposts itself, so the chain continues until onDestroy removes it. 1000 * 6 * 100 =
     * 600000 ms, which is ten minutes.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Runs before refreshMessageBadge, so it uses the server address held in the field
            // rather than a fresh preference read.
            loadDescription();
            refreshMessageBadge();
            handler.postDelayed(refreshTask, 1000 * 6 * 100);
        }
    };

    /*申请定位权限*/
    public void requestLocationPermission() {
        // Request code 2 identifies this location request in onPermissionGranted.
        requestPermission(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
        }, 2);
    }

    /**
     * Adds no handling for request code 2; the grant is passed to the superclass unchanged.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 matches the startActivityForResult call for the message screen, so
            // returning from it refreshes the badge whatever the result code.
            case 1:
                refreshMessageBadge();
                break;
        }
    }

    /**
     * A message with what == 1 marks the bell with "!" instead of a count; other what values are
     * ignored. Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    messageAlert.setBackgroundResource(R.mipmap.lindang_num);
                    messageNum.setText("!");
                    break;
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {//主界面
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Registers this activity with SysApplication, whose exit() is called on the second back
        // press.
        SysApplication.getInstance().addActivity(this);//管理activity

        // Reads preferences before anything else, because refreshMessageBadge, loadDescription,
        // the call dialog and the switch below all depend on these values.
        serviceType = PrefsUtil.getString(MainActivity.this,"ServerAddress","service_type");
        userId = PrefsUtil.getString(MainActivity.this, "user", "user_id");
        serverUrl = PrefsUtil.getString(MainActivity.this,"ServerAddress","server_url");
        token = PrefsUtil.getString(MainActivity.this, "user", "token");
        telephone = PrefsUtil.getString(MainActivity.this,"user","telephone");

        requestLocationPermission();

        //图片轮播
        bannerIndicator = (ImageIndicatorView) findViewById(R.id.indicate_view);
        // The three local drawables are shown in this order.
        Integer[] ids = new Integer[]{
                R.mipmap.banner_01,
                R.mipmap.banner_02,
                R.mipmap.banner_03
        };
        bannerIndicator.setupLayoutByDrawable(ids);
        bannerIndicator.setIndicateStyle(1);
        bannerIndicator.a();

        com.panxw.android.imageindicator.a indicatorController = new com.panxw.android.imageindicator.a(bannerIndicator);
        indicatorController.a(true);
        indicatorController.a(5);
        indicatorController.a(3000L, 3000L);
        indicatorController.a();

        // Every view below gets its own NavClickListener; they behave alike because onClick
        // switches on the clicked view's id.
        hyLayout = (FrameLayout) findViewById(R.id.main_hy);
        kfLayout = (RelativeLayout) findViewById(R.id.main_kf);
        ddLayout = (RelativeLayout) findViewById(R.id.main_dd);
        wdLayout = (FrameLayout) findViewById(R.id.main_wd);
        messageNum = (TextView) findViewById(R.id.message_num);
        description = (TextView) findViewById(R.id.tv_description);

        hyLayout.setOnClickListener(new NavClickListener());
        kfLayout.setOnClickListener(new NavClickListener());
        ddLayout.setOnClickListener(new NavClickListener());
        wdLayout.setOnClickListener(new NavClickListener());

        // Builds the cache directory path as FileUtil's root path plus "/hyb/img/".
        File avatorFile = new File(FileUtil.getRootPath() + "/hyb/img/");
        FileUtil.makeDirs(avatorFile); //创建本地缓存相关文件夹

        messageAlert = (ImageView) findViewById(R.id.message_alert);
        userMessageLayout = (FrameLayout) findViewById(R.id.userMessage);

        userMessageLayout.setOnClickListener(new NavClickListener());
        // Requests the badge immediately. The task posted below runs once onCreate has returned,
        // so the badge is fetched twice at startup.
        refreshMessageBadge();
        switch (serviceType) {
            case "dev":
            case "test":
                break;
            case "prod":
                break;
        }

        /*循环展示会员信息*/
        MarqueeView marqueeView = (MarqueeView) findViewById(R.id.marqueeView);
        List<String> infos = new ArrayList<>();
        // The member count is a fixed string rendered as HTML font tags, not a value from the
        // server.
        infos.add("<font color='black'>会员数</font><font color='red'>8256人</font>");
        marqueeView.setNoticesAndStart(infos);

        // post() rather than a direct call: the first load runs on the next loop turn, and the
        // task then schedules itself every ten minutes.
        handler.post(refreshTask);//请求服务器，刷新小红点，更新主页顶部运营数据

        //用户消息广播
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_message_driver");
        // The receiver is kept in a field so onDestroy can unregister the same instance.
        localBroadcastManager.registerReceiver(messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshMessageBadge();
            }
        }, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback breaks the self-reposting chain; without it the task would
        // keep firing requests after the screen is gone.
        handler.removeCallbacks(refreshTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for this running activity triggers a badge refresh and a re-read of the
        // phone number, so the next call dialog uses the current value.
        refreshMessageBadge();
        telephone = PrefsUtil.getString(MainActivity.this,"user","telephone");
    }

    /*底部菜单单击响应*/
    private class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main_dd:
                    Intent intentDd = new Intent(MainActivity.this, MenuActivity.class);
                    intentDd.putExtra("type", "dd");
                    // An empty "reveiver_type" extra is passed under that exact key name.
                    intentDd.putExtra("reveiver_type", "");
                    startActivity(intentDd);
                    break;
                case R.id.main_hy:
                    Intent intentHy = new Intent(MainActivity.this, MenuActivity.class);
                    intentHy.putExtra("type", "hy");
                    intentHy.putExtra("reveiver_type", "");
                    startActivity(intentHy);
                    break;
                case R.id.main_kf://拨打电话
                    // A new dialog is built on every click with the telephone value held at that
                    // moment.
                    serviceDialog = new MakePhoneDialog(MainActivity.this,R.style.customDialog,telephone);
                    serviceDialog.show();
                    break;
                case R.id.main_wd:
                    Intent intentWd = new Intent(MainActivity.this, MeActivity.class);
                    startActivity(intentWd);
                    break;
                case R.id.userMessage:
                    Intent it = new Intent(MainActivity.this, MessageActivity.class);
                    it.putExtra("user_type", "Driver");//司机公告
                    // Request code 1 is the value onActivityResult matches to refresh the badge
                    // afterwards.
                    MainActivity.this.startActivityForResult(it,1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are handed to the superclass unchanged; nothing is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
