/*
 * Home screen for visitors: it shows a three-image carousel, four tiles, and a customer service
 * phone number fetched from the server. onCreate reads the server address, builds the views, then
 * calls requestTelephone, which stores the returned number in the telephone field for the service
 * tile's dialog. The goods tile opens TouristMenuActivity with type "hy". The order and "wd" tiles
 * only show LogoutDialog, which asks the visitor to log in and can hand over to LoginActivity.
 */
package com.allelor.ui.tourist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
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
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.LoginActivity;
import com.allelor.widget.MakePhoneDialog;
import com.panxw.android.imageindicator.ImageIndicatorView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游客主页
 */
public class TouristMainActivity extends Activity {
    //轮播图
    private ImageIndicatorView indicatorView;

    private FrameLayout indicatorLayoutA;
    private FrameLayout wdLayout;
    //订单
    private RelativeLayout ddLayout;
    //客服
    private RelativeLayout kfLayout;

    /**
     * Starts empty so the service dialog can be opened before the number arrives; in that case the
     * dialog receives an empty string. Only a response with code 200 overwrites it.
     */
    private String telephone = "";

    private String serverUrl;
    private RequestQueue requestQueue;
    private StringRequest request;
    /**
     * Set in onCreate, and reassigned by the LogoutDialog constructor to the context that dialog
     * is given.
     */
    private Context context;

    //service
    private MakePhoneDialog serviceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourist_main);
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        context = this;
        initViews();
        requestTelephone();
    }

    private void initViews() {
        indicatorView = (ImageIndicatorView) findViewById(R.id.indicate_view);
        // Carousel images, in display order.
        Integer[] res = {R.mipmap.banner_01, R.mipmap.banner_02, R.mipmap.banner_03};
        indicatorView.setupLayoutByDrawable(res);
        indicatorView.setIndicateStyle(1);
        indicatorView.a();
        com.panxw.android.imageindicator.a indicateView = new com.panxw.android.imageindicator.a(indicatorView);
        indicateView.a(true);
        indicateView.a(5);
        long xl = 3000;
        indicateView.a(xl, xl);
        indicateView.a();

        indicatorLayoutA = (FrameLayout) findViewById(R.id.main_hy);
        kfLayout = (RelativeLayout) findViewById(R.id.main_kf);
        ddLayout = (RelativeLayout) findViewById(R.id.main_dd);
        wdLayout = (FrameLayout) findViewById(R.id.main_wd);

        // All four tiles get an instance of the same listener class, which dispatches on the
        // clicked view's id.
        indicatorLayoutA.setOnClickListener(new MainClickListener());
        kfLayout.setOnClickListener(new MainClickListener());
        ddLayout.setOnClickListener(new MainClickListener());
        wdLayout.setOnClickListener(new MainClickListener());
    }

    private class MainClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_hy:
                    Intent hyIntent = new Intent(context, TouristMenuActivity.class);
                    // TouristMenuActivity reads "type" to pick its starting tab; "hy" checks the
                    // goods tab, which loads TouristHuoyuanFragment.
                    hyIntent.putExtra("type", "hy");
                    hyIntent.putExtra("reveiver_type", "");
                    startActivity(hyIntent);
                    break;
                case R.id.main_kf:
                    // Passes whatever telephone holds at click time, which is an empty string if
                    // requestTelephone has not yet succeeded.
                    serviceDialog = new MakePhoneDialog(context, R.style.customDialog, telephone);
                    serviceDialog.show();
                    break;
                // Orders and the "wd" tile are not open to visitors, so both show the same login
                // prompt.
                case R.id.main_dd:
                    new LogoutDialog(context, R.style.customDialog).show();
                    break;
                case R.id.main_wd:
                    new LogoutDialog(context, R.style.customDialog).show();
                    break;
            }
        }
    }

    /**
     * 获取客服电话
     */
    private void requestTelephone() {
        try {
            // Same base URL and ApiUrls.ways path as the waybill list, with "/telephone" appended.
            final String telephone_url = serverUrl + ApiUrls.ways + "/telephone";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, telephone_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        // A body that is not JSON or lacks "code" or "msg" throws and is reported
                        // as a network failure. A code other than 200 leaves telephone unchanged
                        // and shows nothing.
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            telephone = jsonObject.getString("telephone");
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                    }

                    // As in the waybill list, NoConnectionError is tested before its superclass
                    // NetworkError so it gets its own message. Error types not listed here are
                    // only logged with their status code, if there is one.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    }
                }
            }) {
                @Override
                protected Map getParams() {
                    // Parameters and headers are both empty, so the request carries nothing beyond
                    // the URL.
                    HashMap<String, String> params = buildParams();
                    return params;
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hashMap = new HashMap();
                    final long timestamp = System.currentTimeMillis();
                    return hashMap;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    return map;
                }
            };
        } catch (Exception e) {
        }
        // Runs asynchronously; telephone changes only when the response callback fires.
        requestQueue.add(request);
    }

    /**
     * Login prompt shown when a visitor taps a feature that needs an account.
     */
    class LogoutDialog extends Dialog {
        private TextView cancelView;
        private TextView confirmView;
        private TextView textView;

        public LogoutDialog(Context context, int theme) {
            super(context, theme);
            // Overwrites the activity's context field with the given context; both callers here
            // pass the activity itself.
            TouristMainActivity.this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_logout);
            cancelView = (TextView) findViewById(R.id.cancel);
            confirmView = (TextView) findViewById(R.id.confirm);
            textView = (TextView) findViewById(R.id.text);
            textView.setText("查看更多内容请先登录账号");
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish() resolves to TouristMainActivity, because Dialog has no finish
                    // method, so this screen is closed once the login screen opens; the dialog is
                    // then dismissed.
                    Intent intent = new Intent(TouristMainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    dismiss();
                }
            });
        }
    }

}
