/*
 * Shows the stored user's balance transactions for one calendar month in a list, fetched page by
 * page from the server with Volley. onCreate reads the token, user type and server address from
 * preferences, then initViews wires the widgets and starts loadFirstPage for the current month.
 * The month buttons and pull-to-refresh reset page to 1 and call loadFirstPage, which replaces the
 * adapter, while scrolling to the end while idle calls loadPage(page + 1), which appends rows to
 * the existing adapter. Both loaders share the year, month, page, transactions and adapter fields,
 * and both keep loadingDialog showing until the response or error arrives.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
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
import com.allelor.Model.Balance_transactions;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillDetialActivity extends Activity {
    private ListView listView;
    /**
     * The list parsed from the latest non-empty response; after loadFirstPage the adapter holds
     * this same list object, while loadPage points this field at the new page and appends its rows
     * to the adapter's own list.
     */
    private List<Balance_transactions> transactions;
    private Button lastMonthButton, nextMonthButton;
    private TextView timeText;
    private ImageView backButton;
    private MyAdapter adapter;
    private Context context, dialogContext;
    /**
     * 服务器连接口网址
     */
    private String serverUrl;
    /**
     * 自定义的请求队列
     */
    private RequestQueue requestQueue;
    /**
     * Volley请求
     */
    private StringRequest request;

    /**
     * The month shown, 1-based, sent to the server as year-month-01 with no zero padding, so month
     * 3 gives "<year>-3-01".
     */
    private int year, month;
    /**
     * 下拉刷新控件
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * user属性文件中的token
     */
    private String token;
    /**
     * 正在加载控件
     */
    private LoadingDialog loadingDialog;

    /**
     * Both are refreshed by onScroll: visibleEnd is the position just past the last visible row
     * and totalCount is the row count, and onScrollStateChanged compares them to detect that the
     * end was reached.
     */
    private int visibleEnd;
    private int totalCount;
    private RelativeLayout rlBackground;
    private String userType;

    /**
     * Looks up and wires the widgets, then sets year and month from the device clock and starts
     * the first load; it must run after loadingDialog, token and serverUrl are set in onCreate,
     * because loadFirstPage uses them at once.
     */
    private void initViews() {
        rlBackground = (RelativeLayout) findViewById(R.id.rl_bg);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshLayout.setColorSchemeResources(R.color.red2);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnScrollListener(scrollListener);

        timeText = (TextView) findViewById(R.id.tv_time);

        backButton = (ImageView) findViewById(R.id.back);

        lastMonthButton = (Button) findViewById(R.id.btn_last_month);
        nextMonthButton = (Button) findViewById(R.id.btn_next_month);

        lastMonthButton.setOnClickListener(clickListener);
        nextMonthButton.setOnClickListener(clickListener);

        rlBackground.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added: January reads 0 and becomes 1.
        month = calendar.get(Calendar.MONTH) + 1;
        timeText.setText(year + "年" + month + "月");
        loadFirstPage();
    }

    /**
     * Handles the back arrow and month navigation; rlBackground is also registered here, but no
     * case matches its id, so taps on it do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                // Moving back stops at month 1 and moving forward stops at month 12; the year is
                // never changed here, so navigation stays within the year set in initViews.
                case R.id.btn_last_month:
                    if (month > 1) {
                        month--;
                        // page is reset before reloading so the next scroll load asks for page 2
                        // of the newly chosen month.
                        page = 1;
                        timeText.setText(year + "年" + month + "月");
                        loadFirstPage();
                    }
                    break;
                case R.id.btn_next_month:
                    if (month < 12) {
                        month++;
                        page = 1;
                        timeText.setText(year + "年" + month + "月");
                        loadFirstPage();
                    }
                    break;
            }
        }
    };
    /**
     * The highest page whose rows are in the list: reset to 1 when the list is rebuilt, and raised
     * by loadPage only when a page comes back with rows.
     */
    private int page = 1;
    /**
     * Pull-to-refresh reloads the current month from page 1; the spinner is stopped by
     * loadFirstPage's listeners once the request ends.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            page = 1;
            loadFirstPage();

        }
    };
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only checked when scrolling stops: with rows 12 to 19 visible, visibleEnd is 12 + 8
            // = 20, which reaches a totalCount of 20, so the next page is requested.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (visibleEnd >= totalCount) {
                    // The counter advances only when the next page returns rows.
                    loadPage(page + 1);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Runs on every scroll frame, so the fields always hold the latest position when the
            // idle state arrives.
            visibleEnd = firstVisibleItem + visibleItemCount;
            totalCount = totalItemCount;
        }
    };

    /**
     * @param page_options 第几页的具体数据
     */
    private void loadPage(final int page_options) {
        // Builds a GET for the given page of the current month with the stored token as the
        // Authorization header; on code 200 with rows it appends them to the existing adapter and
        // records page_options as the current page, while an empty array only shows a notice, so
        // page stays put and the next scroll asks for the same page again.
        try {
            loadingDialog.show();
            // year and month are read when the request is built, so a page load always matches the
            // month currently shown.
            String uri = serverUrl + ApiUrls.balanceTransactions + "?month=" + year + "-" + month + "-01&&page=" + page_options;

            // 获取请求队列
            requestQueue = MyApplication.getInstance().getRequestQueue();
            // string类型请求实例
            request = new StringRequest(Request.Method.GET, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            try {
                                Gson gson = new Gson();
                                JSONObject jobj = new JSONObject(result);
                                // The body is a JSON object carrying code and msg; any code other
                                // than 200 shows msg as the notice, and a missing key throws into
                                // the catch below.
                                int code = jobj.getInt("code");
                                String message = jobj.getString("msg");

                                if (code == 200) {
                                    JSONArray jarr = jobj.getJSONArray("user_balance_transactions");
                                    if (jarr.length() != 0) {
                                        // The anonymous TypeToken subclass captures
                                        // List<Balance_transactions> so Gson can build the generic
                                        // list from the array text.
                                        Type type = new TypeToken<List<Balance_transactions>>() {
                                        }.getType();
                                        List<Balance_transactions> list = gson.fromJson(jarr.toString(), type);
                                        transactions = list;
                                        for (int i = 0; i < transactions.size(); i++) {
                                            adapter.addItem(transactions.get(i));
                                        }
                                        // The view is redrawn once after the whole page is added,
                                        // not once per row.
                                        adapter.notifyDataSetChanged();
                                        // Set only after the rows are in, so a failed or empty
                                        // response leaves page at its previous value.
                                        page = page_options;
                                    } else {
                                        ToastDialog.show3(context, "提示", "没有更多数据");
                                    }
                                    loadingDialog.dismiss();
                                    refreshLayout.setRefreshing(false);
                                } else {
                                    loadingDialog.dismiss();
                                    ToastDialog.show3(context, "提示", message);
                                }
                            } catch (Exception e) {
                                // JSON parse failures and missing keys end up here and are shown
                                // as a generic network failure.
                                ToastDialog.show3(dialogContext, "提示", "网络异常访问失败！");
                                loadingDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP response arrived, such as on a timeout
                    // or without a connection, so the status code is logged only when present.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    // Volley's NoConnectionError is a subclass of NetworkError, so it must be
                    // tested before the NetworkError branch or it would get the generic message.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(dialogContext, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(dialogContext, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(dialogContext, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(dialogContext, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(dialogContext, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(dialogContext, "提示", "网络异常访问失败");
                    }
                    loadingDialog.dismiss();
                }
            }
            ) {
                // Returns an empty map, so getParams adds nothing; the only parameters are the
                // ones already in the query string of uri.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    Long tsLong = System.currentTimeMillis();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception exception) {
        }
        // Volley delivers both listeners on the main thread, which is why they can update the list
        // and dialogs directly.
        requestQueue.add(request);
    }

    /**
     * 加载第一页的内容
     */
    private void loadFirstPage() {
        // Same request as loadPage but always page 1, and it replaces the list instead of
        // appending: rows get a new MyAdapter over the parsed list, while an empty result clears
        // the previous rows and rebinds so the month shows nothing. Unlike loadPage, each failure
        // path here also stops the refresh spinner.
        try {
            loadingDialog.show();
            String uri = serverUrl + ApiUrls.balanceTransactions + "?month=" + year + "-" + month + "-01&&page=1";
            // 获取请求队列
            requestQueue = MyApplication.getInstance().getRequestQueue();
            // string类型请求实例
            request = new StringRequest(Request.Method.GET, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            try {
                                Gson gson = new Gson();
                                JSONObject jobj = new JSONObject(result);
                                int code = jobj.getInt("code");
                                String message = jobj.getString("msg");
                                if (code == 200) {
                                    JSONArray jarr = jobj.getJSONArray("user_balance_transactions");
                                    if (jarr.length() != 0) {
                                        Type type = new TypeToken<List<Balance_transactions>>() {
                                        }.getType();
                                        List<Balance_transactions> list = gson.fromJson(jarr.toString(), type);
                                        transactions = list;
                                        // A new adapter is built over the parsed list, which
                                        // becomes the list that later pages append to through
                                        // addItem.
                                        adapter = new MyAdapter(BillDetialActivity.this, transactions);
                                        listView.setAdapter(adapter);
                                    } else {
                                        ToastDialog.show3(context, "提示", "没有更多数据");
                                        // transactions stays null until some response had rows, so
                                        // if the first month loaded is empty there is nothing to
                                        // clear and the list keeps no adapter.
                                        if (transactions != null) {
                                            transactions.clear();
                                            adapter = new MyAdapter(BillDetialActivity.this, transactions);
                                            listView.setAdapter(adapter);
                                        }

                                    }
                                    loadingDialog.dismiss();
                                    refreshLayout.setRefreshing(false);
                                } else {
                                    loadingDialog.dismiss();
                                    refreshLayout.setRefreshing(false);
                                    ToastDialog.show3(context, "提示", message);
                                }
                            } catch (Exception e) {
                                ToastDialog.show3(dialogContext, "提示", "网络异常访问失败！");
                                loadingDialog.dismiss();
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(dialogContext, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(dialogContext, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(dialogContext, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(dialogContext, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(dialogContext, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(dialogContext, "提示", "网络异常访问失败");
                    }
                    loadingDialog.dismiss();
                    refreshLayout.setRefreshing(false);
                }
            }
            ) {
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    Long tsLong = System.currentTimeMillis();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception exception) {
        }
        requestQueue.add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detial);
        // The token, user type and server address come from the "user" and "ServerAddress"
        // preference files and are read before initViews, which sends a request using them.
        token = PrefsUtil.getPref(BillDetialActivity.this, "user", "token");
        userType = PrefsUtil.getPref(BillDetialActivity.this, "user", "user_type");
        serverUrl = PrefsUtil.getPref(BillDetialActivity.this, "ServerAddress", "server_url");
        // Created before initViews because the first load shows it immediately.
        loadingDialog = new LoadingDialog(BillDetialActivity.this, R.style.customDialog);
        context = this;
        dialogContext = this;
        initViews();
        // Only the "Owner" user type turns the background blue; other types keep the layout's own
        // colour.
        if (userType.equals("Owner")) {
            rlBackground.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }

    /**
     * listview adapter
     */
    public class MyAdapter extends BaseAdapter {

        private Context mContext;
        private List<Balance_transactions> transactionList;

        /**
         * Stores the caller's list reference, so addItem and transactions.clear() in loadFirstPage
         * change exactly what this adapter shows.
         */
        public MyAdapter(Context mContext, List<Balance_transactions> list) {
            this.mContext = mContext;
            this.transactionList = list;
        }

        public void addItem(Balance_transactions car) {
            transactionList.add(car);
        }

        @Override
        public int getCount() {
            return transactionList.size();
        }

        @Override
        public Object getItem(int position) {
            return transactionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh holder is made on each call but kept only for a newly inflated row; for a
            // recycled row it is replaced by the holder stored in the view's tag.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                // Inflating with a null parent drops the root layout parameters declared in the
                // row XML.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bill_details, null);
                viewHolder.remark = (TextView) convertView.findViewById(R.id.tv_remark);
                viewHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
                viewHolder.createTime = (TextView) convertView.findViewById(R.id.tv_create_time);
                viewHolder.waybillId = (TextView) convertView.findViewById(R.id.tv_waybill_id);
                viewHolder.subject = (TextView) convertView.findViewById(R.id.tv_subject);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Balance_transactions balance_transactions = transactionList.get(position);
            viewHolder.remark.setText(balance_transactions.getRemark());
            // The amount is after_balance minus before_balance: 150.0 after and 100.0 before gives
            // 50.0, shown with a leading plus; the reverse gives -50.0, which carries its own
            // minus sign; zero gets no sign.
            double change_value = balance_transactions.getAfter_balance() - balance_transactions.getBefore_balance();
            if (change_value > 0) {
                viewHolder.price.setText("+" + FormatUtils.formatTwoDecimals(change_value + ""));
            } else {
                if (change_value < 0) {
                    viewHolder.price.setText("" + FormatUtils.formatTwoDecimals(change_value + ""));
                } else {
                    viewHolder.price.setText("" + FormatUtils.formatTwoDecimals(change_value + ""));
                }

            }
            // Only kind 1 shows the waybill line; other kinds set it to GONE so a recycled row
            // does not keep an earlier row's waybill number.
            if (balance_transactions.getKind() == 1) {
                viewHolder.waybillId.setVisibility(View.VISIBLE);
                viewHolder.waybillId.setText("运单号：" + balance_transactions.getWaybill_id());
            } else {
                viewHolder.waybillId.setVisibility(View.GONE);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // created_at is in seconds and Date takes milliseconds, so 86400 becomes 86400000 ms,
            // one day after the epoch, formatted in the device's time zone.
            long time = balance_transactions.getCreated_at();
            String txtTime = sdf.format(new Date(time * 1000));
            viewHolder.createTime.setText(txtTime);
            viewHolder.subject.setText(balance_transactions.getSubject());
            return convertView;
        }

        /**
         * Caches a row's five text views so getView skips findViewById when a row view is
         * recycled.
         */
        private class ViewHolder {
            TextView remark, price, createTime, waybillId,subject;
        }
    }
}
