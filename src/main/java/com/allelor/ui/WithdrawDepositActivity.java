/*
 * On opening, reads the server address and token from preferences, wires one click handler to the
 * back, card and withdraw views, then sends the card and balance requests together. Every request
 * goes through send, which adds the token as the Authorization header and routes failures to the
 * shared errorListener. The withdraw button checks, in order, for a bound card, an amount and a
 * pay password before it posts. A card that was added, changed or deleted on the card screen is
 * picked up by reloading from the server in onActivityResult, and the new values are saved back
 * into the "user" preferences.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.callback.SkipCallback;
import com.allelor.ui.owner.OwnerBankCardActivity;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Withdraws an amount of the balance to the bound bank card, confirmed with the pay password.
 * The card is asked of the server on opening and on every return from the card screen, and kept in
 * the bank_* values under "user" that AddBankCardActivity saves; without one the card screen
 * (OwnerBankCardActivity for owners) is opened for a result. A successful withdrawal returns
 * RESULT_OK, so the wallet reloads its balance.
 */
public class WithdrawDepositActivity extends Activity implements SkipCallback {

    private TextView balanceText;
    private TextView bankCardText;
    private EditText amountEdit;
    private EditText payPwdEdit;
    private LoadingDialog loadingDialog;

    /**
     * Read once in onCreate; every request that send builds uses these two values.
     */
    private String serverUrl;
    private String token;
    private Context context;

    /**
     * One handler for all three clickable views, dispatching on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.ly_bank_card:
                    openBankCard();
                    break;
                case R.id.btn_withdraw:
                    String amount = amountEdit.getText().toString().trim();
                    String payPassword = payPwdEdit.getText().toString().trim();
                    // The card is checked first, so without a bound card the button opens the card
                    // screen instead of checking the fields. The amount is only checked for being
                    // non-empty and is sent as typed.
                    if (!hasBankCard()) {
                        openBankCard();
                    } else if (amount.equals("")) {
                        ToastDialog.show3(context, "提示", "请输入提现金额");
                    } else if (payPassword.equals("")) {
                        ToastDialog.show3(context, "提示", "请输入支付密码");
                    } else {
                        withdraw(amount, payPassword);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_deposit);
        // Kept so the anonymous listeners can show dialogs against this screen.
        context = this;
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        token = PrefsUtil.getString(this, "user", "token");
        balanceText = (TextView) findViewById(R.id.tv_balance);
        bankCardText = (TextView) findViewById(R.id.tv_bank_card);
        amountEdit = (EditText) findViewById(R.id.et_amount);
        payPwdEdit = (EditText) findViewById(R.id.et_pay_pwd);
        Button withdrawButton = (Button) findViewById(R.id.btn_withdraw);
        findViewById(R.id.back).setOnClickListener(clickListener);
        findViewById(R.id.ly_bank_card).setOnClickListener(clickListener);
        withdrawButton.setOnClickListener(clickListener);
        // Owner accounts get a blue title bar and button; other accounts keep the layout's
        // colours.
        if (PrefsUtil.getString(this, "user", "user_type").equals("Owner")) {
            findViewById(R.id.rl_title).setBackgroundColor(getResources().getColor(R.color.blue));
            withdrawButton.setBackgroundColor(getResources().getColor(R.color.blue));
        }
        // Created before the loads because loadBalance shows it at once.
        loadingDialog = new LoadingDialog(this, R.style.customDialog);
        // Both requests are queued at once and their replies may arrive in either order; each
        // reply updates only its own views.
        loadBankCard();
        loadBalance();
    }

    private boolean hasBankCard() {
        // loadBankCard stores the flag as the text "true" or "false"; an empty value, before any
        // load, counts as no card.
        return PrefsUtil.getString(this, "user", "is_bank").equals("true");
    }

    private void showBankCard() {
        if (hasBankCard()) {
            String number = PrefsUtil.getString(this, "user", "bank_num");
            // Numbers of four or more characters are passed through FormatUtils.maskBankCard;
            // shorter ones are shown unmasked.
            bankCardText.setText(PrefsUtil.getString(this, "user", "bank_name") + " "
                    + (number.length() >= 4 ? FormatUtils.maskBankCard(number) : number) + " "
                    + PrefsUtil.getString(this, "user", "bank_account_person"));
        } else {
            // Shown while there is no card, so the row reads as the way to add one.
            bankCardText.setText("添加银行卡");
        }
    }

    private void openBankCard() {
        boolean owner = PrefsUtil.getString(this, "user", "user_type").equals("Owner");
        // Request code 1 is what onActivityResult matches to reload the card.
        startActivityForResult(new Intent(this, owner ? OwnerBankCardActivity.class : AddBankCardActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card screens may bind, save or delete a card whatever they hand back.
        if (requestCode == 1) {
            loadBankCard();
        }
    }

    /**
     * Asks the server for the bound card, as OwnerBankCardActivity.loadBankInfo does (bank_account
     * empty when none), and keeps is_bank and the bank_* values in step with the reply.
     */
    private void loadBankCard() {
        // No form params and one retry; only the token header identifies the user.
        send(Request.Method.POST, serverUrl + ApiUrls.bankAccountInfo, null, 1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 200) {
                        JSONObject bank = jsonObject.getJSONObject("bank_account");
                        HashMap<String, Object> userInfoMap = new HashMap<String, Object>();
                        // An empty bank_account object means no card. In that case only is_bank is
                        // written, so the old bank_* values stay stored, but hasBankCard hides
                        // them.
                        userInfoMap.put("is_bank", bank.length() == 0 ? "false" : "true");
                        if (bank.length() != 0) {
                            userInfoMap.put("bank_province", bank.getString("province"));
                            userInfoMap.put("bank_name", bank.getString("bank_name"));
                            userInfoMap.put("bank_num", bank.getString("number"));
                            userInfoMap.put("bank_city", bank.getString("city"));
                            userInfoMap.put("account_type", bank.getString("account_type"));
                            userInfoMap.put("bank_account_person", bank.getString("name"));
                        }
                        // saveMap merges, so keys that are not in this map keep their earlier
                        // values.
                        PrefsUtil.saveMap(context, "user", userInfoMap);
                        // Reads the values just saved back from preferences to fill the row.
                        showBankCard();
                    } else {
                        ToastDialog.show3(context, "提示", jsonObject.getString("msg"));
                    }
                } catch (Exception ex) {
                    // Any reply that is not JSON, or lacks code, bank_account or one of its
                    // fields, ends here.
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                }
            }
        });
    }

    /**
     * Shows the balance from the profile, as the wallet does.
     */
    private void loadBalance() {
        // Only the balance load shows the dialog; it is closed in onResponse or in errorListener.
        loadingDialog.show();
        send(Request.Method.GET, serverUrl + ApiUrls.moreProfile, null, 1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 200) {
                        String balance = jsonObject.getJSONObject("user").getString("balance");
                        // The balance is read as text and passed to FormatUtils.formatTwoDecimals
                        // for display.
                        balanceText.setText("可提现余额 ￥" + FormatUtils.formatTwoDecimals(balance));
                    } else {
                        ToastDialog.show3(context, "提示", jsonObject.getString("msg"));
                    }
                } catch (Exception ex) {
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                }
            }
        });
    }

    /**
     * Sends the amount and pay password as form fields.
     */
    private void withdraw(final String amount, final String payPassword) {
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("amount", amount);
        params.put("pay_password", payPassword);
        // No retry: a repeated POST could withdraw twice.
        send(Request.Method.POST, serverUrl + ApiUrls.withdraw, params, 0, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // msg is read before code, so a reply without msg falls into the catch even
                    // when its code is 200.
                    String msg = jsonObject.getString("msg");
                    if (jsonObject.getInt("code") == 200) {
                        // skip() closes this screen with RESULT_OK once the message is confirmed.
                        ToastDialog.show2(context, "提示", msg, WithdrawDepositActivity.this);
                    } else {
                        ToastDialog.show3(context, "提示", msg);
                    }
                } catch (Exception ex) {
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                }
            }
        });
    }

    /** Sends a request with the token, and the form params when given, retried as often as given. */
    private void send(int method, String url, final Map<String, String> params, int retries,
                      Response.Listener<String> listener) {
        // Every request shares errorListener, so any failure closes the loading dialog and shows a
        // message.
        StringRequest request = new StringRequest(method, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // With null params Volley's default is used, so no form fields are sent.
                return params != null ? params : super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> map = new HashMap<String, String>();
                // The stored token is sent as it is, with no scheme in front of it.
                map.put("Authorization", token);
                return map;
            }
        };
        // A 10-second timeout with a backoff multiplier of 1.0, so each retry waits the same 10 s.
        // With retries = 1, a request is tried at most twice.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, retries, 1.0f));
        // Requests go on the queue shared through MyApplication; replies are delivered to the
        // listeners on the main thread.
        MyApplication.getInstance().getRequestQueue().add(request);
    }

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            loadingDialog.dismiss();
            // Only the error's class name is logged.
            LogUtils.logError("Volley", error.getClass().getSimpleName());
            if (error instanceof TimeoutError) {
                ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
            } else if (error instanceof NoConnectionError || error instanceof AuthFailureError) {
                ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");
            } else {
                ToastDialog.show3(context, "提示", "网络异常访问失败");
            }
        }
    };

    @Override
    public void skip() {
        // RESULT_OK tells the caller that a withdrawal went through.
        setResult(RESULT_OK);
        finish();
    }
}
