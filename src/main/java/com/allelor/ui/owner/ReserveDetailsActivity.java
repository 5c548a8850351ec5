/*
 * Shows a cargo owner the driver or carrier attached to a reserved waybill and lets the owner
 * confirm or cancel that carrier. onCreate reads the Waybill from the intent extras and the token
 * and server address from preferences, builds the views, then calls loadDriverInfo. That method
 * POSTs to the waybill's driver_message endpoint, copies the reply's "driver" fields into string
 * fields according to confirmStatus, and calls updateView to fill one of two panels. Tapping
 * confirm or cancel opens CarrierConfirmDialog, whose confirm button calls confirmDriver with the
 * dialog type as the status. On success this activity is handed to ToastDialog.show2 as the
 * SkipCallback. Both requests share the requestQueue, request and loadingDialog fields.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements SkipCallback so the activity itself can be passed to ToastDialog.show2 after a
 * successful confirm request.
 */
public class ReserveDetailsActivity extends FragmentActivity implements SkipCallback {

    private ImageView backView;
    private TextView driverNameView,plateView,stationView;
    private TextView driverRatingView,vehicleTypeView,lengthView;
    private TextView weightView,finishedCountView,frequentlyView,ageView;
    private TextView carrierNameView,priceView;
    private LinearLayout confirmLayout,cancelLayout;
    private LinearLayout driverLayout,carrierLayout;

    private Context context;

    /**
     * Deserialized from the intent extras in onCreate; only its id and confirm status are read
     * here.
     */
    private Waybill waybill;
    /**
     * Copied from the waybill in onCreate; 1 selects the driver panel and 3 the carrier panel, and
     * any other value leaves both layouts as inflated.
     */
    private int confirmStatus = 0;

    /**
     * Read from PrefsUtil in onCreate; token becomes the Authorization header of every request,
     * and serverUrl prefixes every endpoint URL.
     */
    private String serverUrl,token,telephone;

    /**
     * Both fields are reassigned by each request method, so they always refer to the most recently
     * built request.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private LoadingDialog loadingDialog;

    /**
     * Filled by loadDriverInfo from the "driver" JSON object; the fields from licensePlate through
     * frequently are set only when confirmStatus is 1.
     */
    private String licensePlate,driverName,limitWeight,vehicleType;
    private String station,length,driverRating,vehicleAge;
    private String finishedCount,frequently;
    /**
     * Set only when confirmStatus is 3 and shown in the carrier panel.
     */
    private String shortName,transactionPrice;

    /**
     * Pattern with four fixed decimals, e.g. 3.5 formats as "3.5000"; created in onCreate.
     */
    public DecimalFormat decimalFormat;

    /**
     * Dispatches on view id; confirm opens the dialog with type 2 and cancel with type 1, and that
     * type later becomes the posted status.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.back:
                    ReserveDetailsActivity.this.finish();
                    break;
                case R.id.ly_confirm:
                    new CarrierConfirmDialog(context, R.style.customDialog,2).show();
                    break;
                case R.id.ly_cancel:
                    new CarrierConfirmDialog(context, R.style.customDialog,1).show();
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout;
     * only the back, confirm and cancel views get the click listener.
     */
    private void initViews(){
        backView = (ImageView) findViewById(R.id.back);
        priceView = (TextView)findViewById(R.id.tv_price);
        carrierNameView = (TextView)findViewById(R.id.tv_carrier_name);
        driverNameView = (TextView)findViewById(R.id.tv_driver_name);
        plateView = (TextView)findViewById(R.id.tv_plate);
        stationView = (TextView)findViewById(R.id.tv_station);
        driverRatingView = (TextView)findViewById(R.id.tv_driver_rating);
        vehicleTypeView = (TextView)findViewById(R.id.tv_vehicle_type);
        lengthView = (TextView)findViewById(R.id.tv_long);
        weightView = (TextView)findViewById(R.id.tv_weight);
        finishedCountView = (TextView)findViewById(R.id.tv_finished_count);
        frequentlyView = (TextView)findViewById(R.id.tv_frequently);
        ageView = (TextView)findViewById(R.id.tv_age);

        confirmLayout = (LinearLayout) findViewById(R.id.ly_confirm);
        cancelLayout = (LinearLayout)findViewById(R.id.ly_cancel);
        driverLayout = (LinearLayout)findViewById(R.id.driver_ly);
        carrierLayout = (LinearLayout)findViewById(R.id.carrier_ly);

        confirmLayout.setOnClickListener(clickListener);
        cancelLayout.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
    }

    /**
     * Sends the owner's decision for this waybill; status is the dialog type, 2 after a confirm
     * tap and 1 after a cancel tap.
     */
    private void confirmDriver(final int status) {
        try {
            loadingDialog.show();
            // For a waybill id of 42 this yields serverUrl + ApiUrls.owners +
            // "/42/confirm_driver".
            String url = serverUrl+ ApiUrls.owners+"/"+waybill.getId()+"/confirm_driver";
            requestQueue = MyApplication.getInstance().getRequestQueue();

            request = new StringRequest(Request.Method.POST,url,
                    new Response.Listener<String>() {
                        public void handleResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                String msg = json.getString("msg");
                                // Only code 200 counts as success; any other code shows the
                                // server's own msg and keeps the activity open.
                                if (code == 200) {
                                    loadingDialog.dismiss();
                                    // Passing the activity as the SkipCallback argument ties this
                                    // success notice to skip(), which broadcasts and closes the
                                    // screen.
                                    ToastDialog.show2(ReserveDetailsActivity.this,"提示",msg,ReserveDetailsActivity.this);
                                } else {
                                    ToastDialog.show3(ReserveDetailsActivity.this,"提示",msg);
                                    loadingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                ToastDialog.show3(context,"提示","网络异常访问失败！");
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onResponse(String s) {
                            handleResponse(s);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP reply arrived, e.g. on a timeout or no
                    // connection, so the status code is logged only when present.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        // HTTP Error
                        LogUtils.logError("Volley", "Error. HTTP Status Code:"+response.statusCode);
                    }

                    // Check order matters because in Volley NoConnectionError is a subclass of
                    // NetworkError and must be tested first; a plain VolleyError matching none of
                    // these shows no message.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context,"提示","网络超时，请检查网络设置");
                    }else if(error instanceof NoConnectionError){
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context,"提示","网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context,"提示","身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    }
                    // Dismissed for every error type, including the unmatched ones.
                    loadingDialog.dismiss();
                }
            })
            {
                // The int status is sent as its decimal string, e.g. 2 becomes "2".
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("status", ""+status);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String,String> map = new HashMap<String, String>();
                    map.put("Authorization",token);
                    return map;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        }catch (Exception e){
        }

        // 10 000 ms initial timeout with one retry; with Volley's default backoff multiplier of 1
        // the retry waits up to 20 000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread, so they can touch views directly.
        requestQueue.add(request);
    }

    /**
     * Fills exactly one panel and hides the other; with a confirmStatus other than 1 or 3 nothing
     * changes.
     */
    private void updateView(){
        if(confirmStatus == 1){
            plateView.setText(licensePlate);
            driverNameView.setText(driverName);
            vehicleTypeView.setText(vehicleType);
            // Units are appended to the raw server strings, e.g. a length of "9.6" shows as
            // "9.6米".
            lengthView.setText(length+"米");
            // The weight string passes through FormatUtils.formatFee before the ton unit is
            // appended.
            weightView.setText(FormatUtils.formatFee(limitWeight)+"吨");
            finishedCountView.setText(finishedCount);
            frequentlyView.setText(frequently);
            ageView.setText(vehicleAge+"年");
            stationView.setText(station);
            driverRatingView.setText(driverRating);
            driverLayout.setVisibility(View.VISIBLE);
            carrierLayout.setVisibility(View.GONE);
        }else if(confirmStatus == 3){
            // The price string passes through FormatUtils.formatTwoDecimals before the currency
            // unit is appended.
            priceView.setText(FormatUtils.formatTwoDecimals(transactionPrice)+"元");
            carrierNameView.setText(shortName);
            driverLayout.setVisibility(View.GONE);
            carrierLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the driver or carrier details for this waybill with an empty POST body and then
     * shows them through updateView.
     */
    private void loadDriverInfo() {
        try {
            loadingDialog.show();
            String url = serverUrl+ ApiUrls.owners+"/"+waybill.getId()+"/driver_message";
            requestQueue = MyApplication.getInstance().getRequestQueue();

            request = new StringRequest(Request.Method.POST,url,
                    new Response.Listener<String>() {
                        public void handleResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                String msg = json.getString("msg");
                                if (code == 200) {
                                    loadingDialog.dismiss();
                                    // The reply must contain a "driver" object; a missing key
                                    // throws into the catch below, so some fields may already be
                                    // set while updateView is never called.
                                    JSONObject jsonObject = json.getJSONObject("driver");
                                    if(confirmStatus == 1){
                                        licensePlate = jsonObject.getString("license_plate");
                                        driverName = jsonObject.getString("name");
                                        limitWeight = jsonObject.getString("limit_weight");
                                        vehicleType = jsonObject.getString("vehicle_type");
                                        station = jsonObject.getString("station");
                                        length = jsonObject.getString("length");
                                        driverRating = jsonObject.getString("driver_rating");
                                        vehicleAge = jsonObject.getString("vehicle_age");
                                        finishedCount = jsonObject.getString("finished_count");
                                        frequently = jsonObject.getString("frequently");
                                    }else if(confirmStatus == 3){
                                        shortName = jsonObject.getString("short_name");
                                        transactionPrice = jsonObject.getString("transaction_price");
                                    }
                                   // The views are refreshed only after every field for the
                                   // current status has parsed without error.
                                   updateView();
                                } else {
                                    ToastDialog.show3(ReserveDetailsActivity.this,"提示",msg);
                                    loadingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                ToastDialog.show3(context,"提示","网络异常访问失败！");
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onResponse(String s) {
                            handleResponse(s);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        // HTTP Error
                        LogUtils.logError("Volley", "Error. HTTP Status Code:"+response.statusCode);
                    }

                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context,"提示","网络超时，请检查网络设置");
                    }else if(error instanceof NoConnectionError){
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context,"提示","网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context,"提示","身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    }
                    loadingDialog.dismiss();
                }
            })
            {
                // No form parameters are sent; the waybill is identified only by the URL path.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String,String> map = new HashMap<String, String>();
                    map.put("Authorization",token);
                    return map;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        }catch (Exception e){
        }

        // Same retry policy as confirmDriver: a 10 s first attempt and one longer retry.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Log.d("ReserveDetailsActivity","Activity onAttachFragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve_details);

        Bundle bundle = getIntent().getExtras();
        context = this;

        // Built before any request is sent, so it is ready whenever another class reads it.
        decimalFormat = new DecimalFormat("######0.0000");

        waybill = (Waybill) bundle.getSerializable("waybill");
        // Must be set before loadDriverInfo runs, because both the response parsing and updateView
        // branch on it.
        confirmStatus = waybill.getConfirm_status();

        token = PrefsUtil.getString(this,"user","token");
        telephone = PrefsUtil.getString(this,"user","telephone");
        serverUrl = PrefsUtil.getString(this,"ServerAddress","server_url");
        // Created before loadDriverInfo, which shows it immediately.
        loadingDialog = new LoadingDialog(this, R.style.customDialog);

        initViews();

        // Runs once per creation, so recreating the activity fetches the details again.
        loadDriverInfo();
    }

    @Override
    public void skip() {
        Intent intent = new Intent("showPro");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        ((Activity)context).finish();
    }

    /**
     * A non-static inner class, so its confirm button can call the outer activity's confirmDriver.
     */
    class CarrierConfirmDialog extends Dialog {

        /**
         * 1 shows the cancel question and 2 the confirm question; any other value keeps the
         * layout's default text.
         */
        private int type = 0;
        private TextView cancelView,confirmView,messageView;
        private Context context;

        public CarrierConfirmDialog(Context context, int themeResId,int type) {
            super(context, themeResId);
            this.context = context;
            this.type = type;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reuses the dialog_logout layout and depends on its cancel, confirm and text view
            // ids.
            setContentView(R.layout.dialog_logout);
            cancelView = (TextView) findViewById(R.id.cancel);
            confirmView = (TextView) findViewById(R.id.confirm);
            messageView = (TextView) findViewById(R.id.text);
            if(type == 1){
                messageView.setText("确定取消承运？");

            }else if(type == 2){
                messageView.setText("确定选择承运？");
            }
            // Closing the dialog this way sends no request.
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CarrierConfirmDialog.this.dismiss();
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is queued before the dialog closes, and dismissing the dialog
                    // does not cancel it.
                    confirmDriver(type);
                    CarrierConfirmDialog.this.dismiss();
                }
            });

        }

    }
}
