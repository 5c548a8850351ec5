/*
 * Shows a bid dialog for one waybill and posts the entered price to the server. The constructor
 * reads the auth token and the server base URL from preferences. onCreate binds the views and
 * sends the bid, close and agreement taps to one shared listener. A bid tap checks that the price
 * is not empty and the agreement box is ticked, then calls submitBid and dismisses the dialog at
 * once. The reply arrives later and is shown on the passed context, as a success dialog on code
 * 200 and as a toast dialog otherwise.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.ui.HeyueActivity;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BidDialog extends Dialog {
    private EditText priceInput;
    private Button bidButton;
    private ImageView closeButton;
    private TextView agreementLink;
    private CheckBox agreementCheckBox;
    private String waybillId;
    private String token;
    private Context context;
    private String serverUrl;
    private RequestQueue requestQueue;
    private StringRequest request;
    public BidDialog(Context context, int themeResId, String waybillId) {
        super(context, themeResId);
        this.waybillId = waybillId;
        this.context = context;
        // Both values are read once here, so a token or server address saved after construction is
        // not seen by this instance.
        token = PrefsUtil.get(context, "user", "token");
        serverUrl = PrefsUtil.get(context, "ServerAddress", "server_url");
    }

    private void submitBid() {
        // The URL is base + reserveOrder + waybillId joined as is; no separator is added here.
        String bidUrl = serverUrl + ApiUrls.reserveOrder + waybillId;
        requestQueue = MyApplication.getInstance().getRequestQueue();
        // Volley delivers these callbacks on the main thread after the request ends, which is
        // usually after this dialog has been dismissed, so results are shown on the passed
        // context.
        request = new StringRequest(Request.Method.POST, bidUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    // getInt and getString throw JSONException when "code" or "msg" is missing or
                    // has the wrong type; that case goes to the catch, which only logs.
                    int code = object.getInt("code");
                    String msg = object.getString("msg");
                    if (code == 200) {
                        Log.e("JingjiaDialog", "code=" + code);
                        // The server's msg becomes the body of the success dialog.
                        BidSuccessDialog bidSuccessDialog = new BidSuccessDialog(context, R.style.customDialog, "竞价已提交!", msg);
                        bidSuccessDialog.show();
                    } else {
                        Log.e("JingjiaDialog", "code=" + code);
                        ToastDialog.show3(context, "提示", msg);
                    }
                } catch (JSONException e) {
                    Log.e("JingjiaDialog", "code=");
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are logged and reported to the user.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("JingjiaDialog", "code=" );
                ToastDialog.show3(context, "提示", "竞价提交失败,请检查网络后重试");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while it builds the POST body, so the price is read from
                // the input at send time and form-encoded.
                HashMap<String, String> params = buildParams();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The stored token is sent unchanged as the Authorization header, with no scheme
                // prefix added.
                headers.put("Authorization", token);
                Log.e("JingjiaDialog", "passing headers " );
                return headers;
            }

            private HashMap<String, String> buildParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("price", priceInput.getText().toString());
                return params;
            }
        };
        // 10000 ms timeout, one retry, multiplier 1.0: the retry also gets 10000 ms, so about 20 s
        // can pass before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.dialog_jingjia);
        priceInput = (EditText) findViewById(R.id.price);
        bidButton = (Button) findViewById(R.id.btn_jingjia);
        bidButton.setOnClickListener(clickListener);
        closeButton = (ImageView) findViewById(R.id.close);
        agreementCheckBox = (CheckBox) findViewById(R.id.cb_tiaokuan);
        agreementLink = (TextView) findViewById(R.id.tv_tiaokuan);
        closeButton.setOnClickListener(clickListener);
        agreementLink.setOnClickListener(clickListener);
    }

    /**
     * One listener serves the bid button, the close icon and the agreement text, and it tells them
     * apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_jingjia:
                    String price = priceInput.getText().toString();
                    // Only an empty string or the literal text "null" is rejected; the price is
                    // not parsed here, so any other text is sent as typed.
                    if (price.equals("")||price.equals("null")) {
                        ToastDialog.show3(context, "提示", "竞价不能为空");
                        return;
                    }
                    if (!agreementCheckBox.isChecked()) {
                        ToastDialog.show3(context, "提示", "请阅读承运方协议");
                        return;
                    }
                    // submitBid only queues the request, so the dismiss that follows does not
                    // cancel it; the listeners still run afterwards.
                    submitBid();
                    dismiss();
                    break;
                case R.id.close:
                    dismiss();
                    break;
                case R.id.tv_tiaokuan:
                    // The agreement screen opens on top, and this dialog stays showing.
                    Intent intent = new Intent(context, HeyueActivity.class);
                    context.startActivity(intent);
                    break;
            }
        }
    };
}
