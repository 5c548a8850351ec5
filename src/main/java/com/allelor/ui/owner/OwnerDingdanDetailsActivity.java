/*
 * Shows one waybill's product lines and collects a five-part driver rating from the cargo owner.
 * onCreate takes the waybill passed in the launching Intent and reads the token and server address
 * from preferences. It then fires a GET for the waybill's details, whose response fills the
 * product list. Tapping a product opens SubordinateDingdan, and an OK result from it reloads the
 * details. Submit POSTs the four yes/no scores, the star count and each product's received
 * quantity. A success reply shows a dialog whose callback, skip(), returns result 1 and closes the
 * screen.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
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
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Waybill;
import com.allelor.Model.WaybillProducts;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.adapter.owner.DetailsItemAdapter;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 货主 -- 订单详情及司机评分
 */

public class OwnerDingdanDetailsActivity extends Activity implements SkipCallback {

    /**
     * Four yes/no questions; scoreChangeListener turns each group's choice into score1..score4.
     */
    private RadioGroup scoreGroup1, scoreGroup2, scoreGroup3, scoreGroup4;
    private Button submitButton;
    private ImageView backButton;
    private TextView orderIdText;
    private Waybill waybill;
    private LinearLayout ratingBar;
    private LoadingDialog loadingDialog;
    private ListView itemListView;
    private DetailsItemAdapter itemAdapter;
    private List<WaybillProducts> waybillProducts;
    private Context context;

    /**
     * Shared by both requests; each of loadOrderDetails and submitRating overwrites them before
     * queueing.
     */
    private RequestQueue requestQueue;
    private StringRequest volleyRequest;

    /**
     * Each of score1..score4 is either 5 (first radio button) or 0 (second), and starts at 5 until
     * the user picks otherwise.
     */
    private int score1 = 5;// 默认满意,五分
    private int score2 = 5;// 默认满意,五分
    private int score3 = 5;// 默认满意,五分
    private int score4 = 5;// 默认满意,五分
    private int spareScore = 5;// 默认满意,五分
    /**
     * Star count from ratingBar, set to the tapped star's tag, 1 up to the number of stars.
     */
    private int score5 = 5;// 默认满意,五分

    /**
     * Taken from the Intent's waybill in onCreate and used as the path segment of both request
     * URLs.
     */
    private int orderId;
    private String token;
    private String serverUrl;

    /**
     * Binds views and listeners; the waybill field must already be set, since the order number
     * text is read from it at the end.
     */
    private void initViews() {
        orderIdText = (TextView) findViewById(R.id.order_id);
        itemListView = (ListView) findViewById(R.id.order_item_list);
        scoreGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        scoreGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
        scoreGroup3 = (RadioGroup) findViewById(R.id.radioGroup3);
        scoreGroup4 = (RadioGroup) findViewById(R.id.radioGroup4);
        ratingBar = (LinearLayout) findViewById(R.id.ratingBar);
        backButton = (ImageView) findViewById(R.id.back);
        submitButton = (Button) findViewById(R.id.submit);

        backButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        itemListView.setOnItemClickListener(itemClickListener);
        scoreGroup1.setOnCheckedChangeListener(scoreChangeListener);
        scoreGroup2.setOnCheckedChangeListener(scoreChangeListener);
        scoreGroup3.setOnCheckedChangeListener(scoreChangeListener);
        scoreGroup4.setOnCheckedChangeListener(scoreChangeListener);

        // Tags each star with its 1-based position so the click handler knows how many stars to
        // light.
        for (int i = 0; i < ratingBar.getChildCount(); i++) {

            final View child = ratingBar.getChildAt(i);
            child.setTag(i + 1);
            child.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Lights every star whose index is below the tag; with five stars, tapping the
                    // third (tag 3) turns indices 0–2 on and 3–4 off, and score5 becomes 3. Every
                    // ratingBar child is cast to ImageView here.
                    Integer tag = (Integer) v.getTag();
                    for (int j = 0; j < ratingBar.getChildCount(); j++) {
                        int resId = j < tag ? R.mipmap.bg_ratingbar_on : R.mipmap.bg_ratingbar_off;
                        ((ImageView) ratingBar.getChildAt(j)).setImageResource(resId);
                    }
                    score5 = tag;
                }
            });
        }

        orderIdText.setText("" + waybill.getId());
    }

    /**
     * Sizes the ListView to show all rows at once: each row is inflated and measured with
     * unspecified constraints, and the heights are summed. Does nothing if no adapter is set yet,
     * so call it after setAdapter.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int count = listAdapter.getCount();
            int totalHeight = 0;
            for (int i = 0; i < count; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds one divider between each pair of rows; three 100-px rows with a 2-px divider
            // give 300 + 2 × 2 = 304.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    /**
     * 单选按钮的选中监听器
     */
    private RadioGroup.OnCheckedChangeListener scoreChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // One listener serves all four groups, so the case is chosen by button id alone; ids
            // not listed leave the scores unchanged.
            switch (id) {
                case R.id.radio1_1:
                    score1 = 5;
                    break;
                case R.id.radio1_2:
                    score1 = 0;
                    break;
                case R.id.radio2_1:
                    score2 = 5;
                    break;
                case R.id.radio2_2:
                    score2 = 0;
                    break;
                case R.id.radio3_1:
                    score3 = 5;
                    break;
                case R.id.radio3_2:
                    score3 = 0;
                    break;
                case R.id.radio4_1:
                    score4 = 5;
                    break;
                case R.id.radio4_2:
                    score4 = 0;
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the product at the tapped position from the adapter that onOrderResponse
            // installed.
            WaybillProducts waybillProducts = (WaybillProducts) itemListView.getItemAtPosition(position);
            // Quantities go through Double.valueOf and are truncated toward zero, so 12.7 is
            // passed on as 12.
            int qty = Double.valueOf(waybillProducts.getQty()).intValue();
            int receive_qty = Double.valueOf(waybillProducts.getReceive_qty()).intValue();
            Intent intent = new Intent(OwnerDingdanDetailsActivity.this, SubordinateDingdan.class);
            intent.putExtra("item_name", waybillProducts.getProduct_params().getName());
            intent.putExtra("specification", waybillProducts.getProduct_params().getSpecification());
            intent.putExtra("qty", qty);
            intent.putExtra("receive_qty", receive_qty);
            intent.putExtra("waybill_products_id", waybillProducts.getId());
            intent.putExtra("waybill_id", waybillProducts.getWaybill_id());
            // Request code 0; onActivityResult ignores it and acts only on the result code.
            startActivityForResult(intent, 0);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back simply closes the screen with no result set; Submit sends the rating.
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.submit:
                    submitRating();
                    break;
            }
        }
    };

    /**
     * 加载订单详情
     */
    private void loadOrderDetails() {
        try {
            loadingDialog = new LoadingDialog(this, R.style.customDialog);
            loadingDialog.show();
            // URL is server address + waybill path + "/" + orderId; the loading dialog shown just
            // before is dismissed on every response path.
            String requestURL = serverUrl + ApiUrls.WAYBILL_PATH + "/" + orderId;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            volleyRequest = new StringRequest(Request.Method.GET, requestURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            onOrderResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // Dismissed first so the dialog closes even for error types not matched below,
                    // which show no message.
                    loadingDialog.dismiss();
                    NetworkResponse networkResponse = volleyError.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                    }
                    // NoConnectionError is tested before NetworkError because Volley's
                    // NoConnectionError is a subclass of NetworkError; reversing them would show
                    // the generic message instead of the "not connected" one.
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.showMessage(context, "提示", "网络超时，请检查网络设置");
                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.showMessage(context, "提示", "网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.showMessage(context, "提示", "身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    }
                }
            }
            ) {
                // Empty for the GET, which sends nothing but the Authorization header.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    return params;
                }

                // The raw token from preferences is sent as the Authorization header value, with
                // no prefix added.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {

        }
        // 10-second timeout, one retry, backoff multiplier 1.0, so the retry also waits 10
        // seconds; a full failure takes about 20 seconds.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(10000, 1, 1.0F);
        volleyRequest.setRetryPolicy(policy);
        // Volley delivers the reply on the main thread after onCreate has returned, so initViews
        // has already bound itemListView when onOrderResponse uses it.
        requestQueue.add(volleyRequest);
    }

    private void onOrderResponse(String response) {
        Gson gson = new Gson();
        JSONObject jsonObject = null;
        try {
            // Any missing key, wrong type or bad JSON throws here or below and falls to the catch,
            // which shows the generic failure message.
            jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            if (code == 200) {
                JSONObject object = jsonObject.getJSONObject("waybill");
                Waybill myOrder = gson.fromJson(object.toString(), Waybill.class);
                JSONArray jsonArray = object.getJSONArray("waybill_products");
                // The TypeToken carries the generic List<WaybillProducts> type to Gson, which a
                // plain class literal cannot express.
                Type listType = new TypeToken<List<WaybillProducts>>() {
                }.getType();
                List<WaybillProducts> products = gson.fromJson(jsonArray.toString(), listType);
                // Stored in the field because submitRating reads this list to build its options;
                // the rating POST relies on this load having completed.
                waybillProducts = products;
                itemAdapter = new DetailsItemAdapter(this, waybillProducts);
                itemListView.setAdapter(itemAdapter);
                // Must follow setAdapter, since setListViewHeight measures rows through the
                // adapter.
                setListViewHeight(itemListView);
                if (waybillProducts.size() == 0) {

                }
                loadingDialog.dismiss();
            } else {
                loadingDialog.dismiss();
                ToastDialog.showMessage(this, "提示", msg);
            }
        } catch (Exception e) {
            loadingDialog.dismiss();
            // context is this activity, set in onCreate before any request is made.
            ToastDialog.showMessage(context, "提示", "网络异常访问失败！");
        }
    }

    /**
     * 提交司机评分
     */
    private void submitRating() {
        try {
            // Same base URL as the detail load with "/driver_rating" appended; unlike the GET,
            // this request keeps the default retry policy.
            String requestURL = serverUrl + ApiUrls.WAYBILL_PATH + "/" + orderId + "/driver_rating";
            loadingDialog = new LoadingDialog(this, R.style.customDialog);
            loadingDialog.show();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            volleyRequest = new StringRequest(Request.Method.POST, requestURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            onRatingResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    loadingDialog.dismiss();
                    NetworkResponse networkResponse = volleyError.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                    }
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.showMessage(context, "提示", "网络超时，请检查网络设置");
                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.showMessage(context, "提示", "网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.showMessage(context, "提示", "身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    }
                }
            }
            ) {
                // Sent as form fields: score1..score5 as decimal strings, plus an options field
                // with one entry per product.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("score1", "" + score1);
                    params.put("score2", "" + score2);
                    params.put("score3", "" + score3);
                    params.put("score4", "" + score4);
                    params.put("score5", "" + score5);
                    int size = waybillProducts.size();
                    List<HashMap<String, String>> options = new ArrayList<>();
                    HashMap<String, String> option;
                    for (int i = 0; i < size; i++) {
                        option = new HashMap<>();
                        option.put("id", "" + waybillProducts.get(i).getId());
                        // Each entry pairs the product id with its received quantity as currently
                        // held in waybillProducts, which is refreshed after SubordinateDingdan
                        // returns OK.
                        option.put("receive_qty", waybillProducts.get(i).getReceive_qty());
                        options.add(option);
                    }
                    // The list is serialized with Java's toString, not as JSON, giving text like
                    // [{id=7, receive_qty=3}] with keys in HashMap order; an empty product list
                    // sends "[]".
                    params.put("options", options.toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        // Queued even when the loading dialog was shown, so every path must end in
        // onRatingResponse or the error listener to dismiss it.
        requestQueue.add(volleyRequest);
    }

    private void onRatingResponse(String response) {
        Gson gson = new Gson();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            if (code == 200) {
                // Passes this activity as the SkipCallback, so confirming the dialog calls skip().
                ToastDialog.showMessageWithCallback(OwnerDingdanDetailsActivity.this, "提示", "评分成功", OwnerDingdanDetailsActivity.this);
            } else {
                loadingDialog.dismiss();
                ToastDialog.showMessage(this, "提示", msg);
            }
            // Reached on both branches, so the loading dialog closes whether or not the code was
            // 200.
            loadingDialog.dismiss();
        } catch (Exception e) {
            loadingDialog.dismiss();
            ToastDialog.showMessage(context, "提示", "网络异常访问失败！");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from the product screen triggers a full reload of details; other result
        // codes, including cancel, leave the list as it is.
        switch (resultCode) {
            case RESULT_OK:
                loadOrderDetails();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_owner_dingdan_details);
        SysApplication.getInstance().addActivity(this);
        // Requires a Serializable "waybill" extra; without the extras bundle or that key, the
        // lines below fail.
        Bundle b = getIntent().getExtras();
        waybill = (Waybill) b.getSerializable("waybill");
        orderId = waybill.getId();
        token = PrefsUtil.getString(this, "user", "token");
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        context = this;
        // Started before initViews; the reply arrives only later on the main thread, by which time
        // initViews has run.
        loadOrderDetails();
        initViews();
    }

    @Override
    public void skip() {
        // Result code 1 tells the caller the rating was submitted; it is set only from the success
        // dialog's callback.
        setResult(1);
        finish();
    }
}
