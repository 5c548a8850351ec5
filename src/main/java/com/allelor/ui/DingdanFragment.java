/*
 * Shows the signed-in user's waybills in a list with two tabs, current and history. Each tab is
 * fetched by a POST to the stored server URL plus ApiUrls.drivers and the tab's list name,
 * progress_list or history_list. Tab switches, pull-to-refresh and the local "sijiqueren"
 * broadcast all go through loadList, which replaces the whole adapter. Scrolling to the bottom
 * calls loadMore, which appends the next page keyed by lastWaybillId. Tapping a row opens
 * DingdanDetailsActivity with request code 1, and onActivityResult writes the returned waybill
 * back into waybills and patches the visible row. onCreateView must run first, since it reads the
 * token, server URL and user type that every request uses.
 */
package com.allelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.allelor.adapter.DingdanAdapter;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.LoadingDialog;
import com.allelor.widget.ScreenOrderDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DingdanFragment extends Fragment {

    private TextView nowText;
    private TextView historyText;
    private LinearLayout nowDingdanLayout;
    private LinearLayout historyDingdanLayout;
    private TextView batchFeedbackText;
    /**
     * Name of the server list endpoint for the active tab. It starts on the current tab and is
     * reused by pull-to-refresh, the broadcast reload and loadMore.
     */
    private String listType = "progress_list";
    private SwipeRefreshLayout swipeLayout;
    private LoadingDialog loadingDialog;
    private String serverUrl;
    /**
     * Replaced as a whole by each successful loadList. onActivityResult overwrites single entries
     * in it by list position.
     */
    private List<Waybill> waybills;
    private ListView listView;
    private DingdanAdapter adapter;
    private String token;
    private RequestQueue requestQueue;
    /**
     * Holds the request last built by loadList or loadMore. Each method queues it right after
     * building it.
     */
    private StringRequest request;
    /**
     * scrollEnd and totalItemCount are written on every scroll so that onScrollStateChanged can
     * tell whether the last row is on screen.
     */
    private int scrollEnd;
    private int totalItemCount;
    /**
     * Id of the last waybill received, used as the paging cursor that loadMore sends as
     * waybill_id. loadList updates it only when the returned list is non-empty.
     */
    private String lastWaybillId;
    private Context context;
    private View nowLine, historyLine;
    /**
     * Every load path sets this to false. Only onActivityResult sets it from the result intent.
     */
    private boolean isRefresh = false;
    /**
     * The fields from position to status are copied from the detail screen's result intent in
     * onActivityResult. The timestamps are in seconds.
     */
    private int position;
    private int loadingAt;
    private int arrivalAt;
    private int createdAt;
    private int status;
    /**
     * Set through setTabType before the view is created to pick the starting tab: history,
     * proceed, or anything else for a plain load of listType.
     */
    private String tabType = "";
    private String userType;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so its lifetime matches the
     * view's.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dingdan, null);
        context = getContext();
        // These values are read only when the view is created. getHeaders reads the token field at
        // send time, so a new token takes effect only after the view is created again.
        token = PrefsUtil.getString(getContext(), "user", "token");
        serverUrl = PrefsUtil.getString(getContext(), "ServerAddress", "server_url");
        userType = PrefsUtil.getString(getContext(),"user","user_type");
        nowLine = view.findViewById(R.id.now_line);
        historyLine = view.findViewById(R.id.history_line);
        nowDingdanLayout = (LinearLayout) view.findViewById(R.id.now_dingdan);
        historyDingdanLayout = (LinearLayout) view.findViewById(R.id.history_dingdan);
        nowText = (TextView) view.findViewById(R.id.tv_now_dingdan);
        historyText = (TextView) view.findViewById(R.id.tv_history_dingdan);
        listView = (ListView) view.findViewById(R.id.dingdan_listview);
        batchFeedbackText = (TextView) view.findViewById(R.id.tv_batch_feedback);
        historyDingdanLayout.setOnClickListener(clickListener);
        nowDingdanLayout.setOnClickListener(clickListener);
        batchFeedbackText.setOnClickListener(clickListener);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.red2);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setSize(SwipeRefreshLayout.DEFAULT);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);
        // A preset tab also restyles the tab headers before loading. The default path loads
        // listType without touching the headers.
        if (this.tabType.equals("history")) {
            showHistory();
        } else if (this.tabType.equals("proceed")) {
            showNow();
        } else {
            loadList(listType);
        }

        // Any local broadcast with action sijiqueren switches back to the current tab and reloads
        // it, using the context the receiver is given.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("sijiqueren");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshNowTab(context);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
        // The comparison is exact and case-sensitive, so only the value Driver keeps the batch
        // feedback button visible.
        if(!userType.equals("Driver")){
            batchFeedbackText.setVisibility(View.GONE);//非司机用户隐藏批量反馈
        }
        return view;
    }

    /**
     * One listener serves both tab headers and the batch feedback button, dispatching on view id.
     * Clicking the tab that is already active still reloads it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.now_dingdan:
                    showNow();
                    break;
                case R.id.history_dingdan:
                    showHistory();
                    break;
                case R.id.tv_batch_feedback:
                    // A new dialog is built on each tap.
                    new ScreenOrderDialog(getContext(), R.style.customDialog).show();
                    break;
            }
        }
    };


    /**
     * Highlights the history header and its underline, switches listType to history_list and
     * reloads from scratch. showNow does the same for progress_list.
     */
    private void showHistory(){
        nowText.setTextColor(getResources().getColor(R.color.black));
        historyText.setTextColor(getResources().getColor(R.color.red));
        nowLine.setVisibility(View.GONE);
        historyLine.setVisibility(View.VISIBLE);
        listType = "history_list";
        isRefresh = false;
        loadList(listType);
    }

    private void showNow(){
        nowText.setTextColor(getResources().getColor(R.color.red));
        historyText.setTextColor(getResources().getColor(R.color.black));
        nowLine.setVisibility(View.VISIBLE);
        historyLine.setVisibility(View.GONE);
        listType = "progress_list";
        isRefresh = false;
        loadList(listType);
    }

    /**
     * Has an effect only if called before onCreateView reads tabType. Later calls change nothing
     * until the view is created again.
     */
    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    /**
     * Pull-to-refresh reloads the active tab. Each response and error path in loadList turns the
     * spinner off again.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            isRefresh = false;
            loadList(listType);
        }
    };

    /**
     * Same steps as showNow, but the colours come from the context passed in instead of the
     * fragment's own getResources().
     */
    public void refreshNowTab(Context context) {

        nowText.setTextColor(context.getResources().getColor(R.color.red));
        historyText.setTextColor(context.getResources().getColor(R.color.black));
        nowLine.setVisibility(View.VISIBLE);
        historyLine.setVisibility(View.GONE);
        listType = "progress_list";
        isRefresh = false;
        loadList(listType);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check together with nulling the field means a second call does not unregister
        // the receiver again. No broadcast reaches the view after it is destroyed.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }


    /**
     * Handles the return from the detail screen (request code 1). It stores the returned waybill
     * in the list and, when that row is on screen, updates its views directly without rebuilding
     * the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (data != null) {
                status = data.getIntExtra("status", 0);
                loadingAt = data.getIntExtra("loading_at", 0);
                // -1 means no position came back, and the bounds check below then skips all
                // updates.
                position = data.getIntExtra("position", -1);
                arrivalAt = data.getIntExtra("arrival_at", 0);
                createdAt = data.getIntExtra("created_at", 0);
                Waybill waybill = (Waybill) data.getSerializableExtra("waybill");
                isRefresh = data.getBooleanExtra("isRefresh", false);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The long literal 1000L widens the multiplication, so large second counts do not
                // overflow int. For example, 86400 becomes 86400000 ms, one day after the epoch,
                // formatted in the device time zone.
                String d = format.format(new Date(loadingAt * 1000L));
                // Keeps a missing position, or one beyond a list reloaded since the detail screen
                // opened, from throwing.
                if (position != -1 && waybills != null && position < waybills.size()) {
                    waybills.set(position, waybill);
                    //加载某个item
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    // getChildAt indexes only the rows on screen, so the adapter position is
                    // shifted by the first visible one. For example, position 7 with first visible
                    // row 5 is child 2. A null result means the row is off screen.
                    View newView = listView.getChildAt(position - firstVisiblePosition);
                    if (newView == null) {
                        // Nothing is on screen to patch, so the adapter redraws from the updated
                        // list instead.
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    TextView zhuangchetime = (TextView) newView.findViewById(R.id.sj_zhuangchetime);
                    TextView driver_name = (TextView) newView.findViewById(R.id.driver_name);
                    TextView license_plate = (TextView) newView.findViewById(R.id.license_plate);

                    // Driver name and plate are rewritten only when the confirm status is 1.
                    // Otherwise the row keeps what it showed.
                    if(waybill.getConfirm_status()==1){
                        driver_name.setText(waybill.getDriver_name2());
                        license_plate.setText(waybill.getLicense_plate());
                    }
                    // A zero loading time is skipped, so the row does not show the epoch date.
                    if (loadingAt != 0) {
                        zhuangchetime.setText(d);
                    }
                    ImageView stat = (ImageView) newView.findViewById(R.id.iv2_order_stat);
                    // The status picks the badge image: exactly 35101, the open range 35102 to
                    // 39997, exactly 39998, or exactly 22500. For example, 36000 gets state_yuns.
                    // Any other value leaves the current badge unchanged.
                    if (status == 35101) {
                        stat.setBackgroundResource(R.mipmap.state_chengj);
                    } else if (status > 35101 && status < 39998) {
                        stat.setBackgroundResource(R.mipmap.state_yuns);
                    } else if (status == 39998) {
                        stat.setBackgroundResource(R.mipmap.state_wanc);
                    } else if (status == 22500) {
                        stat.setBackgroundResource(R.mipmap.state_qux);
                    }
                }

            }

        }
    }

    /**
     * Opens the detail screen for the tapped row. It passes the waybill, its list position and the
     * fields onActivityResult expects back, with loading_at taken from the planned loading time.
     * Request code 1 routes the result to that handler.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Waybill w = (Waybill) listView.getItemAtPosition(position);
            Intent intent = new Intent(getContext(), DingdanDetailsActivity.class);
            intent.putExtra("plans_details", w);
            intent.putExtra("position", position);
            intent.putExtra("status", w.getStatus());
            intent.putExtra("arrival_at", w.getArrival_at());
            intent.putExtra("loading_at", w.getPlan_loading_at());
            intent.putExtra("created_at", w.getCreated_at());
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Fetches the first page of the given list and replaces the adapter with a new one built on
     * the result. A loading dialog is shown before the request is queued and dismissed in each
     * callback path. The body sends an empty waybill_id, while loadMore sends the cursor.
     */
    private void loadList(final String listType) {
        try {
            loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
            loadingDialog.show();
            // For example, history_list gives serverUrl + ApiUrls.drivers + "/history_list".
            String url = serverUrl + ApiUrls.drivers + "/" + listType;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(s);
                        // The code field chooses the branch. getInt and getString throw if code or
                        // msg is missing, and that exception is handled by the catch below.
                        final int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        if (code == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("waybills");
                            // An empty array still installs a fresh empty adapter, so rows from
                            // the previous tab disappear, then shows a notice. lastWaybillId keeps
                            // its old value.
                            if(jsonArray.length()==0){
                                waybills = new ArrayList<Waybill>();
                                adapter = new DingdanAdapter(getContext(), waybills);
                                listView.setAdapter(adapter);
                                ToastDialog.show3(getContext(),"提示","暂无运单");
                            }else {
                                // TypeToken keeps the generic List<Waybill> type, so Gson builds
                                // Waybill objects from the array.
                                Type listType = new TypeToken<List<Waybill>>() {
                                }.getType();
                                List<Waybill> Waybill = gson.fromJson(jsonArray.toString(), listType);
                                waybills = Waybill;

                                // The last id becomes the cursor that loadMore sends for the next
                                // page.
                                lastWaybillId = "" + waybills.get(waybills.size() - 1).getId();
                                adapter = new DingdanAdapter(getContext(), waybills);
                                listView.setAdapter(adapter);
                            }

                            loadingDialog.dismiss();
                            swipeLayout.setRefreshing(false);
                        } else {
                            // On a non-200 code the list is emptied only if one was loaded before,
                            // and the server's msg is shown.
                            if (waybills != null) {
                                waybills.clear();
                                waybills = new ArrayList<Waybill>();
                                adapter = new DingdanAdapter(getContext(), waybills);
                                listView.setAdapter(adapter);
                            }
                            loadingDialog.dismiss();
                            swipeLayout.setRefreshing(false);
                            ToastDialog.show3(getContext(), "提示", msg);
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(context, "提示","网络异常访问失败！");
                        LogUtils.logError("DingdanFragment",e.getMessage());
                        loadingDialog.dismiss();
                        swipeLayout.setRefreshing(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The dialog and spinner close before the error is classified, so the screen
                    // is released on every failure.
                    loadingDialog.dismiss();
                    swipeLayout.setRefreshing(false);
                    NetworkResponse response = volleyError.networkResponse;
                    // networkResponse is null when no HTTP response was received, so only real
                    // responses log a status code.
                    if(response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }

                    // In Volley, NoConnectionError extends NetworkError, so it must be tested
                    // before NetworkError to get its own message. AuthFailureError asks the user
                    // to sign in again.
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "提示","网络超时，请检查网络设置");
                    }else if(volleyError instanceof NoConnectionError){
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "提示","网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "提示","身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    }

                }
            }) {
                @Override
                protected Map getParams() {
                    return buildParams();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("waybill_id", "");
                    return hashMap;
                }
            };

        } catch (Exception e) {
            LogUtils.logError("DingdanFragment", e.getMessage());
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            return;
        }
        // 10-second timeout with one retry. With backoff multiplier 1.0, Volley raises the retry's
        // timeout to 20 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        requestQueue.add(request);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // For example, rows 15 to 19 visible out of 20 give scrollEnd 20 ≥ 20, so the next
            // page is requested. Each idle stop at the bottom fires a request, and an empty list
            // (0 ≥ 0) does as well.
            if (i == SCROLL_STATE_IDLE && scrollEnd >= totalItemCount) {
                loadMore(listType, lastWaybillId);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            scrollEnd = firstVisibleItem + visibleItemCount;
            // Qualified so that it writes the fragment field, since the parameter has the same
            // name.
            DingdanFragment.this.totalItemCount = totalItemCount;
        }
    };

    /**
     * Requests the page after waybillId and appends the results through adapter.addItem, with no
     * loading dialog or spinner. lastWaybillId moves to the new last id, so the next call
     * continues from there.
     */
    private void loadMore(String listType, final String waybillId) {
        try {
            String url = serverUrl + ApiUrls.drivers + "/" + listType;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(s);
                        final int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        if (code == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("waybills");
                                // An empty page is detected by its serialized form [] and only
                                // produces a notice. lastWaybillId stays the same, so the next
                                // scroll asks again with the same cursor.
                                if(jsonArray.toString().equals("[]")){
                                    ToastDialog.show3(getContext(),"提示","没有更多数据");
                                }else{
                                    Type listType = new TypeToken<List<Waybill>>() {
                                    }.getType();
                                    List<Waybill> Waybill = gson.fromJson(jsonArray.toString(), listType);
                                    // Items are appended to the adapter installed by the last
                                    // loadList.
                                    for (int i = 0; i < Waybill.size(); i++) {
                                        adapter.addItem(Waybill.get(i));
                                    }
                                    lastWaybillId = "" + Waybill.get(Waybill.size() - 1).getId();
                                    adapter.notifyDataSetChanged();
                                }
                        } else {
                            // A non-200 code leaves the list unchanged and only shows the server's
                            // msg.
                            ToastDialog.show3(getContext(), "提示", msg);
                        }
                    } catch (Exception e) {
                        LogUtils.logError("DingdanFragment",e.getMessage());
                        ToastDialog.show3(context, "提示","网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Same error classification as loadList, but there is no dialog or spinner to
                    // close here.
                    NetworkResponse response = volleyError.networkResponse;
                    if(response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "提示","网络超时，请检查网络设置");
                    }else if(volleyError instanceof NoConnectionError){
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "提示","网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "提示","身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "提示","网络异常访问失败");
                    }
                }
            }) {
                @Override
                protected Map getParams() {
                    return buildParams();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    // The cursor passed in is sent as waybill_id, where loadList sends an empty
                    // string.
                    hashMap.put("waybill_id", waybillId);
                    return hashMap;
                }
            };
        } catch (Exception e) {
        }
        // Same timeout and retry settings as loadList.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        requestQueue.add(request);

    }

}
