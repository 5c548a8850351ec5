/*
 * Shows the owner agreement text, kept in a local file and downloaded again only when the server
 * reports a different version from the one saved in prefs. onCreate reads the token, server
 * address and saved version, then requestAgreementVersion posts the version config name to the
 * configs endpoint. If the versions match and the cached file reads non-empty, the file is shown;
 * otherwise requestAgreementText posts the text config name, shows the text and writes the file,
 * then saves the version. versionData links the two requests: the first fills it, the second
 * persists it, so the text request must follow a version reply.
 */
package com.allelor.ui.owner;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class OwnerHeYueActivity extends AppCompatActivity {
    private TextView agreementView;
    private String token;
    private LoadingDialog loadingDialog;
    private String serverUrl;
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Holds whichever of the two requests was built last; both reuse this one field.
     */
    private StringRequest agreementRequest;

    /**
     * Saved version loaded in onCreate and compared with the server's value.
     */
    private String agreementVersion;
    /**
     * Uses the key agreement_version_code, the same key onCreate reads, so the saved map becomes
     * agreementVersion on the next visit.
     */
    private Map<String,Object> versionData;

    private void requestAgreementVersion(){
        String url;
        url = serverUrl+ ApiUrls.configs;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        // Sent as POST, so Volley form-encodes the map from getParams into the request body.
        agreementRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //显示返回信息
                try {
                    Gson gson = new Gson();
                    JSONObject jsonObject = new JSONObject(response);
                    int err_code = jsonObject.getInt("code");
                    String err_msg = jsonObject.getString("msg");
                    if(err_code == 200){
                        // On success, config.value holds the current version string, not the
                        // agreement text.
                        JSONObject jsonObject1 = (JSONObject)jsonObject.getJSONObject("config");
                        String versionCode = jsonObject1.getString("value");
                        versionData = new HashMap<>();
                        versionData.put("agreement_version_code",versionCode);
                        // The new version is stored by requestAgreementText once the text is
                        // written, so a failed download is fetched again on the next visit.
                        if(agreementVersion.equals(versionCode)){
                            // Reads the same path that requestAgreementText writes, under the
                            // storage path's hyb folder.
                            String agreementText = FileUtil.readFile(FileUtil.getStoragePath() + "/hyb/owner_agreement.txt");
                            // An empty read result triggers a download even when the versions
                            // match.
                            if(agreementText.equals("")){
                                requestAgreementText();
                            }else {
                                agreementView.setText(agreementText);
                            }
                        }else{
                            requestAgreementText();
                        }
                    }else {
                        ToastDialog.show3(OwnerHeYueActivity.this, "提示", err_msg);
                    }
                } catch (Exception e) {
                    // JSON errors and file-read exceptions both end here. No loading dialog is
                    // shown during the version check, so there is nothing to dismiss.
                    ToastDialog.show3(OwnerHeYueActivity.this.context, "提示", "网络异常访问失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                }
                // NoConnectionError must be tested before NetworkError, because Volley makes it a
                // subclass of NetworkError.
                if (error instanceof TimeoutError) {
                    LogUtils.logError("Volley","TimeoutError");
                    ToastDialog.show3(OwnerHeYueActivity.this.context, "提示", "网络超时，请检查网络设置");
                } else if(error instanceof NoConnectionError) {
                    LogUtils.logError("Volley","NoConnectionError");
                    ToastDialog.show3(OwnerHeYueActivity.this.context, "提示", "网络未连接，请检查网络设置");
                }  else if (error instanceof AuthFailureError) {
                    LogUtils.logError("Volley","AuthFailureError");
                    ToastDialog.show3(OwnerHeYueActivity.this.context, "提示", "身份验证失败，请重新登录");
                } else if (error instanceof ServerError) {
                    LogUtils.logError("Volley","ServerError");
                    ToastDialog.show3(OwnerHeYueActivity.this.context, "提示", "网络异常访问失败");
                } else if (error instanceof NetworkError) {
                    LogUtils.logError("Volley","NetworkError");
                    ToastDialog.show3(OwnerHeYueActivity.this.context, "提示", "网络异常访问失败");
                } else if (error instanceof ParseError) {
                    LogUtils.logError("Volley","ParseError");
                    ToastDialog.show3(OwnerHeYueActivity.this.context, "提示", "网络异常访问失败");
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body; the name selects which
                // config entry the server returns.
                return buildParams();
            }

            protected HashMap<String,String> buildParams(){
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("name", "owner_agreement_ver");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The stored token is sent as the whole Authorization value.
                headers.put("Authorization", token);
                return headers;
            }
        };
        // 10 s first timeout, one retry, multiplier 1.0, so the retry gets 20 s.
        agreementRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(agreementRequest);
    }

    private void requestAgreementText(){
        // The loading dialog appears only for the text download, not for the version check.
        loadingDialog = new LoadingDialog(OwnerHeYueActivity.this, R.style.customDialog);
        loadingDialog.show();
        String url;
        url = serverUrl+ ApiUrls.configs;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        agreementRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //显示返回信息
                try {
                    Gson gson = new Gson();
                    JSONObject jsonObject = new JSONObject(response);
                    int err_code = jsonObject.getInt("code");
                    String err_msg = jsonObject.getString("msg");
                    if(err_code == 200){
                        JSONObject jsonObject1 = (JSONObject)jsonObject.getJSONObject("config");
                        String agreementText = jsonObject1.getString("value");
                        // The text is shown first, then written to the file, then the version is
                        // saved. If an earlier step throws, the catch below skips the version
                        // save.
                        agreementView.setText(agreementText);
                        FileUtil.writeFile(agreementText,FileUtil.getStoragePath() + "/hyb/","owner_agreement.txt");
                        // Saves the map filled by the version reply under agreement_version, the
                        // prefs name onCreate reads, so an unchanged version can later use the
                        // file.
                        PrefsUtil.putValues(OwnerHeYueActivity.this, "agreement_version", versionData);
                        loadingDialog.dismiss();
                    }else {
                        ToastDialog.show3(OwnerHeYueActivity.this, "提示", err_msg);
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    ToastDialog.show3(OwnerHeYueActivity.this, "提示", "加载失败,请检查网络");
                    loadingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error type gets the same prompt here, unlike the per-type messages of the
                // version check.
                loadingDialog.dismiss();
                ToastDialog.show3(OwnerHeYueActivity.this, "提示", "加载失败,请检查网络");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

            protected HashMap<String,String> buildParams(){
                HashMap<String,String> params = new HashMap<String, String>();
                // Requests the agreement text itself, while the version request asks for
                // owner_agreement_ver.
                params.put("name", "owner_agreement");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        agreementRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(agreementRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_heyue);

        agreementView = (TextView) findViewById(R.id.zcxy);
        ImageView backImageView = (ImageView) findViewById(R.id.back);

        context = this;
        token = PrefsUtil.getString(OwnerHeYueActivity.this,"user" ,"token");
        serverUrl =  PrefsUtil.getString(OwnerHeYueActivity.this,"ServerAddress","server_url");
        // Read before the request starts, because the version response compares against it.
        agreementVersion = PrefsUtil.getString(OwnerHeYueActivity.this,"agreement_version","agreement_version_code");

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OwnerHeYueActivity.this.finish();
            }
        });

        // Starts the chain; requestAgreementText runs only from inside this request's response.
        requestAgreementVersion();
    }
}
