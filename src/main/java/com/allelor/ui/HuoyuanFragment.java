/*
 * Shows a paged list of waybills from the server and lets the user filter it by a status tab and
 * by an optional from/to route. Each status tab sets statusFilter and calls loadWaybills, which
 * posts to the driverSources endpoint and replaces the list adapter; stopping a scroll at the
 * bottom calls loadMoreWaybills with the lastWaybillId cursor and appends to that same adapter. A
 * route picked in CheckCityDialog returns through onActivityResult, is stored in
 * fromAddress/toAddress and is loaded by loadWaybillsByRoute, which sets filtered so that
 * pull-to-refresh repeats the route query. Every request carries the token read in onCreateView,
 * and setInitialTab must be called before onCreateView runs.
 */
package com.allelor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.allelor.adapter.HuoyuanAdapter;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.CheckCityDialog;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley delivers responses and errors on the main thread, so the callbacks below can touch views
 * and fields directly. The request fields, the cursor and the filters are shared by all three
 * loaders, so the most recent call decides their values.
 */
public class HuoyuanFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;
    private ListView waybillListView;
    private Context context;
    private HuoyuanAdapter waybillAdapter;
    /**
     * Backs the adapter built by the latest loadWaybills. loadWaybillsByRoute parses into a local
     * list, so this field keeps the previous tab's list after a route query.
     */
    private List<Waybill> waybills;
    /**
     * Full and route loads each create and show a new dialog. A callback dismisses whichever
     * dialog the field holds at the moment it runs.
     */
    private LoadingDialog progressDialog;
    private TextView allTab, newTab, tradedTab, doneTab, assignTab;
    private View allIndicator, newIndicator, tradedIndicator, doneIndicator, assignIndicatorView;
    private RelativeLayout allLayout, newLayout, tradedLayout, doneLayout, assignLayout;
    private TextView fromCityView, toCityView;
    /**
     * Written by onScroll on every scroll event and read when scrolling goes idle, to decide
     * whether the user has reached the bottom.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * lastWaybillId is the paging cursor: the id of the last waybill of the latest non-empty page,
     * or null until one has loaded. statusFilter is sent as waybill_status with every list
     * request, and the tab selectors set it.
     */
    private String lastWaybillId, statusFilter = "waybill_all";
    /**
     * Each loader overwrites both fields before it enqueues, so they only ever describe the most
     * recent request.
     */
    private StringRequest waybillRequest;
    private RequestQueue requestQueue;
    private String serverUrl;
    private Map<String, Object> userInfo;
    private ImageView reverseButton;
    /**
     * fromAddress and toAddress are sent as address and to_address, and an empty string leaves
     * that end of the route unfiltered. token becomes the Authorization header. userType decides
     * whether the assign tab is shown.
     */
    private String fromAddress = "", toAddress = "", token, userType;
    /**
     * True after a route query answered with code 200, and false again after the reverse button.
     * Pull-to-refresh uses it to choose between the route query and the plain tab reload.
     */
    private boolean filtered=false;
    /**
     * Only compared with "bid" in onCreateView, to pick the tab that opens first.
     */
    private String initialTab;


    /**
     * Posts to the userProfile endpoint with only the Authorization header and no form fields. On
     * code 200 it saves user_audit into the "user" preferences. onCreateView calls it once and
     * every pull-to-refresh calls it again.
     */
    private void loadUserAudit() {

        try {
            String REGISTER_URL = serverUrl + ApiUrls.userProfile;

            requestQueue = MyApplication.getInstance().getRequestQueue();
            waybillRequest = new StringRequest(Request.Method.POST, REGISTER_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        //converting response to json object
                        JSONObject jObj = new JSONObject(response);

                        // getInt and getString throw JSONException when a key is missing, and the
                        // catch below ends the callback without saving anything.
                        int code = jObj.getInt("code");

                        jObj.getString("msg");


                        if (code == 200) {

                            // Only reached on code 200. A response without user_audit throws here,
                            // so nothing is written to preferences.
                            String audit=jObj.getString("user_audit");

                            userInfo = new HashMap<String, Object>();
                            userInfo.put("audit", audit);

                            PrefsUtil.save(getContext(), "user", userInfo);


                        }


                    } catch (JSONException e) {

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {


                // Returns an empty map, so the POST body has no form fields and the request is
                // identified by the header alone.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap();

                    return params;
                }

                // Volley calls this when it sends the request, so the header holds the token read
                // in onCreateView.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    Log.e("HuoyuanFragment", "passing headers ");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    return buildParams();

                }

            };
        } catch (Exception e) {

        }
        // A 10000 ms initial timeout with Volley's default retry count and backoff multiplier. No
        // other loader here sets a policy, so they run on Volley's defaults.
        waybillRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queuing returns at once, and the listeners above run later on the main thread.
        requestQueue.add(waybillRequest);
    }

    /**
     * One listener serves the five status tabs, both city labels and the reverse button, and it
     * dispatches on the clicked view's id.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.ly_quanbu:
                    selectAllTab();
                    break;
                case R.id.ly_xinhuoyuan:
                    selectNewTab();
                    break;
                case R.id.ly_yichengjiao:
                    selectTradedTab();
                    break;
                case R.id.ly_yiwancheng:
                    selectDoneTab();
                    break;
                case R.id.ly_fenpei:
                    selectAssignTab();
                    break;
                // Both city labels open the same dialog with the current labels as "qi" and
                // "zhong", under request code 1. onActivityResult reads the picked route from the
                // result.
                case R.id.qidian:
                    Intent intent = new Intent(getContext(), CheckCityDialog.class);
                    intent.putExtra("qi", fromCityView.getText().toString());
                    intent.putExtra("zhong", toCityView.getText().toString());
                    startActivityForResult(intent, 1);
                    break;
                case R.id.zhongdian:
                    Intent intent3 = new Intent(getContext(), CheckCityDialog.class);
                    intent3.putExtra("qi", fromCityView.getText().toString());
                    intent3.putExtra("zhong", toCityView.getText().toString());
                    startActivityForResult(intent3, 1);
                    break;

                // Clears the route: both labels go back to 全国, the stored filter becomes empty,
                // and filtered turns off so a later refresh reloads the tab rather than the route.
                case R.id.reverse:
                    fromCityView.setText("全国");
                    toCityView.setText("全国");
                    filtered = false;
                    fromAddress = "";
                    toAddress = "";
                    loadWaybills();
            }
        }
    };

    /**
     * The five tab selectors follow one pattern: the chosen tab's text turns red, the others turn
     * black, only its indicator is visible, statusFilter is set, and the first page reloads.
     */
    private void selectAllTab() {
        allTab.setTextColor(this.getResources().getColor(R.color.red));
        newTab.setTextColor(this.getResources().getColor(R.color.black));
        tradedTab.setTextColor(this.getResources().getColor(R.color.black));
        doneTab.setTextColor(this.getResources().getColor(R.color.black));
        assignTab.setTextColor(this.getResources().getColor(R.color.black));

        allIndicator.setVisibility(View.VISIBLE);
        newIndicator.setVisibility(View.GONE);
        tradedIndicator.setVisibility(View.GONE);
        doneIndicator.setVisibility(View.GONE);
        assignIndicatorView.setVisibility(View.GONE);
        // buildParams reads statusFilter when Volley builds the body, so it has to be set before
        // loadWaybills queues the request.
        statusFilter = "waybill_all";
        loadWaybills();
    }

    private void selectNewTab() {
        allTab.setTextColor(this.getResources().getColor(R.color.black));
        newTab.setTextColor(this.getResources().getColor(R.color.red));
        tradedTab.setTextColor(this.getResources().getColor(R.color.black));
        doneTab.setTextColor(this.getResources().getColor(R.color.black));
        assignTab.setTextColor(this.getResources().getColor(R.color.black));

        allIndicator.setVisibility(View.GONE);
        newIndicator.setVisibility(View.VISIBLE);
        tradedIndicator.setVisibility(View.GONE);
        doneIndicator.setVisibility(View.GONE);
        assignIndicatorView.setVisibility(View.GONE);
        // The new tab, which onCreateView opens for any initialTab other than "bid".
        statusFilter = "waybill_new";
        loadWaybills();
    }

    private void selectTradedTab() {
        allTab.setTextColor(this.getResources().getColor(R.color.black));
        newTab.setTextColor(this.getResources().getColor(R.color.black));
        tradedTab.setTextColor(this.getResources().getColor(R.color.red));
        doneTab.setTextColor(this.getResources().getColor(R.color.black));
        assignTab.setTextColor(this.getResources().getColor(R.color.black));

        allIndicator.setVisibility(View.GONE);
        newIndicator.setVisibility(View.GONE);
        tradedIndicator.setVisibility(View.VISIBLE);
        doneIndicator.setVisibility(View.GONE);
        assignIndicatorView.setVisibility(View.GONE);
        // The traded tab sends "waybill_trade".
        statusFilter = "waybill_trade";
        loadWaybills();
    }

    private void selectAssignTab() {
        allTab.setTextColor(this.getResources().getColor(R.color.black));
        newTab.setTextColor(this.getResources().getColor(R.color.black));
        tradedTab.setTextColor(this.getResources().getColor(R.color.black));
        doneTab.setTextColor(this.getResources().getColor(R.color.black));
        assignTab.setTextColor(this.getResources().getColor(R.color.red));

        allIndicator.setVisibility(View.GONE);
        newIndicator.setVisibility(View.GONE);
        tradedIndicator.setVisibility(View.GONE);
        doneIndicator.setVisibility(View.GONE);
        assignIndicatorView.setVisibility(View.VISIBLE);
        // The assign tab sends "waybill_confirm". Its layout is shown only for the "Driver" user
        // type.
        statusFilter = "waybill_confirm";
        loadWaybills();
    }

    private void selectDoneTab() {
        allTab.setTextColor(this.getResources().getColor(R.color.black));
        newTab.setTextColor(this.getResources().getColor(R.color.black));
        tradedTab.setTextColor(this.getResources().getColor(R.color.black));
        doneTab.setTextColor(this.getResources().getColor(R.color.red));
        assignTab.setTextColor(this.getResources().getColor(R.color.black));

        allIndicator.setVisibility(View.GONE);
        newIndicator.setVisibility(View.GONE);
        tradedIndicator.setVisibility(View.GONE);
        doneIndicator.setVisibility(View.VISIBLE);
        assignIndicatorView.setVisibility(View.GONE);
        // The done tab sends "bid", and onCreateView opens it when initialTab is "bid".
        statusFilter = "bid";
        loadWaybills();
    }

    /**
     * Requests the page after waybillId from the same endpoint, with the same status and route
     * filters as loadWaybills. Unlike that method, it appends to the existing adapter instead of
     * replacing it, and it shows no loading dialog and does not touch the refresh spinner.
     */
    private void loadMoreWaybills(final String waybillId) {

        try {
            String REGISTER_URL = serverUrl + ApiUrls.driverSources;

            requestQueue = MyApplication.getInstance().getRequestQueue();
            waybillRequest = new StringRequest(Request.Method.POST, REGISTER_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        Gson gson = new Gson();
                        //converting response to json object
                        JSONObject jObj = new JSONObject(response);

                        int code = jObj.getInt("code");

                        String msg = jObj.getString("msg");

                        if (code == 200) {

                            JSONArray waybillArray = jObj.getJSONArray("waybills");
                            // JSONArray renders an empty array as "[]". In that case only a toast
                            // appears and the cursor stays the same, so stopping at the bottom
                            // again sends the same request.
                            if (waybillArray.toString().equals("[]")) {
                                ToastDialog.show(getContext(),"提示", "没有更多数据");

                            } else {
                                Type type = new TypeToken<List<Waybill>>() {
                                }.getType();
                                // Gson maps the whole array into Waybill objects using the generic
                                // list type captured by the TypeToken subclass.
                                List<Waybill> waybillToAdd = (List<Waybill>) gson.fromJson(waybillArray.toString(), type);

                                for (int i = 0; i < waybillToAdd.size(); i++) {
                                    // Relies on waybillAdapter already existing. The scroll
                                    // listener only pages once lastWaybillId is set, and each
                                    // loader sets the cursor in the same branch that installs an
                                    // adapter.
                                    waybillAdapter.addItem((Waybill) waybillToAdd.get(i));
                                }
                                // Moves the cursor to the last appended item. For example, a page
                                // ending with id 57 stores "57", and the next request sends
                                // waybill_id=57.
                                lastWaybillId = "" + waybillToAdd.get(waybillToAdd.size() - 1).getId();
                                // One notification after the whole batch is added, so the list
                                // redraws once per page.
                                waybillAdapter.notifyDataSetChanged();

                            }

                        } else {

                            ToastDialog.show(getContext(),"提示", msg);

                        }

                    } catch (Exception e) {
                        // Any failure while reading the response, such as a missing key or a Gson
                        // type mismatch, ends in this generic toast, and the list stays as it was.
                        ToastDialog.show(context, "提示", "网络异常访问失败！");

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                    // networkResponse is null when no HTTP response arrived, as with a timeout or
                    // no connection, so only real replies log a status code.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:"+networkResponse.statusCode);
                    }

                    // The order of checks matters: in Volley, NoConnectionError is a subclass of
                    // NetworkError, so it has to be tested first or it would get the generic
                    // network message.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show(context, "提示", "网络超时，请检查网络设置");

                    } else if(error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show(context, "提示", "网络异常访问失败");
                    }


                }
            }) {

                // POST form parameters: next page after the given waybill id
                protected HashMap<String, String> buildParams() {
                    // Built when Volley sends the request, so statusFilter and the route are read
                    // at send time, while waybillId is the value captured at the call.
                    HashMap params = new HashMap();

                    params.put("waybill_status", statusFilter);
                    params.put("waybill_id", waybillId);
                    // Uses the stored route fields, so paging after a route picked in the dialog
                    // keeps that route. After a refresh-driven route query, it uses whatever the
                    // fields still hold.
                    params.put("address", fromAddress);
                    params.put("to_address", toAddress);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    return buildParams();

                }

            };
        } catch (Exception e) {

        }
        // Queues the request. Results arrive through the listeners above.
        requestQueue.add(waybillRequest);
    }

    /**
     * Loads the first page for the current tab and the stored route, with a loading dialog. Every
     * outcome dismisses the dialog and stops the refresh spinner: success, server error code,
     * parse failure and network error.
     */
    private void loadWaybills() {

        try {
            progressDialog = new LoadingDialog(getContext(), R.style.customDialog);
            progressDialog.show();


            String REGISTER_URL = serverUrl + ApiUrls.driverSources;

            requestQueue = MyApplication.getInstance().getRequestQueue();
            waybillRequest = new StringRequest(Request.Method.POST, REGISTER_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {


                        Gson gson = new Gson();
                        //converting response to json object
                        JSONObject jObj = new JSONObject(response);

                        int code = jObj.getInt("code");

                        String msg = jObj.getString("msg");

                        if (code == 200) {

                            JSONArray waybillArray = jObj.getJSONArray("waybills");

                            // An empty page clears the rows from any earlier list by attaching a
                            // new adapter over the emptied list. When no list exists yet, only the
                            // toast shows.
                            if (waybillArray.length() == 0) {

                                ToastDialog.show(getContext(),"提示", "暂无货源");
                                if (waybills != null ) {

                                    waybills.clear();
                                    waybillAdapter = new HuoyuanAdapter(getContext(), waybills, statusFilter);

                                    waybillListView.setAdapter(waybillAdapter);

                                    waybillAdapter.setListView(waybillListView);
                                }
                            } else {

                                Type type = new TypeToken<List<Waybill>>() {

                                }.getType();

                                // The field now points to a new list from Gson, and the new
                                // adapter below is built on it.
                                waybills = gson.fromJson(waybillArray.toString(), type);

                                // Resets the cursor to this first page's last id, so paging then
                                // continues within the newly selected tab.
                                lastWaybillId = "" + waybills.get(waybills.size() - 1).getId();

                                // A new adapter is built on every load, and it receives the
                                // statusFilter that was current when the response arrived.
                                waybillAdapter = new HuoyuanAdapter(getContext(), waybills, statusFilter);

                                waybillListView.setAdapter(waybillAdapter);

                                waybillAdapter.setListView(waybillListView);

                            }

                            // Both are needed: the dialog covers loads started by tabs, and the
                            // spinner covers loads started by pull-to-refresh.
                            progressDialog.dismiss();
                            refreshLayout.setRefreshing(false);

                        } else {

                            // A non-200 code clears the list the same way an empty page does, so
                            // rows from the previous tab do not stay on screen under the new tab.
                            if (waybills != null) {

                                waybills.clear();
                                waybillAdapter = new HuoyuanAdapter(getContext(), waybills, statusFilter);

                                waybillListView.setAdapter(waybillAdapter);

                                waybillAdapter.setListView(waybillListView);
                            }

                            ToastDialog.show(getContext(),"提示", msg);
                            progressDialog.dismiss();
                            refreshLayout.setRefreshing(false);

                        }

                    } catch (Exception e) {
                        ToastDialog.show(context, "提示", "网络异常访问失败！");
                        progressDialog.dismiss();
                        refreshLayout.setRefreshing(false);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Dismissed before the error is classified, so the dialog goes away whichever
                    // branch applies.
                    progressDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:"+networkResponse.statusCode);
                    }

                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show(context, "提示", "网络超时，请检查网络设置");

                    } else if(error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show(context, "提示", "网络异常访问失败");
                    }
                    // Stops the pull-to-refresh spinner, which also runs when the reload came from
                    // a refresh.
                    refreshLayout.setRefreshing(false);


                }
            }) {

                // POST form parameters: first page for the current status and route
                protected HashMap<String, String> buildParams() {
                    HashMap params = new HashMap();
                    Long tsLong = System.currentTimeMillis();
                    params.put("waybill_status", statusFilter);
                    // An empty waybill_id asks for the first page, while loadMoreWaybills fills in
                    // the cursor.
                    params.put("waybill_id", "");
                    params.put("address", fromAddress);
                    params.put("to_address", toAddress);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    return buildParams();

                }

            };
        } catch (Exception e) {

        }
        requestQueue.add(waybillRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onScroll keeps the current position, and onScrollStateChanged acts on it only when scrolling
     * stops.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // One past the last visible index. For example, with first 5 and 10 rows visible this
            // gives 15, and with a total of 15 the bottom counts as reached.
            HuoyuanFragment.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
            HuoyuanFragment.this.totalItemCount = totalItemCount;
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {


            if (scrollState == SCROLL_STATE_IDLE) {
                // Paging starts only once scrolling stops at the bottom. On an empty list both
                // values are 0, so stopping there also sends a load-more request once a page has
                // set the cursor.
                if (lastWaybillId != null && lastVisibleItem >= totalItemCount) {
                    loadMoreWaybills(lastWaybillId);
                }
            }
        }
    };

    /**
     * Must be called before onCreateView, which calls initialTab.equals. "bid" opens the done tab
     * and any other value opens the new tab.
     */
    public void setInitialTab(String initialTab) {
        this.initialTab = initialTab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's XML layout parameters are not applied; the
        // fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_huoyuan, null);

        // Every request URL is this stored server address followed by an ApiUrls path.
        serverUrl = PrefsUtil.read(getContext(), "ServerAddress", "server_url");
        waybillListView = (ListView) v.findViewById(R.id.huoyuan_listview);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeLayout);
        refreshLayout.setColorSchemeResources(R.color.red2);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        reverseButton = (ImageView) v.findViewById(R.id.reverse);
        waybillListView.setOnScrollListener(scrollListener);
        // Cached for the toasts in the error and exception paths of the network callbacks.
        context = getContext();
        fromCityView = (TextView) v.findViewById(R.id.qidian);
        toCityView = (TextView) v.findViewById(R.id.zhongdian);
        fromCityView.setOnClickListener(tabClickListener);
        toCityView.setOnClickListener(tabClickListener);

        // Both are read before any request is built. The token goes into every Authorization
        // header and userType controls the tab below.
        token = PrefsUtil.read(getContext(), "user", "token");
        userType = PrefsUtil.read(getContext(), "user", "user_type");

        allLayout = (RelativeLayout) v.findViewById(R.id.ly_quanbu);
        newLayout = (RelativeLayout) v.findViewById(R.id.ly_xinhuoyuan);
        tradedLayout = (RelativeLayout) v.findViewById(R.id.ly_yichengjiao);
        doneLayout = (RelativeLayout) v.findViewById(R.id.ly_yiwancheng);
        assignLayout = (RelativeLayout) v.findViewById(R.id.ly_fenpei);

        allTab = (TextView) v.findViewById(R.id.tv_quanbu);
        newTab = (TextView) v.findViewById(R.id.tv_xinhuoyuan);
        tradedTab = (TextView) v.findViewById(R.id.tv_yichengjiao);
        doneTab = (TextView) v.findViewById(R.id.tv_yiwancheng);
        assignTab = (TextView) v.findViewById(R.id.tv_fenpei);

        allIndicator = v.findViewById(R.id.view_quanbu);
        newIndicator = v.findViewById(R.id.view_xinhuoyuan);
        tradedIndicator = v.findViewById(R.id.view_yichengjiao);
        doneIndicator = v.findViewById(R.id.view_yiwancheng);
        assignIndicatorView = v.findViewById(R.id.view_fenpei);

        waybillListView.setOnItemClickListener(itemClickListener);
        allLayout.setOnClickListener(tabClickListener);
        newLayout.setOnClickListener(tabClickListener);
        tradedLayout.setOnClickListener(tabClickListener);
        doneLayout.setOnClickListener(tabClickListener);
        reverseButton.setOnClickListener(tabClickListener);
        assignLayout.setOnClickListener(tabClickListener);
        // "Driver" shows the assign tab and "Admin" hides it. Any other type leaves the layout's
        // own visibility.
        if (userType.equals("Driver")) {
            assignLayout.setVisibility(View.VISIBLE);
        } else if (userType.equals("Admin")) {
            assignLayout.setVisibility(View.GONE);
        }

        // Queued before the first list load, so the audit request is sent first.
        loadUserAudit();

        // Selecting the tab also triggers the first list load, so the list is filled without a
        // separate call.
        if (initialTab.equals("bid")) {
            selectDoneTab();
        } else {
            selectNewTab();


        }
        return v;
    }

    /**
     * Refreshes the audit value and then reloads either the last route query or the current tab.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadUserAudit();
            // After a route query, a refresh repeats that query using the stored route filter,
            // and "全国" becomes an empty filter. Otherwise it reloads the current tab.
            if (filtered) {

                // The 全国 mapping is applied to copies, so the stored fromAddress and toAddress
                // that paging uses stay as they were.
                String fromCity = fromAddress;
                String toCity = toAddress;

                if (fromCity.equals("全国")) {

                    fromCity = "";
                }
                if (toCity.equals("全国")) {

                    toCity = "";
                }
                loadWaybillsByRoute(fromCity, toCity);
            } else {
                loadWaybills();
            }
        }
    };

    /**
     * Opens the detail screen for the tapped waybill under request code 2. Passing the Waybill
     * through putExtra compiles only because it is Serializable or Parcelable. The position is
     * sent along so the result can find the row again.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Waybill w = (Waybill) waybillListView.getItemAtPosition(position);
            Intent intent = new Intent(getContext(), HuoyuanDetailsActivity.class);
            intent.putExtra("plans_details", w);
            intent.putExtra("position", position);
            startActivityForResult(intent, 2);
        }
    };

    /**
     * Loads waybills for the given route under the current tab's status and replaces the adapter,
     * even when the list is empty. A code 200 reply sets filtered, so later refreshes repeat this
     * query. The route is sent as given and the stored fields are not updated here.
     */
    public void loadWaybillsByRoute(final String from, final String to) {
        progressDialog = new LoadingDialog(getContext(), R.style.customDialog);
        progressDialog.show();

        String REGISTER_URL = serverUrl + ApiUrls.driverSources;

        requestQueue = MyApplication.getInstance().getRequestQueue();
        waybillRequest = new StringRequest(Request.Method.POST, REGISTER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    Gson gson = new Gson();
                    //converting response to json object
                    JSONObject jObj = new JSONObject(response);

                    int code = jObj.getInt("code");

                    String msg = jObj.getString("msg");

                    if (code == 200) {

                        JSONArray waybillArray = jObj.getJSONArray("waybills");

                        Type type = new TypeToken<List<Waybill>>() {

                        }.getType();

                        // A local list that hides the field, so the waybills field is not changed
                        // by a route query.
                        List<Waybill> waybills = gson.fromJson(waybillArray.toString(), type);


                        // The cursor moves only when the route returned rows. An empty result
                        // keeps the previous cursor but still shows an empty adapter.
                        if (waybills.size() != 0) {
                            lastWaybillId = "" + waybills.get(waybills.size() - 1).getId();

                            waybillAdapter = new HuoyuanAdapter(getContext(), waybills, statusFilter);

                            waybillListView.setAdapter(waybillAdapter);

                            waybillAdapter.setListView(waybillListView);

                            refreshLayout.setRefreshing(false);
                        } else {
                            ToastDialog.show(getContext(),"提示", "没有数据");
                            waybillAdapter = new HuoyuanAdapter(getContext(), waybills, statusFilter);

                            waybillListView.setAdapter(waybillAdapter);

                            waybillAdapter.setListView(waybillListView);

                            refreshLayout.setRefreshing(false);
                        }

                        progressDialog.dismiss();
                        // Set on every code 200 reply, including an empty one, so the route stays
                        // active for refreshes until the reverse button clears it.
                        filtered = true;

                    } else {

                        ToastDialog.show(getContext(),"提示", msg);
                        progressDialog.dismiss();
                        refreshLayout.setRefreshing(false);
                    }

                } catch (Exception e) {

                    ToastDialog.show(context, "提示", "网络异常访问失败！");
                    progressDialog.dismiss();
                    refreshLayout.setRefreshing(false);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:"+networkResponse.statusCode);
                }

                if (error instanceof TimeoutError) {
                    LogUtils.logError("Volley", "TimeoutError");
                    ToastDialog.show(context, "提示", "网络超时，请检查网络设置");

                } else if(error instanceof NoConnectionError) {
                    LogUtils.logError("Volley", "NoConnectionError");
                    ToastDialog.show(context, "提示", "网络未连接，请检查网络设置");
                } else if (error instanceof AuthFailureError) {
                    LogUtils.logError("Volley", "AuthFailureError");
                    ToastDialog.show(context, "提示", "身份验证失败，请重新登录");
                } else if (error instanceof ServerError) {
                    LogUtils.logError("Volley", "ServerError");
                    ToastDialog.show(context, "提示", "网络异常访问失败");
                } else if (error instanceof NetworkError) {
                    LogUtils.logError("Volley", "NetworkError");
                    ToastDialog.show(context, "提示", "网络异常访问失败");
                } else if (error instanceof ParseError) {
                    LogUtils.logError("Volley", "ParseError");
                    ToastDialog.show(context, "提示", "网络异常访问失败");
                }
                // Runs after the error toast. This is the only loader whose error path dismisses
                // the dialog last.
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);

            }
        }) {

            // POST form parameters: waybills for the given route
            protected HashMap<String, String> buildParams() {
                HashMap params = new HashMap();
                Long tsLong = System.currentTimeMillis();
                params.put("waybill_status", statusFilter);
                // This request sends plan_id rather than waybill_id, and it has no paging cursor.
                params.put("plan_id", "");
                params.put("address", from);
                params.put("to_address", to);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }


            @Override
            protected Map<String, String> getParams() {
                return buildParams();

            }

        };
        requestQueue.add(waybillRequest);
    }

    /**
     * Results without data are ignored. Code 1 comes from the city dialog and code 2 from the
     * detail screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((data != null)) {
            switch (requestCode) {
                case 1:
                    String qi = data.getStringExtra("qi");

                    String zhong = data.getStringExtra("zhong");
                    String fromProvinceName = data.getStringExtra("qi_province");
                    String fromCityName = data.getStringExtra("qi_city");
                    String toProvinceName = data.getStringExtra("zhong_province");
                    String toCityName = data.getStringExtra("zhong_city");

                    fromCityView.setText(qi);
                    toCityView.setText(zhong);

                    // The labels keep the displayed text, but the request value is changed: 全国
                    // becomes an empty filter, and a city of 全部 is replaced by its province. For
                    // example, qi_city 全部 with qi_province P sends address P.
                    if (qi.equals("全国")) {
                        qi = "";
                    } else if (fromCityName != null && fromCityName.equals("全部")) {
                        qi = ""+fromProvinceName;
                    }
                    if (zhong.equals("全国")) {
                        zhong = "";
                    } else if (toCityName != null && toCityName.equals("全部")) {
                        zhong = ""+toProvinceName;
                    }

                    // Stored so that paging after this query sends the same route.
                    fromAddress = qi;
                    toAddress = zhong;

                    loadWaybillsByRoute(qi, zhong);
                    break;
                case 2:
                    // A default of -1 means the detail screen returned no position, and the row
                    // update is skipped.
                    int position = data.getIntExtra("position", -1);
                    boolean isQiang = data.getBooleanExtra("isQiang", false);
                    if (position != -1) {
                        int x = waybillListView.getFirstVisiblePosition();
                        // getChildAt counts only the rows on screen, so the position is made
                        // relative to the first visible row. For example, position 12 with row 10
                        // at the top gives child 2.
                        // A row scrolled off screen has no child view; it is bound again from the
                        // list data.
                        View row = waybillListView.getChildAt(position - x);
                        // Only the row's on-screen view changes when isQiang is true. The
                        // adapter's data stays as it was.
                        if (isQiang && row != null) {
                            ImageView buttonImg = (ImageView) row.findViewById(R.id.btn_source_qaing);
                            buttonImg.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Nothing reloads on resume. Loads come only from onCreateView, tab clicks, refresh, scrolling
     * and activity results.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
