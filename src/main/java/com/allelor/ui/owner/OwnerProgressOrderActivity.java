/*
 * Shows one in-progress waybill to the goods owner: a map with the start and end points and a
 * driving route, a five-stage progress timeline, the cargo and payment details, and actions to
 * call the driver, view the receipt and confirm receipt. onCreate reads the token and server
 * address from preferences, then calls initViews, loadWaybillDetails and addMarkers in that order.
 * initViews takes the Waybill passed in the intent and builds the route end points.
 * loadWaybillDetails fetches a fresh copy; its success path replaces the waybill field and calls
 * bindWaybill, which copies status and timestamps into fields that updateStageViews reads. Receipt
 * confirmation is posted to the server's confirm_receive endpoint from the onComplete and
 * onItemSelected callbacks.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Waybill;
import com.allelor.Model.WaybillProducts;
import com.allelor.R;
import com.allelor.callback.ItemSelectCallback;
import com.allelor.callback.CompleteCallback;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.map.MapUtils;
import com.allelor.util.map.RouteDrawer;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;
import com.allelor.widget.MakePhoneDialog;
import com.allelor.widget.SpotReceiveConfirmDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drive-route listener and implements the three callback interfaces, and passes
 * itself to SpotReceiveConfirmDialog and to ToastDialog.show2, so results from those come back
 * into onComplete, onItemSelected and skip below.
 */
public class OwnerProgressOrderActivity extends Activity implements RouteSearch.OnRouteSearchListener, ItemSelectCallback,CompleteCallback,SkipCallback {
    /**
     * The AMap MapView gets each lifecycle call forwarded from the activity (onCreate, onResume,
     * onPause, onSaveInstanceState, onDestroy); dropping one of these forwards would break the
     * map's own lifecycle handling.
     */
    private MapView mapView = null;
    private AMap aMap;
    private ProgressDialog progressDialog = null;
    private LinearLayout viewReceiptLayout,contactLayout;
    /**
     * Created in bindWaybill, and updateStageViews formats with it, so updateStageViews has to run
     * after bindWaybill has set it.
     */
    SimpleDateFormat dateFormat;
    /**
     * Status code and Unix timestamps in seconds, copied from the waybill in bindWaybill; a
     * timestamp of 0 is treated as "not reached" and its stage time label is left unset.
     */
    private int status,decidedAt,arrivalAt,createdAt,leaveAt,loadingAt,confirmAt;
    /**
     * Vehicle's last reported position as text; Y is used as latitude and X as longitude wherever
     * the pair is turned into a point.
     */
    private String vehicleLastX,vehicleLastY;
    private TextView callDriverButton,pickupModeText,receiveButton,fromAddressText,toAddressText,receiptButton,
            weightText,driverNameText,plateText,stage1Text,stage2Text,stage3Text,stage4Text,stage5Text,timeLimitText,
            stage1TimeText,stage2TimeText,stage3TimeText,stage4TimeText,stage5TimeText,goodsNameText,orderIdText,remarkText;
    private TextView loadingTimeText,vehicleTypeText,receiverPhoneText,orderDateText,trackingText,toNameText,payWayText;
    private TextView reserveCountText,cargoTypeText,priceText,sizeText,packageNumText,customNumText,customNumTitle;
    private ImageView stage1Icon,stage2Icon,stage3Icon,stage4Icon,stage5Icon,backView,stateView;
    private View mapTopView;
    private RelativeLayout statusLayout;
    /**
     * True while the map fills the whole display; the map click listener flips it and uses it to
     * choose between expanding and restoring.
     */
    private boolean mapFullScreen = false;
    private LinearLayout.LayoutParams mapLayoutParams;
    /**
     * Map size as laid out in XML, captured in initViews so that leaving full screen can put it
     * back exactly.
     */
    private int savedMapWidth,savedMapHeight;
    private LinearLayout contentLayout;
    /**
     * token and serverUrl come from preferences in onCreate and feed the Authorization header and
     * request URLs; userType comes from the intent's "type" extra and decides where back
     * navigation goes.
     */
    private String token,serverUrl,bankAccountEnable,userType;
    private Context context;
    /**
     * Starts as the Serializable passed in the intent and is replaced by the server's copy on each
     * successful load, so later reads (ids, pay way, phone) see the newest data.
     */
    private Waybill waybill;
    private RequestQueue requestQueue;
    /**
     * Shared by all three request methods; each builds a new request into this field, then sets
     * its retry policy and queues it.
     */
    private StringRequest stringRequest;
    private LoadingDialog loadingDialog;
    Bundle extras;
    private ScrollView scrollView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * One listener for the back arrow, the call-driver button, the two receipt views and the
     * receive button, told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.back:
                    // Only when the "type" extra equals "reveiver" does going back open
                    // OwnerMenuActivity on its "progress" tab first; in every case this screen
                    // then finishes. onKeyDown repeats the same logic for the hardware back key.
                    if(userType.equals("reveiver")){
                        Intent intent =new Intent(OwnerProgressOrderActivity.this,OwnerMenuActivity.class);
                        intent.putExtra("type","progress");
                        startActivity(intent);
                    }
                    finish();
                    break;
                // Opens the receipt screen with the current waybill object and a fixed user_type
                // of "owner".
                case R.id.huidan:{
                    Intent intent =new Intent(OwnerProgressOrderActivity.this,CheckReceiptActivity.class);
                    intent.putExtra("waybill",waybill);
                    intent.putExtra("user_type", "owner");
                    startActivity(intent);
                    break;
                }
                case R.id.posundan_sub: {
                    // An empty driver mobile means no driver is assigned yet, so a notice is shown
                    // instead of the dial dialog.
                    if(waybill.getDriver_mobile().equals("")){
                        ToastDialog.show3(OwnerProgressOrderActivity.this,"提示","承运商还未指派司机");
                    }else{
                        new MakePhoneDialog(OwnerProgressOrderActivity.this, R.style.customDialog,waybill.getDriver_mobile()).show();
                    }
                    break;
                }
                case R.id.tv_qdsh:{
                    // Confirm-receive dialog shown full width at the bottom
                    SpotReceiveConfirmDialog dialog = new SpotReceiveConfirmDialog(OwnerProgressOrderActivity.this,R.style.DialogTheme,waybill,OwnerProgressOrderActivity.this);
                    // The window is adjusted before show(): bottom gravity, zero decor padding and
                    // MATCH_PARENT width make the sheet span edge to edge at the bottom, with the
                    // height fitting its content.
                    Window win = dialog.getWindow();
                    win.setGravity(Gravity.BOTTOM);
                    win.setWindowAnimations(R.style.dialogStyle);
                    win.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = win.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    win.setAttributes(lp);
                    dialog.show();
                    break;
                }
            }
        }
    };

    /**
     * Filled from tracking entries in loadWaybillDetails (tracking status 1 for start, 3 for end)
     * and shown inside the stage 2 and stage 4 labels; they stay empty until the first successful
     * load.
     */
    private String startAddress = "",endAddress="";
    /**
     * Pull to refresh reloads the waybill from the server; the spinner is stopped in the success
     * and error paths of that request.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          loadWaybillDetails();
        }
    };

    /**
     * Needs mapView assigned in onCreate first; it wires up the views, reads the intent extras and
     * builds startPoint and endPoint, which addMarkers and calculateRoute later use.
     */
    private void initViews() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // On any touch on the map, the ScrollView is told not to intercept, so dragging the map
        // pans it instead of scrolling the page.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
        extras = getIntent().getExtras();
        // Defaults to an empty string, so the equals checks on back navigation see a non-null
        // value even when the extra is absent.
        userType = extras.getString("type","");
        // Pull-to-refresh is hooked up here; the spinner is stopped by the load callbacks rather
        // than by this listener.
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.red2);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setSize(SwipeRefreshLayout.DEFAULT);
        backView = (ImageView)findViewById(R.id.back);
        payWayText=(TextView)findViewById(R.id.tv_pay_way);
        stateView = (ImageView)findViewById(R.id.state);
        contentLayout = (LinearLayout)findViewById(R.id.ly_content);
        loadingTimeText =(TextView)findViewById(R.id.tv_zcrq);
        packageNumText = (TextView)findViewById(R.id.tv_package_num);
        orderDateText =(TextView)findViewById(R.id.tv_xdrq);
        reserveCountText =(TextView)findViewById(R.id.tv_qdrs) ;
        toNameText = (TextView)findViewById(R.id.tv_to_name);
        fromAddressText =(TextView)findViewById(R.id.tv_qd);
        receiptButton = (TextView)findViewById(R.id.huidan);
        goodsNameText = (TextView)findViewById(R.id.tv_goods_name);
        timeLimitText = (TextView)findViewById(R.id.tv_time);
        toAddressText =(TextView)findViewById(R.id.tv_zd);
        remarkText = (TextView)findViewById(R.id.tv_bz);
        customNumTitle =(TextView) findViewById(R.id.tv_custom_num_title);
        customNumText =(TextView) findViewById(R.id.tv_custom_num);
        orderIdText = (TextView)findViewById(R.id.tv_order_id);
        driverNameText =(TextView)findViewById(R.id.driver_name);
        plateText = (TextView)findViewById(R.id.plate);
        trackingText = (TextView)findViewById(R.id.tv_huokuang);
        mapTopView =(View)findViewById(R.id.maptopview);
        pickupModeText = (TextView)findViewById(R.id.tv_tihuofangshi);
        stage1Icon =(ImageView)findViewById(R.id.iv_ycj);
        stage4Icon =(ImageView)findViewById(R.id.iv_shd);
        stage3Icon =(ImageView)findViewById(R.id.iv_ztz);
        stage2Icon =(ImageView)findViewById(R.id.iv_fhd);
        stage5Icon =(ImageView)findViewById(R.id.iv_ywc);
        stage1TimeText =(TextView)findViewById(R.id.tv_ycj_time);
        stage2TimeText =(TextView)findViewById(R.id.tv_fhd_time);
        stage3TimeText =(TextView)findViewById(R.id.tv_ztz_time);
        stage4TimeText =(TextView)findViewById(R.id.tv_shd_time);
        stage5TimeText =(TextView)findViewById(R.id.tv_ywc_time);
        stage2Text =(TextView)findViewById(R.id.tv_fhd);
        stage3Text =(TextView)findViewById(R.id.tv_ztz);
        stage4Text =(TextView)findViewById(R.id.tv_shd);
        stage1Text =(TextView)findViewById(R.id.text1);
        stage5Text =(TextView)findViewById(R.id.text2);
        priceText =(TextView)findViewById(R.id.tv_hwjg);
        cargoTypeText=(TextView)findViewById(R.id.tv_hwzl);
        weightText =(TextView)findViewById(R.id.tv_weight);
        sizeText =(TextView)findViewById(R.id.tv_size);
        vehicleTypeText =(TextView)findViewById(R.id.tv_xycx);
        receiverPhoneText =(TextView)findViewById(R.id.tv_shdh);
        receiveButton =(TextView)findViewById(R.id.tv_qdsh);
        viewReceiptLayout =(LinearLayout)findViewById(R.id.ly_ckhd);
        contactLayout =(LinearLayout)findViewById(R.id.ly_lxsj);
        statusLayout = (RelativeLayout)findViewById(R.id.rl_status);
        // The same LayoutParams object is mutated and reapplied on each toggle; the original width
        // and height are saved first so they can be restored.
        mapLayoutParams = (LinearLayout.LayoutParams)mapView.getLayoutParams();
        savedMapHeight = mapLayoutParams.height;
        savedMapWidth = mapLayoutParams.width;
        backView.setOnClickListener(clickListener);
        contactLayout.setOnClickListener(clickListener);
        viewReceiptLayout.setOnClickListener(clickListener);
        receiveButton.setOnClickListener(clickListener);
        receiptButton.setOnClickListener(clickListener);
        // Each tap on the map toggles between the normal layout and a full-screen map.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Leaving full screen: the status bar area, the strip above the map and the detail
                // content reappear, and the saved size is reapplied.
                if (mapFullScreen) {
                    statusLayout.setVisibility(View.VISIBLE);
                    mapTopView.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    mapLayoutParams.height = savedMapHeight;
                    mapLayoutParams.width = savedMapWidth;
                    mapView.setLayoutParams(mapLayoutParams);
                    mapFullScreen = false;
                } else {
                    // Entering full screen: everything but the map is hidden, and the map is sized
                    // to the full display width and height reported by the window manager.
                    statusLayout.setVisibility(View.GONE);
                    mapTopView.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    WindowManager wm = getWindowManager();
                    int height = wm.getDefaultDisplay().getHeight();
                    mapLayoutParams.height = height;
                    mapLayoutParams.width = wm.getDefaultDisplay().getWidth();
                    mapView.setLayoutParams(mapLayoutParams);
                    mapFullScreen = true;
                }
            }
        });
        // The intent must carry the waybill; its coordinate strings become the route ends with Y
        // as latitude, for example Y "31.2" and X "121.4" give LatLonPoint(31.2, 121.4).
        waybill =(Waybill) extras.getSerializable("waybill");
        startPoint = new LatLonPoint(Double.parseDouble(waybill.getY()), Double.parseDouble(waybill.getX()));
        endPoint = new LatLonPoint(Double.parseDouble(waybill.getTo_y()), Double.parseDouble(waybill.getTo_x()));
    }
    private LatLonPoint startPoint,endPoint;
    /**
     * List position of this waybill on the calling screen, -1 when not supplied; skip() hands it
     * back to the caller.
     */
    private int position;
    /**
     * Its only caller is the success path of loadWaybillDetails, so the details, badge and
     * timeline are filled only once the server copy has arrived and replaced the waybill field.
     */
    private void bindWaybill() {
        status = waybill.getStatus();
        position = extras.getInt("position", -1);
        userType = extras.getString("type","");
        decidedAt = waybill.getDecided_at();
        leaveAt = waybill.getLeave_at();
        createdAt = waybill.getCreated_at();
        arrivalAt =waybill.getArrival_at();
        confirmAt = waybill.getConfirm_at();
        loadingAt = waybill.getLoading_at();
        vehicleLastX = waybill.getVehicle_last_x();
        vehicleLastY =  waybill.getVehicle_last_y();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int loadingTimeInt = waybill.getLoading_at();
        int orderTimeInt = waybill.getCreated_at();
        // The seconds are multiplied by 1000L so the math is done in long; in int, 1500000000 *
        // 1000 would overflow and give a wrong date.
        String loadingDateString = dateFormat.format(new Date(loadingTimeInt * 1000L));
        String orderDateString = dateFormat.format(new Date(orderTimeInt * 1000L));
        // Full origin address built by joining province, city, county, town and street with no
        // separators; the destination line below uses the to_ fields the same way.
        String formatAddress1 = waybill.getProvince().toString()+waybill.getCity().toString()+waybill.getCounty().toString()+waybill.getTown().toString()+waybill.getStreet().toString();
        String formatAddress2 = waybill.getTo_province().toString()+waybill.getTo_city().toString()+waybill.getTo_county().toString()+waybill.getTo_town().toString()+waybill.getTo_street().toString();
        // A zero timestamp leaves the label as it was instead of showing the formatted epoch.
        if(loadingTimeInt != 0){
            loadingTimeText.setText(loadingDateString);
        }
        if(orderTimeInt != 0){
            orderDateText.setText(orderDateString);
        }
        fromAddressText.setText(formatAddress1);
        toAddressText.setText(formatAddress2);
        // Price is shown with two decimals followed by the currency unit, and a suffix that
        // depends on isPayed().
        if(waybill.isPayed()){
            priceText.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price())+"元(已支付)");
        }else{
            priceText.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price())+"元(未支付)");
        }
        // Weight is formatted with FormatUtils.formatFee from its string form and then given the
        // ton unit.
        weightText.setText(FormatUtils.formatFee(waybill.getWeight()+"")+"吨");
        sizeText.setText(waybill.getCube()+"立方米");
        receiverPhoneText.setText(waybill.getTo_mobile().toString());
        remarkText.setText(waybill.getRemark().toString());
        cargoTypeText.setText(waybill.getProduct_type_name());
        driverNameText.setText(waybill.getDriver_name2());
        plateText.setText(waybill.getLicense_plate());
        orderIdText.setText(waybill.getId()+"");
        reserveCountText.setText(waybill.getReserve_count()+"人");
        goodsNameText.setText(waybill.getProduct_description());
        timeLimitText.setText(waybill.getTime_limit()+"天");
        vehicleTypeText.setText(waybill.getVehicle_category_name());
        packageNumText.setText(waybill.getPackage_num()+"件");
        toNameText.setText(waybill.getTo_name());
        // Weight at or above 15000 selects the first pickup-mode text and anything below selects
        // the second, for example 15000 gives the first and 14999 the second.
        if(waybill.getWeight() >= 15000){
            pickupModeText.setText("上门提货");
        }else if(waybill.getWeight() < 15000){
            pickupModeText.setText("送货至承运商处");
        }
        // Picks the status badge: 35101 or 35001, then values strictly between 35101 and 39998,
        // then exactly 39998, then 22500; any other status leaves the badge unchanged.
        if(status == 35101 || status == 35001) {
            stateView.setBackgroundResource(R.mipmap.state_chengj);
        }else if(status > 35101 && waybill.getStatus()<39998){
            stateView.setBackgroundResource(R.mipmap.state_yuns);
        }else if(status == 39998) {
            stateView.setBackgroundResource(R.mipmap.state_wanc);
        }else if(status == 22500){
            stateView.setBackgroundResource(R.mipmap.state_qux);
        }
        // The geocoder and its listener have to exist before updateStageViews runs at the end of
        // this method, because for some statuses that method starts a reverse geocode on this
        // object.
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            // A failed or empty reverse geocode returns early and leaves the stage 3 label as
            // updateStageViews set it.
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                if (rCode != AMapException.CODE_AMAP_SUCCESS || regeocodeResult == null
                        || regeocodeResult.getRegeocodeAddress() == null) {
                    return;
                }
                String naddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                LogUtils.logInfo("formatAddress","formatAddress:"+naddress);
                LogUtils.logInfo("formatAddress", "rCode:" + rCode);
                // The vehicle's address is only added to the stage 3 label while status lies
                // between 36002 and 36102 inclusive; an empty address gives the plain label
                // without brackets.
                if (status >= 36002 && status <= 36102) {
                    if (naddress.equals("")) {
                        stage3Text.setText("在途中");
                    } else {
                        stage3Text.setText("在途中(" + naddress + ")");
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

            }
        });
        // Pay way 0 selects the first payment text; any other value shows the second text followed
        // by getPay_way_show().
        if(waybill.getPay_way() == 0){
            payWayText.setText("回单付款");
        }else{
            payWayText.setText("账期付款 "+waybill.getPay_way_show());
        }
        // Runs last, because it reads the status, timestamps and dateFormat set above and the
        // geocodeSearch created just before.
        updateStageViews();
    }
    private GeocodeSearch geocodeSearch;
    /**
     * Places the start and end icons, then starts the route search. onDriveRouteSearched clears
     * every overlay when the route returns, and RouteDrawer then adds its own route markers.
     */
    private void addMarkers() {
        aMap.addMarker(new MarkerOptions()
                .position(MapUtils.toLatLng(startPoint))
                .icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.start)));
        aMap.addMarker(new MarkerOptions()
                .position(MapUtils.toLatLng(endPoint))
                .icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.end)));
        calculateRoute();
    }
    /**
     * GETs waybills/{id} with the Authorization header; it is called from onCreate and from
     * pull-to-refresh. The response is delivered on the main thread by Volley, which is why the
     * callbacks update views directly.
     */
    private void loadWaybillDetails() {
        try{
            String url = serverUrl+ ApiUrls.waybills+"/"+waybill.getId();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    try {
                        // Views only change when the body's "code" is 200; any other code leaves
                        // the screen as it was.
                        JSONObject jsonObject = new JSONObject((String)response);
                        int code = jsonObject.getInt("code");
                        LogUtils.logInfo("ProgressOrderActivity", "getWaybillDetails code=" + code);
                        if (code == 200) {
                            JSONArray trackings = jsonObject.getJSONArray("trackings");
                            JSONObject jo = jsonObject.getJSONObject("waybill");
                            Gson gson = new Gson();
                            Waybill receivedWaybill = gson.fromJson(jo.toString(), Waybill.class);
                            // Custom numbers are shown only when the account id is 2148; for every
                            // other account the custom-number title is hidden.
                            if(receivedWaybill.getAccount_id() == 2148){
                                JSONArray products =jo.getJSONArray("waybill_products");
                                Type listType = new TypeToken<List<WaybillProducts>>(){}.getType();
                                // Both this list and the products JSONArray come from the same
                                // JSON, so index i is valid in both loops below.
                                List<WaybillProducts> waybillProductsList =(List<WaybillProducts>) gson.fromJson(products.toString(),listType);
                                if(products.length() !=0 ) {
                                    String customNum = "";
                                    // Lays the numbers out two per line: an even index is followed
                                    // by three spaces, an odd index by a newline, and the last
                                    // item by nothing. For example A, B, C gives "A   B\nC".
                                    for(int i=0; i<products.length();i++){
                                        WaybillProducts waybillProducts = waybillProductsList.get(i);
                                        if(i % 2 == 0){
                                            if(products.length() != i+1){
                                                customNum = customNum + waybillProducts.getCustom_num() +"   ";
                                            }else{
                                                customNum = customNum + waybillProducts.getCustom_num();
                                            }
                                        }else{
                                            if(products.length() != i+1){
                                                customNum = customNum + waybillProducts.getCustom_num() +"\n";
                                            }else{
                                                customNum = customNum + waybillProducts.getCustom_num();
                                            }
                                        }
                                    }
                                    customNumText.setText(customNum);
                                }else{
                                    // An empty product list hides the title.
                                    customNumTitle.setVisibility(View.GONE);
                                }
                            }else{
                                customNumTitle.setVisibility(View.GONE);
                            }
                            // The fresh copy replaces the field before bindWaybill runs, so the
                            // whole display and later requests use the server's data.
                            waybill =receivedWaybill;
                            swipeLayout.setRefreshing(false);
                            // Each tracking remark is added with a trailing newline. Entries with
                            // tracking status 1 set startAddress and status 3 set endAddress, and
                            // a later entry with the same status overwrites an earlier one.
                            if(trackings.length() != 0) {
                                String content = "";
                                for(int i=0; i<trackings.length();i++){
                                    JSONObject trackingObject = (JSONObject) trackings.get(i);
                                    String remark = trackingObject.getString("remark");
                                    int trackingCode = trackingObject.getInt("status");
                                    if(trackingCode == 1){
                                        startAddress = trackingObject.getString("province") + trackingObject.getString("city") + trackingObject.getString("county")+trackingObject.getString("street");
                                    }else if(trackingCode == 3){
                                        endAddress =trackingObject.getString("province") + trackingObject.getString("city") + trackingObject.getString("county")+trackingObject.getString("street");
                                    }
                                    content = content + remark + "\n";
                                }
                                trackingText.setText(content);
                            }
                            // Called after the tracking loop so the stage labels built in
                            // updateStageViews already include the start and end addresses.
                            bindWaybill();
                        }
                    } catch (JSONException e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Logs the HTTP status when there is one, then maps the error type to a
                    // message. NoConnectionError is a subclass of NetworkError in Volley, so it
                    // has to be tested first to get its own message.
                    NetworkResponse response = volleyError.networkResponse;
                    if(response!=null) {
                        LogUtils.logError("Volley", "" + "Error. HTTP Status Code:"+response.statusCode);
                    }
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley","TimeoutError");
                        ToastDialog.show3(context,"提示","网络超时，请检查网络设置");
                    }else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley","NoConnectionError");
                        ToastDialog.show3(context,"提示","网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley","AuthFailureError");
                        ToastDialog.show3(context,"提示","身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley","ServerError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley","NetworkError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley","ParseError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    }
                    // The refresh spinner is stopped on every error type, including ones that
                    // match none of the branches above.
                    swipeLayout.setRefreshing(false);
                }
            }
            ){
                // Every request sends the stored token unchanged as the Authorization header.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        }catch (Exception e){
        }
        // 10 second socket timeout with Volley's default retry count; a backoff multiplier of 1.0
        // keeps each retry at the same 10 seconds instead of growing it.
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
   }

    /**
     * POSTs status=39998 to waybills/{id}/confirm_receive behind the loading dialog. A 200 reply
     * whose "status" is 39998 shows the success dialog, with this activity as its callback, and
     * sets receivedFlag to 1.
     */
    private void confirmReceive() {
        try{
            loadingDialog.show();
            String url = serverUrl +ApiUrls.waybills +"/"+waybill.getId()+"/confirm_receive";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject((String) response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        // A 200 reply with any other returned status dismisses the loading dialog
                        // and shows nothing.
                        if (code == 200) {
                            loadingDialog.dismiss();
                            int new_status = jsonObject.getInt("status");
                            if(new_status == 39998){
                                ToastDialog.show2(OwnerProgressOrderActivity.this,"提示","收货成功",OwnerProgressOrderActivity.this);
                                receivedFlag=1;
                            }
                        }else{
                            ToastDialog.show3(OwnerProgressOrderActivity.this,"提示",msg);
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(context,"提示","网络异常访问失败！");
                        loadingDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    NetworkResponse response = volleyError.networkResponse;
                    if(response!=null) {
                        LogUtils.logError("Volley", "" + "Error. HTTP Status Code:"+response.statusCode);
                    }
                    if (volleyError instanceof TimeoutError) {
                        LogUtils.logError("Volley","TimeoutError");
                        ToastDialog.show3(context,"提示","网络超时，请检查网络设置");
                    }else if (volleyError instanceof NoConnectionError) {
                        LogUtils.logError("Volley","NoConnectionError");
                        ToastDialog.show3(context,"提示","网络未连接，请检查网络设置");
                    } else if (volleyError instanceof AuthFailureError) {
                        LogUtils.logError("Volley","AuthFailureError");
                        ToastDialog.show3(context,"提示","身份验证失败，请重新登录");
                    } else if (volleyError instanceof ServerError) {
                        LogUtils.logError("Volley","ServerError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (volleyError instanceof NetworkError) {
                        LogUtils.logError("Volley","NetworkError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    } else if (volleyError instanceof ParseError) {
                        LogUtils.logError("Volley","ParseError");
                        ToastDialog.show3(context,"提示","网络异常访问失败");
                    }
                    loadingDialog.dismiss();
                }
            }){
                // Volley sends the map returned by getParams as the form-encoded POST body, so the
                // body is the single field status=39998.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("status","39998");
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        }catch (Exception e){
        }
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }
    /**
     * Hits the same endpoint with the same body as confirmReceive. It differs in choosing between
     * two success texts from the pay-way fields, and in showing one generic message for every
     * network error.
     */
    private void confirmReceiveWithPay() {
        try{
            loadingDialog.show();
            String url = serverUrl +ApiUrls.waybills +"/"+waybill.getId()+"/confirm_receive";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject((String) response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            loadingDialog.dismiss();
                            int new_status = jsonObject.getInt("status");
                            if(new_status == 39998){
                                // A nonzero pay way with selected_pay_way 0 gets the plain success
                                // text; every other combination gets the longer success text.
                                if(waybill.getPay_way() !=0 && waybill.getSelected_pay_way() ==0){
                                    ToastDialog.show2(context,"提示","收货成功",OwnerProgressOrderActivity.this);
                                }else{
                                    ToastDialog.show2(context,"提示","收货成功，请到企业版完成付款",OwnerProgressOrderActivity.this);
                                }

                            }
                        }else{
                            ToastDialog.show3(context,"提示",msg);
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(context,"提示","收货失败");
                        loadingDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastDialog.show3(context,"提示","网络异常");
                    loadingDialog.dismiss();
                }
            }){
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("status","39998");
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        }catch (Exception e){
        }
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Completion from the confirm dialog triggers the plain confirm request.
     */
    @Override
    public void onComplete() {
        confirmReceive();
    }

    /**
     * Index 1 only shows the success dialog and sends no request, index 2 sends the confirm
     * request through confirmReceiveWithPay, and any other index is ignored.
     */
    @Override
    public void onItemSelected(int index) {
        if(index == 1){
            ToastDialog.show2(context,"提示","收货成功",OwnerProgressOrderActivity.this);
        }else if(index == 2){
            confirmReceiveWithPay();
        }
    }

    /**
     * Drives the five-stage timeline from status: 35101 or 35001 marks stage 1, 35102 to 36002
     * stage 2, 36007 to 36101 stage 3, 36102 stage 4 and 39998 stage 5. Reached stages get the
     * arrive icon, the current stage is red and earlier ones grey. Statuses in none of these
     * ranges, such as 36004, leave the timeline untouched.
     */
    public void updateStageViews(){
        // All six dates are formatted up front, even for zero timestamps, but each one is only
        // displayed behind its own non-zero check.
        String loadingDate = dateFormat.format(new Date(loadingAt * 1000L));
        String arriveDate = dateFormat.format(new Date(confirmAt * 1000L));
        String arriveMaDate = dateFormat.format(new Date(arrivalAt * 1000L));
        String orderDate = dateFormat.format(new Date(createdAt * 1000L));
        String distributeDate = dateFormat.format(new Date(decidedAt * 1000L));
        String isSend =dateFormat.format(new Date(leaveAt * 1000L));
        String formatAddress1 = waybill.getProvince()+waybill.getCity()+waybill.getCounty();
        String formatAddress2 = waybill.getTo_province()+waybill.getTo_city()+waybill.getTo_county();
        // Fields not touched in a branch keep whatever text they already had, because the same
        // views are reused on every refresh.
        if (status == 35101 || status == 35001) {
            stage1Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage2Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage3Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage4Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage5Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            if (decidedAt != 0) {
                stage1TimeText.setText(distributeDate);
            }
            stage1Text.setTextColor(getResources().getColor(R.color.red));
        } else if ((status <= 36002) && (status > 35101)) {
            stage1Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage2Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage3Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage4Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage5Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            if (decidedAt != 0) {
                stage1TimeText.setText(distributeDate);
            }
            if (loadingAt != 0) {
                stage2TimeText.setText(loadingDate);
            }
            stage1Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage2Text.setTextColor(getResources().getColor(R.color.red));
            stage2Text.setText("到达发货点"+"("+startAddress+")");
        } else if ((status <= 36101) && (status > 36006)) {
            stage1Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage2Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage3Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage4Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage5Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage1Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage2Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage3Text.setTextColor(getResources().getColor(R.color.red));
            // Reverse-geocode the vehicle's last position to show where it is en route
            LatLonPoint latLonPoint = new LatLonPoint(Double.parseDouble(vehicleLastY),Double.parseDouble(vehicleLastX));
            // Looks up within a 500 metre radius using AMap coordinates; the answer arrives in the
            // listener set in bindWaybill, which rewrites the stage 3 label.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
            if (decidedAt != 0) {
                stage1TimeText.setText(distributeDate);
            }
            if (loadingAt != 0) {
                stage2TimeText.setText(loadingDate);
            }
            if (leaveAt != 0) {
                stage3TimeText.setText(isSend);
            }
            stage2Text.setText("到达发货点"+"("+startAddress+")");
        } else if (status == 36102) {
            stage1Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage2Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage3Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage4Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage5Icon.setBackgroundResource(R.mipmap.hk_noarrive);
            stage1Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage2Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage3Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage4Text.setTextColor(getResources().getColor(R.color.red));
            if (decidedAt != 0) {
                stage1TimeText.setText(distributeDate);
            }
            if (loadingAt != 0) {
                stage2TimeText.setText(loadingDate);
            }
            if (leaveAt != 0) {
                stage3TimeText.setText(isSend);
            }
            if(arrivalAt != 0){
                stage4TimeText.setText(arriveMaDate);
            }
            // At stage 4 and beyond the stage 3 label is reset to the plain text without the
            // vehicle address.
            stage3Text.setText("在途中");
            stage2Text.setText("到达发货点"+"("+startAddress+")");
            stage4Text.setText("到达收货点"+"("+endAddress+")");
        } else if(status == 39998){
            stage1Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage2Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage3Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage4Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage5Icon.setBackgroundResource(R.mipmap.hk_arrive);
            stage1Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage2Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage3Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage4Text.setTextColor(getResources().getColor(R.color.menu_tab));
            stage5Text.setTextColor(getResources().getColor(R.color.red));
            if (decidedAt != 0) {
                stage1TimeText.setText(distributeDate);
            }
            if (loadingAt != 0) {
                stage2TimeText.setText(loadingDate);
            }
            if (leaveAt != 0) {
                stage3TimeText.setText(isSend);
            }
            if(arrivalAt != 0){
                stage4TimeText.setText(arriveMaDate);
            }
            if (confirmAt != 0) {
                stage5TimeText.setText(arriveDate);
            }
            stage3Text.setText("在途中");
            stage2Text.setText("到达发货点"+"("+startAddress+")");
            stage4Text.setText("到达收货点"+"("+endAddress+")");
        }
    }
    private RouteSearch routeSearch;
    private DriveRouteResult driveRouteResult;

    /**
     * Shows the loading dialog, which onDriveRouteSearched dismisses, and asks asynchronously for
     * a driving route in mode 0 with no waypoints and no avoided areas or roads.
     */
    public void calculateRoute(){
        loadingDialog.show();
        RouteSearch.FromAndTo fromAndto = new RouteSearch.FromAndTo(startPoint, endPoint);
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndto, 0, null,null,"");
        routeSearch.calculateDriveRouteAsyn(query);
    }
    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

    }


    /**
     * The order matters: mapView.onCreate must come before initViews calls getMap; routeSearch and
     * loadingDialog must exist before addMarkers starts the route; initViews must set the waybill
     * and swipe layout before loadWaybillDetails. The load and the route search then run at the
     * same time and may finish in either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_progress_order);
        context = this;
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        token = PrefsUtil.getString(this, "user", "token");
        callDriverButton = (TextView)findViewById(R.id.posundan_sub);
        callDriverButton.setOnClickListener(clickListener);
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        bankAccountEnable = PrefsUtil.getString(context,"user","bank_account_enbale");
        loadingDialog =new LoadingDialog(OwnerProgressOrderActivity.this,R.style.customDialog);
        initViews();
        loadWaybillDetails();
        addMarkers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Runs for every route result and clears all overlays first, so the start and end markers from
     * addMarkers are removed here.
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        aMap.clear();// 清理地图上的所有覆盖物
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
           // The vehicle marker is drawn only when a last latitude is present, and only when the
           // route search succeeded.
           if (vehicleLastY !=null) {
                LatLng vehiclePosition =new LatLng (Double.parseDouble(vehicleLastY),Double.parseDouble(vehicleLastX));
               aMap.addMarker(new MarkerOptions().position(vehiclePosition)
                       .icon(BitmapDescriptorFactory
                               .fromResource(R.mipmap.state_ys_pre)));
            }
            // Only the first returned path is drawn; RouteDrawer draws the line, adds start and
            // end markers and zooms the camera to fit the route.
            if (result != null&& result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    driveRouteResult = result;
                    final DrivePath drivePath = driveRouteResult.getPaths().get(0);
                    RouteDrawer routeDrawer = new RouteDrawer(aMap,drivePath,driveRouteResult.getStartPos(),driveRouteResult.getTargetPos(),null);
                    routeDrawer.drawRoute();
                    routeDrawer.addRouteMarkers();
                    routeDrawer.zoomToRoute();
                    int distance = (int)drivePath.getDistance();
                    int duration = (int)drivePath.getDuration();
                    String des =
                            MapUtils.formatDuration(duration)  + "(" + MapUtils.formatDistance(distance) + ")";
                    int taxiCost = (int) driveRouteResult.getTaxiCost();
                } else if (result != null && result.getPaths() == null) {

                }
            }
        }
        // Dismissed whatever the error code, so a failed search still closes the loading dialog.
        loadingDialog.dismiss();
    }

    /**
     * The back key repeats the back-arrow logic, finishes the activity and returns false instead
     * of letting the default back handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(userType.equals("reveiver")){
                Intent intent =new Intent(this,OwnerMenuActivity.class);
                intent.putExtra("type","progress");
                startActivity(intent);
            }
            this.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Forwarding the saved state lets the MapView rebuild its own state when the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {

    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errorCode) {
    }

    private int receivedFlag = 0;
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    }


    /**
     * Returns the list position to the caller with RESULT_OK in the result intent, then closes
     * this screen; the caller reads the "position" extra, which is -1 when none was given.
     */
    @Override
    public void skip() {
        Intent intent = new Intent(OwnerProgressOrderActivity.this,OwnerDingDanFragment.class);
        intent.putExtra("position",position);
        setResult(RESULT_OK, intent);
        finish();
    }
}
