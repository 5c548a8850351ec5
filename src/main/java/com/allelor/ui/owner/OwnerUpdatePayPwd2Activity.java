/*
 * Collects a new payment password of at least six characters, lets the user show or hide it, and
 * posts it to the server's reset-payment-password endpoint. onCreate reads the user type, token
 * and server address from preferences before initViews runs, because initViews picks the title
 * colour and button style from the user type, and the request later uses the token and address.
 * Tapping next checks the length and calls submitPayPassword, which queues a Volley POST. Its
 * listener either shows the server message or, on code 200, sets result 1 and finishes, so the
 * calling verification screen can close as well.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerUpdatePayPwd2Activity extends Activity {
    private ImageView backIcon;
    private TextView titleText;
    private EditText payPwdInput;
    private Button nextButton;
    private CheckBox showPwdCheck;  //密码显示复选框
    /**
     * Overwritten from the input on each next-step click; the request's parameter map reads this
     * field when the body is built, so it holds the value checked on the last click.
     */
    private String payPassword;     //新支付密码
    private String token, userType;
    private RelativeLayout titleLayout;
    private Context context;
    private RequestQueue requestQueue;
    private StringRequest request;
    private String serverUrl;
    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.btn_next_step:
                    //支付密码至少为六位。
                    payPassword = payPwdInput.getText().toString();
                    // Only a minimum length is enforced: "12345" has length 5 and shows the dialog
                    // with no request made, while "123456" passes and is sent.
                    if (payPassword.length() < 6) {
                        ToastDialog.show3(context, "提示", "支付密码不能小于6位");
                    } else {
                        submitPayPassword();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews(){
        payPwdInput = (EditText) findViewById(R.id.et_pay_pwd);
        backIcon = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.tv_title);
        showPwdCheck = (CheckBox) findViewById(R.id.cb_show_pwd);
        nextButton = (Button) findViewById(R.id.btn_next_step);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        backIcon.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        // Switching the transformation method only changes how the text is drawn; the EditText
        // content, and so what gets submitted, is unchanged.
        showPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // 密码可见或不可见的切换
                if (isCheck) {
                    // 显示写入密码
                    payPwdInput.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    // 隐藏写入密码
                    payPwdInput.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
            }
        });
        // userType must already be loaded by onCreate or this dereference fails. "Owner" gets the
        // blue theme; any other type gets the red theme and a title replaced with the "set payment
        // password" text.
        if (userType.equals("Owner")) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.blue));
            nextButton.setBackgroundResource(R.drawable.login_btn_bbg);
        } else {
            titleText.setText("设置支付密码");
            titleLayout.setBackgroundColor(getResources().getColor(R.color.red));
            nextButton.setBackgroundResource(R.drawable.login_btn_rbg);
        }

        payPassword = payPwdInput.getText().toString();
    }

    // 发送支付密码修改请求
    private void submitPayPassword() {

        try{
            // The endpoint path from ApiUrls is appended directly to the stored server address, so
            // that address must carry its own scheme and trailing form.
            String urlAPI = serverUrl + ApiUrls.resetPayPassword;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, urlAPI,new Response.Listener<String>() {
                public void handleResponse(String response) {
                    try {
                        JSONObject jsonResult = new JSONObject(response);
                        // The reply must be JSON with an integer "code" and a string "msg";
                        // non-JSON or a missing key throws JSONException, which falls through to
                        // the generic network-failure dialog below.
                        int code = jsonResult.getInt("code");
                        String str = jsonResult.getString("msg");

                        switch (code) {
                            case 200:
                                ToastDialog.show3(context, "提示", "设置支付密码成功");
                                Intent intent = new Intent(context, OwnerUpdatePayPwdActivity.class);
                                // A non-null intent matters here:
                                // OwnerUpdatePayPwdActivity.onActivityResult returns early on null
                                // data, so passing this intent is what lets it finish itself for
                                // request code 1.
                                setResult(1, intent);
                                finish();
                                break;
                            default:
                                // Any non-200 code shows the server's msg and leaves this screen
                                // open so the user can try again.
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
                    // networkResponse is only present when the server actually replied, so the
                    // HTTP status is logged only in that case.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        //打印错误信息
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    // The order matters because in Volley NoConnectionError is a subclass of
                    // NetworkError, so it must be tested first to get its own message; an error
                    // matching none of these branches shows nothing.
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
                    // The fixed type 6 travels with the password as form fields, which Volley
                    // builds from getParams for a POST.
                    params.put("type", String.valueOf(6));
                    params.put("pay_password", payPassword);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    // The stored token is sent unchanged as the Authorization header value.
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

        // 10000 ms initial timeout, one retry, multiplier 1.0: Volley grows the timeout by current
        // times multiplier, so the retry waits 20000 ms, about 30 s in total before the error
        // listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        requestQueue.add(request);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_update_pay_pwd2);
        context = this;
        // All three preference reads must come before initViews, which uses userType immediately.
        userType = PrefsUtil.getString(context, "user", "user_type");
        token = PrefsUtil.getString(this, "user", "token");
        serverUrl = PrefsUtil.getString(context, "ServerAddress", "server_url");
        initViews();
    }
}
