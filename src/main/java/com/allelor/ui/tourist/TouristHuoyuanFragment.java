/*
 * Shows a pull-to-refresh list of waybills for visitors who are not logged in. onCreateView reads
 * the server address, wires the list and swipe layout in initViews, and starts loadWaybills, which
 * the refresh listener also calls. loadWaybills shows a loading dialog and sends a GET through the
 * application's shared Volley queue. The response or error callback then rebuilds the adapter from
 * the parsed waybills, shows a toast dialog for empty, non-200 or failed results, and closes the
 * loading dialog and the refresh spinner. Tapping a row opens TouristDetailsActivity with the
 * chosen waybill and its position.
 */
package com.allelor.ui.tourist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游客 货源fragment
 */
public class TouristHuoyuanFragment extends Fragment {

    private ListView listView;

    /**
     * Captured in onCreateView; the error and parse-failure paths use it for their dialogs, while
     * the success paths call getContext() instead.
     */
    private Context context;

    private RequestQueue requestQueue;

    private StringRequest request;

    private String serverUrl;

    private TouristHuoyuanAdpter adapter;

    private LoadingDialog loadingDialog;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Last list parsed from the server. It stays null until a non-empty response arrives, and a
     * later empty or non-200 response clears this same list object rather than replacing it.
     */
    private List<Waybill> waybills;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tourist_huoyuan, null);
        // Base server address read through PrefsUtil; loadWaybills appends ApiUrls.ways to it to
        // form the request URL.
        serverUrl = PrefsUtil.getString(getContext(), "ServerAddress", "server_url");
        context = getContext();
        // initViews must run before loadWaybills, because the callbacks use listView and
        // swipeRefreshLayout.
        initViews(view);
        loadWaybills();
        return view;
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.huoyuan_listview);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.red2);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 加载运单
     */
    private void loadWaybills() {
        try {
            // A new dialog is created on every load, including each pull-to-refresh, and the
            // callbacks dismiss whichever one the field holds when they run.
            loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
            loadingDialog.show();
            final String load_url = serverUrl + ApiUrls.ways;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, load_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        // Expects a JSON object with an int "code" and a string "msg"; a body that
                        // is not JSON or lacks either key throws and falls to the catch below,
                        // which shows a network failure dialog.
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("waybills");
                            // An empty array clears the previous list and attaches a fresh adapter
                            // so the old rows disappear; on the very first load waybills is still
                            // null, so only the dialog is shown and the list is left untouched.
                            if (jsonArray.length() == 0) {
                                ToastDialog.show3(getContext(), "提示", "暂无货源");
                                if (waybills != null) {
                                    waybills.clear();
                                    adapter = new TouristHuoyuanAdpter(getContext(), waybills);
                                    listView.setAdapter(adapter);
                                }
                            } else {
                                // The anonymous TypeToken subclass keeps the generic type
                                // List<Waybill>, so Gson builds Waybill elements rather than
                                // generic maps.
                                Type type = new TypeToken<List<Waybill>>() {
                                }.getType();
                                Object parse = gson.fromJson(jsonArray.toString(), type);
                                // The field now points at the newly parsed list, and a new adapter
                                // is attached instead of notifying the old one.
                                waybills = (List<Waybill>) parse;
                                adapter = new TouristHuoyuanAdpter(getContext(), waybills);
                                listView.setAdapter(adapter);
                            }
                            loadingDialog.dismiss();
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            // Any code other than 200 empties the current rows and shows the
                            // server's msg text.
                            if (waybills != null) {
                                waybills.clear();
                                adapter = new TouristHuoyuanAdpter(getContext(), waybills);
                                listView.setAdapter(adapter);
                            }
                            ToastDialog.show3(getContext(), "提示", msg);
                            loadingDialog.dismiss();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                        loadingDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    // networkResponse can be null when no HTTP response arrived, so the status
                    // code is logged only when it is present.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                    }

                    // Order matters: in Volley NoConnectionError is a subclass of NetworkError, so
                    // it must be tested first to get its own message. An error of any type not
                    // listed shows no dialog, but the loading dialog and the spinner are still
                    // closed.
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
                    swipeRefreshLayout.setRefreshing(false);
                }
            }) {
                @Override
                protected Map getParams() {
                    // Returns an empty map, so no form parameters are supplied with the request.
                    HashMap<String, String> params = buildParams();
                    return params;
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hashMap = new HashMap();
                    final long timestamp = System.currentTimeMillis();
                    return hashMap;
                }

                @Override
                public Map<String, String> getHeaders() {
                    // No extra headers are added.
                    HashMap<String, String> map = new HashMap<String, String>();
                    return map;
                }
            };
        } catch (Exception e) {
        }
        // Enqueuing is asynchronous; the callbacks above run later on the main thread, after this
        // method has returned.
        requestQueue.add(request);
    }

    /**
     * 下拉刷新监听
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh reruns the full load, which also shows a new loading dialog on top
            // of the spinner.
            loadWaybills();
        }
    };
    /**
     * 点击事件监听
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns the adapter's item for the tapped row, cast to Waybill.
            // Putting it in the intent as an extra requires Waybill to be Serializable or
            // Parcelable. The details screen is started for a result with request code 2, together
            // with the row position.
            Waybill waybill = (Waybill) listView.getItemAtPosition(position);
            Intent intent = new Intent(getContext(), TouristDetailsActivity.class);
            intent.putExtra("plans_details", waybill);
            intent.putExtra("position", position);
            startActivityForResult(intent, 2);
        }
    };


}
