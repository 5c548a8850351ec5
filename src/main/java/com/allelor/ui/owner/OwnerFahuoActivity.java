/*
 * Lets a cargo owner fill in a shipment form and post it to the server. All clickable views share
 * one click listener, which opens the pickers and address screens. Picked addresses come back
 * through onActivityResult and are geocoded asynchronously into the coordinate fields. The send
 * button copies every widget into fields, validates them in a fixed order and requests coarse
 * location permission; only the grant callback with code 2 posts the form. Opened with type
 * "again" or "details_again", the form is prefilled from a Waybill extra, and after a successful
 * post skip() navigates according to that type.
 */
package com.allelor.ui.owner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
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
import com.allelor.Model.Addresses;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.org.angmarch.views.NiceSpinner;
import com.allelor.ui.CheckProvinceActivity;
import com.allelor.ui.MPermissionsActivity;
import com.allelor.widget.CarNumberPickerDialog;
import com.allelor.widget.CarPickerDialog;
import com.allelor.widget.DateWheelPicker;
import com.allelor.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货主发货
 */

public class OwnerFahuoActivity extends MPermissionsActivity implements SkipCallback {

    /**
     * Goods type id. At submit it is looked up in CarPickerDialog.productTypeIdMap by the
     * displayed text, or it keeps the value fillWaybill copied from the waybill; an empty value
     * blocks submission.
     */
    private String productTypeId = "";   //货物类型id
    private String pendingValue = "";
    /**
     * Vehicle category id, sent as vehicle_category_id. It starts at "1" and is replaced from
     * CarPickerDialog.tagIdMap at submit when that map has entries; "0" or "" blocks submission.
     */
    private String vehicleTypeId = "1";  //车型id
    private String releaseType = "1";   //货源类型  1:全部 2:关系
    /**
     * "1" shows the price field and makes a price mandatory; "2" hides the field and leaves
     * original_price out of the request.
     */
    private String priceType = "1"; //价格类型  1:抢单 2:竞价
    private String accountId;   //账户id
    public String originalPrice = "";    //一口价
    /**
     * Planned loading time as a string of epoch seconds. The time picker fills it, or the submit
     * handler does when it is still empty; once it is non-empty, the submit handler reuses it
     * instead of reparsing the text.
     */
    private String loadTimestamp = "";  //装车时间戳
    /**
     * Weight in kilograms as text; an entry in tons is multiplied by 1000 before it is stored
     * here.
     */
    private String weight;  //重量
    private String cube;   //体积
    private String remark;  //备注
    private String loadTime;
    private String toProvince;
    private String toCity;
    private String toCounty;
    private String toStreet;
    private String toName;
    private String toMobile;
    private String startProvince;
    private String startCity;
    private String startCounty;
    private String startStreet;
    private Waybill waybill;
    /**
     * Value of the "type" extra. "again" and "details_again" prefill the form from a waybill, and
     * skip() branches on "main", "menu", "again" and "details_again".
     */
    private String pageType = "";
    private boolean agreementAccepted = true;   //默认同意合同
    private boolean timeLimitControl;
    /**
     * Sent as the Authorization header by both the submit request and the cancel request.
     */
    private String authToken;
    private String serverUrl;
    private RequestQueue requestQueue;
    private StringRequest stringRequest;
    private Context context;
    /**
     * "1" for a whole vehicle, "2" for a part load; typeRadioGroup sets it and also toggles the
     * car info row.
     */
    private String loadType = "2";
    private String productDescription;
    private String startContactName = "";
    private String startContactMobile = "";
    private String packageNum = "";//件数
    private LoadingDialog loadingDialog;
    /**
     * Coordinates held as decimal strings. They stay null until a geocoder listener or fillWaybill
     * sets them, and submission is refused while any of the four is null.
     */
    private String startLongitude;//经度
    private String startLatitude; //纬度
    private String toLongitude;
    private String toLatitude;
    /**
     * Two separate geocoders, so each listener knows which end of the trip its result belongs to
     * without extra bookkeeping.
     */
    private GeocodeSearch startGeocoder;
    private GeocodeSearch toGeocoder;
    private int addressId;
    private int toAddressId;
    private Bundle intentExtras;

    SimpleDateFormat dateFormat;

    private ImageView backButton;   //返回
    private EditText weightEdit;    //重量

    private LinearLayout loadTimeLayout;//装货时间
    private LinearLayout goodsTypeLayout;   //货物类型

    private LinearLayout carInfoLayout; //包车车辆信息
    private RadioGroup sendRadioGroup;//发货类型radioGoup
    private RadioButton biddingRadio; //竞价按钮
    private RadioButton grabRadio;//抢单单按钮
    private EditText toNameEdit; //收货方名称
    private EditText toPhoneEdit; //收货方手机号
    private RadioGroup releaseRadioGroup;//货源radioGroup
    private RadioButton allReleaseRadio;//全部货源按钮
    private RadioButton relatedReleaseRadio;//指定关系货源按钮
    private RadioGroup typeRadioGroup; //整车/零担 radioGroup
    private LinearLayout carTypeLayout; //车型
    private LinearLayout sendLayout; //发货
    private TextView loadTimeText; //选择装车时间
    private TextView agingText; //时效
    private TextView startAddressText;//查看发货地址
    private TextView toAddressText;//查看到达地址
    private EditText packageNumEdit;//件数
    private TextView goodsTypeText; //货物类型
    private TextView carTypeText; //车型
    private TextView carInfoText; //车辆信息
    private TextView agreementText;//条款
    private TextView referenceText;
    private EditText priceEdit;//价格
    private RadioButton creditPayRadio; //账期付款
    private RadioGroup payRadioGroup;
    private RadioButton receiptPayRadio;//回单付款
    private EditText goodsNameEdit; //货物名称
    private EditText cubeEdit; //体积
    private EditText remarkEdit;//备注
    private RelativeLayout agingLayout;
    private CheckBox timeControlCheck;
    private CheckBox agreementCheck;
    private LinearLayout releaseLayout;
    private List<Integer> idList;
    /**
     * Address returned by the address screen. Null means no pick was made, so submit falls back to
     * the waybill parts when the text view still shows an address.
     */
    private Addresses startAddress;
    private Addresses toAddress;
    /**
     * Unit chosen in unitSpinner, "公斤" or "吨"; only "吨" changes the weight before it is sent.
     */
    private String unit = "公斤";  //单位
    private NiceSpinner unitSpinner;
    /**
     * JSON array text from prefs: index 0 is the credit pay type code and index 1 its label.
     */
    private String accountPayWay;
    private String payWays;
    private View carInfoView;
    private int accountPayType;
    private String accountPayName;
    /**
     * pay_way value sent to the server: 0 for receipt payment, accountPayType for credit payment.
     * It is also 0 when neither radio has been checked, since that is the int default.
     */
    private int payWay;
    /**
     * Dispatches on view id. Request codes 1 to 4 passed to startActivityForResult are matched in
     * onActivityResult, so a code changed here must be changed there too.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.tv_tiaokuan:
                    Intent ruleIntent = new Intent(OwnerFahuoActivity.this, OwnerHeYueActivity.class);
                    startActivity(ruleIntent);
                    break;
                case R.id.ll_zhuangchetime:
                    //选择装车时间
                    showLoadTimePicker();
                    break;
                case R.id.rl_agingtime:
                    // The dialog writes the chosen time limit straight into agingText; the request
                    // reads it back as time_limit.
                    new CarNumberPickerDialog(OwnerFahuoActivity.this, R.style.customDialog, agingText).show();
                    break;
                case R.id.ll_qidian:  //起点
                    Intent provinceIntent = new Intent(OwnerFahuoActivity.this, CheckProvinceActivity.class);
                    provinceIntent.putExtra("address_type", "qi");
                    startActivityForResult(provinceIntent, 1);
                    break;
                case R.id.et_qidian_details: //起点地址查询
                    Intent startFindAdress = new Intent(OwnerFahuoActivity.this, OwnerAddressActivity.class);
                    startFindAdress.putExtra("type", "qi");
                    // Request code 3: onActivityResult stores the returned Addresses as
                    // startAddress and starts geocoding it.
                    startActivityForResult(startFindAdress, 3);
                    break;

                case R.id.ll_zhongdian:
                    Intent endProvinceIntent = new Intent(OwnerFahuoActivity.this, CheckProvinceActivity.class);
                    endProvinceIntent.putExtra("address_type", "zhong");
                    startActivityForResult(endProvinceIntent, 2);
                    break;
                case R.id.et_zhongdian_details: //终点地址查询
                    Intent toFindAdress = new Intent(OwnerFahuoActivity.this, OwnerAddressActivity.class);
                    toFindAdress.putExtra("type", "zhong");
                    // Request code 4: onActivityResult stores toAddress, fills the receiver name
                    // and phone, and geocodes it.
                    startActivityForResult(toFindAdress, 4);
                    break;
                case R.id.ll_hupwu_type:  //货物类型
                    // The dialog writes the chosen name into the given TextView. The integer is 2
                    // here for goods type, 1 for vehicle type and 0 for car info. At submit the
                    // text is mapped back to an id.
                    new CarPickerDialog(OwnerFahuoActivity.this, R.style.customDialog, goodsTypeText, 2).show();
                    break;
                case R.id.ll_car_type: //车型
                    new CarPickerDialog(OwnerFahuoActivity.this, R.style.customDialog, carTypeText, 1).show();
                    break;
                case R.id.ll_car_info: //包车信息
                    new CarPickerDialog(OwnerFahuoActivity.this, R.style.customDialog, carInfoText, 0).show();
                    break;
                case R.id.ll_fahuo: //发货按钮
                    // Reads every widget into fields, resolves both addresses, converts weight and
                    // load time, then runs the checks in order. The first failing check shows a
                    // prompt and breaks out of the switch. Any exception, such as a tons value
                    // that is not a number, ends in the generic failure prompt.
                    try {
                        MyApplication.getInstance();
                        int errorCode = MyApplication.locationErrorCode;
                        loadTime = loadTimeText.getText().toString();
                        if (startAddress == null) {
                            if (startAddressText.getText().toString().equals("")) {
                                ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请选择发货信息");
                                break;
                            } else {
                                // No address was picked but the text view shows one, which only
                                // fillWaybill sets, so the structured parts come from the
                                // reordered waybill.
                                startProvince = waybill.getProvince();
                                startCity = waybill.getCity();
                                startCounty = waybill.getCounty();
                                startStreet = waybill.getStreet();
                            }
                        } else {
                            startProvince = startAddress.getProvince();
                            startCity = startAddress.getCity();
                            startCounty = startAddress.getCounty();
                            startStreet = startAddress.getStreet();
                        }

                        if (toAddress == null) {
                            if (toAddressText.getText().toString().equals("")) {
                                ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请选择收货信息");
                                break;
                            } else {
                                // Same fallback for the destination: text present with no picked
                                // address means the parts come from the waybill's to_* fields.
                                toProvince = waybill.getTo_province();
                                toCity = waybill.getTo_city();
                                toCounty = waybill.getTo_county();
                                toStreet = waybill.getTo_street();
                            }
                        } else {
                            toProvince = toAddress.getProvince();
                            toCity = toAddress.getCity();
                            toCounty = toAddress.getCounty();
                            toStreet = toAddress.getStreet();
                        }

                        weight = weightEdit.getText().toString();   //重量

                        // Kilograms pass through unchanged. Tons are converted, so "2.5" becomes
                        // "" + 1000 * 2.5, which is "2500.0".
                        if (!unit.equals("公斤")) {
                            if (unit.equals("吨")) {
                                double weight1 = Double.parseDouble(weight);
                                weight = "" + 1000 * weight1;
                            }
                        }


                        cube = cubeEdit.getText().toString();   //体积
                        toName = toNameEdit.getText().toString();
                        toMobile = toPhoneEdit.getText().toString();
                        remark = remarkEdit.getText().toString();
                        // The dialog maps are keyed by display text. When a map is empty, the id
                        // from a prefilled waybill or the field default is kept.
                        if (CarPickerDialog.productTypeIdMap.size() != 0)
                            productTypeId = CarPickerDialog.productTypeIdMap.get(goodsTypeText.getText().toString());
                        timeLimitControl = timeControlCheck.isChecked();
                        if (CarPickerDialog.tagIdMap.size() != 0)
                            vehicleTypeId = CarPickerDialog.tagIdMap.get(carTypeText.getText().toString());

                        agreementAccepted = agreementCheck.isChecked();
                        productDescription = goodsNameEdit.getText().toString();//货物名称

                        originalPrice = priceEdit.getText().toString();
                        packageNum = packageNumEdit.getText().toString();//件数
                        // A timestamp set by the picker is reused. Otherwise the text, for example
                        // one set by fillWaybill in "yyyy-MM-dd HH:mm:ss" form, is parsed here,
                        // and a past time is rejected.
                        if (!loadTime.equals("")) {
                            if (loadTimestamp.equals("")) {
                                Date date = dateFormat.parse(loadTimeText.getText().toString());
                                long loadTimestamp1 = System.currentTimeMillis();
                                long loadTimestamp2 = date.getTime();
                                if (loadTimestamp1 > loadTimestamp2) {
                                    ToastDialog.show3(OwnerFahuoActivity.this, "提示", "装车时间不能小于当前时间");
                                    break;
                                }
                                String time = "" + loadTimestamp2;
                                // Taking the first 10 digits of a 13-digit millisecond value gives
                                // the whole seconds: 1234567890123 becomes "1234567890".
                                time = time.substring(0, 10);
                                Long N = Long.parseLong(time);
                                loadTimestamp = "" + N;
                            }
                        }

                        // Checks run top to bottom, and only the first failure is reported. Each
                        // break leaves the switch, so no permission request is made.
                        if (loadTime.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请选择装车时间");
                            break;
                        } else if (startProvince.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请填写发货地址");
                            break;
                        } else if (toProvince.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请填写收货地址");
                            break;
                        } else if (startLongitude == null || startLatitude == null || toLongitude == null || toLatitude == null) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "地址定位失败，请重新选择地址");
                            break;
                        } else if (productTypeId.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请选择货物类型");
                            break;
                        } else if (vehicleTypeId.equals("0") || vehicleTypeId.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请选择车辆类型");
                            break;
                        } else if (weight.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请填写货物重量");
                            break;
                        } else if (packageNum.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请填写件数");
                            break;
                        } else if (cube.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请填写货物体积");
                            break;
                        } else if (toName.equals("") || toMobile.equals("")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请填写收货人信息");
                            break;
                        } else if (originalPrice.equals("") && priceType.equals("1")) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请填写抢单价格");
                            break;
                        } else if (!agreementAccepted) {
                            ToastDialog.show3(OwnerFahuoActivity.this, "提示", "请阅读货运平台发货方协议");
                            break;
                        } else {
                            // The actual submit happens in onPermissionGranted. Request code 2
                            // here must match the case there.
                            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                            requestPermission(permissions, 2);
                            break;
                        }
                    } catch (Exception e) {
                        ToastDialog.show3(OwnerFahuoActivity.this, "提示", "发货失败请重试");
                    }
                    break;
            }
        }
    };


    private void initViews() {
        // The same pattern formats prefilled load times in fillWaybill and parses the load time
        // text at submit, so the two must stay in step.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        backButton = (ImageView) findViewById(R.id.back);
        unitSpinner = (NiceSpinner) findViewById(R.id.nice_spinner);
        // Position 0 is kilograms and position 1 is tons, matching the positions tested in the
        // listener below.
        LinkedList<String> data = new LinkedList<>(Arrays.asList("公斤", "吨"));
        unitSpinner.attachDataSource(data);

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    unit = "公斤";
                    weightEdit.setHint("单位公斤");
                } else if (position == 1) {
                    unit = "吨";
                    weightEdit.setHint("单位吨");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        timeControlCheck = (CheckBox) findViewById(R.id.cb_time_control);
        allReleaseRadio = (RadioButton) findViewById(R.id.quanbu);
        relatedReleaseRadio = (RadioButton) findViewById(R.id.guanxi);
        referenceText = (TextView) findViewById(R.id.tv_reference);
        carTypeText = (TextView) findViewById(R.id.tv_car_type);
        carTypeLayout = (LinearLayout) findViewById(R.id.ll_car_type);
        loadTimeLayout = (LinearLayout) findViewById(R.id.ll_zhuangchetime);
        goodsTypeLayout = (LinearLayout) findViewById(R.id.ll_hupwu_type);
        carInfoLayout = (LinearLayout) findViewById(R.id.ll_car_info);
        sendLayout = (LinearLayout) findViewById(R.id.ll_fahuo);
        agingText = (TextView) findViewById(R.id.tv_agingtime);
        goodsNameEdit = (EditText) findViewById(R.id.et_goods_name);
        carInfoView = (View) findViewById(R.id.view_car_info);
        creditPayRadio = (RadioButton) findViewById(R.id.zhangqi_fukuan);
        receiptPayRadio = (RadioButton) findViewById(R.id.huidan_fukuan);
        loadTimeText = (TextView) findViewById(R.id.tv_zhuangchetime);
        goodsTypeText = (TextView) findViewById(R.id.tv_huowu_type);
        carInfoText = (TextView) findViewById(R.id.tv_car_infp);
        priceEdit = (EditText) findViewById(R.id.price);
        releaseLayout = (LinearLayout) findViewById(R.id.ly_fabu_radioGroup);
        agingLayout = (RelativeLayout) findViewById(R.id.rl_agingtime);
        packageNumEdit = (EditText) findViewById(R.id.et_package_num);
        startAddressText = (TextView) findViewById(R.id.et_qidian_details);
        toAddressText = (TextView) findViewById(R.id.et_zhongdian_details);
        weightEdit = (EditText) findViewById(R.id.et_weight);
        cubeEdit = (EditText) findViewById(R.id.et_size);
        agreementText = (TextView) findViewById(R.id.tv_tiaokuan);
        toNameEdit = (EditText) findViewById(R.id.et_shouhuo_name);
        toPhoneEdit = (EditText) findViewById(R.id.et_shouhuo_phone);
        remarkEdit = (EditText) findViewById(R.id.et_beizhu);
        agreementCheck = (CheckBox) findViewById(R.id.cb_tiaokuan);

        sendRadioGroup = (RadioGroup) findViewById(R.id.fahuo_radioGroup);
        releaseRadioGroup = (RadioGroup) findViewById(R.id.fabu_radioGroup);
        typeRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_type);
        payRadioGroup = (RadioGroup) findViewById(R.id.fukuan_radioGroup);
        biddingRadio = (RadioButton) findViewById(R.id.jingjia);
        grabRadio = (RadioButton) findViewById(R.id.qiangdan);
        // Keeps priceType in step with the visible price field: bidding hides the field, grab
        // shows it again.
        sendRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.jingjia) {
                    priceType = "2";
                    priceEdit.setVisibility(View.GONE);
                } else if (checkedId == R.id.qiangdan) {
                    priceType = "1";
                    priceEdit.setVisibility(View.VISIBLE);
                }
            }
        });

        // releaseType "1" offers the load to all carriers and "2" to related ones only; it is sent
        // as release_type.
        releaseRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.guanxi) {
                    releaseType = "2";
                } else if (checkedId == R.id.quanbu) {
                    releaseType = "1";
                }
            }
        });

        // The reference text is shown only while time-limit control is unchecked; the checkbox
        // state itself is read at submit as time_limit_control.
        timeControlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    referenceText.setVisibility(View.GONE);
                } else {
                    referenceText.setVisibility(View.VISIBLE);
                }
            }
        });

        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.zhengche:
                        loadType = "1";
                        carInfoView.setVisibility(View.VISIBLE);
                        carInfoLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.lingdan:
                        loadType = "2";
                        carInfoView.setVisibility(View.GONE);
                        carInfoLayout.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Prefs are read again on each switch to credit payment. With pay_ways "2", accountPayType
        // is parsed from index 0 of the JSON array; in every other case payWay gets whatever
        // accountPayType already held from onCreate.
        payRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.zhangqi_fukuan:
                        accountPayWay = PrefsUtil.getString(OwnerFahuoActivity.this, "user", "account_pay_way");
                        payWays = PrefsUtil.getString(OwnerFahuoActivity.this, "user", "pay_ways");
                        if (payWays.equals("1")) {
                        } else if (payWays.equals("2")) {
                            try {
                                // For an array such as [3,"label"], accountPayType becomes 3 and
                                // accountPayName becomes "label". A parse failure is swallowed and
                                // leaves the earlier values.
                                JSONArray accountPayTypes = new JSONArray(accountPayWay);
                                accountPayType = accountPayTypes.getInt(0);
                                accountPayName = accountPayTypes.getString(1);
                                if (accountPayName.equals("")) {

                                } else {
                                }
                            } catch (Exception e) {
                            }

                        }
                        payWay = accountPayType;
                        break;
                    case R.id.huidan_fukuan:
                        // Receipt payment is always sent as pay_way 0.
                        payWay = 0;
                        break;
                }
            }
        });

        backButton.setOnClickListener(clickListener);
        carInfoLayout.setOnClickListener(clickListener);
        goodsTypeLayout.setOnClickListener(clickListener);
        loadTimeLayout.setOnClickListener(clickListener);
        sendLayout.setOnClickListener(clickListener);
        agingLayout.setOnClickListener(clickListener);
        agreementText.setOnClickListener(clickListener);
        startAddressText.setOnClickListener(clickListener);
        toAddressText.setOnClickListener(clickListener);
        carTypeLayout.setOnClickListener(clickListener);

        // Prefill only for reorders. intentExtras must hold a serialized Waybill under "waybill",
        // and every view has to be bound before this point because fillWaybill writes into them.
        if (pageType.equals("again") || pageType.equals("details_again")) {
            waybill = (Waybill) intentExtras.getSerializable("waybill");
            fillWaybill();
        }
    }

    /**
     * Copies a previous waybill into the widgets and fields so it can be sent again. Ids and
     * coordinates go straight into fields, so submit works without opening the pickers or waiting
     * for geocoding. Checking radio buttons here fires the group listeners set in initViews, which
     * update priceType, releaseType and payWay.
     */
    private void fillWaybill() {
        int plan_loading_at = waybill.getPlan_loading_at();
        // plan_loading_at is in seconds. The cast to long comes before multiplying, so a value
        // such as 2000000000 * 1000 does not overflow int.
        loadTimeText.setText(dateFormat.format((new Date((long) plan_loading_at * 1000))));
        agingText.setText(waybill.getTime_limit() + "");
        startAddressText.setText(waybill.getProvince() + waybill.getCity() + waybill.getCounty() + waybill.getStreet());
        toAddressText.setText(waybill.getTo_province() + waybill.getTo_city() + waybill.getTo_county() + waybill.getTo_street());
        toNameEdit.setText(waybill.getTo_name());
        toPhoneEdit.setText(waybill.getTo_mobile());
        goodsTypeText.setText(waybill.getProduct_type_name());
        productTypeId = "" + waybill.getProduct_type_id();
        goodsNameEdit.setText(waybill.getProduct_description());

        packageNumEdit.setText("" + waybill.getPackage_num());
        weightEdit.setText("" + waybill.getWeight());
        cubeEdit.setText("" + waybill.getCube());
        carTypeText.setText(waybill.getVehicle_category_name());
        vehicleTypeId = "" + waybill.getVehicle_type_id();
        remarkEdit.setText(waybill.getRemark());
        priceEdit.setText(waybill.getRelease_price());
        int price_type = waybill.getPrice_type();
        if (price_type == 1) {
        } else if (price_type == 2) {
        }
        // Grab is checked whatever price_type says. Its listener then sets priceType to "1" and
        // shows the price field.
        grabRadio.setChecked(true);
        int release_type = waybill.getRelease_type(); //货源类型  1:全部 2:关系
        if (release_type == 1) {
            allReleaseRadio.setChecked(true);
        } else if (release_type == 2) {
            relatedReleaseRadio.setChecked(true);
        }

        addressId = waybill.getAddress_id();
        toAddressId = waybill.getTo_address_id();
        // Coordinates are stored with the waybill, so the null check at submit passes without
        // geocoding.
        startLongitude = waybill.getX();
        startLatitude = waybill.getY();
        toLongitude = waybill.getTo_x();
        toLatitude = waybill.getTo_y();
        // 0 selects receipt payment and any other value selects credit. The credit listener then
        // sets payWay from prefs, not from the waybill's number.
        int pay_way = waybill.getPay_way();
        if (pay_way == 0) {
            receiptPayRadio.setChecked(true);
        } else {
            creditPayRadio.setChecked(true);
        }

    }


    /**
     * Shows DateWheelPicker without a preset calendar. The returned "yyyy-MM-dd HH:mm" string is
     * parsed; a past time is rejected and the text cleared, while a valid one stores seconds in
     * loadTimestamp and shows the string. Parse failures are swallowed, leaving the earlier values
     * in place.
     */
    private void showLoadTimePicker() {
        DateWheelPicker wheelPicker = new DateWheelPicker(this);
        wheelPicker.showDateTimePicker((Calendar) null);
        wheelPicker.setDateSelectListener(new DateWheelPicker.DateSelectListener() {
            @Override
            public void onDateSelected(String date) {
                SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date date1 = bartDateFormat.parse(date);
                    long loadTimestamp1 = System.currentTimeMillis();
                    long loadTimestamp2 = date1.getTime();
                    if (loadTimestamp1 > loadTimestamp2) {
                        ToastDialog.show3(OwnerFahuoActivity.this, "提示", "装车时间不能小于当前时间");
                        loadTimeText.setText("");
                    } else {
                        // Same seconds derivation as the submit handler: the first 10 of the 13
                        // millisecond digits.
                        String time = "" + loadTimestamp2;
                        time = time.substring(0, 10);
                        Long N = Long.parseLong(time);
                        loadTimestamp = "" + N;
                        loadTimeText.setText(date);
                    }
                } catch (Exception e) {
                }

            }
        });
    }


    /**
     * Posts to serverUrl + ApiUrls.waybills + "/{id}/cancel" with no form fields and the
     * Authorization header. A response with code 200 finishes the activity; other codes,
     * unparsable bodies and network errors are ignored.
     */
    private void cancelWaybill(int wayBillid) {
        try {
            final String waybillUrl = serverUrl + ApiUrls.waybills + "/" + wayBillid + "/cancel";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            stringRequest = new StringRequest(Request.Method.POST, waybillUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    finish();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                // Cancel takes no form fields, so this returns an empty map; getParams below
                // delegates to it.
                protected HashMap<String, String> buildParams() {
                    return new HashMap<String, String>();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", authToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        requestQueue.add(stringRequest);
    }

    /**
     * 发货
     */
    private void submitWaybill() {
        // Posts the form fields that the click handler filled and validated, so it should only run
        // after that handler has passed every check. The loading dialog is dismissed on every
        // response and error path.
        loadingDialog = new LoadingDialog(OwnerFahuoActivity.this, R.style.customDialog);
        loadingDialog.show();
        String url;
        url = serverUrl + ApiUrls.waybillEntries;
        // This uses the application-wide queue, the same as cancelWaybill.
        requestQueue = MyApplication.getInstance().getRequestQueue();
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(java.lang.String response) {
                try {
                    Gson gson = new Gson();
                    JSONObject jsonObject = new JSONObject(response);
                    // The server answers with JSON code and msg. With 200, msg is shown in a
                    // dialog that is handed this activity as its SkipCallback; other codes show
                    // msg as a plain prompt.
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    if (code == 200) {
                        loadingDialog.dismiss();
                        ToastDialog.show2(OwnerFahuoActivity.this, "提示", msg, OwnerFahuoActivity.this);
                    } else {
                        ToastDialog.show3(OwnerFahuoActivity.this, "提示", msg);
                        loadingDialog.dismiss();
                    }


                } catch (Exception e) {
                    // Reached when the body is not JSON or lacks code or msg.
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    loadingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // The HTTP status is logged when a response exists. The error subclass then picks
                // the message; NoConnectionError is tested before NetworkError because in Volley
                // it is a subclass of it.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                }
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
            // Built at send time from the fields. vehicle_type_id is the constant "1", while the
            // chosen vehicle id goes as vehicle_category_id.
            protected HashMap<String, String> buildParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("product_type_id", productTypeId);
                params.put("vehicle_type_id", "1");
                params.put("account_id", accountId);
                params.put("weight", weight);
                params.put("cube", cube);
                params.put("plan_loading_at", loadTimestamp);
                params.put("remark", remark);
                // The click handler already rejects an empty province, so on that path the key is
                // always present.
                if (!startProvince.equals("")) {
                    params.put("province", startProvince);
                }
                params.put("city", startCity);
                params.put("county", startCounty);
                params.put("street", startStreet);
                params.put("x", startLongitude);
                params.put("y", startLatitude);
                if (!toProvince.equals("")) {
                    params.put("to_province", toProvince);
                }
                params.put("to_city", toCity);
                params.put("to_county", toCounty);
                params.put("to_street", toStreet);
                params.put("to_x", toLongitude);
                params.put("to_y", toLatitude);
                params.put("to_name", toName);
                params.put("pay_way", payWay + "");
                params.put("to_mobile", toMobile);
                params.put("price_type", priceType);
                params.put("release_type", releaseType);
                // original_price is left out for bidding, which matches the price field being
                // hidden in that mode.
                if (!priceType.equals("2")) {
                    params.put("original_price", originalPrice);
                }
                if (!productDescription.equals("")) {
                    params.put("product_description", productDescription);
                }
                params.put("time_limit", agingText.getText().toString());
                params.put("vehicle_category_id", vehicleTypeId);
                // Boolean concatenation sends the literal strings "true" or "false".
                params.put("time_limit_control", timeLimitControl + "");
                params.put("package_num", packageNum);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", authToken);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }
        };
        // Volley's DefaultRetryPolicy: a 10000 ms first timeout and at most one retry. With
        // backoff multiplier 1.0 the retry waits up to 20000 ms before onErrorResponse runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case 2:
                submitWaybill();
                break;
        }

    }


    /**
     * 起点地址编码
     */
    public void geocodeStartAddress(String address, String cityName) {
        // The city name scopes the search. The result arrives later in the listener set on
        // startGeocoder in onCreate.
        GeocodeQuery query = new GeocodeQuery(address, cityName);
        startGeocoder.getFromLocationNameAsyn(query);//异步查询
    }

    /**
     * 终点地址编码
     */
    public void geocodeToAddress(String address, String cityName) {
        // The result arrives later in the listener set on toGeocoder in onCreate, which fills
        // toLatitude and toLongitude.
        GeocodeQuery query = new GeocodeQuery(address, cityName);
        toGeocoder.getFromLocationNameAsyn(query);//异步查询
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent, as after backing out of the picker, changes nothing.
        if (data != null) {
            switch (requestCode) {
                case 1:
                    // 获取传递过来的数据
                    String startProvince = data.getStringExtra("province");
                    String startCity = data.getStringExtra("city");
                    String startCounty = data.getStringExtra("district");
                    break;
                case 2:
                    String endProvince = data.getStringExtra("province");
                    String endCity = data.getStringExtra("city");
                    String endCounty = data.getStringExtra("district");
                    break;
                // 起点地址信息查询
                case 3:
                    Addresses start = (Addresses) data.getSerializableExtra("addresses");
                    if (start != null) {
                        startAddress = start;
                        startAddressText.setText(startAddress.getProvince() + startAddress.getCity() + startAddress.getCounty() + startAddress.getStreet());
                        startContactName = startAddress.getName();
                        startContactMobile = startAddress.getMobile();
                        String address = startAddressText.getText().toString();
                        // When the picked address has an empty city, the province is used as the
                        // search scope instead.
                        if (startAddress.getCity().equals("")) {
                            geocodeStartAddress(address, startAddress.getProvince());
                        } else {
                            geocodeStartAddress(address, startAddress.getCity());
                        }

                    }
                    break;
                // 终点地址信息查询
                case 4:
                    Addresses to = (Addresses) data.getSerializableExtra("addresses");
                    if (to != null) {
                        toAddress = to;
                        toAddressText.setText(toAddress.getProvince() + toAddress.getCity() + toAddress.getCounty() + toAddress.getStreet());
                        // The picked address fills the receiver contact; the user can still edit
                        // it before sending.
                        toNameEdit.setText(toAddress.getName());
                        toPhoneEdit.setText(toAddress.getMobile());
                        String address = toAddressText.getText().toString();
                        if (toAddress.getCity().equals("")) {
                            geocodeToAddress(address, toAddress.getProvince());
                        } else {
                            geocodeToAddress(address, toAddress.getCity());
                        }
                    }

                    break;

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras must be read before initViews, because initViews checks pageType and may read the
        // waybill from intentExtras. The prefs values below are only used on later clicks and
        // responses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_fahuo);
        idList = new ArrayList<>();
        intentExtras = getIntent().getExtras();
        pageType = intentExtras.getString("type");
        initViews();
        SysApplication.getInstance().addActivity(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        authToken = PrefsUtil.getString(this, "user", "token");
        accountId = PrefsUtil.getString(this, "user", "account_id");
        context = OwnerFahuoActivity.this;
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        accountPayWay = PrefsUtil.getString(this, "user", "account_pay_way");
        payWays = PrefsUtil.getString(this, "user", "pay_ways");
        startGeocoder = new GeocodeSearch(this);
        toGeocoder = new GeocodeSearch(this);
        startGeocoder.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                // 地址无法解析时保留原坐标
                if (geocodeResult == null || geocodeResult.getGeocodeAddressList() == null
                        || geocodeResult.getGeocodeAddressList().isEmpty()) {
                    return;
                }
                // Only the first geocode match is used; its coordinates overwrite any earlier
                // start coordinates, including ones from a prefilled waybill.
                LatLonPoint location = geocodeResult.getGeocodeAddressList().get(0).getLatLonPoint();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                startLatitude = latitude + "";
                startLongitude = longitude + "";
            }
        });
        toGeocoder.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                // 地址无法解析时保留原坐标
                if (geocodeResult == null || geocodeResult.getGeocodeAddressList() == null
                        || geocodeResult.getGeocodeAddressList().isEmpty()) {
                    return;
                }
                // Same handling for the destination: the first match fills toLatitude and
                // toLongitude.
                LatLonPoint location = geocodeResult.getGeocodeAddressList().get(0).getLatLonPoint();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                toLatitude = latitude + "";
                toLongitude = longitude + "";
            }
        });

        // Account id "1" hides the release type choice; releaseType then keeps its default "1"
        // unless fillWaybill changed it.
        if (accountId.equals("1")) {
            releaseLayout.setVisibility(View.GONE);
        }

        // pay_ways "1" hides the credit option. For "2" the JSON supplies the credit code and
        // label, and an empty label hides the option.
        if (payWays.equals("1")) {
            creditPayRadio.setVisibility(View.GONE);
        } else if (payWays.equals("2")) {
            try {
                JSONArray accountPayTypes = new JSONArray(accountPayWay);
                accountPayType = accountPayTypes.getInt(0);
                accountPayName = accountPayTypes.getString(1);
                if (accountPayName.equals("")) {
                    creditPayRadio.setVisibility(View.GONE);
                }
                creditPayRadio.setText(accountPayName);
            } catch (Exception e) {
            }

        }

    }


    @Override
    public void skip() {
        if (pageType.equals("main")) {
            Intent intent = new Intent(OwnerFahuoActivity.this, OwnerMenuActivity.class);
            intent.putExtra("type", "");
            startActivity(intent);
            finish();
        } else if (pageType.equals("menu")) {
            setResult(RESULT_OK, new Intent(OwnerFahuoActivity.this, OwnerMenuActivity.class));
            finish();
        } else if (pageType.equals("again")) {
            Intent intent = new Intent("again_waybill");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        } else if (pageType.equals("details_again")) {
            // Cancelling the old waybill is asynchronous, so the menu opens before the cancel
            // response arrives.
            cancelWaybill(waybill.getId());
            Intent intent = new Intent(OwnerFahuoActivity.this, OwnerMenuActivity.class);
            intent.putExtra("type", "");
            startActivity(intent);
            finish();
        }
    }
}
