/*
 * Shows a bid form for one order, sends the entered price and chosen payment option to the server,
 * and opens BidSuccessDialog when the server replies with code 200. onCreate has to run before
 * either request: it reads the token and server base URL from preferences, binds the views, and
 * hides the platform-advance options when payMode is 0. It then calls loadAccrualRate, which
 * fetches the "accrual_rate" config and writes its value into the platform radio label. The radio
 * group listener keeps payWay in step with the checked option. The submit button checks the price
 * and the agreement box, then calls submitBid, which sends payWay along with the price.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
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
import com.allelor.ui.DianFuActivity;
import com.allelor.ui.HeyueActivity;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BidDialog2 extends Dialog {

    private Context context;
    private EditText priceInput;
    private Button submitButton;
    private RadioGroup payWayGroup;
    private RadioButton platformRadio;
    private TextView payWayText, platformText, contractText, dianFuText, waitDriverText;
    private CheckBox agreeCheckBox;
    private RequestQueue requestQueue;
    /**
     * Shared by both request builders, and each call overwrites it; the queue keeps its own
     * reference to every request it was given.
     */
    private StringRequest request;
    private String token, orderId, serverUrl;
    /**
     * payMode comes from the constructor and only picks which views show and which wording is
     * used. payWay is sent as pay_way: 0 while rb_huozhufk is checked, 1 while rb_pingtai is
     * checked, and 0 until the group reports a change.
     */
    private int payMode, payWay = 0;
    private Waybill waybill;

    public BidDialog2(Context context, int theme, String orderId, int mode, Waybill waybill) {
        super(context, theme);
        this.orderId = orderId;
        this.payMode = mode;
        this.context = context;
        this.waybill = waybill;
    }

    /**
     * Posts to serverUrl + ApiUrls.reserveOrder + orderId. The form body comes from getParams,
     * which Volley calls when it builds the request, so price and pay_way are read at that point
     * and not when the request object is created.
     */
    private void submitBid() {
        String url = serverUrl + ApiUrls.reserveOrder + orderId;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    int code = result.getInt("code");
                    String msg = result.getString("msg");
                    // On code 200 the server's msg becomes the success dialog's subtitle. The
                    // dialog is built on context rather than on this dialog, because this one is
                    // dismissed right after the request is queued.
                    if (code == 200) {
                        new BidSuccessDialog(context, R.style.customDialog, "竞价已提交!", msg).show();
                    } else {
                        ToastDialog.show3(context, "提示", msg);
                    }
                } catch (JSONException je) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Reached on a network failure or a timeout after the single retry; the server's
                // own message is not available here, so a fixed text is shown.
                ToastDialog.show3(context, "提示", "网络异常");
            }
        }) {
            // Builds the two form fields; payWay is turned into text, so 1 is sent as "1".
            protected HashMap<String, String> params() {
                HashMap<String, String> par = new HashMap<>();
                par.put("price", priceInput.getText().toString());
                par.put("pay_way", payWay + "");
                return par;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The stored token is sent unchanged as the header value, with nothing added in
                // front of it.
                headers.put("Authorization", token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = params();
                return param;
            }


        };
        // Gives a 10000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also
        // waits 10000 ms, for at most two attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, 1.0f));
        requestQueue.add(request);


    }

    /**
     * Posts name=accrual_rate to the configs endpoint. On code 200 it reads config.value into the
     * radio label, so a value of "0.5%" gives "平台垫付(0.5%)". Any other code, a missing key or a
     * network error leaves the label as the layout set it.
     */
    private void loadAccrualRate() {
        String url = serverUrl + ApiUrls.configs;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();
                    JSONObject result = new JSONObject(response);
                    int code = result.getInt("code");
                    String msg = result.getString("msg");
                    if (code == 200) {
                        JSONObject data = result.getJSONObject("config");
                        String value = data.getString("value");
                        platformRadio.setText("平台垫付(" + value + ")");
                    }
                } catch (Exception je) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            protected HashMap<String, String> params() {
                HashMap<String, String> par = new HashMap<>();
                par.put("name", "accrual_rate");
                return par;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = params();
                return param;
            }


        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, 1.0f));
        requestQueue.add(request);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_newjingjia);
        // token and serverUrl must be read here, because both request builders and their headers
        // use them.
        token = PrefsUtil.get(context, "user", "token");
        serverUrl = PrefsUtil.get(context, "ServerAddress", "server_url");
        submitButton = (Button) findViewById(R.id.btn_jingjia);
        payWayGroup = (RadioGroup) findViewById(R.id.radioGroup_pay_way);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_tiaokuan);
        dianFuText = (TextView) findViewById(R.id.tv_dianfu);
        platformText = (TextView) findViewById(R.id.tv_pingtai);
        contractText = (TextView) findViewById(R.id.tv_tiaokuan);
        platformRadio = (RadioButton) findViewById(R.id.rb_pingtai);
        payWayText = (TextView) findViewById(R.id.tv_pay_way);
        waitDriverText = (TextView) findViewById(R.id.tv_dengdaihuozhu);
        priceInput = (EditText) findViewById(R.id.price);

        dianFuText.setOnClickListener(clickListener);
        contractText.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        // Mode 0 hides the platform radio, its label and both links, and the wait message says
        // payment follows the owner's receipt confirmation; any other mode keeps them and adds the
        // billing-period condition.
        if (payMode == 0) {
            platformRadio.setVisibility(View.GONE);
            platformText.setVisibility(View.GONE);
            contractText.setVisibility(View.GONE);
            dianFuText.setVisibility(View.GONE);
            waitDriverText.setText("货主收到纸质回单确认收货后，将支付运费给您");
        } else {
            waitDriverText.setText("货主收到纸质回单确认收货，到达账期后，将支付运费给您");
        }
        // waybill is dereferenced here, so the constructor must be given a non-null one.
        payWayText.setText(waybill.getPay_way_show());
        payWayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Checked ids other than these two leave payWay at its last value.
                switch (i) {
                    case R.id.rb_huozhufk:
                        payWay = 0;
                        break;
                    case R.id.rb_pingtai:
                        payWay = 1;
                        break;
                    default:
                        break;
                }
            }
        });
        // Called only after platformRadio is bound, because the response handler writes to it.
        loadAccrualRate();
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dianfu:
                    Intent intent3 = new Intent(context, DianFuActivity.class);
                    context.startActivity(intent3);


                    break;

                case R.id.tv_tiaokuan:
                    Intent intent2 = new Intent(context, HeyueActivity.class);
                    context.startActivity(intent2);
                    break;
                case R.id.btn_jingjia:
                    String value=priceInput.getText().toString();
                    // Rejects an empty field and the literal text "null"; any other text,
                    // including non-numeric input, goes to the server.
                    if (value.equals("")||value.equals("null")){
                        ToastDialog.show3(context, "提示", "竞价不能为空");
                        return;
                    }

                    // The request is queued and the dialog closes at once, without waiting for the
                    // reply; the outcome appears later through context.
                    if (agreeCheckBox.isChecked()) {
                        submitBid();

                        dismiss();
                    } else ToastDialog.show3(context, "提示", "请阅读承运方协议");

                    break;
            }
        }
    };
}
