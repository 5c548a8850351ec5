/*
 * Shows a dialog that confirms receipt of one waybill by asking for the pay password and a
 * validation code sent by the server. onCreate reads the token and server URL from preferences,
 * creates the loading dialog and a 60-second ValidationTimer, fills in the waybill id and price,
 * and wires up the code link and the confirm button. Tapping the link starts the countdown and
 * sends a GET with type=6. Tapping confirm checks the inputs and calls confirmReceive, which POSTs
 * the code, type and password. When the reply has code 200 and status 39998, the dialog reports 1
 * to the caller through ItemSelectCallback. PromptDialog leads to the pay-password or bank-card
 * screen.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.callback.ItemSelectCallback;
import com.allelor.ui.owner.OwnerBankCardActivity;
import com.allelor.ui.owner.OwnerUpdatePayPwdActivity;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotReceiveConfirmDialog extends Dialog {
    private Context context;
    private Waybill waybill;
    private ItemSelectCallback callback;
    private TextView waybillIdView, validationView, priceView;
    private CheckBox termsCheckBox;
    private EditText payPwdInput, validationInput;
    private Button confirmButton;
    private String token, serverUrl, bankAccountEnabled;
    private LoadingDialog loadingDialog;
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * These are copied from the inputs when confirm is tapped and read later, when Volley calls
     * getParams to build the body.
     */
    private String validCode, payPassword;
    /**
     * The timer is created in onCreate; it locks and relabels the validation link while it counts
     * down.
     */
    private ValidationTimer countDownTimer;

    public SpotReceiveConfirmDialog(Context context, int themeResId, Waybill waybill, ItemSelectCallback callback) {
        super(context, themeResId);
        this.waybill = waybill;
        this.context = context;
        this.callback = callback;
    }

    private void confirmReceive() {
        try {
            // loadingDialog is created in onCreate, so this only works after the dialog has been
            // created. Every branch below, whether success, server error, parse failure or network
            // error, dismisses it.
            loadingDialog.show();
            // Example URL shape: base + waybills + "/" + id + "/confirm_receive_spot".
            String confirmUrl = serverUrl + ApiUrls.waybills + "/" + waybill.getId() + "/confirm_receive_spot";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, confirmUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        new Gson();
                        JSONObject object = new JSONObject(s);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            loadingDialog.dismiss();
                            // status is read only on code 200, after the loading dialog is already
                            // gone. A missing status throws into the catch, which shows a data
                            // error. Any status other than 39998 does nothing more, and this
                            // dialog stays open.
                            int status = object.getInt("status");
                            if (status == 39998) {
                                // The caller receives 1 through the callback; this dialog does not
                                // dismiss itself here.
                                SpotReceiveConfirmDialog.this.callback.onItemSelected(1);
                            }
                        } else {
                            ToastDialog.show3(context, "提示", msg);
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        loadingDialog.dismiss();
                        ToastDialog.show3(context, "提示", "数据异常");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastDialog.show3(context, "提示", "网络异常");
                    loadingDialog.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = buildParams();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                private HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("valid_code", validCode);
                    // The type is "6", the same value the code request sends in its query string.
                    params.put("type", "6");
                    params.put("pay_password", payPassword);
                    return params;
                }
            };
        } catch (Exception e) {
        }
        // The same policy as the code request: 10000 ms timeout and one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    private void requestValidationCode() {
        try {
            // For this GET the type goes in the query string, and the params map built below is
            // empty.
            String sendURL = serverUrl + ApiUrls.getValidCode + "?type=6";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, sendURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject object = new JSONObject(s);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            // On success the server's message is shown, and the countdown keeps
                            // running.
                            ToastDialog.show3(context, "提示", msg);
                        } else {
                            // A non-empty status opens PromptDialog type 1, which leads to the
                            // pay-password page. An empty status only toasts. A missing status key
                            // falls into the catch below, which shows a message and frees the link.
                            String status = object.getString("status");
                            if (!status.equals("")) {
                                PromptDialog promptDialog = new PromptDialog(context, R.style.customDialog, msg, 1);
                                promptDialog.show();
                            } else {
                                ToastDialog.show3(context, "提示", msg);
                            }
                        }
                    } catch (JSONException e) {
                        ToastDialog.show3(context, "提示", "数据异常");
                        // cancel stops the ticks but does not call onFinish, so onFinish is called
                        // here by hand to restore the link text and make it clickable again.
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastDialog.show3(context, "提示", "网络异常");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = buildParams();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                private HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    return params;
                }
            };
        } catch (Exception e) {
        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirmshou);
        waybillIdView = (TextView) findViewById(R.id.tv_waybill_id);
        payPwdInput = (EditText) findViewById(R.id.et_pay_pwd);
        validationInput = (EditText) findViewById(R.id.et_validation_code);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        termsCheckBox = (CheckBox) findViewById(R.id.cb_tiaokuan);
        validationView = (TextView) findViewById(R.id.tv_get_validation);
        priceView = (TextView) findViewById(R.id.tv_price);
        token = PrefsUtil.get(context, "user", "token");
        bankAccountEnabled = PrefsUtil.get(context, "user", "bank_account_enbale");
        serverUrl = PrefsUtil.get(context, "ServerAddress", "server_url");
        loadingDialog = new LoadingDialog(context, R.style.customDialog);
        // 60,000 ms in total, with a tick every 1000 ms.
        countDownTimer = new ValidationTimer(1 * 60 * 1000, 1000);
        // Adding "" turns the id into a String, so setText takes the text overload and not the
        // resource-id overload.
        waybillIdView.setText(waybill.getId() + "");
        // The price is turned into a string, formatted by formatTwoDecimals, and given the 元
        // suffix.
        priceView.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price() + "") + "元 ");
        validationView.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_get_validation:
                    // The countdown starts before the request is sent, so the link locks even when
                    // the request later fails.
                    countDownTimer.start();
                    requestValidationCode();
                    break;
                case R.id.btn_confirm:
                    validCode = validationInput.getText().toString();
                    payPassword = payPwdInput.getText().toString();
                    // The checks run in order and stop at the first failure. For example, "12345"
                    // fails the length check, and a 6-character password with an empty code fails
                    // the code check. The length counts characters only.
                    if (payPassword.equals("")) {
                        /*密码为空*/
                        ToastDialog.show3(context, "提示", "支付密能为空");
                    } else if (payPassword.length() < 6) {
                        /*不足6位*/
                        ToastDialog.show3(context, "提示", " 支付密码不能小于6位");
                    } else if (validCode.equals("")) {
                        /*验证码为空*/
                        ToastDialog.show3(context, "提示", " 验证码不能为空");
                    } else {
                        // The dialog stays open while the request runs; the loading dialog covers
                        // it until a reply or error arrives.
                        confirmReceive();
                    }
                    break;
            }
        }
    };

    /**
     * A two-button prompt built on the dialog_logout layout. Confirm with type 1 opens the
     * pay-password screen and with type 2 opens the bank-card screen; for any other type it does
     * nothing. Cancel only dismisses.
     */
    class PromptDialog extends Dialog {
        private Context context;
        private TextView cancelView, confirmView, messageView;
        private int type;
        private String message;

        public PromptDialog(Context context, int themeResId, String message, int type) {
            super(context, themeResId);
            this.context = context;
            this.message = message;
            this.type = type;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_logout);
            cancelView = (TextView) findViewById(R.id.cancel);
            confirmView = (TextView) findViewById(R.id.confirm);
            messageView = (TextView) findViewById(R.id.text);
            messageView.setText(message);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (type == 1) {
                        Intent intent = new Intent(context, OwnerUpdatePayPwdActivity.class);
                        context.startActivity(intent);
                        dismiss();
                    } else if (type == 2) {
                        Intent intent = new Intent(context, OwnerBankCardActivity.class);
                        context.startActivity(intent);
                        dismiss();
                    }
                }
            });
        }
    }

    /*倒计时*/
    class ValidationTimer extends CountDownTimer {

        /**
         * @param millisInFuture    从开始调用start()到倒计时完成并onFinish方法被调用的毫秒数
         * @param countDownInterval 接收onTick(long)回调的间隔时间
         */
        public ValidationTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 参数是距离完成还有多少毫秒
         */
        @Override
        public void onTick(long l) {
            // Called about every 1000 ms with the time left in milliseconds. The integer division
            // truncates, so 59400 ms shows 59. Clickable is set to false on each tick.
            validationView.setClickable(false);
            validationView.setText(l / 1000 + "s重新获取");
        }

        @Override
        public void onFinish() {
            // Runs when the countdown ends, or when called by hand after a parse failure; it
            // restores the link so a new code can be requested.
            validationView.setText("获取验证码");
            validationView.setClickable(true);
        }
    }
}
