/*
 * Shows the signed-in user's account page: onCreate loads the user's and the server's settings
 * from PrefsUtil into fields, initViews binds the views, fills them and sends a POST for the
 * verification status, and requestUserGrade then asks for points, score and order count. One click
 * listener routes each row to another screen, an app-store page, the update check, a logout dialog
 * or a phone dialog. The three request methods all reuse the request and requestQueue fields and
 * send the stored token as the Authorization header. onActivityResult reloads the same settings
 * when the profile screen returns RESULT_OK, so edits made there show here without recreating the
 * activity.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.AppVersion;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.owner.OwnerBaseInfoActivity;
import com.allelor.ui.owner.OwnerUpdatePwdActivity;
import com.allelor.widget.LogoutDialog2;
import com.allelor.widget.MakePhoneDialog;
import com.allelor.widget.UpdateDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the account page; all of its state lives in the fields below and is filled from
 * shared preferences in onCreate before any view is touched.
 */
public class MeActivity extends Activity {


    private RelativeLayout baseInfoLayout;//用户基本信息
    private LinearLayout updateLayout;//检查更新
    private LinearLayout tableLayout;
    private LinearLayout toScoreLayout;
    private LinearLayout settingLayout;
    private LinearLayout logoutLayout;
    private LinearLayout myPointLayout;
    private LinearLayout scoreLayout;
    private LinearLayout shareLayout;
    private LinearLayout walletLayout;
    private LinearLayout modifyPwdLayout;
    private LinearLayout changeMobileLayout;
    private ImageView backView;
    private ImageView avatarView;
    private ImageView serviceView;
    private TextView plateText;
    private TextView pointsText;
    private TextView orderCountText;
    private TextView scoreText;
    private TextView updateStatusText;
    private TextView userNameText;
    private TextView addressText;
    private TextView mobileText;
    private TextView authText;

    private LogoutDialog2 logoutDialog;

    private StringRequest request;
    private RequestQueue requestQueue;
    private int versionCode;
    /**
     * Together with clickCount, tracks rapid taps on the avatar image that open the server-switch
     * screen; lastClickTime starts at 0, so the first tap after launch is compared against 0.
     */
    private long lastClickTime;
    private int clickCount = 0;
    private Context context;

    /**
     * Bearer value copied from the "user" preferences; each request below sends it unchanged as
     * the Authorization header.
     */
    private String token;
    private String userType;
    private String userName;
    private String vehiclePlate;
    private String userMobile;
    private String vehicleScore;
    private String points;
    private String waybillCount;
    /**
     * Support phone number handed to MakePhoneDialog when the service icon is tapped.
     */
    private String telephone;
    /**
     * Expected to be "dev", "test" or "prod"; initViews labels the first two in the address text.
     */
    private String serviceType;
    private String serverUrl;
    private String audit;
    private String addressName;

    //存取用户信息
    private Map<String, Object> userInfo;
    /**
     * Single listener shared by every clickable row; it branches on the view id, and ids that were
     * never given this listener simply never reach their case.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.base_info:

                    // Owners and everyone else get different profile editors; both start for
                    // result with request code 0, and onActivityResult refreshes the page when
                    // either returns RESULT_OK.
                    if(userType.equals("Owner")){
                        Intent baseIntent = new Intent(MeActivity.this, OwnerBaseInfoActivity.class);
                        startActivityForResult(baseIntent , 0);
                    }else{
                        Intent baseIntent = new Intent(MeActivity.this, BoarduserActivity.class);
                        startActivityForResult(baseIntent, 0);
                    }
                    break;

                case R.id.ly_my_point:
                    // The two checks together reduce to userType being "Driver", so only drivers
                    // can open the points page and taps from other user types do nothing.
                    if (!userType.equals("Owner") && userType.equals("Driver")) {
                        Intent pointIntent = new Intent(MeActivity.this, MyPointsActivity.class);
                        startActivity(pointIntent);
                    }
                    break;

                case R.id.to_score:
                    try {
                        String mAddress = "market://details?id=";
                        Uri marketUri = Uri.parse(mAddress + getPackageName());
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        ToastDialog.show3(MeActivity.this ,"提示", "没有应用市场");
                    }
                    break;
                case R.id.wo_img:
                    // Uptime is used instead of wall-clock time, so changing the device clock
                    // cannot fake a quick tap.
                    long clickTime = SystemClock.uptimeMillis();
                    long timeD = clickTime - lastClickTime;
                    lastClickTime = clickTime;
                    // Worked example: the first tap has a large gap and resets clickCount to 0;
                    // four more taps each under 600 ms apart raise it to 1, 2, 3, 4, and the
                    // fourth of them opens AlterServerActivity. The count is not reset after
                    // opening, so a further quick tap reaches 5 and opens nothing until a slow tap
                    // resets it.
                    if (timeD < 600) {//测试服务器
                        clickCount++;
                        if (4 == clickCount) {
                            try {
                                Intent mIntent = new Intent(MeActivity.this, AlterServerActivity.class);
                                startActivity(mIntent);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        clickCount = 0;
                    }

                    break;
                case R.id.modify_pwd:

                    Intent pwdIntent = new Intent(MeActivity.this, OwnerUpdatePwdActivity.class);
                    startActivity(pwdIntent);
                    break;

                case R.id.change_mobile:
                    Intent changeMoblieIntent = new Intent(MeActivity.this, ChangeMobileActivity.class);
                    // The extra is always "Driver" here, whatever userType holds.
                    changeMoblieIntent.putExtra("user_type", "Driver");
                    startActivity(changeMoblieIntent);
                    break;
                case R.id.ly_wallet:
                    Intent walletIntent = new Intent(MeActivity.this, WalletActivity.class);
                    startActivity(walletIntent);
                    break;
                case R.id.ly_yinghangka:
                    Intent yinghangkaIntent = new Intent(MeActivity.this, AddBankCardActivity.class);
                    // The extra is always "Owner" here, whatever userType holds.
                    yinghangkaIntent.putExtra("user_type", "Owner");
                    startActivity(yinghangkaIntent);
                    break;
                case R.id.ly_zhangdanmingxi:
                    Intent zhangdanmingxiIntent = new Intent(MeActivity.this, BillDetialActivity.class);
                    startActivity(zhangdanmingxiIntent);
                    break;
                case R.id.ly_setting:
                    Intent settingintent = new Intent(MeActivity.this, MessageSettingActivity.class);
                    startActivity(settingintent);
                    break;
                case R.id.ly_yaoqing:
                    Intent yaoqingintent = new Intent(MeActivity.this, ShareActivity.class);
                    startActivity(yaoqingintent);
                    break;
                case R.id.ly_biaoge:
                    Intent biaogeintent = new Intent(MeActivity.this, ExcelActivity.class);
                    startActivity(biaogeintent);

                    break;
                case R.id.update:
                    checkUpdate();
                    break;
                case R.id.logout:

                    // A new dialog is built on every tap and kept in the field, so the field
                    // always refers to the most recently shown one.
                    logoutDialog = new LogoutDialog2(MeActivity.this, R.style.customDialog);
                    logoutDialog.show();
                    break;
                case R.id.kf:
                    // The dialog receives the telephone value read in onCreate; it is not reloaded
                    // in onActivityResult.
                    MakePhoneDialog mDialog = new MakePhoneDialog(MeActivity.this, R.style.customDialog, telephone);
                    mDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after onCreate has read userName, vehiclePlate, userMobile, serviceType and
     * userType, because it reads those fields directly when filling the page.
     */
    private void initViews() {

        settingLayout = (LinearLayout) findViewById(R.id.ly_setting);
        baseInfoLayout = (RelativeLayout) findViewById(R.id.base_info);
        modifyPwdLayout = (LinearLayout) findViewById(R.id.modify_pwd);
        tableLayout = (LinearLayout) findViewById(R.id.ly_biaoge);
        toScoreLayout = (LinearLayout) findViewById(R.id.to_score);
        updateLayout = (LinearLayout) findViewById(R.id.update);
        scoreLayout = (LinearLayout) findViewById(R.id.ly_score);
        plateText = (TextView) findViewById(R.id.tv_vehicle_plate);
        logoutLayout = (LinearLayout) findViewById(R.id.logout);
        changeMobileLayout = (LinearLayout) findViewById(R.id.change_mobile);
        shareLayout = (LinearLayout) findViewById(R.id.ly_yaoqing);
        mobileText = (TextView) findViewById(R.id.tv_user_mobile);
        authText = (TextView) findViewById(R.id.tv_renzhen);
        backView = (ImageView) findViewById(R.id.back);
        userNameText = (TextView) findViewById(R.id.user_name);
        addressText = (TextView) findViewById(R.id.address_name);
        pointsText = (TextView) findViewById(R.id.tv_user_point);
        serviceView = (ImageView) findViewById(R.id.kf);

        orderCountText = (TextView) findViewById(R.id.tv_user_order_num);

        updateStatusText = (TextView) findViewById(R.id.update_status);
        avatarView = (ImageView) findViewById(R.id.wo_img);
        scoreText = (TextView) findViewById(R.id.tv_user_score);
        myPointLayout = (LinearLayout) findViewById(R.id.ly_my_point);
        walletLayout = (LinearLayout) findViewById(R.id.ly_wallet);

        walletLayout.setOnClickListener(clickListener);

        baseInfoLayout.setOnClickListener(clickListener);

        modifyPwdLayout.setOnClickListener(clickListener);
        toScoreLayout.setOnClickListener(clickListener);
        updateLayout.setOnClickListener(clickListener);
        logoutLayout.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        settingLayout.setOnClickListener(clickListener);

        myPointLayout.setOnClickListener(clickListener);
        shareLayout.setOnClickListener(clickListener);
        serviceView.setOnClickListener(clickListener);
        tableLayout.setOnClickListener(clickListener);

        userNameText.setText(userName);
        plateText.setText(vehiclePlate);

        // The update row shows the installed version name, so the user can compare it with what
        // checkUpdate later reports.
        updateStatusText.setText(AppVersion.getVersionName(this));
        // An empty stored mobile hides the text with INVISIBLE, which keeps its space in the
        // layout; a non-empty one is shown masked by FormatUtils.maskPhone.
        if (!userMobile.equals("")) {
            mobileText.setText(FormatUtils.maskPhone(userMobile));
        } else {
            mobileText.setVisibility(View.INVISIBLE);
        }
        avatarView.setOnClickListener(clickListener);

        changeMobileLayout.setOnClickListener(clickListener);

        // "prod" and any other value leave the address text as the layout defines it; only the dev
        // and test builds get a visible label.
        switch (serviceType) {
            case "dev":
                addressText.setText("开发版");
                break;
            case "test":
                addressText.setText("测试版");
                break;
            case "prod":
                break;
        }
        // The spreadsheet row is revealed only for "Staff" users; for everyone else it keeps its
        // visibility from the layout.
        if (userType.equals("Staff")) {
            tableLayout.setVisibility(View.VISIBLE);
        }
        //查询认证状态
        requestAuditStatus();


    }

    /**
     * 查询用户是否认证
     */
    private void requestAuditStatus() {
        // POSTs to serverUrl plus ApiUrls.userProfile with no form fields; the token goes only in
        // the header. Network and server errors are ignored silently, so the label keeps its
        // previous text.
        try {
            String url = serverUrl + ApiUrls.userProfile;

            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        // The value is discarded, but getString throws JSONException when "msg" is
                        // absent, so a reply without it is dropped before the status is read.
                        jsonObject.getString("msg");
                        if (code == 200) {
                            // Maps the status to a label: "1" verified, "0" not verified, "2"
                            // rejected; any other value still gets stored but leaves the label
                            // unchanged.
                            String audit = jsonObject.getString("user_audit");
                            userInfo = new HashMap<String, Object>();
                            userInfo.put("audit", audit);
                            if (audit.equals("1")) {
                                authText.setText("(已认证)");

                            } else if (audit.equals("0")) {
                                authText.setText("(未认证)");
                            } else if (audit.equals("2")) {
                                authText.setText("(认证未通过)");
                            }
                            //存储登录用户信息
                            PrefsUtil.saveMap(MeActivity.this, "user", userInfo);
                        }
                    } catch (JSONException e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }) {
                // Empty map, so Volley sends the POST without body fields.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> parameters = new HashMap<String, String>();

                    return parameters;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    // Logged at error level each time Volley asks for the headers, including on
                    // the retry.
                    Log.e("MeActivity", "passing headers ");
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {

        }
        // 10 s initial timeout, one retry, and a multiplier of 1.0, which in Volley doubles the
        // timeout for the retry: the first attempt waits 10 s, the second 20 s, then the error
        // listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // The queue keeps its own reference to the request, so later methods can safely reassign
        // the request field.
        requestQueue.add(request);
    }

    /**
     * Runs for any request code; only resultCode RESULT_OK triggers a reload, and any other code
     * leaves the page as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                // Rereads the profile from the "user" preferences, assuming the profile screen
                // saved its edits there before finishing.
                userName = PrefsUtil.getString(this, "user", "name");
                vehiclePlate = PrefsUtil.getString(this, "user", "vehicle_plate");
                userMobile = PrefsUtil.getString(this, "user", "user_mobile");
                points = PrefsUtil.getString(this, "user", "user_points");
                vehicleScore = PrefsUtil.getString(this, "user", "vehicle_score");
                waybillCount = PrefsUtil.getString(this, "user", "waybill_count");
                audit = PrefsUtil.getString(this, "user", "audit");
                // Owners never see the score row; drivers get a score only when one is stored,
                // formatted by FormatUtils.formatOneDecimal and suffixed with "分".
                if (userType.equals("Owner")) {
                    scoreLayout.setVisibility(View.GONE);
                } else if (userType.equals("Driver")) {
                    if (!vehicleScore.equals("")) {

                        scoreText.setText(FormatUtils.formatOneDecimal(vehicleScore) + "分");
                    }

                }
                // An exception on any of these setText calls skips the ones after it, but the
                // verification label below is still updated.
                try {
                    userNameText.setText(userName);
                    plateText.setText(vehiclePlate);
                    mobileText.setText(FormatUtils.maskPhone(userMobile));
                    pointsText.setText(points + "分");
                    orderCountText.setText(waybillCount + "单");
                } catch (Exception ex) {

                }

                // Same status codes as in requestAuditStatus: "0" not verified, "1" verified, "2"
                // rejected; other values leave the label as it was.
                if (audit.equals("0")) {
                    authText.setText("(未认证)");
                } else if (audit.equals("1")) {
                    authText.setText("(已认证)");
                } else if (audit.equals("2")) {
                    authText.setText("(认证未通过)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取用户平均评分和等级
     */
    private void requestUserGrade() {
        // GETs serverUrl plus ApiUrls.gradeNumber and, on code 200, fills points, order count and
        // average score from the nested "user_grade" object.
        try {
            versionCode = AppVersion.getVersionCode(this);
            String url = serverUrl + ApiUrls.gradeNumber;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            JSONObject object = jsonObject.getJSONObject("user_grade");
                            // Example: average_store "4.5", points "120" and success_waybill_count
                            // "8" show as "4.5分", "120分" and "8单". Unlike onActivityResult, the
                            // score is shown without one-decimal formatting.
                            vehicleScore = object.getString("average_store");
                            points = object.getString("points");
                            waybillCount = object.getString("success_waybill_count");
                            pointsText.setText(points + "分");
                            orderCountText.setText(waybillCount + "单");
                            scoreText.setText(vehicleScore + "分");
                        }
                    } catch (JSONException e) {
                        // A malformed reply or missing field shows a generic network-failure
                        // notice; toasts use the context field, which onCreate sets before any
                        // request is sent.
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A status code exists only when the server actually answered, so timeouts and
                    // dropped connections log nothing here.
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }

                    // Order matters here: NoConnectionError is a subclass of NetworkError, so it
                    // must be tested first or it would get the generic message. AuthFailureError
                    // asks the user to sign in again. Any other error type shows nothing.
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络超时，请检查网络设置");
                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败");
                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {

        }
        // Same retry policy as the other requests: two attempts of 10 s and then 20 s before the
        // error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);

    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // Asks the server for the newest release and compares its number with the installed
        // version code.
        try {
            versionCode = AppVersion.getVersionCode(this);
            String url = serverUrl + ApiUrls.lastVersion;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            // This local url is the download link from the reply and hides the
                            // request url of the outer method inside the callback.
                            String url = jsonObject.getString("url");
                            // Example: installed versionCode 12 and server "no" 13 shows
                            // UpdateDialog with the link; a server value of 12 or lower shows
                            // "already latest". Replies without code 200 show nothing.
                            if (versionCode < jsonObject.getInt("no")) {
                                UpdateDialog updateDialog = new UpdateDialog(MeActivity.this, R.style.customDialog, url);
                                updateDialog.show();
                            } else {
                                ToastDialog.show3(MeActivity.this ,"提示", "已是最新版本");
                            }
                        }
                    } catch (JSONException e) {
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }

                    // Same error mapping as in requestUserGrade, so a failed update check produces
                    // the same messages as a failed grade request.
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络超时，请检查网络设置");
                    } else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(MeActivity.this.context , "提示", "网络异常访问失败");
                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {

        }
        // Two attempts at most, 10 s then 20 s, before the error listener reports a failure.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls would otherwise find
        // no views.
        setContentView(R.layout.activity_me);
        userName = PrefsUtil.getString(this, "user", "name");
        token = PrefsUtil.getString(this, "user", "token");
        // Server settings come from a separate "ServerAddress" store, while the user's data comes
        // from the "user" store.
        addressName = PrefsUtil.getString(this, "ServerAddress", "address_name");
        serviceType = PrefsUtil.getString(this, "ServerAddress", "service_type");
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        userType = PrefsUtil.getString(this, "user", "user_type");
        vehiclePlate = PrefsUtil.getString(this, "user", "vehicle_plate");
        userMobile = PrefsUtil.getString(this, "user", "user_mobile");
        telephone = PrefsUtil.getString(this, "user", "telephone");
        audit = PrefsUtil.getString(this, "user", "audit");
        // Kept for the request callbacks, which show their notices through this field rather than
        // through MeActivity.this.
        context = this;
        // Registers this activity with SysApplication, which can then keep track of it alongside
        // the other open screens.
        SysApplication.getInstance().addActivity(this);
        // initViews also sends the verification request, so both requests start during onCreate
        // and are queued one after the other.
        initViews();


        // Runs after initViews so that the views its response handler writes to are already bound.
        requestUserGrade();
    }

}
