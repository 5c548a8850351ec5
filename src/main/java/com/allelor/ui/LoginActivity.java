/*
 * Login screen for the app: onCreate loads the server address, service type and push setting from
 * preferences, wires the buttons and, for the "prod" service type only, queues a Volley version
 * check. The login button asks MPermissionsActivity for READ_PHONE_STATE with request code 2, and
 * onPermissionGranted then calls login(), which posts the credentials and shows a loading dialog.
 * On a 200 reply, login parses the user JSON, fills the userInfo map, resumes JPush, sets the push
 * alias, opens the screen for the user type and saves the map under the "user" preferences. Both
 * network calls share the request and requestQueue fields, and the fields that onCreate fills must
 * be set before either call runs.
 */
package com.allelor.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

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
import com.allelor.Model.User;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.AppVersion;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.DeviceUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.ServiceUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.ui.owner.OwnerMainActivity;
import com.allelor.ui.tourist.TouristMainActivity;
import com.allelor.widget.LoadingDialog;
import com.allelor.widget.UpdateDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login does not start from the button itself: the button requests a permission, and the grant
 * callback with request code 2 runs login().
 */
public class LoginActivity extends MPermissionsActivity {

    private EditText userNameEdit;
    private EditText passwordEdit;
    /**
     * Set to true on the second back press within the two-second window.
     */
    private boolean exitApp = false;
    private String userName;
    private String password;
    private Button loginButton;
    private TextView registerText;
    private TextView forgetText;
    private TextView touristText;
    private LinearLayout homeLayout;
    private LinearLayout loginBackground;
    /**
     * Passed unchanged to the forgot-password screen as the "user_type" extra.
     */
    private String userType = "driver";
    /**
     * Built fresh on each successful login, then written to the "user" preferences once routing is
     * done.
     */
    private Map<String, Object> userInfo;
    /**
     * Created after login() queues its request and dismissed by that request's success, failure
     * and parse-error paths.
     */
    private LoadingDialog loadingDialog;
    /**
     * Installed version code, compared with the server's "no" field in checkAppUpdate.
     */
    private int versionCode;
    /**
     * Wall-clock milliseconds of the last back press that showed the exit hint; 0 until the first
     * press.
     */
    private long lastBackPressTime;
    /**
     * Set to this in onCreate; used by the update-check toasts and by the JPush stop and resume
     * calls.
     */
    private Context context;
    /**
     * Shared application queue, fetched again by each request method.
     */
    private RequestQueue requestQueue;
    /**
     * Holds whichever request was built last, because checkAppUpdate and login both overwrite it.
     */
    private StringRequest request;
    /**
     * Base URL from the "ServerAddress" preferences; the API paths from ApiUrls are appended to
     * it.
     */
    private String serverUrl;
    /**
     * Chooses whether the update check runs and which prefix the push alias gets.
     */
    private String serviceType;
    /**
     * Alias prefix used only when serviceType is "input".
     */
    private String serviceInput;

    /**
     * Raw "isPushStop" preference text, read in onCreate and parsed as a boolean during login.
     */
    private static String pushStopSetting;
    /**
     * SystemClock.uptimeMillis of the previous tap on homeLayout.
     */
    private long lastClickTime;
    /**
     * Number of consecutive taps that each came less than 600 ms after the previous one.
     */
    private int clickCount = 0;


    /**
     * Sends a GET to serverUrl plus ApiUrls.lastVersion and offers an UpdateDialog with the
     * returned url when the server's version number "no" is greater than the installed code. For
     * example, installed 12 with server 13 shows the dialog, while 13 with 13 shows nothing.
     */
    private void checkAppUpdate() {
        try {
            versionCode = AppVersion.getVersionCode(this);
            String apiUrl = this.serverUrl + ApiUrls.lastVersion;

            // Both requests go through the application-wide queue, so they run against the same
            // network threads and cache.
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, apiUrl /* URL */, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String loginJson = response;
                    try {
                        JSONObject jsonObject = new JSONObject(loginJson);
                        // getInt throws JSONException when "code" is missing or not numeric, which
                        // leads to the failure hint in the catch below.
                        int resultCode = jsonObject.getInt("code");
                        if (resultCode == 200) {
                            String url = jsonObject.getString("url");
                            final int appLastVersionCode = jsonObject.getInt("no");
                            // Strict less-than, so an equal or older server version never prompts.
                            if (versionCode < appLastVersionCode) {
                                final UpdateDialog dialog = new UpdateDialog(LoginActivity.this, R.style.customDialog, url);
                                // A tap outside the dialog closes it, so the update can be
                                // skipped.
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is reported to the user in the same way as a network
                        // failure.
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }

            }, new Response.ErrorListener() {
                // Logs the HTTP status when the server answered, then maps the Volley error
                // subclass to a hint. NoConnectionError must be tested before NetworkError because
                // in Volley it is a subclass of NetworkError. Error types outside this chain are
                // logged only if they carry a response, and show no hint.
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String tag = "Volley";

                        LogUtils.logError(tag, "Error. HTTP Status Code:" + response.statusCode);
                    }
                    if (error instanceof TimeoutError) {
                        String tag = "Volley";
                        LogUtils.logError(tag, "TimeoutError");
                        ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        String tag = "Volley";
                        LogUtils.logError(tag, "NoConnectionError");
                        ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        String tag = "Volley";
                        LogUtils.logError(tag, "AuthFailureError");
                        ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        String tag = "Volley";
                        LogUtils.logError(tag, "ServerError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        String tag = "Volley";
                        LogUtils.logError(tag, "NetworkError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        String tag = "Volley";
                        LogUtils.logError(tag, "ParseError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    }
                }

            }) {

                // Returns an empty map, so no extra headers are added to the version request.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();

                    return params;
                }
            };

        } catch (Exception e) {

        }

        // 10000 ms timeout with one retry; Volley grows the timeout by the 1.0 multiplier on
        // retry, so the second attempt waits 20000 ms.
        request.setRetryPolicy(
                new DefaultRetryPolicy(10000,
                        1,
                        1.0F)
        );

        // Queuing returns at once; Volley delivers the listener callbacks on the main thread
        // later.
        requestQueue.add(request);
    }

    /**
     * One instance is attached to each of three text views, and the clicked view's id picks the
     * screen to open. None of these routes closes the login screen.
     */
    private class RouteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_tourist:
                    Intent inTourist = new Intent(LoginActivity.this, TouristMainActivity.class);
                    startActivity(inTourist);
                    break;
                case R.id.new_user:
                    Intent intentRegistered = new Intent(LoginActivity.this, RegisteredActivity.class);
                    startActivity(intentRegistered);
                    break;
                case R.id.forget:
                    Intent intentForgotPassword = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                    // The forgot-password screen receives the userType field, which keeps its
                    // initial value "driver" in this class.
                    intentForgotPassword.putExtra("user_type", userType);
                    startActivity(intentForgotPassword);
                    break;
            }
        }
    }

    /**
     * Request code 2 is the one the login button asks for. login() only queues the request, and
     * Volley posts its callbacks to the main thread, which is busy here. The dialog therefore
     * exists before any callback can dismiss it.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case 2:
                login();
                loadingDialog = new LoadingDialog(this, R.style.customDialog);
                loadingDialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * Posts the trimmed credentials to serverUrl plus ApiUrls.signIn. On code 200 it turns the
     * "user" object into userInfo, sets up push and routes by "user_type". Any other code shows
     * the server's "msg" and clears the password field. The response listener reads userName and
     * password, which are captured here.
     */
    private void login() {
        try {
            // The stored values are not trimmed, while buildParams trims what is sent. For " 138"
            // the server receives "138" but userInfo stores " 138".
            userName = userNameEdit.getText().toString();
            password = passwordEdit.getText().toString();
            String apiUrl = this.serverUrl + ApiUrls.signIn;

            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, apiUrl /* URL */, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String loginJson = response;
                    try {
                        JSONObject jsonObject = new JSONObject(loginJson);
                        int resultCode = jsonObject.getInt("code");
                        // "msg" is read even on success, so a 200 reply without "msg" falls into
                        // the JSONException branch.
                        String msg = jsonObject.getString("msg");
                        LogUtils.logInfo("LoginActivity", resultCode + "");
                        if (resultCode == 200) {
                            // The same user JSON is read twice: Gson gives typed getters through
                            // User, and JSONObject gives raw string fields such as "user_type" and
                            // "vehicle_data".
                            String loginUser = jsonObject.getString("user");
                            User user = new Gson().fromJson(loginUser, User.class);
                            JSONObject userObject = new JSONObject(loginUser);
                            String token = jsonObject.getString("token");

                            // getString on a nested object returns its JSON text, which is why
                            // vehicleData and pictureData can be compared with "{}" further down.
                            String loginUserType = userObject.getString("user_type");
                            String vehicleData = userObject.getString("vehicle_data");
                            String pictureData = userObject.getString("picture_data");

                            // Throws JSONException if "vehicle_data" is not a JSON object, which
                            // aborts the whole login handling into the catch branch.
                            JSONObject vehicleDataObject = new JSONObject(vehicleData);
                            // fails with JSONException if the picture data is malformed
                            new JSONObject(pictureData);

                            userInfo = new HashMap<>();

                            userInfo.put("token", token);
                            userInfo.put("user_name", userName);
                            userInfo.put("user_pwd", password);
                            userInfo.put("user_type", loginUserType);
                            userInfo.put("name", user.getName());
                            userInfo.put("user_id", user.getId());
                            userInfo.put("email", user.getEmail());
                            userInfo.put("fax", user.getFax());
                            userInfo.put("title", user.getTitle());
                            userInfo.put("zip", user.getZip());
                            userInfo.put("province", user.getProvince());
                            userInfo.put("city", user.getCity());
                            userInfo.put("county", user.getCounty());
                            userInfo.put("town", user.getTown());
                            userInfo.put("street", user.getStreet());
                            userInfo.put("account_id", user.getAccount_id());
                            userInfo.put("user_mobile", user.getMobile());
                            userInfo.put("user_id_card", user.getId_card());
                            userInfo.put("company", user.getCompany());
                            userInfo.put("vehicle_id", user.getVehicle_id());
                            userInfo.put("user_points", user.getPoints());
                            userInfo.put("waybill_count", user.getWaybill_count());
                            userInfo.put("telephone", user.getTelephone());
                            userInfo.put("audit", user.getAudit());
                            // "pay_ways" and "account_pay_way" are kept as their raw JSON text
                            // rather than mapped through User.
                            userInfo.put("pay_ways", userObject.getString("pay_ways").toString());
                            userInfo.put("account_pay_way", userObject.getString("account_pay_way").toString());
                            userInfo.put("admin_audit", user.isAdmin_audit());
                            userInfo.put("bank_account_enbale", user.isBank_account_enbale());

                            // Push was stopped in onCreate. An empty setting resumes push if it is
                            // stopped, "false" also resumes it, and "true" or any other text
                            // leaves it stopped, since parseBoolean returns false only for text
                            // other than "true".
                            if (!pushStopSetting.equals("")) {
                                try {
                                    if (!Boolean.parseBoolean(pushStopSetting) && JPushInterface.isPushStopped(context)) {
                                        JPushInterface.resumePush(context);
                                    }
                                } catch (Exception ex) {

                                }
                            } else if (JPushInterface.isPushStopped(context)) {
                                JPushInterface.resumePush(context);
                            }
                            // Stays empty for a serviceType outside the four cases below, and that
                            // empty alias is passed to JPush.
                            String userID = "";
                            switch (serviceType) {
                                case "input":
                                    // The "input" alias uses the raw JSON "id", while the other
                                    // types use the Gson id. For example, type "test" and id 42
                                    // give "test_42".
                                    userID = serviceInput + "_" + userObject.getString("id");
                                    break;
                                case "dev":
                                case "test":
                                case "prod":
                                    userID = serviceType + "_" + user.getId();
                                    break;
                            }
                            // The callback only logs the JPush result code, and both branches log
                            // the same text, so a failed alias does not block login.
                            JPushInterface.setAlias(LoginActivity.this, userID, new TagAliasCallback() {
                                @Override
                                public void gotResult(int i, String s, Set<String> set) {
                                    if (0 == i) {
                                        LogUtils.logInfo("LoginActivity", "setAlias result=" + i);
                                    } else {
                                        LogUtils.logInfo("LoginActivity", "setAlias result=" + i);
                                    }
                                }
                            });

                            // An empty type opens MainActivity without finishing, which leaves
                            // login on the back stack. "Owner" opens OwnerMainActivity, and
                            // "Driver" and any other type open MainActivity; all of these finish
                            // the login screen.
                            Intent intent;
                            if (!loginUserType.equals("")) {
                                if (loginUserType.equals("Driver") || loginUserType.equals("Owner")) {
                                    if (loginUserType.equals("Owner")) {
                                        intent = new Intent(LoginActivity.this, OwnerMainActivity.class);
                                        startActivity(intent);
                                    } else if (loginUserType.equals("Driver")) {
                                        // A JSON null vehicle_id comes back from getString as the
                                        // text "null", so vehicle fields are copied only when a
                                        // vehicle id exists and vehicle_data is not an empty
                                        // object.
                                        if (!userObject.getString("vehicle_id").equals("null") && !vehicleData.equals("{}")) {
                                            userInfo.put("vehicle_name", vehicleDataObject.getString("name"));
                                            userInfo.put("vehicle_weight", vehicleDataObject.getString("weight"));
                                            userInfo.put("vehicle_plate", vehicleDataObject.getString("plate"));
                                            userInfo.put("category", vehicleDataObject.getString("category"));
                                            userInfo.put("vehicle_type_id", vehicleDataObject.getString("vehicle_type_id"));
                                            userInfo.put("vehicle_category_id", vehicleDataObject.getString("vehicle_category_id"));
                                            userInfo.put("vehicle_engine_number", user.getVehicle_data().getVehicle_engine_number());
                                            userInfo.put("vehicle_production_on", user.getVehicle_data().getVehicle_production_on());
                                            userInfo.put("vehicle_station", user.getVehicle_data().getVehicle_station());
                                            userInfo.put("cube", vehicleDataObject.getString("cube"));
                                            userInfo.put("vehicle_score", user.getVehicle_data().getVehicle_score());
                                            userInfo.put("vehicle_finished_count", user.getVehicle_data().getVehicle_finished_count());
                                        }

                                        // Only the images that Gson mapped to non-null values are
                                        // stored, so absent keys stay missing from the map.
                                        if (!pictureData.equals("{}")) {
                                            if (user.getPicture_data().getImage1() != null) {
                                                userInfo.put("image1", user.getPicture_data().getImage1());
                                            }
                                            if (user.getPicture_data().getImage2() != null) {
                                                userInfo.put("image2", user.getPicture_data().getImage2());
                                            }
                                            if (user.getPicture_data().getImage3() != null) {
                                                userInfo.put("image3", user.getPicture_data().getImage3());
                                            }
                                            if (user.getPicture_data().getImage4() != null) {
                                                userInfo.put("image4", user.getPicture_data().getImage4());
                                            }
                                            if (user.getPicture_data().getImage5() != null) {
                                                userInfo.put("image5", user.getPicture_data().getImage5());
                                            }
                                            if (user.getPicture_data().getImage6() != null) {
                                                userInfo.put("image6", user.getPicture_data().getImage6());
                                            }
                                            if (user.getPicture_data().getImage7() != null) {
                                                userInfo.put("image7", user.getPicture_data().getImage7());
                                            }
                                        }

                                        intent = new Intent(LoginActivity.this, MainActivity.class);
                                        // The location-submitting service is started only for
                                        // drivers with a vehicle. The running check prevents a
                                        // second start, and the package is set because Android 5.0
                                        // and later reject implicit service intents.
                                        if (!userObject.getString("vehicle_id").equals("null")) {
                                            LogUtils.logInfo("LoginActivity", "start service");
                                            boolean isrun = ServiceUtils.isServiceRunning(LoginActivity.this,
                                                    "com.allelor.service.SubmitAddressService");
                                            LogUtils.logInfo("LoginActivity", " service isrun=" + isrun);

                                            if (!isrun) {
                                                Intent in = new Intent();
                                                in.setAction("com.allelor.service.SubmitAddressService");
                                                in.setPackage(getPackageName());
                                                startService(in);
                                            }
                                        }
                                        startActivity(intent);
                                    }
                                    finish();
                                } else {
                                    intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                            }
                            // Clearing before saving removes keys from an earlier session that the
                            // new map lacks. For example, a previous driver's "vehicle_plate" is
                            // not left behind for an owner.
                            PrefsUtil.clear(LoginActivity.this, "user");
                            PrefsUtil.saveMap(LoginActivity.this, "user", userInfo);
                            loadingDialog.dismiss();
                        } else {
                            // A non-200 reply keeps the user on this screen, shows the server's
                            // message and empties only the password.
                            loadingDialog.dismiss();
                            ToastDialog.show3(LoginActivity.this, "提示", msg);
                            passwordEdit.setText("");
                        }
                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }

            }, new Response.ErrorListener() {
                // Uses the same error-to-hint mapping as the update check. The dialog is dismissed
                // after the chain, so it closes for every error type, including ones with no hint.
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String tag = "Volley";

                        Log.e(tag, "Error. HTTP Status Code:" + response.statusCode);
                    }
                    if (error instanceof TimeoutError) {
                        String tag = "Volley";
                        Log.e(tag, "TimeoutError");
                        ToastDialog.show3(LoginActivity.this, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        String tag = "Volley";
                        Log.e(tag, "NoConnectionError");
                        ToastDialog.show3(LoginActivity.this, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        String tag = "Volley";
                        Log.e(tag, "AuthFailureError");
                        ToastDialog.show3(LoginActivity.this, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        String tag = "Volley";
                        Log.e(tag, "ServerError");
                        ToastDialog.show3(LoginActivity.this, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        String tag = "Volley";
                        Log.e(tag, "NetworkError");
                        ToastDialog.show3(LoginActivity.this, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        String tag = "Volley";
                        Log.e(tag, "ParseError");
                        ToastDialog.show3(LoginActivity.this, "提示", "网络异常访问失败");
                    }
                    loadingDialog.dismiss();
                }

            }) {

                // Form fields for the sign-in POST: the trimmed mobile and password, the platform
                // tag, the app version name, and an identification string made of the device
                // model, "_" and the id from DeviceUtils.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("mobile", userNameEdit.getText().toString().trim());
                    params.put("password", passwordEdit.getText().toString().trim());
                    params.put("src", "Android");
                    params.put("ver", AppVersion.getVersionName(LoginActivity.this));
                    params.put("identification", Build.MODEL + "_" + DeviceUtils.getDeviceId2(LoginActivity.this));
                    return params;
                }

                // Volley calls this when building a POST body and form-encodes the returned map.
                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };

        } catch (Exception e) {

        }

        // Same policy as the version check: 10 s first, then one retry at 20 s.
        request.setRetryPolicy(
                new DefaultRetryPolicy(10000,
                        1,
                        1.0F)
        );

        requestQueue.add(request);
    }

    /**
     * The first press shows an exit hint and starts a 2000 ms window. A second press inside it
     * sends the user to the home screen instead of finishing the activity. For example, presses at
     * 0 and 1500 ms go home, while a press at 2500 ms shows the hint again.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            exitApp = true;
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }

    /**
     * Loads the preferences that login and checkAppUpdate read, binds the views, stops push until
     * a successful login, and runs the update check only for "prod".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // These three values must be read before any request is built, because both request
        // methods concatenate or switch on them.
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        serviceType = PrefsUtil.getString(this, "ServerAddress", "service_type");
        serviceInput = PrefsUtil.getString(this, "ServerAddress", "service_input");

        Calendar.getInstance().getTimeInMillis();
        TimeZone timeZone = TimeZone.getDefault();
        LogUtils.logInfo("LoginActivity", "TimeZone   " + timeZone.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + timeZone.getID());

        // Stored in a static field that the login response reads later.
        pushStopSetting = PrefsUtil.getString(this, "message_setting", "isPushStop");
        loginBackground = (LinearLayout) findViewById(R.id.login_bg);
        userNameEdit = (EditText) findViewById(R.id.user_name);
        touristText = (TextView) findViewById(R.id.tv_tourist);
        context = this;
        // Push stays stopped while the user is logged out, and the login success path decides
        // whether it resumes.
        if (!JPushInterface.isPushStopped(this)) {
            JPushInterface.stopPush(this);
        }
        passwordEdit = (EditText) findViewById(R.id.pwd);
        loginButton = (Button) findViewById(R.id.login_btn);
        registerText = (TextView) findViewById(R.id.new_user);
        forgetText = (TextView) findViewById(R.id.forget);

        homeLayout = (LinearLayout) findViewById(R.id.home_wd);

        touristText.setOnClickListener(new RouteClickListener());
        registerText.setOnClickListener(new RouteClickListener());
        forgetText.setOnClickListener(new RouteClickListener());
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The check uses untrimmed text, so a password of spaces passes here but is sent
                // as an empty string.
                if (!userNameEdit.getText().toString().equals("")
                        && !passwordEdit.getText().toString().equals("")) {
                    // Code 2 is matched in onPermissionGranted, which starts the actual login.
                    requestPermission(new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                } else {
                    ToastDialog.show3(LoginActivity.this, "提示", "账号密码不能为空！");
                }
            }
        });

        // four quick taps open the server selection screen
        homeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // uptimeMillis is unaffected by wall-clock changes, so resetting the time cannot
                // fake a quick tap.
                long nowClickTime = SystemClock.uptimeMillis();
                long timeDuration = nowClickTime - lastClickTime;
                lastClickTime = nowClickTime;

                // The first tap of a chain only resets the count, so five taps each under 600 ms
                // apart are needed. For example, taps at 0, 300, 600, 900 and 1200 ms give counts
                // 0, 1, 2, 3 and 4, and the fifth opens the screen. Further quick taps push the
                // count past 4 and do not reopen it until a pause resets it.
                if (timeDuration < 600) {
                    ++clickCount;
                    if (4 == clickCount) {
                        try {
                            Intent intent = new Intent(LoginActivity.this,
                                    AlterServerActivity.class);
                            startActivity(intent);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    clickCount = 0;
                }
            }
        });

        // Only "prod" checks for a newer version; every other value, including unknown ones, skips
        // it.
        switch (this.serviceType) {
            case "prod":
                checkAppUpdate();
                break;

            case "dev":
            case "test":
            case "input":
            default:
                break;
        }
    }


    /**
     * Only calls the superclass; this class adds no start-time work.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Only calls the superclass; this class adds no stop-time work.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
