/*
 * Shows one waybill's details and lets the current user grab it, bid on it, or confirm or cancel
 * carrying it. onCreate reads the waybill from the intent, and the user's token, ids and type from
 * preferences. initViews then wires the click listener and requests fresh details, and
 * checkUserAudit asks for the user's audit state. When the details reply arrives, the waybill
 * field is replaced and bindData fills the views and chooses which action bars show. Taps open
 * GrabDialog, BidDialog2 or ConfirmDialog, whose confirm buttons call grabWaybill or confirmOwner;
 * a successful confirm or cancel later reaches skip through ToastDialog.
 */
package com.allelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.allelor.R;
import com.allelor.Model.Waybill;
import com.allelor.Model.WaybillProducts;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.DensityUtil;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;
import com.allelor.widget.BidDialog2;
import com.allelor.widget.BidSuccessDialog;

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
 * Implements SkipCallback so confirmOwner can hand this activity to ToastDialog.show2 as the
 * object whose skip runs after a successful reply.
 */
public class HuoyuanDetailsActivity extends Activity implements SkipCallback {
	/**
	 * Starts as the serialized waybill from the intent and is replaced by the parsed server copy
	 * before bindData runs; until then only its id is read, to build the details URL.
	 */
	private Waybill waybill;
	/**
	 * Each request method reassigns both fields before queuing, so they hold only the most
	 * recently built request; requests already queued are not affected.
	 */
	private RequestQueue requestQueue;
	private StringRequest request;
	private ImageView backButton;
	private Map<String,Object> params;
	private LoadingDialog loadingDialog;
	private TextView goodsNameView,ownerView,priceView, loadTimeView,originView,
	destinationView, goodsTypeView, weightView,sizeView,confirmView,customNumView,
	customNumTitleView,carModels,remarkView,orderId, payWay,timeLimitView,pickupMode;

	private TextView releaseTypeView,publishTime, pointView;
	private int position;
	private LinearLayout priceLayout,waybillLayout,confirmLayout,cancelLayout,pointLayout;
	private ScrollView scrollView;
	/**
	 * Parsed from preference strings in onCreate and compared in bindData with the waybill's
	 * driver_id (Driver) or carrier_id (Admin) to decide who sees the confirm and cancel bars.
	 */
	private int userId, accountId;
	/**
	 * type "reveiver" makes back navigation open MenuActivity instead of returning a result;
	 * userType selects the Driver or Admin branch in bindData; token is sent as the Authorization
	 * header of every request.
	 */
	private String type, serverUrl, token, userType, audit;
	private Context context;
	private TextView packageNum;
	//保存运单参数
	private int planLoadingAt,vehicleTypeId,createdAt,priceType;
	private String fromAddress,toAddress,weight,volume,remark,productTypeName,waybillIdText;

	/**
	 * Holds the waybill parsed from a successful confirm_owner reply; skip reads the status of the
	 * waybill field, not this one.
	 */
	private Waybill confirmedWaybill;
	/**
	 * The status sent by the last confirmOwner call; ConfirmDialog passes 1 from the cancel bar
	 * and 2 from the confirm bar, and skip opens the menu only for 2.
	 */
	private int confirmStatus;
	/**
	 * Set true only after a code 200 reply from grabWaybill and returned to the caller as the
	 * "isQiang" extra.
	 */
	private boolean grabbed = false;

	/**
	 * This also starts the details request; bindData is set up only when it returns. The
	 * listeners are attached here first.
	 */
	private void initViews() {
		pickupMode = findViewById(R.id.tv_tihuofangshi);
		ownerView = findViewById(R.id.tv_owner);
		priceView = findViewById(R.id.tv_price);
		loadTimeView = findViewById(R.id.tv_zhuangchetime);
		originView = findViewById(R.id.tv_source_origin);
		destinationView = findViewById(R.id.tv_source_finsh);
		goodsTypeView = findViewById(R.id.tv_huowu_type);
		weightView = findViewById(R.id.tv_weight);
		priceLayout = findViewById(R.id.ll_price);
		packageNum = findViewById(R.id.tv_package_num);
		confirmView = findViewById(R.id.tv_confirm);
		sizeView = findViewById(R.id.tv_size);
		scrollView = findViewById(R.id.scrollView);
		customNumTitleView = findViewById(R.id.tv_custom_num_title);
		customNumView = findViewById(R.id.tv_custom_num);
		carModels= findViewById(R.id.tv_car_models);
		remarkView= findViewById(R.id.tv_remark);
		orderId = findViewById(R.id.tv_order_id);
		payWay= findViewById(R.id.tv_pay_way);
		goodsNameView = findViewById(R.id.tv_goods_name);
		timeLimitView= findViewById(R.id.tv_time);
		publishTime = findViewById(R.id.tv_publish_time);
		waybillLayout = findViewById(R.id.rl_vie_waybill);
		confirmLayout = findViewById(R.id.ly_confirm);
		cancelLayout = findViewById(R.id.ly_cancel);
		releaseTypeView = findViewById(R.id.tv_release_type);
		pointLayout = findViewById(R.id.ly_point);
		pointView = findViewById(R.id.tv_point);
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(clickListener);
		waybillLayout.setOnClickListener(clickListener);
		confirmLayout.setOnClickListener(clickListener);
		cancelLayout.setOnClickListener(clickListener);
		// Called after all findViewById calls because the reply handler runs bindData, which
		// writes to most of these views.
		loadWaybillDetails();

	}

	/**
	 * POSTs the status to the waybill's confirm_owner path. On code 200 it keeps the returned
	 * waybill and shows the message through ToastDialog.show2 with this activity as callback; any
	 * other code only shows the message.
	 */
	private void confirmOwner(final int status){
		// Stored before the request is sent because skip runs only after the reply and needs to
		// tell a confirm from a cancel.
		confirmStatus = status;
		try {
			String url = serverUrl + ApiUrls.drivers + "/" + waybill.getId() + "/confirm_owner";

			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");
								if (code == 200) {
										String jsonStr = jsonObject.getString("waybill");
										Gson mGson = new Gson();
										Waybill transportPrice = mGson.fromJson(jsonStr, Waybill.class);
										confirmedWaybill = transportPrice;
										ToastDialog.show2(HuoyuanDetailsActivity.this, "提示", msg,HuoyuanDetailsActivity.this);
								}else{
									ToastDialog.show3(HuoyuanDetailsActivity.this, "提示",msg);
								}
							} catch (JSONException e) {
								//解析异常
								ToastDialog.show3(context, "提示","网络异常访问失败！");
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// networkResponse is null when no HTTP reply arrived, so the status code is
					// logged only when one exists.
					NetworkResponse response = error.networkResponse;
					if (response != null) {
						LogUtils.logError("Volley", "Error. HTTP Status Code:"
								+ response.statusCode);
					}

					// In Volley NoConnectionError extends NetworkError, so it must be tested
					// before the NetworkError branch or it would get the generic message. A
					// VolleyError of no listed type only gets the status log above.
					if (error instanceof TimeoutError) {
						LogUtils.logError("Volley", "TimeoutError");
						ToastDialog.show3(context, "提示","网络超时，请检查网络设置");
					} else if (error instanceof NoConnectionError) {
						LogUtils.logError("Volley", "NoConnectionError");
						ToastDialog.show3(context, "提示","网络未连接，请检查网络设置");
					} else if (error instanceof AuthFailureError) {
						LogUtils.logError("Volley", "AuthFailureError");
						ToastDialog.show3(context, "提示","身份验证失败，请重新登录");
					} else if (error instanceof ServerError) {
						LogUtils.logError("Volley", "ServerError");
						ToastDialog.show3(context, "提示","网络异常访问失败");
					} else if (error instanceof NetworkError) {
						LogUtils.logError("Volley", "NetworkError");
						ToastDialog.show3(context, "提示","网络异常访问失败");
					} else if (error instanceof ParseError) {
						LogUtils.logError("Volley", "ParseError");
						ToastDialog.show3(context, "提示","网络异常访问失败");
					}
				}

			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = buildParams();
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<>();
					// The stored token is sent unchanged; no scheme prefix is added here.
					headers.put("Authorization", token);
					Log.e("HuoyuanDetailsActivity", "passing headers ");
					return headers;
				}



				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<>();
					params.put("status", "" +status);
					return params;
				}
			};
		}catch (Exception e){
		}
		// Allows 10 seconds and one retry; Volley grows the timeout by itself times the 1.0
		// multiplier, so the retry waits up to 20 seconds.
		request.setRetryPolicy(new
				DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * Runs only from the details reply. It copies fields from the server waybill, fills the text
	 * views, then sets colours and bar visibility from userType, priceType, status and the user's
	 * ids. Later blocks override earlier ones, so the status 35001 block at the end decides the
	 * bars for any user type.
	 */
	private void bindData() {
		planLoadingAt = waybill.getPlan_loading_at();
		// Province, city and county are joined with no separator.
		fromAddress = waybill.getProvince() + waybill.getCity() + waybill.getCounty();
		toAddress = waybill.getTo_province() + waybill.getTo_city() + waybill.getTo_county();
		weight = waybill.getWeight() + "";
		volume = waybill.getCube() + "";
		remark = waybill.getRemark();
		vehicleTypeId= waybill.getVehicle_type_id();
		createdAt = waybill.getCreated_at();
		priceType = waybill.getPrice_type();
		productTypeName = waybill.getProduct_type_name();
		waybillIdText = waybill.getId()+"";

		ownerView.setText(waybill.getOwner_name());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Timestamps are in seconds. The long literal makes the product long: 3000000 seconds
		// gives 3000000000 ms, which would overflow an int product.
		String date = formatter.format(new Date(planLoadingAt * 1000L));
		String created_at = formatter.format(new Date(createdAt * 1000L));
		// A zero timestamp leaves the view's layout text instead of showing the formatted epoch
		// string.
		if (planLoadingAt != 0) {
			loadTimeView.setText(date);
		}
		originView.setText(fromAddress);
		destinationView.setText(toAddress);
		goodsTypeView.setText(productTypeName);
		weightView.setText(FormatUtils.formatFee(weight) + "吨");
		sizeView.setText(volume + "立方米");
		orderId.setText(waybill.getId()+"");
		remarkView.setText(remark);
		carModels.setText(waybill.getVehicle_category_name());
		goodsNameView.setText(waybill.getProduct_description());
		timeLimitView.setText(waybill.getTime_limit()+"天");
		packageNum.setText(waybill.getPackage_num()+"件");

		// The threshold is inclusive: a weight of exactly 15000.0 takes the first text, and
		// 14999.9 takes the second.
		if (waybill.getWeight() >= 15000.0){
			pickupMode.setText("上门提货");
		}else if (waybill.getWeight() < 15000.0){
			pickupMode.setText("送货至承运商处");
		}

		if (createdAt != 0) {
			publishTime.setText(created_at);
		}
		// pay_way 0 gets a fixed label; any other value shows the server's pay_way_show text.
		if (waybill.getPay_way() == 0){
			payWay.setText("回单付款");
		}else {
			payWay.setText(waybill.getPay_way_show());
		}

		// Only "Driver" and "Admin" are handled; for any other userType this block sets no price,
		// colour or label, and only the blocks after it run.
		if(userType.equals("Driver")) {

			if (priceType == 1) {  //  抢单
				waybillLayout.setBackgroundColor(getResources().getColor(R.color.red));
				releaseTypeView.setText("抢单");
				// In these two statuses the release price is shown, and confirm and cancel appear
				// only when this user is the waybill's driver.
				if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402) {
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getWaybill_release_price()+"") + "元 ");
					if (userId == waybill.getDriver_id()){
						confirmLayout.setBackgroundColor(getResources().getColor(R.color.red));
						confirmLayout.setVisibility(View.VISIBLE);
						cancelLayout.setBackgroundColor(getResources().getColor(R.color.red));
						cancelLayout.setVisibility(View.VISIBLE);
					}
				} else if(waybill.getStatus() == 35101){
					// These three branches together cover 35101 through 39998 inclusive, for
					// example 36000, and all show the transaction price; other statuses leave
					// priceView with its layout text.
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元 ");
				}else if (waybill.getStatus() > 35101 && waybill.getStatus() < 39998) {
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元 ");
				}else if (waybill.getStatus() == 39998){
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元 ");
				}

			} else if (priceType == 2) {  //    竞价
				waybillLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
				releaseTypeView.setText("竞价");

				// For bids the Driver branch hides both the price text and its row, while the
				// Admin branch below hides only priceView.
				priceView.setVisibility(View.GONE);
				priceLayout.setVisibility(View.GONE);

				if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402) {
					if (userId == waybill.getDriver_id()){
						confirmLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
						confirmLayout.setVisibility(View.VISIBLE);
						cancelLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
						cancelLayout.setVisibility(View.VISIBLE);
						// The assigned driver then sees only confirm and cancel, not the bid bar.
						waybillLayout.setVisibility(View.GONE);
					}
				} else if(waybill.getStatus() == 35101){
				}else if (waybill.getStatus() > 35101 && waybill.getStatus() < 39998) {
				}else if (waybill.getStatus() == 39998){
				}
			}
		}else if(userType.equals("Admin")){
			if (priceType == 1) {  //  抢单
				waybillLayout.setBackgroundColor(getResources().getColor(R.color.red));
				releaseTypeView.setText("抢单");
				if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402) {
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getWaybill_release_price()+"") + "元 ");
					// Admins get the bars only while no driver is set (driver_id 0) and the
					// waybill's carrier_id equals their account id.
					if (waybill.getDriver_id() == 0 && accountId == waybill.getCarrier_id()){
						confirmLayout.setBackgroundColor(getResources().getColor(R.color.red));
						confirmLayout.setVisibility(View.VISIBLE);
						cancelLayout.setBackgroundColor(getResources().getColor(R.color.red));
						cancelLayout.setVisibility(View.VISIBLE);
					}
				} else if(waybill.getStatus() == 35001){
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元 ");
				}else if (waybill.getStatus() > 35001 && waybill.getStatus() < 39998) {
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元 ");
				}else if (waybill.getStatus() == 39998){
					priceView.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元 ");
				}

			} else if (priceType == 2) {  //    竞价
				waybillLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
				releaseTypeView.setText("竞价");

				priceView.setVisibility(View.GONE);

				if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402) {
					if (waybill.getDriver_id() == 0 && accountId == waybill.getCarrier_id()){
						confirmLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
						confirmLayout.setVisibility(View.VISIBLE);
						cancelLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
						cancelLayout.setVisibility(View.VISIBLE);
						waybillLayout.setVisibility(View.GONE);
					}
				} else if(waybill.getStatus() == 35001){
				}else if (waybill.getStatus() > 35001 && waybill.getStatus() < 39998) {
				}else if (waybill.getStatus() == 39998){
				}
			}
		}
		// Zero or negative points hide the whole points row.
		if (waybill.getWaybill_release_point() > 0){
			pointView.setText(waybill.getWaybill_release_point()+"分");
		}else{
			pointLayout.setVisibility(View.GONE);
		}
		// Only statuses 33401, 33402 and 35001 keep the grab/bid bar. For any other status it is
		// hidden and the scroll view moves up under a 100 dp top margin.
		if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402
				||waybill.getStatus() == 35001){
		}else{
			waybillLayout.setVisibility(View.GONE);

			// The new params carry only wrap-content size and the margin, so any RelativeLayout
			// rules set in the XML for the scroll view stop applying.
			RelativeLayout.LayoutParams layoutParams = new
					RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// dip2px turns 100 dp into pixels for this screen's density.
			layoutParams.setMargins(0, DensityUtil.dip2px(this, 100.0F), 0, 0);
			scrollView.setLayoutParams(layoutParams);
		}

		// Status 35001 shows confirm and cancel in orange and hides the grab/bid bar, whatever the
		// user type or price type.
		if (waybill.getStatus() == 35001){
			waybillLayout.setVisibility(View.GONE);
			confirmLayout.setVisibility(View.VISIBLE);
			confirmLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
			cancelLayout.setVisibility(View.VISIBLE);
			cancelLayout.setBackgroundColor(getResources().getColor(R.color.orange89));
		}
		// Only account 2148 keeps the custom-number title; loadWaybillDetails hides it on the same
		// test.
		if (waybill.getAccount_id() != 2148){
			customNumTitleView.setVisibility(View.GONE);
		}
	}


	/**
	 * Routes taps on the grab/bid bar, back arrow, cancel bar and confirm bar, all registered in
	 * initViews.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {// 创建监听事件

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_vie_waybill:
					if (priceType == 1) {  //  抢单
						// The grab itself is sent only from GrabDialog's confirm button, after its
						// terms checkbox is ticked.
						GrabDialog grabDialog = new GrabDialog(HuoyuanDetailsActivity.this, R.style.customDialog,3);
						grabDialog.show();
					} else if (priceType == 2) {
						// The bid dialog is pinned to the bottom at full screen width. Any other
						// priceType opens no dialog.
						final BidDialog2 bidDialog = new BidDialog2(HuoyuanDetailsActivity.this, R.style.DialogTheme,waybillIdText,waybill.getPay_way(), waybill);
						Window win = bidDialog.getWindow();
						win.setGravity(Gravity.BOTTOM);
						win.setWindowAnimations(R.style.dialogStyle);
						// Clearing the decor view padding lets the MATCH_PARENT width reach both
						// screen edges instead of keeping the theme's inset.
						win.getDecorView().setPadding(0, 0, 0, 0);
						WindowManager.LayoutParams lp = win.getAttributes();
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
						win.setAttributes(lp);
						bidDialog.show();
					}
				break;
			case R.id.back:
				// The literal must match the caller's "type" extra exactly; otherwise the caller
				// receives result code 2.
				if (type.equals("reveiver")) {
					Intent intent2 = new Intent(HuoyuanDetailsActivity.this,
							MenuActivity.class);
					intent2.putExtra("type", "hy");
					startActivity(intent2);
				}else{
					// This intent only carries the position and the grab flag back through
					// setResult; it is not started.
					Intent startMain = new Intent(HuoyuanDetailsActivity.this, HuoyuanFragment.class);
					startMain.putExtra("position", position);
					startMain.putExtra("isQiang", grabbed);
					setResult(2, startMain);
				}
				finish();
					break;
				case R.id.ly_cancel:
					ConfirmDialog cancelDialog = new ConfirmDialog(HuoyuanDetailsActivity.this, R.style.customDialog,1);
					cancelDialog.show();
					break;
				case R.id.ly_confirm:
					// userAudited stays false until checkUserAudit's reply reports "1", so a tap
					// before that reply, or after "0" or "2", opens BoarduserActivity instead of
					// the confirm dialog.
					if (!userAudited){
						Intent intent = new Intent(HuoyuanDetailsActivity.this, BoarduserActivity.class);
						startActivity(intent);
					}else {
						ConfirmDialog confirmDialog = new ConfirmDialog(HuoyuanDetailsActivity.this, R.style.customDialog, 2);
						confirmDialog.show();
					}
					break;
		
			default:
				break;
			}
		}
	};
	/**
	 * GETs the waybill by id. On code 200 it builds the custom-number text, replaces the waybill
	 * field and calls bindData. Any other code, a JSON error or a network error leaves the views
	 * with their layout content, and bindData never runs.
	 */
	private void loadWaybillDetails() {
		try {
			String url = serverUrl + ApiUrls.drivers + "/" + waybill.getId();
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								LogUtils.logInfo("HuoyuanDetailsActivity", "getWaybillDetails code=" + code);
								if (code == 200) {
									JSONObject object = jsonObject.getJSONObject("waybill");
									//解析自定义字段

									Gson mGson = new Gson();
									Waybill jsonWaybill = mGson.fromJson(object.toString(), Waybill.class);
									// The product list is parsed with a TypeToken because Gson
									// cannot see the element type of a List at runtime; an empty
									// array hides the title instead.
									if (jsonWaybill.getAccount_id() == 2148){
										JSONArray jsonArray = object.getJSONArray("waybill_products");
										Type listType = new TypeToken<List<WaybillProducts>>() {
										}.getType();
										List<WaybillProducts> list_waybill_products = mGson.fromJson(jsonArray.toString(), listType);
										if (jsonArray.length() != 0) {
											String customNum = "";
											// Numbers are laid out two per line: even indexes end
											// with two spaces, odd ones with a newline, and the
											// last item with nothing. For A, B, C: "A  ", then "A
											// B\n", then "A  B\nC".
											for (int i = 0; i < jsonArray.length(); i++) {
												WaybillProducts mWaybillProducts = list_waybill_products.get(i);
												if (i % 2 == 0) {
													if (jsonArray.length() != i+1) {
														customNum = customNum +mWaybillProducts.getCustom_num() +"  ";
													}else {
														customNum +=mWaybillProducts.getCustom_num();
													}
												}else{
													if (jsonArray.length() != i+1) {
														customNum += mWaybillProducts.getCustom_num()+"\n";
													}else {
														customNum +=mWaybillProducts.getCustom_num();
													}
												}
											}
											customNumView.setText(customNum);
										} else {
											customNumTitleView.setVisibility(View.GONE);
										}
									}else {
										customNumTitleView.setVisibility(View.GONE);
									}


									// Assigned before bindData because bindData reads only this
									// field.
									waybill = jsonWaybill;
									bindData();
								}
							}catch (JSONException e){
							}
						}

					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", token);
					return headers;
				}
			};
		}catch (Exception e){
		}
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * POSTs an empty form to ApiUrls.reserveOrder with the id appended directly, adding no slash.
	 * On code 200 it sets grabbed and shows a success dialog with the server message; any other
	 * code shows the message.
	 */
	private void grabWaybill() {
		try {
			String url = serverUrl + ApiUrls.reserveOrder + waybill.getId();
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");
								if (code == 200) {
									grabbed = true;
									Log.e("HuoyuanDetailsActivity", "code=" + code);
									final BidSuccessDialog dialog = new BidSuccessDialog(HuoyuanDetailsActivity.this, R.style.customDialog,"抢单已提交!",msg);
									dialog.show();
								}else{
									Log.e("HuoyuanDetailsActivity", "code=" + code);
									ToastDialog.show3(HuoyuanDetailsActivity.this, "提示",msg);
								}
							} catch (JSONException e) {
								//解析异常
								ToastDialog.show3(context, "提示","网络异常访问失败！");
							}

						}

					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					NetworkResponse response = error.networkResponse;
					if (response != null) {
						LogUtils.logError("Volley", "Error. HTTP Status Code:"
								+ response.statusCode);
					}

					if (error instanceof TimeoutError) {
						LogUtils.logError("Volley", "TimeoutError");
						ToastDialog.show3(context, "提示","网络超时，请检查网络设置");
					} else if (error instanceof NoConnectionError) {
						LogUtils.logError("Volley", "NoConnectionError");
						ToastDialog.show3(context, "提示","网络未连接，请检查网络设置");
					} else if (error instanceof AuthFailureError) {
						LogUtils.logError("Volley", "AuthFailureError");
						ToastDialog.show3(context, "提示","身份验证失败，请重新登录");
					} else if (error instanceof ServerError) {
						LogUtils.logError("Volley", "ServerError");
						ToastDialog.show3(context, "提示","网络异常访问失败");
					} else if (error instanceof NetworkError) {
						LogUtils.logError("Volley", "NetworkError");
						ToastDialog.show3(context, "提示","网络异常访问失败");
					} else if (error instanceof ParseError) {
						LogUtils.logError("Volley", "ParseError");
						ToastDialog.show3(context, "提示","网络异常访问失败");
					}
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = buildParams();
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", token);
					Log.e("HuoyuanDetailsActivity", "passing headers ");
					return headers;
				}

				// An empty map makes Volley send an empty form body.
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<>();
					return params;
				}
			};
		}catch (Exception e){
		}
		request.setRetryPolicy(new
				DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * POSTs an empty form to the profile URL and reads "user_audit". "1" sets userAudited; "0" or
	 * "2" clear it and relabel the confirm bar; any other value leaves both unchanged.
	 */
	private void checkUserAudit() {
		try {
			String url = serverUrl + ApiUrls.userProfile;

			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");
								if (code == 200) {
									String userAudit = jsonObject.getString("user_audit");
									if (userAudit.equals("1")) {
										userAudited = true;
									}else if (userAudit.equals("0") || userAudit.equals("2")){
										userAudited = false;
										// This is the activity's tv_confirm view, not
										// ConfirmDialog's field of the same name.
										confirmView.setText("上传资质");
									}

								} else {
									ToastDialog.show3(HuoyuanDetailsActivity.this, "提示", msg);
								}
							} catch (JSONException e) {
								//解析异常
								ToastDialog.show3(context, "提示", "网络异常访问失败！");
							}
						}

					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					NetworkResponse response = error.networkResponse;
					if (response != null) {
						LogUtils.logError("Volley", "Error. HTTP Status Code:"
								+ response.statusCode);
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

			}

			) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = buildParams();
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", token);
					Log.e("HuoyuanDetailsActivity", "passing headers ");
					return headers;
				}


				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<>();
					return params;
				}
			};
		} catch (Exception e) {
		}
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * Extras and preferences must be read before initViews, because the details request it starts
	 * needs serverUrl, token and the waybill id; the audit request is queued after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huoyuan_details);
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		SysApplication.getInstance().addActivity(this);
		Bundle bundle = this.getIntent().getExtras();
		// The "plans_details" extra must hold a serialized Waybill; position defaults to -1 and
		// type to an empty string.
		waybill = (Waybill) bundle.getSerializable("plans_details");
		position = bundle.getInt("position",-1);
		type = bundle.getString("type","");
		context = this;
		token = PrefsUtil.getString(this, "user", "token");
		audit = PrefsUtil.getString(this, "user", "audit");
		// Both preferences must hold numeric strings, since Integer.parseInt throws
		// NumberFormatException on anything else.
		userId = Integer.parseInt(PrefsUtil.getString(HuoyuanDetailsActivity.this, "user", "user_id"));
		accountId = Integer.parseInt(PrefsUtil.getString(HuoyuanDetailsActivity.this, "user", "account_id"));
		userType = PrefsUtil.getString(HuoyuanDetailsActivity.this, "user", "user_type");
		initViews();
		params = new HashMap<>();
		loadingDialog = new LoadingDialog(this, R.style.customDialog);
		checkUserAudit();
	}
	/**
	 * Read by the confirm-bar tap and written only by checkUserAudit's reply.
	 */
	boolean userAudited = false;

	/**
	 * The hardware back key repeats the back arrow's navigation. It returns false after finish,
	 * and every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (type.equals("reveiver")) {
				Intent intent2 = new Intent(this,
						MenuActivity.class);
				intent2.putExtra("type", "hy");
				startActivity(intent2);
			}else{
				Intent startMain = new Intent(this, HuoyuanFragment.class);
				startMain.putExtra("position", position);
				startMain.putExtra("isQiang", grabbed);
				setResult(2, startMain);
			}
			finish();
			return false;
		}
		else {
			return super.onKeyDown(keyCode,event);
		}
	}

	/**
	 * Asks for confirmation before confirmOwner runs. The cancel bar creates it with mode 1 and
	 * the confirm bar with mode 2, and the mode picks the prompt text.
	 */
	class ConfirmDialog extends Dialog {
		private int mode = 0;
		private TextView cancelView,confirmView,textView;
		private Context context;
		public ConfirmDialog(Context context, int theme,int mode) {
			super(context, theme);
			this.context = context;
			this.mode = mode;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reuses the dialog_logout layout; only the prompt text changes with the mode.
			setContentView(R.layout.dialog_logout);

			cancelView = (TextView) this.findViewById(R.id.cancel);
			confirmView = (TextView) this.findViewById(R.id.confirm);
			textView = (TextView) this.findViewById(R.id.text);

			if (mode == 1){
				textView.setText("取消承运？");
			}else if (mode == 2){
				textView.setText("确定承运？");
			}

			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			confirmView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The mode is sent as the "status" parameter: 1 cancels and 2 confirms. In
					// both cases the screen is left from the success dialog once the reply arrives.
					confirmOwner(mode);
					dismiss();
				}
			});
		}
	}
	/**
	 * Grab confirmation opened from the grab/bid bar when priceType is 1; it requires the terms
	 * checkbox and links to HeyueActivity.
	 */
	class GrabDialog extends Dialog {
		private int mode = 0;
		private TextView cancelView,confirmView,textView,termsView;
		private CheckBox termsCheckBox;
		private Context context;
		public GrabDialog(Context context, int theme,int mode) {
			super(context, theme);
			this.context = context;
			this.mode = mode;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_qiangdan);

			cancelView = (TextView) this.findViewById(R.id.cancel);
			confirmView = (TextView) this.findViewById(R.id.confirm);
			termsView = (TextView) this.findViewById(R.id.tv_tiaokuan);
			termsCheckBox = this.findViewById(R.id.cb_tiaokuan);
			textView = (TextView) this.findViewById(R.id.text);

			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			confirmView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without the tick the dialog stays open and only shows a prompt; with it,
					// grabWaybill is queued and the dialog closes.
					if (!termsCheckBox.isChecked()){
						ToastDialog.show3(context, "提示","请阅读承运方协议");
					}else{
						grabWaybill();
						dismiss();
					}

				}
			});
			termsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Started from the dialog's context, which is this activity, so the dialog
					// stays open underneath.
					Intent intent = new Intent(context, HeyueActivity.class);
					context.startActivity(intent);
				}
			});
		}
	}


	/**
	 * Called by ToastDialog after a successful confirm or cancel. A confirm of status 35001 opens
	 * the menu on the "dd" tab; a cancel, or any other status, just closes this screen.
	 */
	@Override
	public void skip() {
		// The status is read from the waybill loaded by loadWaybillDetails, not from
		// confirmedWaybill. The first branch starts MenuActivity without calling finish here.
		if (waybill.getStatus() == 35001 && confirmStatus == 2){
			Intent intent = new Intent(HuoyuanDetailsActivity.this, MenuActivity.class);
			intent.putExtra("type","dd");
			intent.putExtra("reveiver_type","");
			startActivity(intent);
		}else{
			finish();
		}

	}
}
