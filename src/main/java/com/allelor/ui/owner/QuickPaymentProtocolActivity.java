/*
 * Shows the quick-payment agreement text, downloading it from the server's configs endpoint only
 * when the cached copy is out of date or empty. onCreate reads the token, the server address and
 * the last stored agreement version from preferences, then calls checkVersion, which asks the
 * server for the current version. If that version matches the stored one and the cached file has
 * text, the file is shown; otherwise loadAgreement fetches the text, shows it, writes it to the
 * cache file and saves the new version. versionParams is the state the two steps share:
 * checkVersion fills it before loadAgreement can run, and loadAgreement saves it only on success.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FileUtil;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuickPaymentProtocolActivity extends Activity {
    private String serverAddress;
    private String token;
    private TextView agreementText;
    private Context context;
    private StringRequest request;
    private RequestQueue requestQueue;
    private LoadingDialog loadingDialog;
    /**
     * Holds the server's current version under key quick_payment_code; filled in checkVersion's
     * success path and written to preferences by loadAgreement after a successful download, so the
     * next visit compares against it.
     */
    private Map<String,Object> versionParams;
    /**
     * Version of the cached agreement, read once in onCreate from preferences group
     * quick_payment_version, the same group loadAgreement writes through versionParams.
     */
    private String localVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_payment_protocol);
        agreementText = (TextView)findViewById(R.id.zcxy);
        ImageView back = (ImageView)findViewById(R.id.back);
        context = QuickPaymentProtocolActivity.this;
        token = PrefsUtil.getString(this, "user", "token");
        serverAddress = PrefsUtil.getString(this, "ServerAddress", "server_url");
        localVersionCode = PrefsUtil.getString(this,"quick_payment_version","quick_payment_code");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs only after the preferences are read, because checkVersion builds its URL from
        // serverAddress and sends token as a header.
        checkVersion();
    }

    private void checkVersion() {
        // Both requests post to the same configs endpoint; only the name parameter decides whether
        // the server returns the version or the agreement text.
        String url = serverAddress + ApiUrls.configs;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();
                    JSONObject data = new JSONObject(response);
                    int code = data.getInt("code");
                    String msg = data.getString("msg");
                    if (code == 200) {
                        JSONObject config = data.getJSONObject("config");
                        // The version is compared as a plain string, so "3" and "3.0" count as
                        // different and force a fresh download.
                        String quick_payment_code = config.getString("value");
                        versionParams = new HashMap<>();
                        versionParams.put("quick_payment_code", quick_payment_code);
                        // loadAgreement stores the server's version once the text is written, so
                        // a failed fetch is tried again on the next visit.
                        // Same version as before: use the cached agreement file if it has content
                        if (localVersionCode.equals(quick_payment_code)) {
                            // Reads FileUtil's root plus /hyb/quick_payment.txt, the same file
                            // loadAgreement writes.
                            String agreement = FileUtil.readFile(FileUtil.getRootPath() + "/hyb/" + "quick_payment.txt");
                            // An empty read is treated as a cache miss even when the versions
                            // match, so the text is downloaded again instead of showing a blank
                            // screen.
                            if (agreement.equals("")) {
                                loadAgreement();
                            } else {
                                agreementText.setText(agreement);
                            }
                        } else {
                            loadAgreement();
                        }
                    } else {
                        // A non-200 code shows the server's msg and leaves the agreement text as
                        // it was.
                        ToastDialog.show3(context, "提示",msg);
                    }
                } catch (Exception e) {
                    // Any JSON failure, such as a missing code, msg, config or value field, lands
                    // here with a generic network message.
                    ToastDialog.show3(context, "提示","网络异常访问失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the HTTP status only when Volley attached a response to the error.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                }
                // In Volley NoConnectionError extends NetworkError, so it has to be tested before
                // NetworkError to get its own message; error types not listed here get only the
                // status log and no dialog.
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
                // The stored token is sent as the whole Authorization header value, with no scheme
                // prefix added here.
                map.put("Authorization", token);
                return map;
            }
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = buildParams();
                return params;
            }
            protected HashMap<String, String> buildParams()
            {
                HashMap<String, String> params = new HashMap<>();
                // Asks the configs endpoint for the agreement version rather than the text.
                params.put("name", "quick_payment_agreement_ver");
                return params;
            }
        };
        // Volley's DefaultRetryPolicy with 10000 ms, one retry and multiplier 1.0: the retry's
        // timeout grows to 10000 + 10000 × 1.0 = 20000 ms, giving at most two attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    private void loadAgreement() {
        // A new dialog is built and shown for each call; every response path below dismisses it.
        loadingDialog = new LoadingDialog(context, R.style.customDialog);
        loadingDialog.show();
        String url = serverAddress + ApiUrls.configs;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();
                    JSONObject data = new JSONObject(response);
                    int code = data.getInt("code");
                    String msg = data.getString("msg");
                    if (code == 200) {
                        JSONObject config = data.getJSONObject("config");
                        String quick_payment_agreement = config.getString("value");
                        agreementText.setText(quick_payment_agreement);
                        // The text is shown first, then cached, then the version saved; if writing
                        // the file throws, the catch runs, the version stays unsaved and the next
                        // visit downloads again.
                        FileUtil.writeFile(quick_payment_agreement, FileUtil.getRootPath() + "/hyb/", "quick_payment.txt");
                        PrefsUtil.saveValues(context, "quick_payment_version", versionParams);
                        loadingDialog.dismiss();
                    } else {
                        ToastDialog.show3(context, "提示",msg);
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    ToastDialog.show3(context, "提示","加载失败,请检查网络");
                    loadingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastDialog.show3(context, "提示","加载失败,请检查网络");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Authorization", token);
                return map;
            }
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = buildParams();
                return params;
            }
            protected HashMap<String, String> buildParams()
            {
                HashMap<String, String> params = new HashMap<>();
                // Requests the agreement itself; config.value in the reply is the full text, not a
                // version.
                params.put("name", "quick_payment_agreement");
                return params;
            }
        };
        // Same policy as checkVersion: at most two attempts, 10000 ms then 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }
}
