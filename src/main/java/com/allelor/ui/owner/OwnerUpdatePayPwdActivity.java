/*
 * Runs the first step of changing the payment password: the user requests an SMS verification
 * code, enters it, and the server checks it before the new-password screen opens. Tapping the
 * get-code text reveals the phone row, starts a 60-second ValidationCountDownTimer that keeps that
 * text disabled, and sends a GET for a code. Tapping next posts the entered code. On a 200 reply,
 * OwnerUpdatePayPwd2Activity is started for result with request code 1, and onActivityResult
 * finishes this screen when that screen returns with result data. Both requests use the
 * application's shared RequestQueue and overwrite the same request field.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerUpdatePayPwdActivity extends Activity {
    private ImageView backIcon;
    private LinearLayout phoneLayout;
    private EditText validationCodeInput;
    private TextView getCodeText, titleText, explainText, mobileText;
    private Button nextButton;
    /**
     * Created once in onCreate and reused for every get-code tap; cancelled in onDestroy.
     */
    private ValidationCountDownTimer countDownTimer;
    private RelativeLayout titleLayout;
    /**
     * Read from the "user" preferences in onCreate; token is sent as the Authorization header on
     * both requests.
     */
    private String mobile, token, userType;
    private Context context;
    private RequestQueue requestQueue;
    private StringRequest request;
    private String serverUrl;
    private View.OnClickListener  clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.btn_next_step:
                    String validationCode = validationCodeInput.getText().toString();
                    // Only emptiness is checked, so any non-empty text, even a single space, is
                    // sent to the server for verification.
                    if (!(validationCode.equals(""))) {
                        submitValidationCode();
                    } else {
                        ToastDialog.show3(context, "提示", "校验码不能为空");
                    }
                    break;
                // 获取验证码
                case R.id.tv_get_validation:
                    // The phone row and countdown are started before the request, so the get-code
                    // text stays disabled for the full countdown even if the request fails.
                    phoneLayout.setVisibility(View.VISIBLE);
                    countDownTimer.start();

                    // 获取手机验证码
                    requestValidationCode();
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews(){
        backIcon = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.tv_title);
        explainText = (TextView) findViewById(R.id.tv_explain);
        phoneLayout = (LinearLayout) findViewById(R.id.ly_phone);
        mobileText = (TextView) findViewById(R.id.tv_mobile);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        getCodeText = (TextView) findViewById(R.id.tv_get_validation);
        validationCodeInput = (EditText) findViewById(R.id.et_validation_code);
        nextButton = (Button) findViewById(R.id.btn_next_step);
        backIcon.setOnClickListener(clickListener);
        getCodeText.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        // The masked number is shown only when a mobile was stored; otherwise the layout's own
        // text stays.
        if(!mobile.equals(""))
            mobileText.setText(FormatUtils.maskPhone(mobile));
        if (userType.equals("Owner")) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.blue));
            nextButton.setBackgroundResource(R.drawable.login_btn_bbg);
        } else {
            titleText.setText("设置支付密码");
            titleLayout.setBackgroundColor(getResources().getColor(R.color.red));
            nextButton.setBackgroundResource(R.drawable.login_btn_rbg);
        }
        // Html.fromHtml lets the word for verification code be drawn in colour 14A6DC inside the
        // plain sentence.
        explainText.setText(Html.fromHtml("我们已发送" + "<font color='#14A6DC'>" +
                "校验码" + "</font>" + "到你的手机"));
    }

    // 通过网络获取校验码
    private void requestValidationCode() {
        try{
            // 校验码接口
            String urlAPI = serverUrl + ApiUrls.getValidCode + "?type=5";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, urlAPI,new Response.Listener<String>() {
                public void handleResponse(String response) {
                    try {
                        JSONObject jsonResult = new JSONObject(response);
                        int code = jsonResult.getInt("code");
                        String str = jsonResult.getString("msg");

                        // Success and failure both just show the server's msg; neither branch
                        // stops or resets the countdown.
                        switch (code) {
                            case 200:
                                ToastDialog.show3(context, "提示", str);
                                break;
                            default:
                                ToastDialog.show3(context, "提示", str);
                                break;
                        }
                    } catch (JSONException e) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }

                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        //打印错误信息
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    // Same branch order as the other screens, with NoConnectionError checked
                    // before its superclass NetworkError; unmatched error types show no dialog.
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

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        // Same policy as the other requests: 10000 ms, then one retry at 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        requestQueue.add(request);

    }

    // 提交验证码
    private void submitValidationCode() {
        try{
            // 校验码接口
            String urlAPI = serverUrl + ApiUrls.validCode;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, urlAPI,new Response.Listener<String>() {
                public void handleResponse(String response) {
                    try {
                        JSONObject jsonResult = new JSONObject(response);
                        int code = jsonResult.getInt("code");
                        String str = jsonResult.getString("msg");

                        switch (code) {
                            case 200:
                                // This screen stays under the new one until it returns a result.
                                Intent intent = new Intent(context, OwnerUpdatePayPwd2Activity.class);
                                // 设置成功返回后在onActivityResult中关闭本页
                                startActivityForResult(intent, 1);
                                break;
                            default:
                                ToastDialog.show3(context, "提示", str);
                                break;
                        }

                    } catch (JSONException e) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }

                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike requestValidationCode, every kind of VolleyError here shows one
                    // generic message and nothing is logged.
                    ToastDialog.show3(context, "提示", "网络异常");
                }
            }) {

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    // Uses the same type 5 as the get-code request. The captcha is read from the
                    // input when the body is built, not copied from the value checked on click.
                    params.put("type", String.valueOf(5));
                    params.put("captcha", validationCodeInput.getText().toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        requestQueue.add(request);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the next screen with back returns null data, so only its success path, which
        // sets an intent, closes this screen; otherwise the user can enter a code again.
        if(data == null){
            return;
        }
        // resultCode is not checked; request code 1 matches the startActivityForResult call in
        // submitValidationCode.
        switch (requestCode) {
            case 1:
                    finish();

                    break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick/onFinish callbacks from touching this screen's views
        // after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_update_pay_pwd);
        context = this;
        mobile = PrefsUtil.getString(this, "user", "user_mobile");
        token = PrefsUtil.getString(this, "user", "token");
        userType = PrefsUtil.getString(this, "user", "user_type");
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        // 60000 ms in total with a tick every 1000 ms, about sixty label updates.
        countDownTimer = new ValidationCountDownTimer(60000, 1000);

        initViews();
    }

    // 倒计时
    class ValidationCountDownTimer extends CountDownTimer {
        public ValidationCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeText.setText("获取验证码");
            getCodeText.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Clickability is turned off on every tick and restored only in onFinish, so taps
            // during the countdown are ignored.
            getCodeText.setClickable(false);
            // Integer division truncates: 42700 ms left shows 42 seconds.
            getCodeText.setText(millisUntilFinished / 1000 + "s重新获取");
        }
    }
}
