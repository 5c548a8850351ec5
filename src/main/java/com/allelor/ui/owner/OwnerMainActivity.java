/*
 * Home screen for the owner role. Tiles open the shipping, orders, profile, nearby and message
 * screens, and the support tile opens a call dialog. A banner carousel and a marquee of fixed
 * figures are set up locally. The unread-message badge and a description text come from the
 * server. `onCreate` reads the server URL, token and phone from preferences into fields that the
 * request methods share. The badge reloads on return from the message screen (request 1), on the
 * local broadcast "get_message_owner", and on `onNewIntent`. The description reloads every ten
 * minutes until `onDestroy`. Pressing back twice within two seconds exits through
 * `SysApplication`.
 */
package com.allelor.ui.owner;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.allelor.util.ToastDialog;
import com.allelor.util.PrefsUtil;
import com.allelor.ui.MPermissionsActivity;
import com.allelor.ui.MeActivity;
import com.allelor.ui.MessageActivity;
import com.allelor.widget.MarqueeView;
import com.allelor.widget.MakePhoneDialog;
import com.panxw.android.imageindicator.ImageIndicatorView;
import com.panxw.android.imageindicator.a;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerMainActivity extends MPermissionsActivity {
    private FrameLayout ksfhLayout, ddLayout, userMessageLayout;
    private RelativeLayout myLayout, kfLayout, fjLayout;
    private ImageIndicatorView indicatorView;
    private ImageView messageAlertIcon;
    private TextView messageNumText;
    /**
     * Filled from preferences in `onCreate`; `loadMessageCount` re-reads `serverUrl` and `token`,
     * and `onNewIntent` re-reads `telephone`.
     */
    private String userId, token, serverUrl, telephone, serviceType;
    private RequestQueue requestQueue;
    /**
     * Holds the most recently built request, shared by both loaders; each loader overwrites it and
     * then enqueues it.
     */
    private StringRequest request;
    /**
     * Starts at 0, so the first back press is always more than two seconds after it and only shows
     * the hint.
     */
    private long lastBackTime;
    private boolean exitPending = false;
    private BroadcastReceiver mReceiver;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_ksfh:
                    // Does not navigate here; the shipping screen opens in `onPermissionGranted`
                    // once code 3 is granted.
                    requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
                    break;
                case R.id.main_dd:
                    Intent intent1 = new Intent(OwnerMainActivity.this, OwnerMenuActivity.class);
                    // An extra is always put, even if empty, because the menu screen reads
                    // `getExtras()` and needs a bundle.
                    intent1.putExtra("type", "");
                    startActivity(intent1);
                    break;
                case R.id.main_my:
                    Intent intent2 = new Intent(OwnerMainActivity.this, MeActivity.class);
                    intent2.putExtra("role", "owner");
                    startActivity(intent2);
                    break;
                case R.id.main_kf:
                    // Uses the phone number from preferences, which `onNewIntent` refreshes.
                    new MakePhoneDialog(OwnerMainActivity.this, R.style.customDialog, telephone).show();
                    break;
                case R.id.main_fj:
                    Intent intent4 = new Intent(OwnerMainActivity.this, OwnerFujingActivity.class);
                    startActivity(intent4);
                    break;
                case R.id.message_alert:
                case R.id.userMessage:
                    // Both the bell icon and the message area open the list with request code 1,
                    // so `onActivityResult` reloads the badge on return.
                    Intent intent5 = new Intent(OwnerMainActivity.this, MessageActivity.class);
                    intent5.putExtra("user_type", "Owner");
                    startActivityForResult(intent5, 1);
                    break;
                default:
                    break;
            }
        }
    };
    private TextView descriptionText;
    private Handler handler = new Handler();
    /**
     * Loads the description, then reposts itself 600,000 ms (10 minutes) later. The first run is
     * posted at the end of `initViews`, and `onDestroy` removes it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadDescription();
            handler.postDelayed(refreshTask, 10 * 60 * 1000);
        }
    };

    private void initViews() {
        ksfhLayout = (FrameLayout) findViewById(R.id.main_ksfh);
        myLayout = (RelativeLayout) findViewById(R.id.main_my);
        ddLayout = (FrameLayout) findViewById(R.id.main_dd);
        kfLayout = (RelativeLayout) findViewById(R.id.main_kf);
        fjLayout = (RelativeLayout) findViewById(R.id.main_fj);
        descriptionText = (TextView) findViewById(R.id.tv_description);

        ksfhLayout.setOnClickListener(clickListener);
        myLayout.setOnClickListener(clickListener);
        ddLayout.setOnClickListener(clickListener);
        kfLayout.setOnClickListener(clickListener);
        fjLayout.setOnClickListener(clickListener);

        messageNumText = (TextView) findViewById(R.id.message_num);

        indicatorView = (ImageIndicatorView) findViewById(R.id.indicate_view);
        // Three local banner images; the carousel below cycles them.
        Integer[] imageIdArray = {R.mipmap.banner_01, R.mipmap.banner_02, R.mipmap.banner_03,};
        indicatorView.setupLayoutByDrawable(imageIdArray);
        indicatorView.setIndicateStyle(1);
        indicatorView.a();

        a indicateConfig = new a(indicatorView);
        indicateConfig.a(true);
        indicateConfig.a(5);
        indicateConfig.a(3 * 1000L, 3 * 1000L);
        indicateConfig.a();

        messageAlertIcon = (ImageView) findViewById(R.id.message_alert);
        messageAlertIcon.setOnClickListener(clickListener);

        userMessageLayout = (FrameLayout) findViewById(R.id.userMessage);
        userMessageLayout.setOnClickListener(clickListener);
        // Needs `messageAlertIcon` and `messageNumText` bound first, because the response handler
        // writes to them.
        loadMessageCount();
        MarqueeView marqueeView = (MarqueeView) findViewById(R.id.marqueeView);
        final List<String> notices = new ArrayList<>();

        switch (serviceType) {
            case "dev":
                break;
            case "test":
                break;
            case "prod":
                break;
        }
        // The marquee items are fixed HTML strings with a black label and a red figure, not server
        // data.
        notices.add("<font color='black'>会员数</font><font color='red'>8256人</font>");
        notices.add("<font color='black'>成交金额</font><font color='red'>1356万</font>");
        notices.add("<font color='black'>成交单数</font><font color='red'>8565单</font>");
        marqueeView.setNoticesAndStart(notices);
        // Posts the first refresh immediately on the main looper, which starts the ten-minute
        // cycle.
        handler.post(refreshTask);
    }

    /**
     * 获取用户消息数据
     */
    private void loadMessageCount() {
        try {
            // Re-read on every call, so preference changes after `onCreate` reach this request,
            // and `loadDescription` later reuses these fields.
            serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
            token = PrefsUtil.getString(this, "user", "token");
            String url = serverUrl + ApiUrls.pushMessage;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(response);
                        // `code`, `msg` and `count` are read before the code is checked. A missing
                        // key throws and is swallowed below, leaving the badge unchanged.
                        int code = jsonObject.getInt("code");
                        jsonObject.getString("msg");
                        int messageCount = jsonObject.getInt("count");
                        // Only code 200 touches the badge.
                        if (code == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("message");
                            // An empty message array clears the badge whatever `count` says.
                            if (jsonArray.length() != 0) {
                                Type type = new TypeToken<List<UserMessage>>() {
                                }.getType();
                                List<UserMessage> messageList = gson.fromJson(jsonArray.toString(), type);
                                if (messageList.size() != 0) {
                                    // Example: count 3 shows "3" over the badge background; count
                                    // 0 clears both the background and the text.
                                    if (messageCount != 0) {
                                        messageAlertIcon.setBackgroundResource(R.mipmap.lindang_num);
                                        messageNumText.setText(messageCount + "");
                                    } else {
                                        messageAlertIcon.setBackground(null);
                                        messageNumText.setText("");
                                    }
                                }
                            } else {
                                messageAlertIcon.setBackground(null);
                                messageNumText.setText("");
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> paramsBack = new HashMap<>();
                    // The stored token is sent as-is as the `Authorization` header.
                    paramsBack.put("Authorization", token);
                    return paramsBack;
                }
            };
        } catch (Exception ex) {
        }
        // 10,000 ms timeout and one retry with the default backoff, set per request.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void loadDescription() {
        try {
            // Uses the `serverUrl` and `token` fields as last set by `onCreate` or
            // `loadMessageCount`; it does not re-read preferences.
            String url = serverUrl + ApiUrls.operateData;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        jsonObject.getString("msg");
                        // On code 200 the "operate_data" object is mapped to `Operate_data`, and
                        // only its description is shown.
                        if (code == 200) {
                            Operate_data operateData = gson.fromJson(jsonObject.getJSONObject("operate_data").toString(), Operate_data.class);
                            descriptionText.setText(operateData.getDescription());
                        }
                    } catch (JSONException ex) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Shows an alert on each network failure, so with the ten-minute loop a
                    // lasting outage brings one alert per cycle.
                    ToastDialog.show3(OwnerMainActivity.this, "提示", "网络异常访问失败！");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> paramsBack = new HashMap<>();
                    paramsBack.put("Authorization", token);
                    return paramsBack;
                }
            };
        } catch (Exception ex) {
        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    public void requestLocationPermission() {
        // Code 2 is requested at startup; `onPermissionGranted` takes no extra action for it.
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            // Code 3 comes from the shipping tile, so the shipping screen opens only after
            // permission is granted.
            case 3:
                Intent intent3 = new Intent(OwnerMainActivity.this, OwnerFahuoActivity.class);
                intent3.putExtra("type", "main");
                startActivity(intent3);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the message screen reloads the badge, since messages may have been read
        // there.
        if (requestCode == 1)
            loadMessageCount();
    }

    @Override
    public void onBackPressed() {   //点击两下退出
        // Example: a press at t=10,000 ms (last 0) shows the hint and stores 10,000. A press at
        // 11,500 ms is 1,500 ms later, so the app exits. A press at 12,500 ms instead would be
        // 2,500 ms later and show the hint again.
        if (System.currentTimeMillis() - lastBackTime > 2 * 1000) {
            Toast.makeText(OwnerMainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            exitPending = true;
            SysApplication.getInstance().exit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_main);
        // Preferences are read before `initViews`, which switches on `serviceType` and starts both
        // server loads.
        serviceType = PrefsUtil.getString(this, "ServerAddress", "service_type");
        userId = PrefsUtil.getString(this, "user", "user_id");
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        token = PrefsUtil.getString(this, "user", "token");
        telephone = PrefsUtil.getString(this, "user", "telephone");
        initViews();
        SysApplication.getInstance().addActivity(this);
        requestLocationPermission();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        // Senders must broadcast this exact action locally for the badge to refresh.
        filter.addAction("get_message_owner");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadMessageCount();
            }
        };
        localBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the first post in `initViews` and the registration in `onCreate`; without it
        // the refresh loop and receiver outlive the activity.
        handler.removeCallbacks(refreshTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Refreshes the support phone and the badge when this activity receives a new intent.
        telephone = PrefsUtil.getString(this, "user", "telephone");
        loadMessageCount();
    }
}
