/*
 * Lets a driver move one plan through three stages and report each stage to the server. onCreate
 * reads the server address and token from prefs and the plan id, status and timestamps from the
 * launching intent, then initViews paints the stage icons from that status. A stage button press
 * inside its status window calls updateStatus, which posts the position, stage, abnormal flag and
 * remark. A 200 reply maps "plan" to a Waybill and repaints the icons. It also overwrites the
 * status and timestamp fields that the back button and back key return to the caller.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a driver report cargo status for one plan through three stage buttons. On back it returns
 * the latest status and timestamps to the caller.
 */
public class DingdanCaseActivity extends Activity {
    private ImageView backButton, stateCjView, stateYsView, stateWcView;
    private EditText abnormalEdit;
    /**
     * abnormalFlag, longitude and latitude are shared with the request's getParams. They are set
     * before the request is queued and read only when Volley builds the body.
     */
    private String serverUrl, token, abnormalFlag, planId, longitude, latitude;
    private RequestQueue requestQueue;
    private StringRequest request;
    private MyApplication app;
    /**
     * status drives both the click windows and the icon painting. The three timestamps are only
     * carried through and handed back on exit.
     */
    private int status = 0, loadingAt, arrivalAt, createdAt;

    /**
     * A single listener serves all four views, so the abnormal flag below is refreshed before
     * every branch of the switch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recomputed on every click, including back. Any non-empty remark marks the report
            // abnormal ("1"), and an empty one sends "0".
            if (abnormalEdit.getText().toString().equals("")) {
                abnormalFlag = "0";
            } else {
                abnormalFlag = "1";
            }

            switch (v.getId()) {
                case R.id.back:
                    // The extras go back as a result, so only their keys matter to the caller.
                    // Note that the status goes out as "mStatus" although onCreate reads it as
                    // "status".
                    Intent intent = new Intent(DingdanCaseActivity.this, DingdanDetailsActivity.class);

                    intent.putExtra("mStatus", status);
                    intent.putExtra("loading_at", loadingAt);
                    intent.putExtra("arrival_at", arrivalAt);
                    intent.putExtra("created_at", createdAt);

                    // setResult has to come before finish for the caller to receive these extras.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case R.id.state_cj:
                    // Each stage button only acts inside its status window. [35101, 36002) sends
                    // "1", [36002, 36101) sends "2" and [36101, 39998) sends "3". A click outside
                    // its window does nothing and shows no message.
                    if (status >= 35101 && status < 36002) {
                        updateStatus("1");
                    }
                    break;
                case R.id.state_ys:
                    if (status >= 36002 && status < 36101) {
                        updateStatus("2");
                    }
                    break;
                case R.id.state_wc:
                    if (status >= 36101 && status < 39998) {
                        updateStatus("3");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after onCreate has read status from the extras, because the icon painting below
     * depends on it.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        stateCjView = (ImageView) findViewById(R.id.state_cj);
        stateYsView = (ImageView) findViewById(R.id.state_ys);
        stateWcView = (ImageView) findViewById(R.id.state_wc);
        abnormalEdit = (EditText) findViewById(R.id.abnormal);

        backButton.setOnClickListener(clickListener);
        stateCjView.setOnClickListener(clickListener);
        stateYsView.setOnClickListener(clickListener);
        stateWcView.setOnClickListener(clickListener);

        //按当前状态点亮已到达的阶段图标
        if (status >= 36002 && status < 36101) {
            stateCjView.setBackgroundResource(R.mipmap.state_cj_pre);
            stateYsView.setBackgroundResource(R.mipmap.state_ys);
            stateWcView.setBackgroundResource(R.mipmap.state_wc);
        } else if (status >= 36101 && status < 36102) {
            stateCjView.setBackgroundResource(R.mipmap.state_cj_pre);
            stateYsView.setBackgroundResource(R.mipmap.state_ys_pre);
            stateWcView.setBackgroundResource(R.mipmap.state_wc);
        } else if (status >= 36102) {
            stateCjView.setBackgroundResource(R.mipmap.state_cj_pre);
            stateYsView.setBackgroundResource(R.mipmap.state_ys_pre);
            stateWcView.setBackgroundResource(R.mipmap.state_wc_pre);
        } else {
            stateCjView.setBackgroundResource(R.mipmap.state_cj);
            stateYsView.setBackgroundResource(R.mipmap.state_ys);
            stateWcView.setBackgroundResource(R.mipmap.state_wc);
        }
    }

    /**
     * Set in onCreate and used by the request callbacks to show their dialogs.
     */
    private Context context;

    /**
     * 上报货物情况
     */
    private void updateStatus(final String statusValue) {
        try {
            // Coordinates are read when the button is pressed, so the report carries the position
            // at that moment.
            longitude = app.getInstance().longitude;
            // Both values come from the instance returned by the static getInstance and are passed
            // to the server as strings.
            latitude = app.getInstance().latitude;
            // The URL is built from ApiUrls.plans + plan id + "/update_status".
            String url = serverUrl + ApiUrls.plans +  planId + "/update_status";
            // Each press builds a new request and replaces the request field, so two quick presses
            // can queue two reports.
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {

                            // Gson fills Waybill from the "plan" JSON by matching field names.
                            // Timestamps that are missing in the reply read as 0.
                            JSONObject obj = object.getJSONObject("plan");
                            Gson gson = new Gson();

                            Waybill mWaybill = gson.fromJson(obj.toString(), Waybill.class);

                            // This local status is the server's new value and shadows the field
                            // until it is copied back below.
                            int status = mWaybill.getStatus();
                            // These server values replace the ones from the intent, so a later
                            // back press returns the updated times.
                            loadingAt = mWaybill.getLoading_at();
                            arrivalAt = mWaybill.getArrival_at();
                            createdAt = mWaybill.getCreated_at();

                            // Uses the same thresholds as initViews, so the icons show the stage
                            // the server just returned.
                            if (status >= 36002 && status < 36101) {
                                stateCjView.setBackgroundResource(R.mipmap.state_cj_pre);
                                stateYsView.setBackgroundResource(R.mipmap.state_ys);
                                stateWcView.setBackgroundResource(R.mipmap.state_wc);
                            } else if (status >= 36101 && status < 36102) {
                                stateCjView.setBackgroundResource(R.mipmap.state_cj_pre);
                                stateYsView.setBackgroundResource(R.mipmap.state_ys_pre);
                                stateWcView.setBackgroundResource(R.mipmap.state_wc);
                            } else if (status >= 36102) {
                                stateCjView.setBackgroundResource(R.mipmap.state_cj_pre);
                                stateYsView.setBackgroundResource(R.mipmap.state_ys_pre);
                                stateWcView.setBackgroundResource(R.mipmap.state_wc_pre);
                            } else {
                                stateCjView.setBackgroundResource(R.mipmap.state_cj);
                                stateYsView.setBackgroundResource(R.mipmap.state_ys);
                                stateWcView.setBackgroundResource(R.mipmap.state_wc);
                            }
                            // Storing the new status moves the click windows forward, so the next
                            // press is checked against the updated stage.
                            DingdanCaseActivity.this.status = status;
                            ToastDialog.show3(DingdanCaseActivity.this, "提示", "上报货况成功");
                        } else {
                            ToastDialog.show3(DingdanCaseActivity.this, "提示", msg);
                        }
                    } catch (JSONException e) {
                        // Reached when the reply lacks "code", "msg" or, on 200, "plan". The
                        // failure message is also logged.
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                        LogUtils.logError("DingdanCaseActivity", " 上报货况失败=" +e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The HTTP status is logged only when the server actually answered. Connection
                    // failures and timeouts have no networkResponse.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }
                    // The branch order puts NoConnectionError ahead of its parent NetworkError.
                    // Error types that match no branch are only logged.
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

                @Override
                protected Map getParams() {
                    HashMap<String, String> params = buildUpdateParams();

                    return params;
                }

                protected HashMap<String, String> buildUpdateParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    Long tsLong = System.currentTimeMillis();
                    // "x" carries the longitude and "y" the latitude.
                    params.put("x", longitude);
                    params.put("y", latitude);
                    // "1", "2" or "3", chosen by which stage button passed its window check.
                    params.put("status", statusValue);
                    params.put("abnormal", abnormalFlag);
                    // The remark is sent even when empty, together with abnormal "0".
                    params.put("remark", abnormalEdit.getText().toString());
                    // Whole seconds since the epoch, with milliseconds dropped by integer
                    // division. For example, 1234567 ms gives "1234".
                    params.put("created_at", tsLong / 1000 + "");
                    // The logged map holds the coordinates and remark as sent.
                    LogUtils.logInfo("DingdanCaseActivity", "上报货况参数=" + params.toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    // The token from the "user" prefs goes unchanged into the Authorization
                    // header, the same as in the other requests.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {
        }
        // Each attempt waits up to 10 s (10 * 1000 ms), using Volley's default retry count and
        // backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dingdan_case);
        // getInstance is called as a static method elsewhere. The calls through this object
        // therefore reach the shared instance and not this new one.
        app = new MyApplication();
        serverUrl = PrefsUtil.getString(DingdanCaseActivity.this,
                "ServerAddress", "server_url");
        // Both prefs values are read once here and reused by every report sent from this screen.
        token = PrefsUtil.getString(DingdanCaseActivity.this, "user", "token");

        // The caller must pass extras, because a null bundle fails here. Missing int extras read
        // as 0, which puts status below every window, so no stage button will act.
        Bundle bundle = getIntent().getExtras();
        // The plan id is inserted directly into the update URL between ApiUrls.plans and
        // "/update_status".
        planId = bundle.getString("plan_id");
        status = bundle.getInt("status");
        loadingAt = bundle.getInt("loading_at");
        arrivalAt = bundle.getInt("arrival_at");
        createdAt = bundle.getInt("created_at");
        // Set before initViews and before any request, so callbacks always have a context.
        context = this;

        // Keeps the keyboard closed on entry even though the screen has a remark field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Runs after all extras are read, so icons and click windows start from the passed status.
        initViews();

        // Code 4 is reported as a network failure and 12 as missing location permission. Any other
        // code shows nothing.
        int errorCode = app.getInstance().locationErrorCode;

        // The error code is read once at entry, so a location failure that happens later is not
        // shown here.
        if (errorCode == 4) {
            ToastDialog.show3(DingdanCaseActivity.this, "提示", "定位失败，网络错误");
        } else if (errorCode == 12) {
            ToastDialog.show3(DingdanCaseActivity.this, "提示", "定位失败，请授权定位");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Builds the same result as the back button branch in the listener. The two sets of keys
        // must be kept in step.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent(DingdanCaseActivity.this, DingdanDetailsActivity.class);

            intent.putExtra("mStatus", status);
            intent.putExtra("loading_at", loadingAt);
            intent.putExtra("arrival_at", arrivalAt);
            intent.putExtra("created_at", createdAt);

            setResult(Activity.RESULT_OK, intent);
            finish();

            // The super call is skipped for back, so default handling does not run as well. The
            // result has already been set before finish.
            return false;

        }

        // Keys other than back get the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
