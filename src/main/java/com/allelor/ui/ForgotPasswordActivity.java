/*
 * Lets a user reset a forgotten password by phone. The user first requests a verification code for
 * a mobile number, then submits that number with the code and a new password. onCreate reads the
 * user type from the launching intent and the server base URL from preferences, and builds a
 * 60-second countdown. It then calls initViews, which attaches one shared click listener to the
 * back, get-code and finish views and themes the screen by user type. The listener copies the
 * inputs into the mobile, validationCode and newPassword fields, and both request methods read
 * those fields when Volley builds the form body.
 */
package com.allelor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements SkipCallback {
    /**
     * Base address loaded from the "ServerAddress" preferences; each request URL is this value
     * followed by an ApiUrls path.
     */
    private String serverUrl;
    private String token;
    private LinearLayout forgetLayout;
    private String userType;
    private ImageView backButton;
    private EditText userNameInput;
    private EditText validationCodeInput;
    private EditText newPasswordInput;
    private TextView getValidationView;
    private Button finishButton;
    /**
     * Created in onCreate before initViews, so it already exists when the first tap reaches
     * countdown.start().
     */
    private ValidationCountdown countdown; //获取计时器
    /**
     * These three values are copied from the inputs when a button is tapped; the anonymous
     * requests read them later, when Volley asks for parameters, so they hold whatever was copied
     * last.
     */
    private String mobile;
    private String validationCode;
    private String newPassword;
    /**
     * Both request methods reassign this field and the next one, so they hold only the most
     * recently built request.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    /**
     * One listener serves all three clickable views and tells them apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.get_validation:
                    // The number is read again on every tap, so the code request always uses the
                    // field's current text.
                    mobile = userNameInput.getText().toString();
                    if(mobile.equals("")) {
                        ToastDialog.show3(ForgotPasswordActivity.this, "提示", "手机号码不能为空");
                    } else {
                        // The countdown starts before the request is queued, so the get-code view
                        // stops accepting taps from its first tick; only a network error in the
                        // request cancels it early.
                        countdown.start();
                        requestValidationCode();
                    }
                    break;
                case R.id.finish:
                    validationCode = validationCodeInput.getText().toString();
                    mobile = userNameInput.getText().toString();
                    newPassword = newPasswordInput.getText().toString();
                    // Checks run in the order mobile, code, password, and only the first empty
                    // field is reported; text made of spaces passes, because only the exact empty
                    // string is rejected.
                    if(mobile.equals("")) {
                        ToastDialog.show3(ForgotPasswordActivity.this, "提示", "手机号码不能为空");
                    } else if(validationCode.equals("")) {
                        ToastDialog.show3(ForgotPasswordActivity.this, "提示", "验证码不能为空");
                    } else if(newPassword.equals("")) {
                        ToastDialog.show3(ForgotPasswordActivity.this, "提示", "新密码不能为空");
                    } else {
                        submitNewPassword();
                    }
                    break;
            }
        }
    };

    /**
     * Turns the get-code view into a disabled countdown label, then restores it when time runs
     * out.
     */
    class ValidationCountdown extends CountDownTimer { //继承CountDownTimer 防止重复按紧张
        public ValidationCountdown (long millisInFuture, long countDownInterval) {
            super (millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onFinish () { //计时完毕时触发
            // Also called directly by the code request's error listener, which restores the label
            // without waiting for the timer.
            getValidationView.setText("获取验证码");
            getValidationView.setClickable(true);
        }
        @Override
        public void onTick (long millisUntilFinished) {  //计时过程显示
            // Clickability is cleared on every tick, so the view stays disabled for the whole run
            // even if something else re-enables it.
            getValidationView.setClickable(false);
            // Integer division drops the remainder; for example, 59999 ms left shows as 59.
            getValidationView.setText(millisUntilFinished / 1000+"s重新获取");
        }
    }
    /**
     * Must run after setContentView and after onCreate has set userType, because the theming
     * branch reads it. Matching is exact and case-sensitive, and any other value keeps the
     * layout's default look.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        userNameInput = (EditText) findViewById(R.id.user_name);
        validationCodeInput = (EditText) findViewById(R.id.validation_code);
        newPasswordInput = (EditText) findViewById(R.id.new_pwd);
        getValidationView = (TextView) findViewById(R.id.get_validation);
        finishButton = (Button) findViewById(R.id.finish);
        forgetLayout = (LinearLayout) findViewById(R.id.forget_bg);
        getValidationView.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        finishButton.setOnClickListener(clickListener);
        if (userType.equals("driver")) {
            forgetLayout.setBackgroundResource(R.mipmap.register_bg);
            getValidationView.setTextColor(getResources().getColor(R.color.red));
            finishButton.setBackgroundResource(R.drawable.login_btn_rbg);
        } else if (userType.equals("owner")) {
            forgetLayout.setBackgroundResource(R.mipmap.login_bg);
            getValidationView.setTextColor(getResources().getColor(R.color.blue));
            finishButton.setBackgroundResource(R.drawable.login_btn_bbg);
        }
    }
    /**
     * 获取验证码
     * type
     * 类型 2：修改密码
     * mobile
     * string 用户的电话号
     */
    private void requestValidationCode() {
        try {
            // The request sends form fields type=2 and the mobile number by POST.
            final String url = serverUrl + ApiUrls.mobileCaptcha;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        public void handleResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String message = jsonObject.getString("msg");
                                // Both branches show the server's msg text; a non-200 reply does
                                // not reset the countdown, so the user still has to wait for it to
                                // finish.
                                if(code == 200) {
                                    ToastDialog.show3(ForgotPasswordActivity.this, "提示", message);
                                } else {
                                    ToastDialog.show3(ForgotPasswordActivity.this, "提示", message);
                                }
                            } catch (JSONException e) {
                                // Reached when the body is not JSON or lacks the code or msg key.
                                ToastDialog.show3(ForgotPasswordActivity.this, "提示", "获取验证码失败，请重试");
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            handleResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // cancel stops further ticks, and the direct onFinish call re-enables the view
                    // at once so the user can retry straight away.
                    countdown.cancel();
                    countdown.onFinish();
                    ToastDialog.show3(ForgotPasswordActivity.this, "提示", "获取验证码失败，请重试");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // No extra headers are sent; the map is empty.
                    Map<String, String> headers = new HashMap<String, String>();
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", "2");
                    // mobile is read when Volley builds the body, not when the request object is
                    // created.
                    params.put("mobile", mobile);
                    return params;
                }
            };
        }catch (Exception ex) {}
        // Sets a 10-second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * 修改密码
     * [string] captcha 验证码
     * [string] mobile 电话号
     * [string] password 密码
     */
    private void submitNewPassword() {
        try {
            // The request POSTs captcha, mobile and password to the reset endpoint.
            final String url = serverUrl + ApiUrls.resetPassword;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        public void handleResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String message = jsonObject.getString("msg");
                                if(code == 200) {
                                    // On success this activity is passed to show2 as the
                                    // SkipCallback; its skip() finishes the screen.
                                    ToastDialog.show2(ForgotPasswordActivity.this, "提示", "修改密码成功", ForgotPasswordActivity.this);
                                } else {
                                    // Any non-200 code shows the server's message, and the inputs
                                    // are kept so the user can correct them and resubmit.
                                    ToastDialog.show3(ForgotPasswordActivity.this, "提示", message);
                                }
                            } catch (JSONException e) {
                                ToastDialog.show3(ForgotPasswordActivity.this, "提示", "修改密码失败，请重试");
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            handleResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure leaves the inputs as entered, and no countdown is involved
                    // in this request.
                    ToastDialog.show3(ForgotPasswordActivity.this, "提示", "修改密码失败，请重试");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    // All three values come from fields filled by the finish-button handler just
                    // before this method ran.
                    params.put("captcha", validationCode);
                    params.put("mobile", mobile);
                    params.put("password", newPassword);
                    return params;
                }
            };
        }catch (Exception ex) {}
        // Uses the same 10-second timeout and default retry settings as the code request.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        SysApplication.getInstance().addActivity(this);
        // The launching intent must carry a "user_type" extra, because getExtras() is null when an
        // intent has no extras.
        userType = getIntent().getExtras().getString("user_type");
        // HelloActivity writes this preference, so the address matches the server that the splash
        // screen chose.
        serverUrl = PrefsUtil.getString(ForgotPasswordActivity.this, "ServerAddress", "server_url");
        token = PrefsUtil.getString(ForgotPasswordActivity.this, "user", "token");
        countdown = new ValidationCountdown(60000, 1000); //倒计时 60000 共持续时间 1000 两次onTick()的间隔时间，单位都是毫秒。
        initViews();
    }

    @Override
    public void skip() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer, so no further ticks touch views after the activity is
        // destroyed.
        countdown.cancel();
        super.onDestroy();
    }
}
