/*
 * Shows the receipt images attached to one waybill in a grid. onCreate reads the login token and
 * server address from preferences and the waybill and user type from the intent. initViews then
 * picks the receipts endpoint and header colour by user type, and loadReceipts fetches the list
 * with Volley while a loading dialog shows. Each returned entry is prefixed with the server
 * address and passed to the grid adapter. Tapping a cell opens CheckImgActivity on that image, and
 * any pending request is cancelled in onDestroy.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.adapter.owner.ReceiptGridAdapter;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckReceiptActivity extends Activity {

    private ImageView backButton;
    private GridView gridView;
    private String token;
    private String receiptsUrl;
    private ReceiptGridAdapter receiptAdapter;
    /**
     * Full image URLs used both by the grid adapter and by the viewer intent; rebuilt as a new
     * list on each successful non-empty response.
     */
    private List<String> receiptUrls;
    private LoadingDialog loadingDialog;
    private RequestQueue requestQueue;
    private StringRequest receiptRequest;
    private String serverAddress;
    private Waybill waybill;
    /**
     * Set to this activity in onCreate and used as the context for the error notices.
     */
    private Context context;
    private String userType;
    private RelativeLayout receiptLayout;

    private void initViews(){
        backButton = (ImageView)findViewById(R.id.back);
        receiptLayout = (RelativeLayout)findViewById(R.id.ly_huidan);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gridView = (GridView)findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole URL list and the tapped index are passed so the viewer can page
                // through every receipt, starting at the tapped cell. The Serializable cast holds
                // because receiptUrls is built as an ArrayList.
                Intent intent = new Intent(CheckReceiptActivity.this, CheckImgActivity.class);
                intent.putExtra("list", (Serializable) receiptUrls);
                intent.putExtra("p", position);
                intent.putExtra("waybill_id", waybill.getId());
                startActivity(intent);
            }
        });

        // Driver and owner accounts use different endpoints. For waybill id 42, a driver gets
        // serverAddress + ApiUrls.drivers + "/42/receipts" and an owner gets the same path under
        // ApiUrls.waybills. Any other user type leaves receiptsUrl unset.
        if(userType.equals("driver")){
            receiptLayout.setBackgroundResource(R.color.red);
            receiptsUrl = serverAddress + ApiUrls.drivers + "/" + waybill.getId() + "/" + "receipts";
        } else if(userType.equals("owner")){
            receiptLayout.setBackgroundResource(R.color.blue);
            receiptsUrl = serverAddress + ApiUrls.waybills + "/" + waybill.getId() + "/" + "receipts";
        }
    }

    private void loadReceipts() {
        try {
            // The dialog is created and shown before the request is built, so every response and
            // error path below can dismiss it.
            loadingDialog = new LoadingDialog(this, R.style.customDialog);
            loadingDialog.show();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            receiptRequest = new StringRequest(Request.Method.GET,
                    receiptsUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                Gson gson = new Gson();
                                JSONObject jsonObject = new JSONObject(s);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                // The body is expected to be JSON with a code and a msg, plus a
                                // receipts array of paths when the code is 200. Any other code
                                // shows msg to the user.
                                if (code == 200) {
                                    JSONArray receiptsJSONArray = jsonObject.getJSONArray("receipts");
                                    // An empty array leaves the grid unchanged and shows a
                                    // no-receipts notice instead.
                                    if(receiptsJSONArray.length() != 0){
                                        receiptUrls = new ArrayList<String>();
                                        for (int i = 0; i < receiptsJSONArray.length(); i++) {
                                            // Each entry is joined to the server address as text;
                                            // for example, "/r/1.jpg" becomes serverAddress +
                                            // "/r/1.jpg".
                                            String receipt = serverAddress + receiptsJSONArray.get(i);
                                            receiptUrls.add(receipt);
                                        }
                                        receiptAdapter = new ReceiptGridAdapter(CheckReceiptActivity.this, receiptUrls);
                                        gridView.setAdapter(receiptAdapter);
                                        loadingDialog.dismiss();
                                    } else {
                                        loadingDialog.dismiss();
                                        ToastDialog.show3(CheckReceiptActivity.this, "提示", "没有回单信息");
                                    }

                                } else {
                                    loadingDialog.dismiss();
                                    ToastDialog.show3(CheckReceiptActivity.this, "提示", msg);
                                }
                            } catch (Exception e) {
                                loadingDialog.dismiss();
                                ToastDialog.show3(CheckReceiptActivity.this, "提示", "网络异常访问失败！");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Dismissed first so the dialog closes whatever kind of error arrived.
                    loadingDialog.dismiss();
                    // networkResponse is null when no HTTP reply was received, so the status code
                    // is logged only when it is present.
                    NetworkResponse response = error.networkResponse;
                    if(response != null){
                        LogUtils.logError("Volley", "Error. HTTP Status Code:"+response.statusCode);
                    }

                    // In Volley, NoConnectionError is a subclass of NetworkError, so it has to be
                    // tested first to get its own message. Errors matching none of these types
                    // show no notice.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
                    }else if(error instanceof NoConnectionError){
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");
                    }else if (error instanceof AuthFailureError) {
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
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders()
                {
                    // The stored token is sent as the Authorization header on every attempt of
                    // this request.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {
        }
        // Sets a 10 second timeout with one retry. Volley adds timeout × multiplier on each retry,
        // so the second attempt waits up to 10000 + 10000 × 1.0 = 20000 ms.
        receiptRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1.0f));
        // Adding the request to the shared application queue starts it, and Volley delivers the
        // result to the listeners on the main thread.
        requestQueue.add(receiptRequest);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_receipt);
        token = PrefsUtil.getValue(this, "user", "token");
        Bundle mbundle = getIntent().getExtras();
        waybill = (Waybill)mbundle.getSerializable("waybill");
        userType = mbundle.getString("user_type");
        // Must be set before loadReceipts, because the error listener shows its notices through
        // this context.
        context = this;
        serverAddress = PrefsUtil.getValue(this, "ServerAddress", "server_url"); //服务器地址

        // initViews needs userType, waybill and serverAddress to build receiptsUrl, and
        // loadReceipts needs that URL, so these calls must stay in this order.
        initViews();
        loadReceipts();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops Volley from delivering the reply to listeners that would otherwise
        // touch this activity's views and dialog after it is destroyed.
        if (receiptRequest != null) {
            receiptRequest.cancel();
        }
        super.onDestroy();
    }
}
