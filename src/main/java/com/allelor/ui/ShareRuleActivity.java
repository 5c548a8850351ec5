/*
 * Shows the invitation reward rules text and caches it in a local file, keyed by a version string.
 * onCreate reads preferences, including the last saved version, and calls fetchRulesVersion, which
 * POSTs a config lookup for the version. If that version equals the saved one and the cached file
 * is not empty, the file is shown. Otherwise fetchRules POSTs a second lookup for the rules text,
 * shows it, writes it to the file and saves the new version. Both methods share requestQueue,
 * rulesRequest and rewardRulesMap, so fetchRules relies on the map set by fetchRulesVersion.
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

public class ShareRuleActivity extends Activity {

    private TextView ruleTextView;
    private RequestQueue requestQueue;
    /**
     * Holds whichever request was built last; onDestroy cancels only that one.
     */
    private StringRequest rulesRequest;
    private String userType;
    private RelativeLayout backgroundLayout;
    private Context context;
    private String token;
    private String serverUrl;
    /**
     * A single reward_rules to version entry, built when the version arrives and persisted only
     * after the rules text is saved.
     */
    private Map<String, Object> rewardRulesMap;
    private String savedRewardRules;
    private LoadingDialog loadingDialog;

    /**
     * Shows no loading dialog; only fetchRules does. Any failure here ends in a toast, and the
     * text view keeps its layout content.
     */
    private void fetchRulesVersion() {
        String url = serverUrl + ApiUrls.configs;
        requestQueue = MyApplication.getInstance()
                .getRequestQueue();
        rulesRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            // msg is read before the code check, so a reply without msg throws
                            // into the catch even when code is 200.
                            String msg = jsonObject.getString("msg");
                            if (code == 200) {
                                JSONObject config = jsonObject
                                        .getJSONObject("config");
                                String version = config.getString("value");
                                // The new version is stored by fetchRules once the rules text is
                                // cached. On a later visit an equal version shows the cached file,
                                // and it refetches only if that file is empty.
                                rewardRulesMap = new HashMap<>();
                                rewardRulesMap.put("reward_rules", version);
                                // savedRewardRules was read in onCreate, so it holds the previous
                                // version. If it is null, this throws and ends in the catch toast.
                                if (savedRewardRules
                                        .equals(version)) {
                                    // Reads the same directory and file name that fetchRules
                                    // writes, so the cache hit depends on both paths staying in
                                    // step.
                                    String rules = FileUtil
                                            .readFile(FileUtil
                                                    .getStorageDir()
                                                    + "/hyb/reward_rules.txt");
                                    if (rules.equals("")) {
                                        fetchRules();
                                    } else {
                                        ruleTextView.setText(rules);
                                    }
                                } else {
                                    fetchRules();
                                }
                            } else {
                                // For a non-200 body code the server's own msg is shown as the
                                // toast text.
                                ToastDialog.show3(ShareRuleActivity.this,
                                        "提示", msg);
                            }
                        } catch (Exception e) {
                            ToastDialog.show3(context, "提示",
                                    "网络异常访问失败！");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error
                        .networkResponse;
                if (networkResponse != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:"
                            + networkResponse.statusCode);
                }
                // Same branch order as the other listeners: NoConnectionError is tested before its
                // Volley superclass NetworkError. No dialog is open on this path, so nothing is
                // dismissed.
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
            // Volley calls getParams for a POST and sends the map as form-encoded body fields; the
            // helper just builds that map.
            protected HashMap<String, String> getParamsMap() {
                HashMap<String, String> params = new HashMap<String, String>();
                // This config name selects the version entry, not the rules text.
                params.put("name",
                        "driver_invitation_reward_rules_ver");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return getParamsMap();
            }
        };
        rulesRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        // 将请求加入全局队列中
        requestQueue.add(rulesRequest);
    }


    /**
     * Creates a new loading dialog on each call and stores it in the field, so onDestroy can
     * dismiss it. It also replaces rulesRequest, so onDestroy cancels this request and not the
     * version one.
     */
    private void fetchRules() {
        loadingDialog = new LoadingDialog(this, R.style.customDialog);
        loadingDialog.show();
        String url = serverUrl + ApiUrls.configs;
        requestQueue = MyApplication.getInstance()
                .getRequestQueue();
        rulesRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            if (code == 200) {
                                JSONObject config = jsonObject.getJSONObject("config");
                                // Here the config value is the rules text itself, not a version.
                                String msgContent = config.getString("value");
                                ruleTextView.setText(msgContent);
                                // The file is written before the version is saved. If writing
                                // throws, the catch skips saveMap, so the old version stays and
                                // the next visit fetches the text again.
                                FileUtil.writeFile(msgContent,
                                        FileUtil.getStorageDir() + "/hyb/",
                                        "reward_rules.txt");
                                // The map is saved under the same names that onCreate reads back
                                // into savedRewardRules.
                                PrefsUtil.saveMap(ShareRuleActivity.this,
                                        "reward_rules", rewardRulesMap);
                                loadingDialog.dismiss();
                            } else {
                                ToastDialog.show3(ShareRuleActivity.this, "提示", msg);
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
                // Closes the dialog opened at the start of fetchRules before the error is
                // classified.
                loadingDialog.dismiss();
                NetworkResponse networkResponse = error
                        .networkResponse;
                if (networkResponse != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:"
                            + networkResponse.statusCode);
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
            protected HashMap<String, String> getParamsMap() {
                HashMap<String, String> params = new HashMap<String, String>();
                // This config name selects the rules text entry; the version lookup uses the name
                // with the _ver suffix.
                params.put("name", "driver_invitation_reward_rules");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return getParamsMap();
            }
        };
        rulesRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        // 将请求加入全局队列中
        requestQueue.add(rulesRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_rule);
        ruleTextView = (TextView) findViewById(R.id.zcxy);
        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_bg);
        ImageView goBackImageView = (ImageView) findViewById(R.id.back);
        userType = PrefsUtil.getString(ShareRuleActivity.this, "user",
                "user_type");
        token = PrefsUtil.getString(ShareRuleActivity.this, "user",
                "token");
        serverUrl = PrefsUtil.getString(ShareRuleActivity.this,
                "ServerAddress", "server_url");
        // The version saved after the last successful text fetch; fetchRulesVersion compares the
        // server version against it.
        savedRewardRules = PrefsUtil.getString(ShareRuleActivity.this,
                "reward_rules", "reward_rules");
        goBackImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        context = this;
        // An exact match on "Owner" gives a blue background; every other value, including an empty
        // one, gives red. A null userType throws here.
        if (userType.equals("Owner")) {
            backgroundLayout.setBackgroundColor(getResources().getColor(
                    R.color.blue));
        } else {
            backgroundLayout.setBackgroundColor(getResources().getColor(
                    R.color.red));
        }
        // Starts the version check only after token, serverUrl and savedRewardRules are read,
        // since the request and its callback use them.
        fetchRulesVersion();
    }

    /**
     * Cancelling stops Volley from delivering the response, so its callbacks do not touch the
     * views of a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (rulesRequest != null) {
            rulesRequest.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
