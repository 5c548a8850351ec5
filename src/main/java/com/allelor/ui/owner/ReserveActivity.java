/*
 * Lists the reservations made against one waybill. onCreate takes the Waybill from the launching
 * intent's extras and reads the token and server address from preferences, and initViews sets the
 * title from the waybill's price type. onResume calls loadReserves, so the list is fetched again
 * each time the screen comes to the front, and each successful load replaces the adapter with a
 * new ReserveAdapter. When a screen started with request code 1 returns result 1, this activity
 * passes result 1 on to its own caller and closes.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Reserve;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.adapter.owner.ReserveAdapter;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReserveActivity extends Activity {
    /**
     * Points at the live activity; set in onCreate and cleared in onDestroy only while it still
     * points at this instance, so a newer instance created before an older one is destroyed keeps
     * its reference.
     */
    private static ReserveActivity instance;
    private TextView titleView;
    private TextView reserveTitleView;

    private ListView listView;
    private ImageView backButton;

    private Waybill waybill;
    /**
     * Copied from the waybill in initViews and passed to every ReserveAdapter; values 1 and 2
     * choose the two titles.
     */
    private int priceType;
    private StringRequest request;
    private RequestQueue requestQueue;
    private LoadingDialog loadingDialog;
    private String token;
    private String serverAddress;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);

        instance = this;
        token = PrefsUtil.getString(this, "user", "token");
        // getExtras() is used without a null check, so the activity must be started with an extras
        // bundle holding a Serializable Waybill under key waybill.
        waybill = (Waybill)getIntent().getExtras().getSerializable("waybill");
        serverAddress = PrefsUtil.getString(this, "ServerAddress","server_url");
        loadingDialog = new LoadingDialog(this, R.style.customDialog);
        context = ReserveActivity.this;
        // initViews reads waybill, so it must run after the extras are unpacked.
        initViews();
    }

    private void initViews() {
        titleView = (TextView)findViewById(R.id.tv_qj);
        reserveTitleView = (TextView)findViewById(R.id.reserve_title);
        listView = (ListView)findViewById(R.id.listView);
        backButton = (ImageView)findViewById(R.id.back);
        listView.setOnItemClickListener(itemClickListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        priceType = waybill.getPrice_type();
        // Price types other than 1 and 2 keep the title set in the layout.
        if (waybill.getPrice_type() == 1) {
            titleView.setText("抢单列表");
        } else if (waybill.getPrice_type() == 2) {
            titleView.setText("竞价列表");
        }

        // Html.fromHtml renders the font tag, so the time span shows in red inside the instruction
        // line.
        reserveTitleView.setText(Html.fromHtml("请与抢单司机联系并在<font color='red'>24小时</font>之内选择司机接受货运单"));
    }

    private void loadReserves() {
        try {
            // Builds the path from the waybill id; for id 42 it is serverAddress +
            // ApiUrls.waybills + "/42/reserves". The request is a GET, so only the Authorization
            // header goes with it.
            String url = serverAddress + ApiUrls.waybills + "/" + waybill.getId() + "/reserves";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        JSONObject data = new JSONObject(response);
                        int code = data.getInt("code");
                        String msg = data.getString("msg");
                        if (code == 200) {
                            JSONArray reserves = data.getJSONArray("reserves");
                            // The anonymous TypeToken subclass keeps the generic List<Reserve>
                            // type that erasure would drop, so Gson builds Reserve objects rather
                            // than maps.
                            Type listType = new TypeToken<List<Reserve>>() {
                            }.getType();
                            List<Reserve> reserveList = gson.fromJson(reserves.toString(), listType);
                            // A fresh adapter per load means each reload replaces the whole list
                            // instead of merging with earlier rows.
                            ReserveAdapter adapter = new ReserveAdapter(ReserveActivity.this, reserveList, waybill, priceType);
                            listView.setAdapter(adapter);
                        } else {
                            ToastDialog.show3(ReserveActivity.this, "提示", msg);
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(context, "提示","网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    // NoConnectionError is a Volley NetworkError, so its check has to come before
                    // NetworkError's; error types not listed here only log the status.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "提示","网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "提示","网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "提示","身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Authorization", token);
                    return map;
                }
            };
        } catch (Exception e) {

        }
        // At most two attempts: 10000 ms, then 10000 + 10000 × 1.0 = 20000 ms on the single retry.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 together with result 1 closes this screen; any other result leaves
        // it open, and onResume fetches the list again.
        if (requestCode == 1 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list after returning from another
        // screen, and also on first start, since onResume follows onCreate.
        loadReserves();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
