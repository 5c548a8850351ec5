/*
 * Registration screen that collects a mobile number, SMS captcha, password typed twice and an
 * optional reference code, then sends them to the server with Volley. The captcha button starts a
 * 60-second CaptchaTimer and POSTs the mobile number to the captcha endpoint. The register button
 * checks the fields in order and then POSTs them to the users endpoint. A success dialog calls
 * back skip(), which closes the screen. The scan button asks for camera permission; once it is
 * granted a QR scan is launched, and its result fills the reference code field. The click listener
 * writes mobile, captcha and password, and the request param builders read them later, so
 * serverUrl must be loaded in onCreate before any click can send a request.
 */
package com.allelor.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;
import com.allelor.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SkipCallback so this activity can be handed to ToastDialog.show2 as the callback for
 * the registration success dialog.
 */
public class RegisteredActivity extends MPermissionsActivity implements SkipCallback {
    private ImageView backButton;
    private ImageView scanButton;
    private TextView captchaButton;
    private TextView agreementText;
    private TextView existingAccountText;
    private EditText mobileInput;
    private EditText captchaInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText referenceCodeInput;
    /**
     * Snapshots of the input text taken in the click listener; the request param builders read
     * these fields when Volley builds the body, so they hold whatever the last click read.
     */
    private String mobile;
    private String captcha;
    private String password;
    private String confirmPassword;
    /**
     * Defaults to "2", the value the driver radio branch sets, so "2" is sent if the user never
     * changes the radio selection.
     */
    private String userType = "2";
    private LinearLayout loginBackground;
    private Button registerButton;
    private LoadingDialog loadingDialog;
    private RadioGroup userTypeGroup;
    private Context context;
    /**
     * Built in onCreate with a 60 s span and cancelled in onDestroy.
     */
    private CaptchaTimer captchaTimer;
    /**
     * Both fields are reassigned on every requestCaptcha or register call, so only the most recent
     * request object is kept.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private String serverUrl;// 服务器地址
    /**
     * One listener serves all five clickable views and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.back:// 返回
                    finish();
                    break;
                case R.id.iv_saomao:// 扫描二维码
                    // Request code 2 is the one onPermissionGranted matches to open the scanner.
                    requestPermission(new String[]{Manifest.permission.CAMERA}, 2);
                    break;
                case R.id.registered_agreement:// 使用协议
                    intent = new Intent(RegisteredActivity.this, RegisterAgreementActivity.class);
                    // Passes the currently selected user type so the agreement screen receives it.
                    intent.putExtra("user_type", userType);
                    startActivity(intent);
                    break;
                case R.id.get_validation:// 获取验证码
                    // Only emptiness is checked before a captcha is requested; the number's format
                    // is left to the server.
                    mobile = mobileInput.getText().toString();

                    if (mobile.equals("")) {
                        ToastDialog.show3(RegisteredActivity.this, "提示", "手机号码不能为空");
                        return;
                    }
                    // The countdown starts before the request is sent, and nothing in the response
                    // or error handling stops it, so the button stays locked for the full 60 s
                    // even if the request fails.
                    captchaTimer.start();
                    requestCaptcha();
                    break;
                case R.id.registered:// 注册
                    // All four fields are read first, then checked in a fixed order: mobile
                    // non-empty, password non-empty, password at least 6 characters, captcha
                    // non-empty, passwords equal. The first failure shows a dialog and returns, so
                    // a 5-character password is reported before an empty captcha. The reference
                    // code is never validated.
                    password = passwordInput.getText().toString();
                    mobile = mobileInput.getText().toString();
                    captcha = captchaInput.getText().toString();
                    confirmPassword = confirmPasswordInput.getText().toString();
                    if (mobile.equals("")) {
                        ToastDialog.show3(RegisteredActivity.this, "提示", "手机号码不能为空");
                        return;
                    }

                    if (password.equals("")) {
                        ToastDialog.show3(RegisteredActivity.this, "提示", "密码不能为空");
                        return;
                    }

                    // Length counts characters, so "12345" is rejected and "123456" passes.
                    if (password.length() < 6) {
                        ToastDialog.show3(RegisteredActivity.this, "提示", "密码长度不能小于6位");
                        return;
                    }
                    if (captcha.equals("")) {
                        ToastDialog.show3(RegisteredActivity.this, "提示", "验证码不能为空");
                        return;
                    }
                    if (!password.equals(confirmPassword)) {
                        ToastDialog.show3(RegisteredActivity.this, "提示", "两次密码不一致");
                        return;
                    }

                    register();
                    break;
                case R.id.existing_account:
                    intent = new Intent(RegisteredActivity.this, LoginActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Looks up and wires every view; it must run after setContentView, which onCreate ensures.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);

        referenceCodeInput = (EditText) findViewById(R.id.et_yaoqingma);
        mobileInput = (EditText) findViewById(R.id.user_name);
        captchaInput = (EditText) findViewById(R.id.validation_code);
        confirmPasswordInput = (EditText) findViewById(R.id.et_pwdtwo);
        passwordInput = (EditText) findViewById(R.id.pwd);

        scanButton = (ImageView) findViewById(R.id.iv_saomao);
        captchaButton = (TextView) findViewById(R.id.get_validation);
        agreementText = (TextView) findViewById(R.id.registered_agreement);
        existingAccountText = (TextView) findViewById(R.id.existing_account);
        loginBackground = (LinearLayout) findViewById(R.id.login_bg);
        registerButton = (Button) findViewById(R.id.registered);

        registerButton.setOnClickListener(clickListener);
        captchaButton.setOnClickListener(clickListener);
        scanButton.setOnClickListener(clickListener);
        agreementText.setOnClickListener(clickListener);
        existingAccountText.setOnClickListener(clickListener);

        userTypeGroup = (RadioGroup) findViewById(R.id.user);

        // 切换用户类型时，更改按钮、文字颜色和背景
        userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.driver) {
                    userType = "2";
                    registerButton
                            .setBackgroundResource(R.drawable.login_btn_rbg);
                    captchaButton.setTextColor(getResources().getColor(
                            R.color.red));
                    existingAccountText.setTextColor(getResources().getColor(
                            R.color.red));
                    agreementText.setTextColor(getResources().getColor(
                            R.color.red));
                    loginBackground.setBackgroundResource(R.mipmap.register_bg);
                } else if (checkedId == R.id.owner) {
                    userType = "1";
                    registerButton
                            .setBackgroundResource(R.drawable.login_btn_bbg);
                    existingAccountText.setTextColor(getResources().getColor(
                            R.color.blue));
                    agreementText.setTextColor(getResources().getColor(
                            R.color.blue));
                    captchaButton.setTextColor(getResources().getColor(
                            R.color.blue));
                    loginBackground.setBackgroundResource(R.mipmap.login_bg);
                }
            }
        });
    }

    /**
     * 发送手机验证码
     */
    private void requestCaptcha() {

        try {
            // The endpoint path is appended directly to the stored server address, so that address
            // must already carry the scheme and host.
            String url = serverUrl + ApiUrls.mobileCaptcha;
            // The loading dialog is shown before the request is queued; each callback branch below
            // dismisses it.
            loadingDialog.show();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {

                            try {
                                // The body is expected to be JSON with an integer "code" and a
                                // string "msg"; both branches show msg. Non-JSON text or a missing
                                // key raises JSONException and falls back to a generic network
                                // failure message.
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    ToastDialog.show3(RegisteredActivity.this,
                                            "提示", msg);
                                } else {
                                    ToastDialog.show3(RegisteredActivity.this,
                                            "提示", msg);
                                }
                                loadingDialog.dismiss();
                            } catch (JSONException e) {
                                loadingDialog.dismiss();
                                ToastDialog.show3(context, "提示", "网络异常访问失败！");
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Logs the HTTP status when a response exists, then picks a message by error
                    // type. NoConnectionError is tested before NetworkError because Volley's
                    // NoConnectionError is a subclass of NetworkError. Errors matching none of the
                    // branches only dismiss the dialog.
                    loadingDialog.dismiss();
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley",
                                "Error. HTTP Status Code:"
                                        + response.statusCode);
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
                // Form fields are a fixed type of "1" plus the mobile field as read at the last
                // click.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", "1");
                    params.put("mobile", mobile);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return new HashMap<>();
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {

        }
        // The first attempt times out after 10000 ms and uses Volley's default retry count. Volley
        // adds timeout × multiplier on each retry, so with 1.0 a retry waits 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        // 加入队列
        requestQueue.add(request);
    }

    /**
     * 用户注册
     */
    private void register() {

        try {
            // Same request pattern as requestCaptcha, aimed at the users endpoint.
            String url = serverUrl + ApiUrls.users;
            loadingDialog.show();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {

                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                // On code 200 a success dialog is shown with this activity as
                                // SkipCallback, so confirming it reaches skip() and closes the
                                // screen; any other code shows the server's msg.
                                if (code == 200) {
                                    ToastDialog.show2(RegisteredActivity.this,
                                            "提示", "注册成功",
                                            RegisteredActivity.this);
                                } else {
                                    ToastDialog.show3(RegisteredActivity.this,
                                            "提示", msg);
                                }
                                loadingDialog.dismiss();
                            } catch (JSONException e) {
                                loadingDialog.dismiss();
                                ToastDialog.show3(context, "提示", "网络异常访问失败！");
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley",
                                "Error. HTTP Status Code:"
                                        + response.statusCode);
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
                // Sends the values captured at the register click plus userType. reference_code is
                // read straight from its field at body-build time and may be empty.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("captcha", captcha);
                    params.put("mobile", mobile);
                    params.put("password", password);
                    params.put("user_type", userType);
                    params.put("reference_code", referenceCodeInput.getText().toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return new HashMap<>();
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {

        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        // 加入队列
        requestQueue.add(request);
    }

    @Override
    public void onPermissionGranted(int req) {
        // Request code 2 comes from the scan button's camera permission request.
        super.onPermissionGranted(req);
        Intent intent;
        switch (req) {
            case 2:
                // 二维码
                intent = new Intent(RegisteredActivity.this, CaptureActivity.class);
                // Opens the scanner for result with request code 1, which onActivityResult
                // matches.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        switch (req) {
            case 1:
                // Only a RESULT_OK scan is handled. The text is split on "reference_code=" and the
                // piece after it is used, e.g. "x?reference_code=AB12" gives ["x?", "AB12"] and
                // fills "AB12". Without the marker the array has one element, so index 1 throws
                // and the QR error dialog appears.
                if (res == RESULT_OK) {
                    Bundle b = data.getExtras();
                    String result = b.getString("result");
                    try {
                        String[] str = result.split("reference_code=");
                        referenceCodeInput.setText(str[1]);
                    } catch (Exception e) {
                        ToastDialog.show3(RegisteredActivity.this,
                                "提示", "二维码异常");
                    }
                }
                break;
        }
    }

    /**
     * Inner countdown that drives the captcha button's text and clickability through the
     * activity's captchaButton field.
     */
    class CaptchaTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to
         *                          {#start()} until the countdown is done and {#onFinish()} is called.
         * @param countDownInterval The interval along the way to receive {#onTick(long)} callbacks.
         */
        public CaptchaTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the button text and lets the user request a new captcha.
            captchaButton.setText("获取验证码");
            captchaButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            captchaButton.setClickable(false);
            // Shows whole seconds left by integer division; 59500 ms displays as 59.
            captchaButton.setText((millisUntilFinished / 1000) + "s重新获取");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered);
        // 将这个activity加入队列
        SysApplication.getInstance().addActivity(this);

        // 60000 ms total with a tick every 1000 ms, giving a 60-second lockout.
        captchaTimer = new CaptchaTimer(60 * 1000, 1000);

        // 获取参数服务器地址
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");

        loadingDialog = new LoadingDialog(this, R.style.customDialog);
        // Set before initViews so the Volley error handlers have a context to show dialogs with.
        context = this;
        initViews();
    }

    @Override
    public void skip() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from updating the button after the activity is destroyed.
        if (captchaTimer != null) {
            captchaTimer.cancel();
        }
        super.onDestroy();
    }
}
