/*
 * Shows an advance-payment agreement text, using a locally cached copy when its version is
 * unchanged and downloading it otherwise. onCreate reads the token, server address, user type and
 * last saved agreement version from preferences, then calls loadAgreementVersion. That method
 * POSTs to the configs endpoint for the current version. When the version matches and the local
 * file is non-empty, the file is shown. Otherwise loadAdvanceAgreement POSTs again for the full
 * text, displays it, writes it to a file and saves the version. Both requests share the request
 * and dialog fields, which onDestroy cancels and dismisses.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class DianFuActivity extends Activity {


    /**
     * Set to this in onCreate; the error callbacks use it to show their toast dialogs.
     */
    private Context context;
    private TextView agreementText;
    /**
     * token goes into each request's Authorization header and serverUrl prefixes the endpoint.
     * userType only decides the background colour, and cachedAgreement holds the version saved on
     * an earlier visit.
     */
    private String token, serverUrl, userType, cachedAgreement;
    private RequestQueue requestQueue;
    /**
     * Holds only the most recent request. When loadAdvanceAgreement replaces it, onDestroy can
     * cancel only that later request.
     */
    private StringRequest request;
    private RelativeLayout rootLayout;
    /**
     * Created only in loadAdvanceAgreement, so it stays null when the cached copy is shown;
     * onDestroy checks for that.
     */
    private LoadingDialog loadingDialog;
    /**
     * Built in the version response before loadAdvanceAgreement can run, and saved by that method
     * only once the text has been written.
     */
    private Map<String, Object> agreementPrefs;


    //版本未变且本地有缓存时直接显示本地协议，否则重新下载
    private void loadAgreementVersion() {
        // Both requests post to this same configs URL and differ only in the "name" form
        // parameter.
        String url = serverUrl+ApiUrls.configs;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();

                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");

                    // Any other code shows the server's msg, and nothing is displayed or cached.
                    if (code == 200) {
                        JSONObject obj = object.getJSONObject("config");
                        // The config's value is used as a version string. For example, if the
                        // server returns "3" and "3" was saved last time, the local file is read;
                        // if it returns "4", the text is downloaded again.
                        String agreementVersion = obj.getString("value");

                        //存储预付款协议版本
                        agreementPrefs = new HashMap<>();
                        agreementPrefs.put("advance_agreement", agreementVersion);
                        // cachedAgreement was read from prefs in onCreate, so this compares
                        // against the version stored by the previous visit. The version is saved
                        // only after the full text has been downloaded and written.
                        if (cachedAgreement.equals(agreementVersion)){
                            // The same path that loadAdvanceAgreement writes to.
                            String agreement = FileUtil.readFile(FileUtil.getRootPath()+"/hyb/advance_agreement.txt");
                            // An empty read counts as having no cache, so a missing or empty file
                            // also triggers a download.
                            if (agreement.equals("")){
                                loadAdvanceAgreement();
                            }else {
                                agreementText.setText(agreement);
                            }
                        }else {
                            loadAdvanceAgreement();
                        }
                    } else {
                        ToastDialog.show3(DianFuActivity.this, "提示", msg);
                    }

                } catch (Exception e) {
                    // Missing keys or a non-JSON body throw here and end in this generic message.
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived, as with a timeout or no
                // connection, so the status code is logged only when present.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                }
                // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
                // before NetworkError to get its own message. Error types not listed here are
                // logged but show no toast.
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
                HashMap<String, String> params = buildVersionParams();

                return params;
            }

            protected HashMap<String, String> buildVersionParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                // Asks for the config whose value serves as the agreement version.
                params.put("name", "driver_agreement_ver");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The token read from the "user" preferences in onCreate.
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Allows 10 seconds per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void loadAdvanceAgreement() {
        // The loading dialog covers only the full download, not the version check.
        loadingDialog = new LoadingDialog(DianFuActivity.this, R.style.customDialog);
        loadingDialog.show();
        String url = serverUrl+ApiUrls.configs;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();

                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");

                    // On success the text is shown, cached, its version saved and the dialog
                    // closed, in that order.
                    if (code == 200) {
                        JSONObject obj = object.getJSONObject("config");
                        String value = obj.getString("value");
                        // Shown before it is written, so a failing write would still leave the
                        // text on screen.
                        agreementText.setText(value);

                        // Writes under the hyb folder of FileUtil's root, at the path
                        // loadAgreementVersion reads back.
                        FileUtil.writeFile(value, FileUtil.getRootPath()+"/hyb/", "advance_agreement.txt");
                        // Stored under the preferences name and key that onCreate reads into
                        // cachedAgreement on the next visit.
                        PrefsUtil.save(DianFuActivity.this, "advance_agreement", agreementPrefs);

                        loadingDialog.dismiss();
                    } else {
                        ToastDialog.show3(DianFuActivity.this, "提示", msg);
                        // Each branch, including the catch below, dismisses the dialog so it
                        // cannot stay open.
                        loadingDialog.dismiss();
                    }

                } catch (Exception e) {
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    loadingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before the error is inspected, so every error type closes it.
                loadingDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                }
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
                HashMap<String, String> params = buildAgreementParams();

                return params;
            }

            protected HashMap<String, String> buildAgreementParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                // Asks for the config whose value is the full agreement text.
                params.put("name", "advance_agreement");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dian_fu);
        // Only this root layout's colour changes, and only for owner users.
        rootLayout = (RelativeLayout) findViewById(R.id.rl_bg);

        agreementText = (TextView)findViewById(R.id.zcxy);
        ImageView backButton = (ImageView) findViewById(R.id.back);

        token = PrefsUtil.getString(DianFuActivity.this, "user", "token");
        serverUrl = PrefsUtil.getString(DianFuActivity.this, "ServerAddress", "server_url");
        userType = PrefsUtil.getString(DianFuActivity.this, "user", "user_type");
        // The version saved by the last successful download, read under the same name and key that
        // loadAdvanceAgreement saves.
        cachedAgreement = PrefsUtil.getString(DianFuActivity.this, "advance_agreement", "advance_agreement");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Assigned before any request starts, and the callbacks that use it run only after a
        // response.
        context = this;
        // Users of type "Owner" get a blue background; all others keep the layout's default.
        if (userType.equals("Owner")) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.blue));
        }
        // Starts the chain; the full download runs only from within this request's response.
        loadAgreementVersion();
    }

    @Override
    protected void onDestroy() {
        // A cancelled Volley request delivers no response, so no callback touches the views or
        // dialog after destruction.
        if (request != null) {
            request.cancel();
        }
        // Closing a still-showing dialog keeps its window from outliving the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
