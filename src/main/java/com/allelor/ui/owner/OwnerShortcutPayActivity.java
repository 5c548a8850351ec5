/*
 * Runs a payment screen for one waybill: it reads the waybill from the launching intent, fetches
 * the user's bank account from the server, and shows the waybill id, price and masked card number.
 * It can also ask the server to send a verification code for that waybill's payment. Both network
 * calls share the `requestQueue` and `request` fields and send the stored token as the
 * Authorization header. `initViews` must run before `fetchBankAccount`, because the response path
 * reads `waybill` and the text views. The loading dialog opened by the bank fetch is closed on
 * every result path of that request.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.allelor.Model.BankBean;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerShortcutPayActivity extends Activity {

    /**
     * Reused as the Context for dialogs shown inside the anonymous Volley callbacks.
     */
    private Context context;
    private LoadingDialog loadingDialog;
    private RequestQueue requestQueue;
    /**
     * Holds whichever request was built last; `sendValidationCode` overwrites the bank-fetch
     * request, but a request already queued is unaffected.
     */
    private StringRequest request;
    private String token;
    private String serverUrl;
    /**
     * Stays null until a non-empty `bank_account` object arrives, and `showBankInfo` checks that
     * before filling the bank fields.
     */
    private BankBean bankBean;
    private Waybill waybill;
    private ImageView backButton;
    private TextView   waybillIdText, priceText, bankNameText, cardNumText, validationText;
    private Button saveButton;
    private EditText bankMobileEdit, validationCodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_shortcut_pay);
        context = this;
        // Sent unchanged as the Authorization header value on both requests.
        token = PrefsUtil.getValue(this, "user", "token");
        // Base address that each `ApiUrls` path is appended to.
        serverUrl = PrefsUtil.getValue(this, "ServerAddress", "server_url");
        loadingDialog = new LoadingDialog(context, R.style.customDialog);
        // Views and `waybill` must exist before the fetch starts, since its success path writes to
        // them.
        initViews();
        fetchBankAccount();
    }

    private void initViews() {
        // Requires the intent to carry extras with a serialized Waybill under "waybill"; if
        // `getExtras()` returns null, this line throws.
        waybill = (Waybill) getIntent().getExtras().getSerializable("waybill");
        backButton = (ImageView) findViewById(R.id.back);
        waybillIdText = (TextView) findViewById(R.id.tv_waybill_id);
        priceText = (TextView) findViewById(R.id.tv_waybill_price);
        bankNameText = (TextView) findViewById(R.id.tv_bank_name);
        cardNumText = (TextView) findViewById(R.id.tv_card_num);
        validationText = (TextView) findViewById(R.id.tv_get_validation2);
        saveButton = (Button) findViewById(R.id.btn_save);
        bankMobileEdit = (EditText) findViewById(R.id.ed_bank_mobile);
        validationCodeEdit = (EditText) findViewById(R.id.et_bank_validation_code);
        // One shared listener serves all three views and dispatches on the clicked view's id.
        backButton.setOnClickListener(clickListener);
        validationText.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }

    private void fetchBankAccount() {
        try {
            String url = serverUrl + ApiUrls.bankAccountInfo;
            // The dialog closes in `showBankInfo` on success, or in the non-200, JSON-failure and
            // error branches.
            loadingDialog.show();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsob = new JSONObject(s);
                        // `getInt` and `getString` throw JSONException when a key is missing,
                        // which sends control to the catch below.
                        int code = jsob.getInt("code");
                        String msg = jsob.getString("msg");
                        if (code == 200) {
                            Gson gson = new Gson();
                            // A missing or non-object `bank_account` also throws and lands in the
                            // catch.
                            JSONObject jsobUser = jsob.getJSONObject("bank_account");
                            // An empty object `{}` skips parsing, so only the waybill id is shown.
                            if (jsobUser.length() != 0) {
                                bankBean = gson.fromJson(jsobUser.toString(), BankBean.class);
                            }
                            // Dismisses the loading dialog as its last step.
                            showBankInfo();
                        } else {
                            loadingDialog.dismiss();
                            ToastDialog.showDialog(context, "提示", msg);
                        }
                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        ToastDialog.showDialog(context, "提示", "网络异常访问失败！");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    loadingDialog.dismiss();
                    // Null when no HTTP response arrived, for example on a timeout, so the status
                    // code is logged only when present.
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    // In Volley, NoConnectionError extends NetworkError, so it is tested first to
                    // get its own message. An error matching none of these types is not shown to
                    // the user, but the dialog is still closed.
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.showDialog(context, "提示", "网络超时，请检查网络设置");
                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.showDialog(context, "提示", "网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.showDialog(context, "提示", "身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.showDialog(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.showDialog(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.showDialog(context, "提示", "网络异常访问失败");
                    }
                }
            }) {
                @Override
                protected Map getParams() {
                    return buildParams();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> hm = new HashMap();
                    hm.put("Authorization", token);
                    return hm;
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    return hm;
                }
            };
        } catch (Exception e) {

        }
        // 10 000 ms initial timeout, one retry, backoff multiplier 1.0. Volley adds timeout ×
        // multiplier before each retry, so the retry waits 20 000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        // Volley's default delivery runs the listeners on the main thread, so they can touch views
        // directly.
        requestQueue.add(request);
    }

    private void sendValidationCode() {
        try {
            // The waybill id is part of the path. For example, id 42 gives `serverUrl +
            // waybillEntries + "/42/payments/sent_message"`.
            String url = serverUrl + ApiUrls.waybillEntries+"/"+waybill.getId()+"/payments/sent_message";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                   try {
                       JSONObject jsob = new JSONObject(s);
                       int code = jsob.getInt("code");
                       String msg = jsob.getString("msg");
                       // This request opens no loading dialog, so no branch here needs to dismiss
                       // one.
                       if (code == 200) {
                           ToastDialog.showDialog(context, "提示", "已发送验证码到您的手机");
                       } else {
                           ToastDialog.showDialog(context, "提示", msg);
                       }
                   } catch (JSONException e) {
                       ToastDialog.showDialog(context, "提示", "网络异常访问失败！");
                   }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Same error mapping as the bank fetch, minus the dialog dismissal.
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.showDialog(context, "提示", "网络超时，请检查网络设置");
                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.showDialog(context, "提示", "网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.showDialog(context, "提示", "身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.showDialog(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.showDialog(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.showDialog(context, "提示", "网络异常访问失败");
                    }
                }
            }) {
                @Override
                protected Map getParams() {
                    return buildParams();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> hm = new HashMap();
                    hm.put("Authorization", token);
                    return hm;
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    // The id is also sent as the `waybill_id` form field, alongside its place in
                    // the path.
                    hm.put("waybill_id",""+waybill.getId());
                    return hm;
                }
            };
        } catch (Exception e) {

        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        requestQueue.add(request);
    }

    private void showBankInfo() {
        // The id is shown even when no bank account came back; the price and card fields stay at
        // their layout defaults in that case.
        waybillIdText.setText(waybill.getId()+"");
        if (bankBean!=null) {
            // The price goes through `FormatUtils.formatTwoDecimals` and gets the currency suffix
            // appended.
            priceText.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price())+"元");
            bankNameText.setText(bankBean.getBank_name());
            // The raw card number is passed through `FormatUtils.maskBankCard` before display.
            cardNumText.setText(FormatUtils.maskBankCard(bankBean.getNumber()));
        }
        // Closes the dialog opened in `fetchBankAccount`, whether or not bank data was present.
        loadingDialog.dismiss();
    }

    /**
     * As a field initializer, it is assigned before `onCreate` runs, so `initViews` attaches a
     * non-null listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // Closes the screen without any request.
                    finish();
                    break;
                case R.id.tv_get_validation2:
                    // Each tap sends a new request; there is no cooldown between taps.
                    sendValidationCode();
                    break;
            }
        }
    };
}
