/*
 * Shows the waybills that match one status filter, lets the user tick several of them, and posts
 * their ids in one request that moves them all to the next status. The filter, 0, 1 or 2, comes
 * from the launching intent or the filter dialog and drives three things: the batch button label,
 * the status sent by loadWaybills, and the target code submitStatus sends, which is the filter
 * plus one. Both network methods build a Volley form POST that sends the stored token as the
 * Authorization header. On a 200 reply, both rebuild WaybillAdapter from the returned waybills
 * array. Each new adapter resets checkedStates, the position-to-ticked map that the checkboxes
 * write and the batch click reads.
 */
package com.allelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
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
 * 批量提交
 */
public class BatchSubmitActivity extends Activity {

    /**
     * Rows of the list, replaced by each successful load or submit. When a reply has no rows and a
     * list already exists, that same list is cleared in place, so the new adapter sees it empty.
     */
    private List<Waybill>       waybills;
    private ListView             waybillListView;
    private ImageView            backButton;
    private TextView             feedbackButton;

    /**
     * Current filter, 0 to 2 once onCreate reads the intent extra. The batch click, the label
     * switch in initViews and the loadWaybills params all read it.
     */
    private int status = -1;

    private Button               checkAllButton;
    private Button               deselectAllButton;
    private Button               batchButton;

    private Context              context;
    /**
     * Replaced by each request; the reply handlers dismiss whichever dialog the field holds when
     * they run.
     */
    private LoadingDialog        loadingDialog;
    private SwipeRefreshLayout   refreshLayout;

    private String serverUrl;
    private String token;
    private String userType;
    private String longitude;
    private String latitude;

    private RequestQueue         requestQueue;
    private StringRequest        request;
    private WaybillAdapter       adapter;
    private List<Integer>        selectedIds;
    /**
     * Ticked state keyed by list position, not by waybill id. It is null until the first
     * WaybillAdapter is built, which allocates it, and each later adapter empties it, so ticks
     * never survive a reload. A position with no entry counts as unticked.
     */
    private HashMap<Integer, Boolean> checkedStates;

    /**
     * Pull-to-refresh reloads with the current filter; loadWaybills stops the spinner in every
     * reply path.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadWaybills();
        }
    };

    private boolean allSelected = false;
    /**
     * Comma list of chosen ids, built by the batch click and read by the submitStatus request
     * params when Volley sends the request. Reset after a 200 submit reply.
     */
    private String selectedIdsText = "";

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    //返回
                    finish();
                    break;
                case R.id.tv_batch_feedback:
                    //筛选订单
                    new ScreenOrderDialog(context, R.style.customDialog).show();
                    break;
                case R.id.btn_check_all:
                    //全选
                    selectAll(v);
                    break;
                case R.id.btn_deleAll:
                    //反选
                    selectOppo(v);
                    break;
                case R.id.btn_batch:
                    //批量提交
                    selectedIds = new ArrayList<>();
                    selectedIdsText = "";
                    if (waybills != null) {
                        for (int i = 0; i < waybills.size(); i++) {
                            if (checkedStates.get(i) != null && checkedStates.get(i)) {
                                Waybill waybill = waybills.get(i);
                                selectedIds.add(waybill.getId());
                                selectedIdsText = selectedIdsText + waybill.getId() + ",";
                            }
                        }
                    }
                    if (selectedIds.size() != 0) {
                        // The target code is the filter plus one: 0 sends 1, 1 sends 2, 2 sends 3.
                        // Any other value sends nothing.
                        switch (status) {
                            case 0:
                                submitStatus(1);
                                break;
                            case 1:
                                submitStatus(2);
                                break;
                            case 2:
                                submitStatus(3);
                                break;
                        }

                    } else {
                        ToastDialog.show3(context, "提示", "请选择需要反馈的订单");
                    }

                    break;
            }
        }
    };

    private void initViews() {
        backButton            = (ImageView) findViewById(R.id.back);
        checkAllButton        = (Button) findViewById(R.id.btn_check_all);
        deselectAllButton     = (Button) findViewById(R.id.btn_deleAll);
        batchButton           = (Button) findViewById(R.id.btn_batch);
        feedbackButton        = (TextView) findViewById(R.id.tv_batch_feedback);
        refreshLayout         = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshLayout.setColorSchemeResources(R.color.red2);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        waybillListView       = (ListView) findViewById(R.id.listView);
        // Must be set before loadWaybills runs, because its reply handlers and the adapter's
        // getView use it.
        context               = this;

        backButton.setOnClickListener(clickListener);
        checkAllButton.setOnClickListener(clickListener);
        deselectAllButton.setOnClickListener(clickListener);
        batchButton.setOnClickListener(clickListener);
        feedbackButton.setOnClickListener(clickListener);

        // The button label is set here from the status present when the activity starts, and again
        // when the filter dialog confirms another status.
        switch (status) {
            case 0:
                batchButton.setText("到达发货点");
                break;
            case 1:
                batchButton.setText("离开发货点");
                break;
            case 2:
                batchButton.setText("到达收货点");
                break;
        }
    }

    /**
     * 提交当前状态
     */
    private void submitStatus(final int status) {
        // The status parameter shadows the field, so the request sends this target code while the
        // filter field stays unchanged. On a 200 reply, the server's waybills array replaces the
        // list and its msg is shown, whether or not rows came back. Any other code shows msg and
        // keeps the current list.
        try {
            // Location is read at submit time from the application object and sent as x and y.
            longitude = MyApplication.getInstance().longitude;
            latitude  = MyApplication.getInstance().latitude;
            loadingDialog = new LoadingDialog(BatchSubmitActivity.this, R.style.customDialog);
            loadingDialog.show();

            String url = this.serverUrl + ApiUrls.batchCommitWaybillTracks;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            //订单列表
                            JSONArray jsonArray1 = jsonObject.getJSONArray("waybills");
                            if (jsonArray1.length() != 0) {
                                // The TypeToken keeps the generic element type, so Gson builds
                                // Waybill objects rather than maps.
                                Type listType_s = new TypeToken<List<Waybill>>() {}.getType();
                                waybills = gson.fromJson(jsonArray1.toString(), listType_s);
                                // A new adapter also replaces checkedStates with an empty map, so
                                // the just-submitted ticks are dropped.
                                adapter = new WaybillAdapter(waybills);
                                waybillListView.setAdapter(adapter);
                                selectedIdsText = "";
                                ToastDialog.show3(context, "提示", msg);
                            } else {
                                ToastDialog.show3(context, "提示", msg);
                                if (waybills != null) {
                                    waybills.clear();
                                    adapter = new WaybillAdapter(waybills);
                                    waybillListView.setAdapter(adapter);
                                }
                                selectedIdsText = "";
                            }
                            loadingDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                        } else {
                            ToastDialog.show3(context, "提示", msg);
                            loadingDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                        loadingDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    // networkResponse is null for errors that got no HTTP reply, such as timeouts
                    // or no connection, hence the check before logging a status code.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" +
                                response.statusCode);
                    }
                    // Order matters here: in Volley, NoConnectionError extends NetworkError, so it
                    // must be tested first to get its own message. An error of none of the listed
                    // classes only dismisses the dialog.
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

                // Volley calls getParams, and so this, when it writes the body, so the ids and
                // location are whatever the fields hold at that moment. old_status is read from
                // the first row only.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    Long tsLong = System.currentTimeMillis();
                    map.put("waybill_ids",             selectedIdsText); //运单ID，多个,号隔开
                    map.put("status",              "" + status);  //将要变成的状态码
                    map.put("old_status",          "" + waybills.get(0).getStatus()); //原来的状态码
                    map.put("abnormal",               "0");  //是否异常
                    // created_at is whole seconds, so 5123 ms gives 5.
                    map.put("created_at",          (tsLong / 1000) + "");

                    map.put("x",                   longitude);
                    map.put("y",                   latitude);
                    return map;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    // The stored token is the whole Authorization value; no scheme prefix is added
                    // here.
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception ignored) {}
        // First timeout is 10000 ms with one retry. Volley's backoff adds the timeout times 1.0,
        // so the retry waits 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Fetches the rows for the current filter, sending only status. It runs at start, on
     * pull-to-refresh and after the dialog confirms. Unlike submitStatus, every reply path here
     * also stops the refresh spinner. An empty 200 reply shows a no-data notice instead of the
     * server message.
     */
    private void loadWaybills() {
        try {
            loadingDialog = new LoadingDialog(BatchSubmitActivity.this, R.style.customDialog);
            loadingDialog.show();
            String url = this.serverUrl + ApiUrls.batchWaybills;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            //订单列表
                            JSONArray jsonArray1 = jsonObject.getJSONArray("waybills");
                            if (jsonArray1.length() != 0) {
                                Type listType_s = new TypeToken<List<Waybill>>() {}.getType();
                                waybills = gson.fromJson(jsonArray1.toString(), listType_s);
                                adapter = new WaybillAdapter(waybills);
                                waybillListView.setAdapter(adapter);
                            } else {
                                ToastDialog.show3(context, "提示", "暂无数据");
                                if (waybills != null) {
                                    waybills.clear();
                                    adapter = new WaybillAdapter(waybills);
                                    waybillListView.setAdapter(adapter);
                                }
                            }
                            loadingDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                        } else {
                            ToastDialog.show3(context, "提示", msg);
                            loadingDialog.dismiss();
                            refreshLayout.setRefreshing(false);
                        }
                    } catch (Exception ex) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                        refreshLayout.setRefreshing(false);
                        loadingDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    refreshLayout.setRefreshing(false);
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" +
                                response.statusCode);
                    }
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
                    HashMap<String, String> map = new HashMap<String, String>();
                    // status here is the activity field, the 0 to 2 filter, read when the request
                    // is sent.
                    map.put("status",              "" + status);

                    return map;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception ignored) {}
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_submit);

        // Server address and token are read before any request is built, since loadWaybills below
        // uses both.
        this.serverUrl  = PrefsUtil.getString(this, "ServerAddress", "server_url");
        token           = PrefsUtil.getString(this, "user", "token");
        userType        = PrefsUtil.getString(this, "user", "user_type");

        // The launching intent must carry extras; a missing status key reads as 0. It is read
        // before initViews because the label switch there depends on it.
        status          = getIntent().getExtras().getInt("status");

        initViews();
        loadWaybills();
    }

    /**
     * Sets both the row flag, which getView shows, and the map entry, which the batch click reads;
     * notifyDataSetChanged then redraws the boxes. The null check also covers the adapter, since
     * the reply handlers assign the two together.
     */
    public void selectAll(View view) {
        if (waybills == null) {
            return;
        }
        int i = 0;
        for (Waybill waybill : waybills) {
            waybill.setCheck(true);
            checkedStates.put(i++, true);
        }
        adapter.notifyDataSetChanged();
        allSelected = true;
    }

    /**
     * Inverts each row: flags [true, false, false] become [false, true, true]. The map is
     * overwritten to match, including rows that had no entry.
     */
    public void selectOppo(View view) {
        if (waybills == null) {
            return;
        }
        int i = 0;
        for (Waybill waybill : waybills) {
            waybill.setCheck(!waybill.isCheck());
            checkedStates.put(i++, waybill.isCheck());
        }
        adapter.notifyDataSetChanged();
        allSelected = false;
    }

    /**
     * Keeps its own reference to the list passed in. Building one is what resets the outer
     * checkedStates.
     */
    class WaybillAdapter extends BaseAdapter {

        private List<Waybill> waybills;

        public WaybillAdapter(List<Waybill> waybills) {
            this.waybills = waybills;
            checkedStates = new HashMap<>();
        }

        @Override
        public int getCount() {
            return waybills.size();
        }

        @Override
        public Object getItem(int position) {
            return waybills.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in the view tag, so the child lookups run once per
            // inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_batch_submit, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                holder.mobileText = (TextView) convertView.findViewById(R.id.tv_mobile);
                holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
                holder.waybillIdText = (TextView) convertView.findViewById(R.id.tv_waybill_id);
                holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_waybill);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Waybill waybill = waybills.get(position);
            holder.nameText.setText(waybill.getTo_name());
            holder.addressText.setText(waybill.getTo_city() +
                    waybill.getTo_county() + waybill.getTo_street());
            holder.mobileText.setText(waybill.getTo_mobile());
            holder.priceText.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price() + "") + "元");
            holder.waybillIdText.setText(waybill.getId() + "");
            int status = waybill.getStatus();
            // Server codes map to badges: 35001 and 35101 give the first, 35102 to 36002 the
            // second, 36007 to 36101 the third, and 36102 the fourth. For example, 36050 falls in
            // the third. Any other code sets neither text nor color.
            if (status == 35101 || status == 35001) {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.green));
                holder.statusText.setText("已承接");
            } else if (status <= 36002 && status > 35101) {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.blue));
                holder.statusText.setText("到达发货点");
            } else if (status <= 36101 && status > 36006) {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.orange));
                holder.statusText.setText("在途中");
            } else if (status == 36102) {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.red));
                holder.statusText.setText("到达收货点");
            }

            // The listener is replaced before setChecked so that, on a recycled row, the change is
            // recorded under this position and not under the row's previous one. setChecked fires
            // it only when the box actually changes state.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedStates.put(position, isChecked);
                    waybill.setCheck(isChecked);
                }
            });
            holder.checkBox.setChecked(waybill.isCheck());

            return convertView;
        }

        private class ViewHolder {
            TextView nameText;
            TextView addressText;
            TextView mobileText;
            TextView priceText;
            TextView waybillIdText;
            TextView statusText;
            CheckBox checkBox;
        }

    }

    /**
     * Lets the user pick a filter with radio buttons. Only confirm copies the pick into the
     * activity's status, relabels the batch button and reloads.
     */
    public class ScreenOrderDialog extends Dialog {

        private RadioGroup radioGroup;
        private TextView confirmButton;
        private TextView cancelButton;
        private Context context;
        /** The status picked in the dialog; it becomes the filter only on confirm. */
        private int selectedStatus;

        public ScreenOrderDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_screen_order);
            radioGroup = (RadioGroup) findViewById(R.id.rg_huokuang);
            confirmButton = (TextView) findViewById(R.id.tv_confirm);
            cancelButton = (TextView) findViewById(R.id.tv_cancel);
            // clickListener is a field initializer, so it already exists when onCreate wires it
            // here.
            confirmButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            // Matches the radio button the layout checks first; cancelling leaves the filter as it was.
            selectedStatus = 0;
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Ids outside the three known buttons leave the previous pick.
                    switch (checkedId) {
                        case R.id.rb_ycj:
                            selectedStatus = 0;
                            break;
                        case R.id.rb_ddfhd:
                            selectedStatus = 1;
                            break;
                        case R.id.rb_ztz:
                            selectedStatus = 2;
                            break;

                        default:
                            break;
                    }
                }

            });
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_confirm:
                        ScreenOrderDialog.this.dismiss();
                        status = selectedStatus;
                        // selectedStatus is only ever set to 0, 1 or 2, so the array index stays
                        // in range. The labels follow the same order as the switch in initViews.
                        batchButton.setText(new String[] {"到达发货点", "离开发货点", "到达收货点"}[status]);
                        // Reloading builds a new adapter, which clears all ticks from the previous
                        // filter.
                        loadWaybills();
                        break;
                    case R.id.tv_cancel:
                        ScreenOrderDialog.this.dismiss();
                        break;
                }
            }
        };
    }
}
