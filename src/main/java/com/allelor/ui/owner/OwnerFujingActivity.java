/*
 * Shows a map centred on the device's cached location and marks nearby vehicles fetched from the
 * server. onCreate forwards creation to the MapView, reads the server address and token, and lets
 * initView get the AMap and turn on its my-location layer. It then asks for coarse location with
 * request code 2. When that is granted, onPermissionGranted reads the coordinates cached on
 * MyApplication, moves the camera there at zoom 14 and calls requestNearbyVehicles, whose response
 * adds one marker per vehicle. An empty cached longitude instead opens a dialog whose callback,
 * skip, closes the activity.
 */
package com.allelor.ui.owner;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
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
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.MPermissionsActivity;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OwnerFujingActivity extends MPermissionsActivity implements SkipCallback{
    private ImageView backView;
    private String token;
    private String serverUrl;
    private LoadingDialog loadingDialog;
    private Context context;
    private RequestQueue requestQueue;
    private StringRequest vehicleRequest;
    private AMap aMap;
    private MapView mapView = null;
    private String longitude;
    private String latitude;
    private boolean locateOnStart = true;

    /**
     * Dispatches on the clicked view's id, so the one listener could serve several views; only the
     * back image does anything, closing the activity.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    OwnerFujingActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void initView() {
        backView = (ImageView)findViewById(R.id.back);
        backView.setOnClickListener(backClickListener);

        // The null guard makes getMap and the location setup run once per instance. mapView must
        // already be assigned in onCreate before this runs.
        if (aMap == null) {
            aMap = mapView.getMap();
            enableMyLocation();
        }
    }

    //请求附近司机
    private void requestNearbyVehicles(double longitude,double latitude){
        try {
            String url;
            // Decoded once per request and reused as the icon for every marker added in the loop
            // below.
            final Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.mipmap.state_ys_pre);
            // A new dialog is made on every call and the field keeps only the latest, which the
            // callbacks and onDestroy dismiss.
            loadingDialog = new LoadingDialog(OwnerFujingActivity.this, R.style.customDialog);
            loadingDialog.show();
            // quantity is fixed at 10, x carries longitude and y latitude. For example, longitude
            // 116.4 and latitude 39.9 append "?quantity=10&x=116.4&y=39.9" to the endpoint.
            url = serverUrl + ApiUrls.nearbyVehicles + "?" + "quantity=" + Integer.toString(10) + "&x=" + longitude + "&y=" + latitude;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            vehicleRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        Gson gson = new Gson();
                        final JSONObject jsonObject = new JSONObject(response);
                        int err_code = jsonObject.getInt("code");
                        String err_msg = jsonObject.getString("msg");
                        // Only code 200 counts as success; any other code shows the server's msg
                        // text.
                        if (err_code == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("vehicles");
                            if (jsonArray.length() != 0){
                                for (int i = 0; i < jsonArray.length();i++ ) {
                                    JSONObject jsonObject1 = (JSONObject) jsonArray.getJSONObject(i);
                                    double lon = jsonObject1.getDouble("last_x");
                                    double lat = jsonObject1.getDouble("last_y");
                                    // LatLng takes latitude first, so last_y goes first and last_x
                                    // second, matching x as longitude in the query.
                                    LatLng latLng = new LatLng(lat, lon);
                                    String driver_name = jsonObject1.getString("driver_name");
                                    String driver_mobile = jsonObject1.getString("driver_mobile");
                                    // Each vehicle becomes a centre-anchored marker titled with
                                    // the driver name, with the mobile number as snippet. Markers
                                    // are only added, never cleared.
                                    aMap.addMarker(new MarkerOptions()
                                            .anchor(0.5f, 0.5f)
                                            .position(latLng)
                                            .title(driver_name)
                                            .icon(BitmapDescriptorFactory.fromBitmap(bmp2))
                                            .snippet(driver_mobile)
                                            .draggable(true));
                                }
                            }else {
                                // A successful reply with an empty vehicles array shows a prompt
                                // instead of markers.
                                ToastDialog.show3(OwnerFujingActivity.this, "提示", "附近没有司机");
                            }
                            loadingDialog.dismiss();
                        } else {
                            loadingDialog.dismiss();
                            ToastDialog.show3(OwnerFujingActivity.this, "提示", err_msg);
                        }
                    } catch (Exception e) {
                        // A missing key or wrong type in the JSON lands here and gets the generic
                        // failure prompt.
                        ToastDialog.show3(OwnerFujingActivity.this.context, "提示", "网络异常访问失败！");
                        loadingDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Dismissed before the type checks, so the dialog closes even for an error
                    // type not matched below.
                    loadingDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                    }
                    // NoConnectionError is a subclass of NetworkError in Volley, so it must be
                    // tested before NetworkError to get its own message.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(OwnerFujingActivity.this.context, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(OwnerFujingActivity.this.context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(OwnerFujingActivity.this.context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(OwnerFujingActivity.this.context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(OwnerFujingActivity.this.context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(OwnerFujingActivity.this.context, "提示", "网络异常访问失败");
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The stored token is sent as the whole Authorization value.
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        }catch (Exception e){
        }
        // 10 s first timeout, one retry, multiplier 1.0. Volley grows the timeout by timeout ×
        // multiplier, so the retry waits 20 s.
        vehicleRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // The queue comes from the application object, so it outlives this activity.
        requestQueue.add(vehicleRequest);
    }

    //配置amap
    private void enableMyLocation() {
        // Shows the map's own locate button and device dot; the vehicle query uses the coordinates
        // cached on MyApplication instead.
        UiSettings settings = aMap.getUiSettings();
        settings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);

    }

    //获取使用权限回调
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Only request code 2, the one passed in onCreate, is handled here.
        switch (requestCode) {
            case 2:
                LogUtils.logInfo("OwnerFujingActivity","fujing local code="+MyApplication.getInstance().locationErrorCode);
                // Coordinates are read as strings at grant time from the application object, not
                // from the map's location layer.
                longitude = MyApplication.getInstance().longitude;
                latitude = MyApplication.getInstance().latitude;

                // Only longitude is checked. The dialog gets this activity as its SkipCallback, so
                // dismissing it calls skip and finishes the screen.
                if (longitude.equals("")) {
                    ToastDialog.show2(OwnerFujingActivity.this, "提示", "定位失败,请重试", this);
                    break;
                }

                double lon = Double.parseDouble(longitude);
                double lat = Double.parseDouble(latitude);

                aMap.getCameraPosition();
                // Moves to the cached position at zoom level 14.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(lat, lon),
                        14));
                aMap.moveCamera(cameraUpdate);

                // Arguments are passed longitude first, matching the method's parameter order.
                requestNearbyVehicles(lon,lat);
                break;
        }
    }

    //提示框返回
    @Override
    public void skip(){
        // Called back by the location-failed dialog opened in onPermissionGranted.
        OwnerFujingActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_fujing);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView needs this call with the saved state before use. initView, which calls
        // getMap, must run after it.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        // Both values are read before any request is built, because the URL and the Authorization
        // header use them.
        serverUrl = PrefsUtil.getString(OwnerFujingActivity.this,"ServerAddress","server_url");
        token = PrefsUtil.getString(OwnerFujingActivity.this,"user" ,"token");
        context = this;
        initView();
        //判断GPS定位权限是否启用
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        // Request code 2 is what routes the grant to the branch in onPermissionGranted.
        requestPermission(permissions,2);
    }

    @Override
    protected void onDestroy() {
        // A cancelled Volley request has its listener skipped, so a late reply cannot touch the
        // finished activity or its dialog.
        if (vehicleRequest != null) {
            vehicleRequest.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The MapView needs each activity lifecycle call forwarded to it, here and in onResume,
        // onSaveInstanceState and onDestroy.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map keep its own state across recreation; onCreate passes the same bundle back
        // to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
}
