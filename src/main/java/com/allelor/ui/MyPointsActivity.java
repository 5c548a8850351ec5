/*
 * Shows the user's points total and a list of per-waybill point entries. onCreate reads the stored
 * points, server address and token from preferences and shows the stored total at once. loadPoints
 * then POSTs to the server address joined with ApiUrls.waybillScore, and pulling the list down
 * runs loadPoints again. A successful reply replaces the list adapter with a new MyPointsAdapter
 * over the parsed entries, and each response or error path stops the refresh spinner. The total at
 * the top comes only from preferences and is not changed by the request.
 */
package com.allelor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Scores;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.PrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPointsActivity extends AppCompatActivity {


    private ImageView backButton;
    private TextView pointsText;

    private StringRequest stringRequest;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Runs the same request as onCreate; loadPoints stops the spinner when the reply or error
     * arrives.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadPoints();
        }
    };

    private RequestQueue mQueue;
    private String userPoints;
    private String serverAddress;
    private String token;

    private ListView listView;
    private MyPointsAdapter myPointsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_points);
        // Preferences are loaded first because showPoints and loadPoints read the fields set here.
        loadPreferences();
        initViews();
        showPoints();
        loadPoints();
    }

    private void loadPreferences() {
        userPoints = PrefsUtil.read(this, "user", "user_points");
        serverAddress = PrefsUtil.read(this, "ServerAddress", "server_url");
        token = PrefsUtil.read(this, "user", "token");
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        pointsText = (TextView) findViewById(R.id.tv_points);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.red2);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        listView = (ListView) findViewById(R.id.listview);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showPoints() {
        // The stored value is shown followed by the unit 分 without being parsed or checked; for
        // example, 120 becomes 120分.
        pointsText.setText(userPoints + "分");
    }

    private void loadPoints() {
        try {
            // Each call builds a new request, and the queue comes from the application-wide
            // MyApplication instance.
            String url = serverAddress + ApiUrls.waybillScore;
            mQueue = MyApplication.getInstance().getRequestQueue();
            stringRequest = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                // 返回格式：code 为结果编码，msg 为提示信息，scores 为积分列表
                                Gson gson = new Gson();
                                JSONObject obj = new JSONObject(s);
                                int code = obj.getInt("code");
                                String msg = obj.getString("msg");
                                // Only code 200 with a non-empty scores array changes the list.
                                // Other codes and an empty array leave the current adapter in
                                // place and just stop the spinner.
                                if (code == 200) {
                                    JSONArray data_array = obj.getJSONArray("scores");
                                    // 判空
                                    if (data_array.length() != 0) {
                                        // The anonymous TypeToken subclass captures List<Scores>
                                        // so Gson can build a typed list from the array's JSON
                                        // text.
                                        Type type = new TypeToken<List<Scores>>() {
                                        }.getType();
                                        // 把json格式数据转成list格式
                                        List<Scores> scores = gson.fromJson(data_array.toString(), type);
                                        // A fresh adapter is created on each successful load
                                        // instead of updating the old one's list.
                                        myPointsAdapter = new MyPointsAdapter(MyPointsActivity.this, scores);
                                        listView.setAdapter(myPointsAdapter);
                                        swipeRefreshLayout.setRefreshing(false);
                                    } else {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            } catch (Exception ex) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception ex) {
        }
        // Volley's default retry count and backoff multiplier are kept, but the initial timeout is
        // 10000 ms, that is 10 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(stringRequest);
    }


    /**
     * Binds each Scores entry to an item_my_points row showing the waybill id, confirmation time
     * and points gained. The list passed in is held by reference, and row positions double as item
     * ids.
     */
    public class MyPointsAdapter extends BaseAdapter {

        private List<Scores> mScoresList;
        private Context mContext;

        public MyPointsAdapter(Context mContext, List<Scores> mScoresList) {
            this.mContext = mContext;
            this.mScoresList = mScoresList;
        }

        @Override
        public int getCount() {
            return mScoresList.size();
        }

        @Override
        public Object getItem(int i) {
            return mScoresList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Caches the three TextViews of a row in the row view's tag, so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            TextView waybillIdText;
            TextView pointTimeText;
            TextView pointText;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = new ViewHolder();
            // A null view means there is no row to recycle, so one is inflated and its holder
            // stored. Otherwise the holder is taken from the tag.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_my_points, null);
                viewHolder.waybillIdText = (TextView) view.findViewById(R.id.waybill_id);
                viewHolder.pointTimeText = (TextView) view.findViewById(R.id.point_time);
                viewHolder.pointText = (TextView) view.findViewById(R.id.tv_point);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Scores scores = mScoresList.get(i);
            // Concatenating with an empty string turns the id into text before it reaches setText.
            viewHolder.waybillIdText.setText("" + scores.getWaybill_id());
            // A confirm_at of 0 clears the time text for this row.
            if (scores.getConfirm_at() != 0) {
                viewHolder.pointTimeText.setText(FormatUtils.formatTimestamp(scores.getConfirm_at()));
            } else {
                viewHolder.pointTimeText.setText("");
            }
            // Points are shown with a plus sign; for example, 5 becomes +5.
            viewHolder.pointText.setText("+" + scores.getPoint());
            return view;
        }
    }
}
