/*
 * Shows the owner's waybills in one ListView under three tabs: "undefined", "progress" and
 * "history". Data is fetched with Volley GET requests that carry the stored token as the
 * Authorization header. A tab click, pull-to-refresh, local broadcast or starting tab sets
 * order_status and calls reloadWaybills, which replaces the rows and builds a new adapter for that
 * status. Scrolling to the end calls loadMoreWaybills, which appends the page after lastWaybillId.
 * Both request paths, the click handler and onActivityResult share order_status, waybills,
 * lastWaybillId and the three adapter fields. Receivers registered in onCreateView are
 * unregistered in onDestroyView.
 */
package com.allelor.ui.owner;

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
import com.allelor.adapter.owner.HistotyOrderAdapter;
import com.allelor.adapter.owner.OwnerDingdanAdapter;
import com.allelor.adapter.owner.ProceedOrderAdapter;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车主-管理运单
 */
public class OwnerDingDanFragment extends Fragment {
    /**
     * List from the latest reloadWaybills reply with code 200, passed to that reply's new adapter;
     * null until the first such reply. onActivityResult removes rows from it by index.
     */
    private List<Waybill> waybills;
    /**
     * Read from preferences in onCreateView and sent unchanged as the Authorization header of
     * every request built here.
     */
    private String token;
    /**
     * Base address read from preferences; ApiUrls.waybills and the query string are appended to it
     * for each request.
     */
    private String serverUrl;
    /**
     * Position returned by the progress detail screen, or -1 when the result carries none.
     */
    private int rmPosition;

    /**
     * Set through setType, it chooses which tab onCreateView opens.
     */
    private String menuType="";
    /**
     * Tab headers. The selected tab's text is blue and its underline visible; the other two have
     * black text and hidden underlines.
     */
    private LinearLayout llUN, llODP, llHODP;
    private TextView tvUN, tvODP, tvHODP;
    private View unLine,odpLine, hodpLine;
    /**
     * Single list shared by all three tabs; reloadWaybills attaches a new adapter to it on each
     * load.
     */
    private ListView lvOrder;


    /**
     * One adapter per tab, each recreated by reloadWaybills and appended to by loadMoreWaybills;
     * only the one matching order_status is attached to lvOrder.
     */
    private OwnerDingdanAdapter undefinedAdapter;
    private ProceedOrderAdapter progressAdapter;
    private HistotyOrderAdapter historyAdapter;

    // "undefined", "progress" or "history"
    private String order_status = "undefined";
    private String lastWaybillId;//id of the last loaded waybill, used for paging
    /**
     * Captured in onCreateView and used for the messages shown by the error and parse-failure
     * paths.
     */
    private Context context;
    /**
     * Holds the request most recently built by either loader; the queue comes from MyApplication.
     */
    private StringRequest stringRequest;
    private RequestQueue requestQueue;
    /**
     * Created and shown by each reloadWaybills call, dismissed on its success, server-message,
     * parse-failure, network-error and build-failure paths.
     */
    private LoadingDialog loadingDialog;
    /**
     * Receivers for the "showPro" and "again_waybill" local broadcasts, kept so onDestroyView can
     * unregister them.
     */
    private BroadcastReceiver mReceiverPro, mReceiver;
    /**
     * True from just before a load-more request is queued until either of its listeners runs;
     * while true, idle scroll states send no further load-more request. reloadWaybills never reads
     * or sets it.
     */
    private boolean loadingMore;

    //pull-to-refresh and load-more state
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last values reported by onScroll, read by onScrollStateChanged when scrolling stops.
     */
    private int visibleEnd;
    private int totalCount;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so none
     * of the state is set here.
     */
    public OwnerDingDanFragment() {
    }

    /**
     * Takes effect only if called before onCreateView, which reads menuType once.
     */
    public void setType(String menuType) {
        this.menuType = menuType;
    }


    /**
     * Adds nothing to the default creation; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout attributes on the layout's root are not applied
        // against container.
        View view = inflater.inflate(R.layout.fragment_owner_dingdan, null);
        // Token and server address are read again on every view creation, before any request is
        // built.
        token = PrefsUtil.getString(getContext(), "user", "token");
        this.context = getContext();
        serverUrl = PrefsUtil.getString(getContext(), "ServerAddress", "server_url");
        // Must run before the tab selection below, because selection restyles the header views and
        // reloadWaybills attaches an adapter to lvOrder and uses swipeLayout.
        initViews(view);
        // menuType picks the starting tab and must be set through setType before the view is
        // created. Any other value, including the default empty string, loads the undefined list
        // without restyling the tab headers.
        if (menuType.equals("undefined")){
            selectUndefinedTab();
        }else if(menuType.equals("progress")){
            selectProgressTab();
        }else if(menuType.equals("history")){
            showHistoryTab();
        }else{
            // Fallback path: loads the undefined list but leaves the header colors and underlines
            // as the layout defines them.
            order_status="undefined";
            reloadWaybills(order_status);
        }


        // A "showPro" broadcast switches to the progress tab, resolving colors through the
        // receiver's context rather than the fragment's resources.
        LocalBroadcastManager bManagerPro = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilterPro = new IntentFilter();
        intentFilterPro.addAction("showPro");
        mReceiverPro = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            showProgressTab(context);
            }
        };
        bManagerPro.registerReceiver(mReceiverPro, intentFilterPro);


        // An "again_waybill" broadcast switches to the undefined tab and reloads it.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("again_waybill");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            showUndefinedTab(context);
            }
        };
        bManager.registerReceiver(mReceiver, intentFilter);
        return view;
    }

    /**
     * Same steps as selectUndefinedTab, but colors come from the given context, which lets the
     * broadcast receiver call it.
     */
    public void showUndefinedTab(Context context) {
        tvUN.setTextColor(context.getResources().getColor(R.color.blue));
        tvODP.setTextColor(context.getResources().getColor(R.color.black));
        tvHODP.setTextColor(context.getResources().getColor(R.color.black));
        unLine.setVisibility(View.VISIBLE);
        odpLine.setVisibility(View.GONE);
        hodpLine.setVisibility(View.GONE);

        order_status="undefined";
        reloadWaybills(order_status);
    }

    /**
     * Same steps as selectProgressTab, with colors taken from the given context for use by the
     * "showPro" receiver.
     */
    public void showProgressTab(Context context) {
        tvUN.setTextColor(context.getResources().getColor(R.color.black));
        tvODP.setTextColor(context.getResources().getColor(R.color.blue));
        tvHODP.setTextColor(context.getResources().getColor(R.color.black));
        unLine.setVisibility(View.GONE);
        odpLine.setVisibility(View.VISIBLE);
        hodpLine.setVisibility(View.GONE);

        order_status="progress";
        reloadWaybills(order_status);
    }

    /**
     * Adds nothing; the list is not refreshed on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Receivers are registered on every onCreateView, so they are removed here, through the
        // same LocalBroadcastManager, to keep at most one pair registered per view.
        super.onDestroyView();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        bManager.unregisterReceiver(mReceiverPro);
        bManager.unregisterReceiver(mReceiver);
    }


    /**
     * Looks up every view and wires the refresh, item-click, tab-click and scroll listeners; it
     * must run before any tab selection or reload touches these views.
     */
    public void initViews(View view){
        lvOrder = (ListView) view.findViewById(R.id.dingdan_listview);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        // Refresh spinner colored with R.color.red2 at default size; onRefresh reloads the current
        // tab.
        swipeLayout.setColorSchemeResources(R.color.red2);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setSize(SwipeRefreshLayout.DEFAULT);

        lvOrder.setOnItemClickListener(onItemClickListener);

        llUN = (LinearLayout) view.findViewById(R.id.ly_uncertain_order);
        llODP = (LinearLayout) view.findViewById(R.id.ly_ongoing_order);
        llHODP = (LinearLayout) view.findViewById(R.id.ly_history_dingdan);
        llUN.setOnClickListener(onClickListenerFragmentContainer);
        llODP.setOnClickListener(onClickListenerFragmentContainer);
        llHODP.setOnClickListener(onClickListenerFragmentContainer);

        tvUN = (TextView) view.findViewById(R.id.tv_uncertain__order);
        tvODP = (TextView) view.findViewById(R.id.tv_ongoing_order);
        tvHODP = (TextView) view.findViewById(R.id.tv_history_dingdan);
        unLine = view.findViewById(R.id.uncertain_order_line);
        odpLine = view.findViewById(R.id.ongoing_order_line);
        hodpLine = view.findViewById(R.id.history_line);
        // The scroll listener is what triggers loadMoreWaybills.
        lvOrder.setOnScrollListener(onScrollListener);
    }


    //load more waybills once the list is scrolled to its end
    private AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // visibleEnd is one past the last visible row: first row 12 with 8 visible gives 20.
            visibleEnd = firstVisibleItem + visibleItemCount;
            totalCount = totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Load-more fires only when scrolling comes to rest and the last visible row has
            // reached the end of the list. For example, firstVisibleItem 12 and visibleItemCount 8
            // give visibleEnd 20; with totalItemCount 20 an idle state sends the request. A list
            // short enough to fit on screen has visibleEnd equal to totalCount, so every idle
            // state there asks for more while no load-more request is pending.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleEnd >= totalCount && !loadingMore){
                loadMoreWaybills(order_status,lastWaybillId);
            }
        }
    };

    /**
     * Opens a detail screen chosen by order_status. The cast assumes the attached adapter's items
     * are Waybill objects.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (order_status) {
                case "undefined":
                    Waybill waybill = (Waybill) lvOrder.getItemAtPosition(position);
                    Intent intent = new Intent(getContext(), OwnerUndefinedOrderActivity.class);
                    intent.putExtra("waybill", waybill);
                    startActivity(intent);
                    break;
                case "progress":
                    // The progress screen is started for result with request code 1 and is given
                    // the row position, so it can hand the position back for removal.
                    Waybill waybill1 = (Waybill) lvOrder.getItemAtPosition(position);
                    Intent intent1 = new Intent(getContext(), OwnerProgressOrderActivity.class);
                    intent1.putExtra("position", position);
                    intent1.putExtra("waybill", waybill1);
                    startActivityForResult(intent1, 1);
                    break;
                case "history":
                    Waybill waybill2 = (Waybill) lvOrder.getItemAtPosition(position);
                    Intent intent2 = new Intent(getContext(), OwnerHistoryOrderActivity.class);
                    intent2.putExtra("waybill", waybill2);
                    startActivity(intent2);
                    break;
            }
        }
    };

    /**
     * Only request code 1 is handled. A null result or a position of -1 leaves the list unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    rmPosition = data.getIntExtra("position", -1);
                    if (rmPosition != -1) {
                        // remove(int) deletes by index: returned position 3 removes the fourth row
                        // of waybills. showHistoryTab then switches tabs and reloads the history
                        // list.
                        waybills.remove(rmPosition);
                        progressAdapter.notifyDataSetChanged();
                        showHistoryTab();
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     *
     * @param status "undefined" "progress" "history"
     * @param waybillId the id of last item in current screen
     */
    private void loadMoreWaybills(final String status, final String waybillId){
        try {
            String url = serverUrl + ApiUrls.waybills + "?status=" + status + "&waybill_id=" + waybillId;
            // Uses the application-wide queue, so the request outlives this method.
            requestQueue = MyApplication.getInstance().getRequestQueue();

            stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Cleared first, so a later idle scroll can ask again even when this reply is
                    // dropped or fails to parse.
                    loadingMore = false;
                    // A reply for a tab the user has left is discarded. For example, if a
                    // "progress" page arrives after switching to history, its rows are not
                    // appended to the history adapter.
                    if (!status.equals(order_status)) {
                        return;
                    }
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(s);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("waybills");
                            // An empty page is detected by comparing the serialized array with
                            // "[]". It shows a message and leaves lastWaybillId unchanged, so the
                            // next idle scroll at the end asks for the same page again.
                            if(jsonArray.toString().equals("[]")){
                                ToastDialog.show3(getContext(), "\u63d0\u793a", "\u6ca1\u6709\u66f4\u591a\u6570\u636e");
                            }else {

                                Type listType = new TypeToken<List<Waybill>>() {
                                }.getType();
                                // Parsed with Gson into Waybill objects; the id of the last one
                                // becomes the paging point for the next request.
                                List<Waybill> handler = gson.fromJson(jsonArray.toString(), listType);
                                //update waybill_id
                                lastWaybillId = "" + (handler.get(handler.size() - 1)).getId();
                                // Replies for a status other than order_status were dropped above,
                                // so order_status here is also the status the request was built
                                // with.
                                switch (order_status) {
                                    // Each new row is added to the adapter, then one notify
                                    // redraws the list.
                                    case "undefined":
                                        for (int i = 0; i < handler.size(); i++) {
                                            undefinedAdapter.addItem(handler.get(i));
                                        }
                                        undefinedAdapter.notifyDataSetChanged();
                                        break;
                                    case "progress":
                                        for (int i = 0; i < handler.size(); i++) {
                                            progressAdapter.addItem(handler.get(i));
                                        }
                                        progressAdapter.notifyDataSetChanged();
                                        break;
                                    case "history":
                                        for (int i = 0; i < handler.size(); i++) {
                                            historyAdapter.addItem(handler.get(i));
                                        }
                                        historyAdapter.notifyDataSetChanged();
                                        break;
                                }
                            }
                        }else {
                            // A code other than 200 shows the server's msg text.
                            ToastDialog.show3(getContext(), "\u63d0\u793a", msg);
                        }
                    } catch (Exception e) {
                        // Any JSON or Gson failure while handling the reply ends here and shows
                        // one fixed message.
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25\uff01");

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Errors also clear the flag, so a failed page can be requested again by
                    // scrolling.
                    loadingMore = false;
                    // The HTTP status is logged only when Volley received a response; timeouts and
                    // connection failures have none.
                    NetworkResponse networkResponse = volleyError.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                    }

                    // NoConnectionError is a Volley subclass of NetworkError, so it must be tested
                    // first or the NetworkError branch would catch it. The AuthFailureError branch
                    // shows the same message as the NoConnectionError branch.
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");

                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");

                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");

                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25");

                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25");

                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25");

                    }

                }
            }) {
                // Volley sends getParams only as a body for POST and PUT, so for this GET request
                // the empty map has no effect.
                protected HashMap<String, String> emptyParams() {
                    return new HashMap<>();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return emptyParams();
                }
            };
        }catch(Exception e){

        }
        // The first attempt times out after 10000 ms. The single retry's timeout grows by 10000 ×
        // 1.0 to 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,1,1.0f));
        // Set before queueing, so an idle scroll while the request waits does not queue a second
        // one.
        loadingMore = true;
        requestQueue.add(stringRequest);

    }

    /**
     * Pull-to-refresh reloads the current tab from its first page; reloadWaybills stops the
     * spinner on every path it reaches.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener=new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadWaybills(order_status);
        }
    };

    /**
     * Loads the first page for status and replaces the rows. Which adapter is built is chosen by
     * order_status when the reply arrives, not by the status parameter.
     */
    private void reloadWaybills(final String status) {

        try {
            // A new dialog is shown on each call; every reply, error and build-failure path
            // dismisses it.
            loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
            loadingDialog.show();
            // An empty waybill_id asks for the first page; lastWaybillId is then set from the
            // reply.
            String url = serverUrl + ApiUrls.waybills + "?status=" + status + "&waybill_id=";
            requestQueue = MyApplication.getInstance().getRequestQueue();

            stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(s);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("waybills");
                            //size!=0
                            if (jsonArray.length() != 0) {
                                Type type = new TypeToken<List<Waybill>>() {
                                }.getType();
                                waybills = gson.fromJson(jsonArray.toString(), type);
                                //update waybill_id
                                lastWaybillId = "" + (waybills.get(waybills.size() - 1)).getId();
                                // Maps the tab to an adapter kind: undefined is 2, progress is 0
                                // and history is 1. Any other value stays -1, matches no case
                                // below, and leaves lvOrder's adapter unchanged.
                                int t = -1;
                                switch (order_status) {
                                    case "undefined":
                                        t = 2;
                                        break;
                                    case "progress":
                                        t = 0;
                                        break;
                                    case "history":
                                        t = 1;
                                        break;
                                }
                                switch (t) {
                                    case 2:
                                        // Only the undefined adapter is given the list view,
                                        // through setListView.
                                        undefinedAdapter = new OwnerDingdanAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(undefinedAdapter);
                                        undefinedAdapter.setListView(lvOrder);
                                        break;
                                    case 0:
                                        progressAdapter = new ProceedOrderAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(progressAdapter);
                                        break;
                                    case 1:
                                        historyAdapter = new HistotyOrderAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(historyAdapter);
                                        break;

                                }
                            }
                            //size==0
                            else {
                                // An empty page still replaces the rows: a new empty list goes to
                                // a new adapter, so the previous tab's rows disappear.
                                // lastWaybillId keeps its old value.
                                waybills = new ArrayList<>();
                                int t = -1;
                                switch (order_status) {
                                    case "undefined":
                                        t = 2;
                                        break;
                                    case "progress":
                                        t = 0;
                                        break;
                                    case "history":
                                        t = 1;
                                        break;
                                }
                                switch (t) {
                                    case 2:
                                        undefinedAdapter = new OwnerDingdanAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(undefinedAdapter);
                                        undefinedAdapter.setListView(lvOrder);
                                        break;
                                    case 0:
                                        progressAdapter = new ProceedOrderAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(progressAdapter);
                                        break;
                                    case 1:
                                        historyAdapter = new HistotyOrderAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(historyAdapter);
                                        break;
                                }
                                ToastDialog.show3(getContext(), "\u63d0\u793a", "\u6682\u65e0\u8fd0\u5355");

                            }
                            // Both success branches end here, closing the dialog and the refresh
                            // spinner.
                            loadingDialog.dismiss();
                            swipeLayout.setRefreshing(false);
                        } else {
                            //clear old data from the list
                            if (waybills != null) {
                                // A code other than 200 empties the current list and attaches a
                                // new adapter over it, but only when a list has been loaded
                                // before. The server's msg is shown either way.
                                waybills.clear();
                                switch (order_status) {
                                    case "progress":
                                        progressAdapter = new ProceedOrderAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(progressAdapter);
                                        break;
                                    case "history":
                                        historyAdapter = new HistotyOrderAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(historyAdapter);
                                        break;
                                    case "undefined":
                                        undefinedAdapter = new OwnerDingdanAdapter(getContext(), waybills);
                                        lvOrder.setAdapter(undefinedAdapter);
                                        undefinedAdapter.setListView(lvOrder);
                                        break;
                                }
                            }
                            //show msg
                            ToastDialog.show3(getContext(), "\u63d0\u793a", msg);
                            loadingDialog.dismiss();
                            swipeLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        // A reply that cannot be parsed stops the spinner and dialog and shows a
                        // fixed message, leaving the current rows in place.
                        swipeLayout.setRefreshing(false);
                        loadingDialog.dismiss();
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25\uff01");

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The spinner and dialog are closed before the error is classified, so each
                    // error type ends them.
                    swipeLayout.setRefreshing(false);
                    loadingDialog.dismiss();
                    NetworkResponse networkResponse = volleyError.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                    }

                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");

                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");

                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");

                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25");

                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25");

                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38\u8bbf\u95ee\u5931\u8d25");

                    }

                }
            }) {
                protected HashMap<String, String> emptyParams() {
                    return new HashMap<>();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return emptyParams();
                }
            };
        }catch(Exception e){
            // If building the request throws, the failure is logged, the dialog and spinner are
            // closed, and nothing is queued.
            LogUtils.logError("OwnerDingDanFragment", "reloadWaybills: " + e);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            swipeLayout.setRefreshing(false);
            return;
        }
        // Same policy as load-more: a 10000 ms first attempt and one retry with 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,1,1.0f));
        requestQueue.add(stringRequest);

    }

    /**
     * Routes clicks on the three tab headers by view id; any other id does nothing.
     */
    private View.OnClickListener onClickListenerFragmentContainer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ly_uncertain_order:
                    selectUndefinedTab();
                    break;
                case R.id.ly_ongoing_order:
                    selectProgressTab();
                    break;
                case R.id.ly_history_dingdan:
                    showHistoryTab();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Colors come from the fragment's own resources, so this needs the fragment attached. It sets
     * order_status before reloading, and reply handling reads that field.
     */
    public void selectUndefinedTab() {
        tvUN.setTextColor(getResources().getColor(R.color.blue));
        tvODP.setTextColor(getResources().getColor(R.color.black));
        tvHODP.setTextColor(getResources().getColor(R.color.black));
        unLine.setVisibility(View.VISIBLE);
        odpLine.setVisibility(View.GONE);
        hodpLine.setVisibility(View.GONE);

        order_status="undefined";
        reloadWaybills(order_status);
    }

    /**
     * Selects the progress tab and reloads it. Its rows open the detail screen for result, which
     * onActivityResult uses to remove a row.
     */
    public void selectProgressTab() {
        tvUN.setTextColor(getResources().getColor(R.color.black));
        tvODP.setTextColor(getResources().getColor(R.color.blue));
        tvHODP.setTextColor(getResources().getColor(R.color.black));
        unLine.setVisibility(View.GONE);
        odpLine.setVisibility(View.VISIBLE);
        hodpLine.setVisibility(View.GONE);

        order_status="progress";
        reloadWaybills(order_status);
    }

    /**
     * Selects the history tab and reloads it. onActivityResult also calls it after removing a
     * progress row, so the list is fetched again for history.
     */
    public void showHistoryTab() {
        tvUN.setTextColor(getResources().getColor(R.color.black));
        tvODP.setTextColor(getResources().getColor(R.color.black));
        tvHODP.setTextColor(getResources().getColor(R.color.blue));
        unLine.setVisibility(View.GONE);
        odpLine.setVisibility(View.GONE);
        hodpLine.setVisibility(View.VISIBLE);

        order_status="history";
        reloadWaybills(order_status);
    }

}
