/*
 * Shows the driver agreement text, downloading it only when the server's version differs from the
 * locally stored one or no cached copy can be read. onCreate reads the token, server address and
 * stored version from preferences, then calls checkAgreementVersion, which posts name
 * driver_agreement_ver to the configs endpoint. On a matching version with non-empty cached text,
 * the cache is shown; otherwise loadAgreement posts name driver_agreement to the same endpoint,
 * shows the text, writes the cache file and saves the new version. Both requests share the token
 * header, the queue fields and the versionParams map filled by the first call.
 */
package com.allelor.ui;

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
import com.allelor.util.ToastDialog;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.FileUtil;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HeyueActivity extends AppCompatActivity {
    /**
     * Target for the agreement text, whether it comes from the cache file or from the server.
     */
    private TextView agreementText;

    /**
     * Holds the server's version under key agreement_version_driver; it is filled before
     * loadAgreement can be reached and saved to preferences only after a successful download, so a
     * failed download leaves the old version stored and the next visit checks again.
     */
    private Map<String, Object> versionParams;

    //    登录令牌、服务器地址和本地协议版本
    private String userToken;
    private String serverUrl;
    /**
     * Read once in onCreate and only compared, never updated here, so a newly saved version takes
     * effect on the next launch.
     */
    private String agreementVersion;

    private RequestQueue requestQueue;
    /**
     * Reassigned by each request method; only the latest request is referenced.
     */
    private StringRequest stringRequest;

//    弹出等待对话框
    private LoadingDialog loadingDialog;

    /**
     * Set in onCreate to this activity and used by the callbacks to show dialogs.
     */
    private Context context;

    /**
     * Asks the server for the current agreement version and decides between showing the cached
     * file and downloading the text.
     */
    private void checkAgreementVersion() {
        String serviceUrl = serverUrl + ApiUrls.configs;
        //获取请求队列
        requestQueue= MyApplication.getInstance().getRequestQueue();

        stringRequest=new StringRequest(Request.Method.POST,serviceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String  response) {
                try {

                    Gson gson = new Gson();
                    JSONObject userInfoJsonObject = new JSONObject(response);
                    // Expects code and msg, plus a config object with a string value when code is
                    // 200; a missing key throws JSONException, which ends in the generic failure
                    // dialog below.
                    int resultCode=userInfoJsonObject.getInt("code");
                    String resultMsg=userInfoJsonObject.getString("msg");



                    // Any other code shows the server's own msg and leaves the text view
                    // unchanged.
                    if (resultCode==200){
                        JSONObject configData=userInfoJsonObject.getJSONObject("config");
                        String version=configData.getString("value");
                        // The server version is saved by loadAgreement once the text is written.
                        // The comparison below uses agreementVersion as read in onCreate.
                        versionParams=new HashMap<>();
                        versionParams.put("agreement_version_driver", version);

//                        比较服务器和本地是否一致
                        if (agreementVersion.equals(version)){//与本地存储的一致。检查是否存在协议文件，有的话就直接在屏幕上显示txt文件，否则就联网下载。
                            String agreementTxt=FileUtil.readText(FileUtil.getStoragePath()+"/hyb/driver_agreement.txt");
                            // An empty string read back is treated as no usable cache, so the text
                            // is fetched even though the version matches.
                            if (agreementTxt.equals("")){
                                loadAgreement();//去联网下载
                            } else {
                                agreementText.setText(agreementTxt);
                            }

                        } else {
                            loadAgreement();//去联网下载
                        }

                    }  else {
                        ToastDialog.show3(HeyueActivity.this,"提示",resultMsg);
                    }

                } catch (Exception e) {
                    // Catches JSON errors and failures from reading the cache file alike, all
                    // reported with one message.
                    ToastDialog.show3(context,"提示","网络异常访问失败！");
                }

            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived, such as on timeout or no
                // connection, so the status code is logged only when present.
                NetworkResponse response = error.networkResponse;
                if(response != null){
                    LogUtils.logError("Volley","Error. HTTP Status Code:"+response.statusCode);

                }
                // Order matters: in Volley NoConnectionError extends NetworkError, so it is tested
                // first to get its own message; an error of none of these types gets no dialog.
                if (error instanceof TimeoutError) {
                    LogUtils.logError("Volley","TimeoutError");
                    ToastDialog.show3(context,"提示","网络超时，请检查网络设置");
                }
                else if(error instanceof NoConnectionError){
                    LogUtils.logError("Volley","NoConnectionError");
                    ToastDialog.show3(context,"提示","网络未连接，请检查网络设置");
                }
                else if(error instanceof AuthFailureError){
                    LogUtils.logError("Volley","AuthFailureError");
                    ToastDialog.show3(context,"提示","身份验证失败，请重新登录");
                }
                else if(error instanceof ServerError){
                    LogUtils.logError("Volley","ServerError");
                    ToastDialog.show3(context,"提示","网络异常访问失败");
                }
                else if(error instanceof NetworkError){
                    LogUtils.logError("Volley","NetworkError");
                    ToastDialog.show3(context,"提示","网络异常访问失败");
                }
                else if (error instanceof ParseError) {
                    LogUtils.logError("Volley","ParseError");
                    ToastDialog.show3(context,"提示","网络异常访问失败");
                }
            }
        }){

            protected HashMap<String, String> buildParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                // The name selects which config entry the configs endpoint returns; here the
                // version string.
                params.put("name", "driver_agreement_ver");

                return params;
            }



            @Override
            public Map<String,String> getHeaders() {
                Map<String,String> headersMap = new HashMap<String,String>();
                // The token read from preferences is sent as-is in the Authorization header.
                headersMap.put("Authorization",userToken);
                return headersMap;
            }

            @Override
            protected Map getParams() {
                return buildParams();
            }
        };
        // Volley grows the timeout by timeout times backoff on each retry, so the first try waits
        // 10 s and the retry 20 s, about 30 s before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));//超时时间10秒，最大重发次数1，退避系数1
        requestQueue.add(stringRequest);
    }
    /**
     * Downloads the agreement text, shows it, caches it to the file checkAgreementVersion reads,
     * and records the new version.
     */
    private void loadAgreement() {
        // A new dialog per call; every path below, success, error code, exception or Volley error,
        // dismisses it.
        loadingDialog=new LoadingDialog(HeyueActivity.this,R.style.customDialog);
        loadingDialog.show();
        String serviceUrl = serverUrl + ApiUrls.configs;
        //获取请求队列
        requestQueue= MyApplication.getInstance().getRequestQueue();

        stringRequest=new StringRequest(Request.Method.POST,serviceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String  response) {
                try {

                    Gson gson = new Gson();
                    JSONObject userInfoJsonObject = new JSONObject(response);
                    int resultCode=userInfoJsonObject.getInt("code");
                    String resultMsg=userInfoJsonObject.getString("msg");



                    if (resultCode==200){
                        JSONObject agreement=userInfoJsonObject.getJSONObject("config");
                        String agreementStr=agreement.getString("value");

                        agreementText.setText(agreementStr);
//                        写入文件
                        FileUtil.writeText(agreementStr,FileUtil.getStoragePath()+"/hyb/","driver_agreement.txt");
                        // Saved only after the text is written, so a stored version always has its
                        // text cached.
                        PrefsUtil.putValues(HeyueActivity.this,"agreement_version",versionParams);

                        loadingDialog.dismiss();

                    }  else {
                        ToastDialog.show3(HeyueActivity.this,"提示",resultMsg);
                        loadingDialog.dismiss();
                    }

                } catch (Exception e) {
                    ToastDialog.show3(context,"提示","网络异常访问失败！");
                    loadingDialog.dismiss();
                }

            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before classifying the error so the dialog closes for every error
                // type, including unmatched ones.
                loadingDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                if(response != null){
                    LogUtils.logError("Volley","Error. HTTP Status Code:"+response.statusCode);

                }
                if (error instanceof TimeoutError) {
                    LogUtils.logError("Volley","TimeoutError");
                    ToastDialog.show3(context,"提示","网络超时，请检查网络设置");
                }
                else if(error instanceof NoConnectionError){
                    LogUtils.logError("Volley","NoConnectionError");
                    ToastDialog.show3(context,"提示","网络未连接，请检查网络设置");
                }
                else if(error instanceof AuthFailureError){
                    LogUtils.logError("Volley","AuthFailureError");
                    ToastDialog.show3(context,"提示","身份验证失败，请重新登录");
                }
                else if(error instanceof ServerError){
                    LogUtils.logError("Volley","ServerError");
                    ToastDialog.show3(context,"提示","网络异常访问失败");
                }
                else if(error instanceof NetworkError){
                    LogUtils.logError("Volley","NetworkError");
                    ToastDialog.show3(context,"提示","网络异常访问失败");
                }
                else if (error instanceof ParseError) {
                    LogUtils.logError("Volley","ParseError");
                    ToastDialog.show3(context,"提示","网络异常访问失败");
                }
            }
        }){

            protected HashMap<String, String> buildParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                // Differs from the check request's name: this one asks for the full agreement
                // text.
                params.put("name", "driver_agreement");
                return params;
            }



            @Override
            public Map<String,String> getHeaders() {
                Map<String,String> headersMap = new HashMap<String,String>();
                headersMap.put("Authorization",userToken);
                return headersMap;
            }

            @Override
            protected Map getParams() {
                return buildParams();
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));//超时时间10秒，最大重发次数1，退避系数1
        requestQueue.add(stringRequest);
    }
    /**
     * Preferences must be read before checkAgreementVersion runs, since the comparison, URL and
     * header all use these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heyue);
        agreementText=(TextView)findViewById(R.id.zcxy);
        ImageView backBtn=(ImageView)findViewById(R.id.back);
        userToken= PrefsUtil.getString(HeyueActivity.this,"user","token");
        serverUrl=PrefsUtil.getString(HeyueActivity.this,"ServerAddress","server_url");
        agreementVersion= PrefsUtil.getString(HeyueActivity.this,"agreement_version","agreement_version_driver");
        context=HeyueActivity.this;
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();//关闭当前窗口
            }
        });
        checkAgreementVersion();
    }



}
