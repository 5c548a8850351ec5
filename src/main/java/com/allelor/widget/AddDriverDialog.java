/*
 * Collects a driver's name, mobile number and licence plate for a waybill passed in the launching
 * intent, and posts them to the server with Volley. onCreate reads the saved token and server
 * address before initViews, which unpacks the waybill and wires the buttons, so both values are in
 * place before any submit. A reply with code 200 opens a dialog that is handed this activity as
 * its SkipCallback, and skip() returns result code 1 to the caller. Any other code, an unparsable
 * reply or a transport error shows a message and keeps the dialog open.
 */
package com.allelor.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.callback.SkipCallback;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddDriverDialog extends Activity implements SkipCallback{
    private TextView cancelView,confirmView;
    private EditText driverNameInput, driverMobileInput, licensePlateInput;
    /**
     * These are read from the inputs on each confirm click, just before submitting, and read again
     * when Volley builds the request body.
     */
    private String driverName, driverMobile, licensePlate;
    private StringRequest addDriverRequest;
    private RequestQueue requestQueue;
    private Bundle extras;
    private Waybill waybill;
    private String token, serverUrl;

    private void initViews() {
        driverNameInput = (EditText) findViewById(R.id.et_driver_name);
        driverMobileInput = (EditText) findViewById(R.id.et_driver_mobile);
        licensePlateInput = (EditText) findViewById(R.id.et_chepai);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        extras = getIntent().getExtras();
        // The caller must start the dialog with extras holding a Serializable Waybill under
        // "waybill", because getExtras() is used directly and the waybill's id forms part of the
        // request path.
        waybill = (Waybill) extras.getSerializable("waybill");

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverName = driverNameInput.getText().toString();
                driverMobile = driverMobileInput.getText().toString();
                licensePlate = licensePlateInput.getText().toString();
                // Each click builds and queues a new request, so repeated taps post the same
                // driver again.
                submitDriver();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void submitDriver() {
        try {
            // The path joins the saved server address, ApiUrls.owners, the waybill id and
            // "/select_reserve", so id 42 ends the URL with "/42/select_reserve".
            String url = serverUrl + ApiUrls.owners + "/" + waybill.getId() + "/select_reserve";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            addDriverRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String code,msg;
                    try {
                        JSONObject data = new JSONObject(response);
                        // The numeric code is turned into a string so it can be compared with
                        // "200". A reply lacking "code" or "msg" throws and lands in the catch
                        // below.
                        code = data.getInt("code")+"";
                        msg = data.getString("msg");
                        if (code.equals("200")){
                            // Passes this activity as the SkipCallback, whose skip() sets result
                            // code 1 and finishes.
                            ToastDialog.show2(AddDriverDialog.this, "提示", msg, AddDriverDialog.this);
                        }else{
                            ToastDialog.show3(AddDriverDialog.this, "提示", msg);
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(AddDriverDialog.this, "提示", "网络异常，请检查网络");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Timeouts and HTTP failures show the same message as an unparsable reply.
                    ToastDialog.show3(AddDriverDialog.this, "提示", "网络异常，请检查网络");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley sends these as form fields in the POST body, and an empty input is
                    // sent as an empty string.
                    return buildParams();
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("driver_mobile", driverMobile);
                    params.put("license_plate", licensePlate);
                    params.put("driver_name", driverName);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    // The stored token goes in unchanged as the Authorization header value.
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {

        }
        // Allows a ten-second timeout and one retry. Volley's backoff adds the current timeout
        // times the multiplier 1, so the retry waits 20 seconds.
        addDriverRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        requestQueue.add(addDriverRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_driver);
        // Both values come from preferences and are loaded before initViews wires the confirm
        // button that uses them.
        token = PrefsUtil.getValue(this, "user", "token");
        serverUrl = PrefsUtil.getValue(this, "ServerAddress", "server_url");
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the dialog without setting a result, and returning false skips the default
        // key handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs after a successful submit, and result code 1 is what marks that success for the caller.
     */
    @Override
    public void skip() {
        new Intent();
        setResult(1);
        finish();
    }
}
