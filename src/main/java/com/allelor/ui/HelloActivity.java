/*
 * Splash screen that signs the user in automatically with the phone number and password saved in
 * preferences, then routes to a home screen. onCreate loads the saved credentials, stops JPush and
 * chooses the server URL and service type, writing defaults on first launch. The prod type checks
 * the latest app version first, while dev, test and input log in directly. A successful login is
 * flattened into the userInfo map and saved to the "user" preferences. Push may then resume, and a
 * JPush alias is set from the service type and user id. Every path ends in a 3-second
 * java.util.Timer that opens the next activity and finishes this one.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.allelor.Model.User;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.AppVersion;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ServiceUtils;
import com.allelor.ui.owner.OwnerMainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desription: 启动首页
 */
public class HelloActivity extends Activity{
    /**
     * The user name, password and type below are loaded from the "user" preferences in onCreate.
     * Routing later uses this saved userType, not the type found in the login reply.
     */
    private String userName;
    private String userPwd;
    private String userType;
    private RequestQueue requestQueue;
    private StringRequest request;
    /**
     * Set when the login request is built; the JPush stop and resume checks use it.
     */
    private Context context;
    /**
     * Holds the default server settings written on first launch.
     */
    private Map<String,Object> settings;
    /**
     * The parsed user object and its vehicle object are kept as fields so the delayed timer task
     * can still read them.
     */
    JSONObject userJson;
    JSONObject vehicleJson;
    private int localVersion;
    private String serverUrl;
    private String serviceInput;
    /**
     * Decides which request starts in onCreate and how the push alias is prefixed.
     */
    private String serviceType;
    private String token;
    /**
     * Saved push preference as text; the empty string is treated as "no choice saved".
     */
    private static String pushStopSetting;
    /**
     * Flat map of profile values saved to the "user" preferences, which other screens can read
     * back by key.
     */
    HashMap<String,Object> userInfo;
    /**
     * Empty means no server address has been configured yet, so onCreate writes defaults.
     */
    private String isAlter;

    //登录请求
    private void requestLogin() {
        try {
            String url = serverUrl + ApiUrls.signIn;
            // Stored for the JPush calls inside the response handler.
            context = this;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                public void handleResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        // Only code 200 counts as a login; any other code leads to LoginActivity
                        // after the delay.
                        if(code == 200) {
                            String userStr = jsonObject.getString("user");
                            Gson gson = new Gson();
                            // The user text is parsed twice: by Gson into User for typed getters,
                            // and by org.json into userJson for fields read as raw strings.
                            User user = gson.fromJson(userStr, User.class);
                            userJson = new JSONObject(userStr);
                            String token = jsonObject.getString("token");
                            String user_type = userJson.getString("user_type");
                            // vehicle_data must itself be JSON object text; if the JSONObject
                            // constructor rejects it, the JSONException branch sends the user to
                            // LoginActivity.
                            String vehicle_data = userJson.getString("vehicle_data");
                            String pictureStr = userJson.getString("picture_data");
                            vehicleJson = new JSONObject(vehicle_data);
                            userInfo = new HashMap<String, Object>();
                            userInfo.put("token", token);
                            // The saved credentials are written back unchanged so the next launch
                            // can sign in the same way.
                            userInfo.put("user_name", userName);
                            userInfo.put("user_pwd", userPwd);
                            userInfo.put("user_type", user_type);
                            userInfo.put("name", userJson.getString("name"));
                            userInfo.put("user_id", userJson.getString("id"));
                            userInfo.put("title", user.getTitle());
                            userInfo.put("street", user.getStreet());
                            userInfo.put("user_mobile", userJson.getString("mobile"));
                            userInfo.put("user_id_card", userJson.getString("id_card"));
                            userInfo.put("company", userJson.getString("company"));
                            userInfo.put("email", user.getEmail());
                            userInfo.put("fax", user.getFax());
                            userInfo.put("zip", user.getZip());
                            userInfo.put("province", user.getProvince());
                            userInfo.put("city", user.getCity());
                            userInfo.put("county", user.getCounty());
                            userInfo.put("town", user.getTown());
                            userInfo.put("account_id", user.getAccount_id());
                            userInfo.put("vehicle_id", userJson.getString("vehicle_id"));
                            userInfo.put("user_points", user.getPoints());
                            userInfo.put("telephone", user.getTelephone());
                            userInfo.put("audit", user.getAudit());
                            userInfo.put("pay_ways", userJson.getString("pay_ways").toString());
                            userInfo.put("account_pay_way", userJson.getString("account_pay_way").toString());
                            userInfo.put("admin_audit", user.isAdmin_audit());
                            userInfo.put("bank_account_enbale", user.isBank_account_enbale());
                            // For example, a saved "false" resumes push and "true" keeps it
                            // stopped. An empty setting also resumes push, and parseBoolean treats
                            // any text other than "true" (any case) as false, so that resumes it
                            // too.
                            if(!pushStopSetting.equals("")) {
                                try {
                                    boolean isPushStop = Boolean.parseBoolean(pushStopSetting);
                                    if(!isPushStop) {
                                        if(JPushInterface.isPushStopped(context)) {
                                            JPushInterface.resumePush(context);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                if(JPushInterface.isPushStopped(context)) {
                                    JPushInterface.resumePush(context);
                                }
                            }
                            // The alias stays empty for any service type outside the listed cases.
                            String alias = "";
                        // "input" prefixes the user id with the custom serviceInput, so a prefix
                        // "abc" and id 42 give "abc_42". The other three prefix it with the type
                        // itself, as in "prod_42".
                        switch(serviceType) {
                            case "input":
                                alias = serviceInput + "_" + userJson.getString("id");
                                break;
                            case "dev" :
                            case "test":
                            case "prod" :
                                alias = serviceType + "_" + userJson.getString("id");
                                break;
                        }
                            JPushInterface.setAlias(HelloActivity.this,alias, new TagAliasCallback(){
                                @Override
                                public void gotResult(int code, String alias, Set<String> tags) {
                                    // Both branches only log the result code; nothing else depends
                                    // on whether the alias was set.
                                    switch(code){
                                        case 0:
                                            LogUtils.logInfo("HelloActivity", "setAlias result=" + code);
                                            break;
                                        default:
                                            LogUtils.logInfo("HelloActivity", "setAlias result=" + code);
                                            break;
                                    }
                                }
                            });
                            // The task runs on the Timer's own background thread after 3000 ms.
                            // The userInfo save after this schedule call therefore runs first.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling inside the task stops the Timer thread after this
                                    // single run.
                                    timer.cancel();
                                    // An empty saved type and any unrecognised type both open
                                    // MainActivity; only "Owner" and "Driver" get special
                                    // handling.
                                    if(userType.equals("")) {
                                        Intent intent = new Intent(HelloActivity.this, MainActivity.class);
                                        startActivity(intent);
                                    } else if(userType.equals("Driver") || userType.equals("Owner")) {
                                        if(userType.equals("Owner")) {
                                            Intent intent = new Intent(HelloActivity.this, OwnerMainActivity.class);
                                            startActivity(intent);
                                        } else if(userType.equals("Driver")) {
                                            try {
                                                String vehicleId = userJson.getString("vehicle_id");
                                                // Compared with the text "null" because org.json's
                                                // getString turns a JSON null into that string.
                                                if(!vehicleId.equals("null")) {
                                                    // "{}" means the reply had an empty vehicle object,
                                                    // so no vehicle fields are added.
                                                    if(!vehicleJson.toString().equals("{}")){
                                                        userInfo.put("vehicle_name", vehicleJson.getString("name"));
                                                        userInfo.put("vehicle_weight", vehicleJson.getString("weight"));
                                                        userInfo.put("vehicle_plate", vehicleJson.getString("plate"));
                                                        userInfo.put("category", vehicleJson.getString("category"));
                                                        userInfo.put("vehicle_type_id", vehicleJson.getString("vehicle_type_id"));
                                                        userInfo.put("vehicle_category_id", vehicleJson.getString("vehicle_category_id"));
                                                        userInfo.put("cube", vehicleJson.getString("cube"));
                                                        userInfo.put("vehicle_engine_number", user.getVehicle_data().getVehicle_engine_number());
                                                        userInfo.put("vehicle_production_on", user.getVehicle_data().getVehicle_production_on());
                                                        userInfo.put("vehicle_station", user.getVehicle_data().getVehicle_station());
                                                        userInfo.put("vehicle_score", user.getVehicle_data().getVehicle_score());
                                                        userInfo.put("vehicle_finished_count", user.getVehicle_data().getVehicle_finished_count());
                                                        // Saves again so the preferences gain the vehicle
                                                        // fields, which the immediate save did not yet
                                                        // include.
                                                        PrefsUtil.putAll(HelloActivity.this, "user", userInfo);
                                                    }
                                                    if(!pictureStr.equals("{}")){
                                                        // Only images the reply actually provides are
                                                        // stored; a null image adds no key.
                                                        if(user.getPicture_data().getImage1()!=null){
                                                            userInfo.put("image1",user.getPicture_data().getImage1());
                                                        }
                                                        if(user.getPicture_data().getImage2()!=null){
                                                            userInfo.put("image2",user.getPicture_data().getImage2());
                                                        }
                                                        if(user.getPicture_data().getImage3()!=null){
                                                            userInfo.put("image3",user.getPicture_data().getImage3());
                                                        }
                                                        if(user.getPicture_data().getImage4()!=null){
                                                            userInfo.put("image4",user.getPicture_data().getImage4());
                                                        }
                                                        if(user.getPicture_data().getImage5()!=null){
                                                            userInfo.put("image5",user.getPicture_data().getImage5());
                                                        }
                                                        if(user.getPicture_data().getImage6()!=null){
                                                            userInfo.put("image6",user.getPicture_data().getImage6());
                                                        }
                                                        if(user.getPicture_data().getImage7()!=null){
                                                            userInfo.put("image7",user.getPicture_data().getImage7());
                                                        }
                                                        PrefsUtil.putAll(HelloActivity.this, "user", userInfo);
                                                    }
                                                }
                                            } catch (JSONException e) {

                                            }
                                            Intent  intent= new Intent(HelloActivity.this, MainActivity.class);
                                            // Reads vehicle_id back from preferences, which by now
                                            // holds the value just saved. A driver with a vehicle
                                            // gets the address service started unless it is
                                            // already running.
                                            if(!PrefsUtil.getString(HelloActivity.this, "user", "vehicle_id").equals("null")) {
                                                boolean isrun = ServiceUtils.isServiceRunning(HelloActivity.this, "com.allelor.service.SubmitAddressService");
                                                LogUtils.logInfo("HelloActivity", " service isrun="+isrun);
                                                if (!isrun) {
                                                    Intent intentService = new Intent();
                                                    intentService.setAction("com.allelor.service.SubmitAddressService");
                                                    // Setting the package limits the intent to this app,
                                                    // which Android requires for a service intent that
                                                    // names only an action.
                                                    intentService.setPackage(getPackageName());
                                                    startService(intentService);
                                                }
                                            }
                                            startActivity(intent);
                                        }
                                    } else {
                                        Intent intent = new Intent(HelloActivity.this, MainActivity.class);
                                        startActivity(intent);
                                    }
                                    // Every branch of the routing reaches this finish, so the
                                    // splash screen never stays on the back stack.
                                    finish();
                                }
                            }, 3000);
                            //保存用户信息
                            PrefsUtil.putAll(HelloActivity.this, "user", userInfo);
                        }else {
                            // A non-200 login reply opens LoginActivity after the same 3-second
                            // delay used on success.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setClass(HelloActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            },3000);
                        }
                    } catch (JSONException e) {
                        // Reached when the reply or a required user field is not valid JSON.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(HelloActivity.this,LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        },3000);
                    }catch (Exception e){
                        // Catches any other failure while reading the reply, so a broken user
                        // record still leads to LoginActivity.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(HelloActivity.this,LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        },3000);
                    }
                }

                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error also waits 3 seconds before opening LoginActivity.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(HelloActivity.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    },3000);
                }
            }){
                protected Map getParams(){
                    return buildParams();
                }
                protected HashMap<String, String> buildParams(){
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The form carries the saved mobile and password, a fixed "Android" source tag
                    // and the installed version name.
                    params.put("mobile", userName);
                    params.put("password", userPwd);
                    params.put("src", "Android");
                    params.put("ver", AppVersion.getVersionName(HelloActivity.this));
                    return params;
                }
            };
        }catch (Exception ex) {

        }
        // Sets a 10-second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    //检查版本, 有新版本时转到登录页
    private void checkAppVersion() {
        try {
            // The integer version code is compared with the server's "no" field below.
            localVersion  = AppVersion.getVersionCode(HelloActivity.this);
            String url = serverUrl + ApiUrls.lastVersion;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            // A plain GET with no parameters or extra headers.
            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                public void handleResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if(code == 200) {
                            // The reply must contain both url and no; a missing key throws and
                            // leads to LoginActivity.
                            String downloadUrl = jsonObject.getString("url");
                            int serverVersion = jsonObject.getInt("no");
                            // For example, a local version of 12 against a server version of 13
                            // opens LoginActivity after 3 seconds. With equal versions,
                            // requestLogin is called at once, and its own 3-second delay applies
                            // afterwards.
                            if(localVersion < serverVersion) {
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Intent  intent = new Intent();
                                        intent.setClass(HelloActivity.this,LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                },3000);
                            } else {
                                requestLogin();
                            }
                        } else {
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Intent  intent = new Intent();
                                    intent.setClass(HelloActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            },3000);
                        }
                    } catch (JSONException e) {
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Intent  intent = new Intent();
                                intent.setClass(HelloActivity.this,LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        },3000);
                        // The error is logged right after the navigation is scheduled, so it does
                        // not hold up the delay.
                        LogUtils.logError("HelloActivity", e.getMessage());
                    }
                }

                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent  intent = new Intent();
                            intent.setClass(HelloActivity.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    },3000);
                }
            }){

                @Override
                public Map<String, String> getHeaders() {
                    // Sends an empty header map.
                    Map<String, String> headers = new HashMap<String, String>();
                    return headers;
                }
            };
        } catch (Exception e) {
        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);
        SysApplication.getInstance().addActivity(this);
        // All user values come from the "user" preferences written by a previous successful login.
        token = PrefsUtil.getString(HelloActivity.this, "user", "token");
        userName = PrefsUtil.getString(HelloActivity.this, "user", "user_name");
        userPwd = PrefsUtil.getString(HelloActivity.this, "user", "user_pwd");
        userType = PrefsUtil.getString(HelloActivity.this, "user", "user_type");
        // Read before any request, so the login handler can decide whether to resume push.
        pushStopSetting =PrefsUtil.getString(HelloActivity.this, "message_setting", "isPushStop");
        settings = new HashMap<>();
        isAlter = PrefsUtil.getString(HelloActivity.this, "ServerAddress", "isAlter");
        // Push is stopped at startup, and only a successful login may resume it.
        if(!JPushInterface.isPushStopped(this)){
            JPushInterface.stopPush(this);
        }
        // On first launch the default production address and "prod" type are saved to the
        // "ServerAddress" preferences for later screens.
        if(isAlter.equals("")) {
            settings.put("server_url", "https://www.app-server.example");
            serverUrl = "https://www.app-server.example";
            settings.put("service_type", "prod");
            serviceType = "prod";
            PrefsUtil.putAll(HelloActivity.this, "ServerAddress", settings);
        } else {
            serviceType = PrefsUtil.getString(HelloActivity.this, "ServerAddress", "service_type");
            serverUrl = PrefsUtil.getString(HelloActivity.this, "ServerAddress", "server_url");
            // serviceInput is only loaded here, because it matters only for the "input" type,
            // which is only set through saved settings.
            serviceInput = PrefsUtil.getString(HelloActivity.this, "ServerAddress", "service_input");
        }
        // "prod" checks the app version before logging in, while "dev", "test" and "input" log in
        // directly. Any other value starts no request, so the splash screen stays on.
        switch(serviceType) {
            case "dev":
                requestLogin();
                break;
            case "prod":
                checkAppVersion();
                break;
            case "test":
                requestLogin();
                break;
            case "input":
                requestLogin();
                break;
        }
    }
}
