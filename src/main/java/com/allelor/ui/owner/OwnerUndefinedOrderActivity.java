/*
 * Shows the details of one waybill fetched fresh from the server and offers actions on it.
 * onCreate reads the passed Waybill, the "type" extra, the server address and the auth token.
 * initViews then binds the widgets, and loadWaybillDetails sends a Volley GET; on success it
 * replaces the waybill field and calls bindWaybillDetails to fill the screen. Every click goes
 * through one shared listener, which opens the grab/bid lists, the confirmation screen, the resend
 * screen, or a dialog that POSTs cancel or resubmit. After a successful POST, skipAction records
 * where to go, and skip() acts on it when the message dialog calls back.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerUndefinedOrderActivity extends Activity implements SkipCallback {
	
	/**
	 * Set by the cancel (1) and resubmit (2) success handlers and read in skip(); while it stays
	 * 0, skip() does nothing.
	 */
	private int skipAction = 0; // 提示框确认后的跳转标志：1关闭页面，2返回菜单页
	
	private ImageView backButton;
	private TextView orderIdText;
	private TextView customNumTitleText;
	private TextView customNumText;
	private TextView createdTimeText;
	private TextView loadingTimeText;
	private TextView pickupAddressText;
	private TextView dropAddressText;
	private TextView priceText;
	private TextView weightText;
	private TextView sizeText;
	private TextView receiverPhoneText;
	private TextView remarkText;
	private TextView goodsTypeText;
	private TextView goodsNameText;
	private TextView timeLimitText;
	private TextView reserveCountText;
	private TextView vehicleText;
	private TextView packageNumText;
	private TextView receiverNameText;
	private TextView payWayText;
	private LinearLayout customNumLayout;
	private LinearLayout confirmLayout;
	private LinearLayout priceLayout;
	private LinearLayout anewLayout;
	private LinearLayout cancelLayout;
	private TextView deliveryModeText; // 提货方式

	private LoadingDialog loadingDialog;

	private Context context;
	private String serverUrl;
	private String token;
	private StringRequest request;
	private RequestQueue requestQueue;
	/**
	 * Starts as the Serializable from the launching intent, whose id drives the details request; a
	 * successful load replaces it with the server copy, and every click case reads whichever copy
	 * is current.
	 */
	private Waybill waybill;
	/**
	 * onCreate loads it with a "" default, so the equals checks in the back handlers never run on
	 * null.
	 */
	private String type = "";

	/**
	 * Must run before loadWaybillDetails, which shows loadingDialog at once and writes into these
	 * views from its response handler; it also sets context, which the dialogs and messages use.
	 */
	private void initViews(){
		context = OwnerUndefinedOrderActivity.this;
		// priceActionText is declared further down but bound here with the rest;
		// bindWaybillDetails sets its label from the price type and confirm status.
		priceActionText = (TextView) findViewById(R.id.tv_ck);
		deliveryModeText = (TextView) findViewById(R.id.tv_tihuofangshi); // 提货方式
		backButton = (ImageView) findViewById(R.id.back);
		loadingTimeText = (TextView) findViewById(R.id.tv_zcrq);
		createdTimeText = (TextView) findViewById(R.id.tv_xdrq);
		reserveCountText = (TextView) findViewById(R.id.tv_qdrs);
		customNumTitleText = (TextView) findViewById(R.id.tv_custom_num_title);
		customNumText = (TextView) findViewById(R.id.tv_custom_num);
		pickupAddressText = (TextView) findViewById(R.id.tv_qd);
		dropAddressText = (TextView) findViewById(R.id.tv_zd);
		remarkText = (TextView) findViewById(R.id.tv_bz);
		priceLayout = (LinearLayout) findViewById(R.id.ry_ck);
		confirmLayout = (LinearLayout) findViewById(R.id.ly_daiqueren);
		anewLayout = (LinearLayout) findViewById(R.id.ly_anew);
		customNumLayout = (LinearLayout) findViewById(R.id.ly_custom_num);
		cancelLayout = (LinearLayout) findViewById(R.id.ly_cancel);
		packageNumText = (TextView) findViewById(R.id.tv_package_num);
		priceText = (TextView) findViewById(R.id.tv_hwjg);
		goodsTypeText = (TextView) findViewById(R.id.tv_hwzl);
		weightText = (TextView) findViewById(R.id.tv_weight);
		sizeText = (TextView) findViewById(R.id.tv_size);
		vehicleText = (TextView) findViewById(R.id.tv_xycx);
		receiverPhoneText= (TextView) findViewById(R.id.tv_shdh);
		goodsNameText = (TextView) findViewById(R.id.tv_goods_name);
		timeLimitText = (TextView) findViewById(R.id.tv_time);
		orderIdText = (TextView) findViewById(R.id.tv_order_id);
		receiverNameText = (TextView) findViewById(R.id.tv_to_name);
		payWayText = (TextView) findViewById(R.id.tv_pay_way);

		// 添加监听事件
		backButton.setOnClickListener(clickListener);
		// confirmLayout is not wired here; bindWaybillDetails attaches its listener after the
		// details load.
		priceLayout.setOnClickListener(clickListener);
		anewLayout.setOnClickListener(clickListener);
		cancelLayout.setOnClickListener(clickListener);


		// 加载进度条
		loadingDialog = new LoadingDialog(this, R.style.customDialog);
	}
	/**
	 * Shared by back, price, resend, cancel and confirm views, and dispatches on the clicked
	 * view's id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					// With type "reveiver", the back button reopens OwnerMenuActivity with type
					// "undefined" before finishing; any other type only finishes. onKeyDown
					// repeats this so the hardware back key behaves the same way.
					if(type.equals("reveiver")){
						Intent backIntent = new Intent(OwnerUndefinedOrderActivity.this,OwnerMenuActivity.class);
						backIntent.putExtra("type", "undefined");
						startActivity(backIntent);
					}else if(type.equals("message")){

					}
					finish();
					break;
				case R.id.ry_ck:
					// A reserve count of 0 only shows a notice that nobody has grabbed or bid;
					// otherwise the whole current waybill goes to ReserveActivity.
					if(waybill.getReserve_count() == 0){
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this,"提示","没有人抢单竞价");
					}else{
						Intent intent01 = new Intent(OwnerUndefinedOrderActivity.this, ReserveActivity.class);
						intent01.putExtra("waybill", waybill);
						startActivity(intent01);
					}
					break;
				case R.id.ly_daiqueren: // 查看确认
					Intent intent01 = new Intent(OwnerUndefinedOrderActivity.this, ReserveDetailsActivity.class);
					intent01.putExtra("waybill", waybill);
					// Started for result with request code 1, so onActivityResult closes this
					// screen when the confirmation screen returns.
					startActivityForResult(intent01, 1);
					break;
				case R.id.ly_anew:
					// The message shown marks status 22500 as cancelled, so it blocks resending;
					// any other status opens OwnerFahuoActivity with type "details_again" and the
					// current waybill.
					if(waybill.getStatus() == 22500){
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this,"提示","此运单已取消");
					}else{
						Intent intent = new Intent(context, OwnerFahuoActivity.class);
						intent.putExtra("waybill", waybill);
						intent.putExtra("type", "details_again");
						context.startActivity(intent);
					}
					break;
				case R.id.ly_cancel:
					// Action type 1 makes the dialog ask about cancelling and call cancelWaybill
					// on confirm; type 0 would route to resubmitWaybill instead.
					ConfirmActionDialog actionDialog = new ConfirmActionDialog(
							OwnerUndefinedOrderActivity.this, R.style.customDialog,
							waybill.getId(), 1);
					actionDialog.show();
					break;
			}
		}

	};

	/**
	 * Two-button confirmation dialog built on the dialog_logout layout. The waybill id and action
	 * type are fixed at construction; actionType 0 means resubmit, and any other value means
	 * cancel, for both the wording and the action.
	 */
	class ConfirmActionDialog extends Dialog {
		private TextView confirmButton;
		private TextView messageText;
		private TextView cancelButton;
		private Context context;
		private int selectionMode = 0;
		private int waybillId;
		private int actionType;

		public ConfirmActionDialog(Context context, int themeResId,int waybillId,int actionType) {
			super(context, themeResId);
			this.context = context;
			this.waybillId = waybillId;
			this.actionType = actionType;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_logout);
			cancelButton =(TextView) this.findViewById(R.id.cancel);
			confirmButton = (TextView) this.findViewById(R.id.confirm);
			messageText = (TextView)this.findViewById(R.id.text);

			if(actionType == 0){
				messageText.setText("确定重新发送运单？");
			}else{
				messageText.setText("确定取消运单？");
			}

			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is only queued here, and the dialog closes at once; the server's
					// answer arrives later through the request's own listeners.
					if(actionType == 0){
						resubmitWaybill(waybillId);
					}else{
						cancelWaybill(waybillId);
					}

					dismiss();

				}
			});
		}
	}

	// 取消运单
	private void cancelWaybill(int waybillId){
		try {
			// For waybill id 57 the URL is the server address, then the ApiUrls.waybills segment,
			// then "/57/cancel".
			String url = serverUrl+ApiUrls.waybills+"/"+waybillId+"/cancel";
			// Uses the app-wide queue; the request and requestQueue fields are overwritten by each
			// of the three request builders.
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						int code = obj.getInt("code");
						String msg = obj.getString("msg");
						// On code 200, the server's msg is shown with this activity as callback.
						// skipAction = 1 is set in the same main-thread callback, before the user
						// can tap the message, so confirming it finishes the page. Other codes
						// just show msg.
						if(code == 200){
							ToastDialog.showMessageWithCallback(OwnerUndefinedOrderActivity.this.context,"提示",msg, OwnerUndefinedOrderActivity.this);
							skipAction = 1;
						}else{
							ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示",msg);
						}


					} catch (JSONException e) {
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败！");
					}

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败");
				}
			}) {

				// Returned by getParams, so the POST carries no form fields.
				protected HashMap<String, String> emptyParams() {

					final HashMap<String, String> map2 = new HashMap<String, String>();
					return map2;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> map = new HashMap<String, String>();
					// The token read in onCreate is sent as the raw Authorization header value.
					map.put("Authorization", token);
					return map;

				}
				@Override
				protected Map getParams() {
					return emptyParams();
				}
			};
		} catch (Exception e) {
		}
		// A 10-second socket timeout with Volley's default retry count and backoff multiplier; the
		// other two requests use the same policy.
		int socketTimeout = 10000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(policy);
		requestQueue.add(request);
	}
	/**
	 * Shows the loading dialog, GETs the waybill by id, and fills the custom-number block for one
	 * account. It then swaps in the parsed waybill and hands off to bindWaybillDetails, which
	 * dismisses the dialog on success.
	 */
	private void loadWaybillDetails(){
		try{
			loadingDialog.show();
			String url = serverUrl+ApiUrls.waybills+"/"+waybill.getId();
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						int code = obj.getInt("code");
						LogUtils.logInfo("UndefinedOrderActivity", "getWaybillDetails code="+code);
						if(code == 200){
							obj.getJSONArray("trackings");
							JSONObject orderObj = obj.getJSONObject("waybill");
							Gson gson = new Gson();
							// Gson maps the "waybill" JSON object onto Waybill by field name.
							Waybill way01 = gson.fromJson(orderObj.toString(), Waybill.class);

							// 特定账户显示客户单号，每行两个
							if(way01.getAccount_id() == 2148){
								JSONArray jsonProducts = orderObj.getJSONArray("waybill_products");
								Type type = new TypeToken<List<WaybillProducts>>() {}.getType();
								List<WaybillProducts> list = gson.fromJson(jsonProducts.toString(), type);
								if(jsonProducts.length()!=0){
									String customNum="";
									// Puts two numbers per line. An item at an even index is
									// followed by two spaces and one at an odd index by a newline,
									// while the last item gets neither. For example, A, B, C gives
									// "A  B\nC".
									for(int i=0;i<jsonProducts.length();i++){
										WaybillProducts item02 = list.get(i);
										if(i%2 == 0){
											if(jsonProducts.length() != i+1){
												customNum+=item02.getCustom_num()+"  ";
											}else{
												customNum+=item02.getCustom_num();
											}
										}else{
											if(jsonProducts.length() != i+1){
												customNum+=item02.getCustom_num()+"\n";
											}else{

												customNum+=item02.getCustom_num();
											}
										}

									}
									customNumText.setText(customNum);
								}else{
									// An empty product array hides only the title text view;
									// customNumLayout is not touched here.
									customNumTitleText.setVisibility(View.GONE);
								}

							}else{
								customNumTitleText.setVisibility(View.GONE);
							}

							// Assigned only after parsing succeeds, so a failed load leaves the
							// intent's waybill in place for the click handlers.
							waybill = way01;
							bindWaybillDetails();
						}else{
							// A non-200 code dismisses the loading dialog and shows a generic
							// network message, leaving the views unfilled.
							loadingDialog.dismiss();
							ToastDialog.showMessage(OwnerUndefinedOrderActivity.this,"提示","网络异常");
						}
					} catch (JSONException e) {
						loadingDialog.dismiss();
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败！");
					}

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					loadingDialog.dismiss();
					// networkResponse can be null, for example when there is no connection, so the
					// HTTP status is logged only when present.
					NetworkResponse response = error.networkResponse;
					if(response != null){
						LogUtils.logError("Volley" , "Error. HTTP Status Code:"+response.statusCode);
					}

					// Volley's NoConnectionError extends NetworkError, so it must be tested before
					// NetworkError to get its own message. An error matching none of these types
					// is logged only by status and shows nothing.
					if (error instanceof TimeoutError) {
						LogUtils.logError("Volley" , "TimeoutError");
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络超时，请检查网络设置");
					} else if (error instanceof NoConnectionError) {
						LogUtils.logError("Volley" , "NoConnectionError");
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络未连接，请检查网络设置");
					} else if (error instanceof AuthFailureError) {
						LogUtils.logError("Volley" , "AuthFailureError");
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","身份验证失败，请重新登录");
					} else if (error instanceof ServerError) {
						LogUtils.logError("Volley" , "ServerError");
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败");
					} else if (error instanceof NetworkError) {
						LogUtils.logError("Volley" , "NetworkError");
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败");
					} else if (error instanceof ParseError) {
						LogUtils.logError("Volley" , "ParseError");
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败");
					}
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Authorization", token);
					return map;

				}

			};
		}catch (Exception e){}
		int socketTimeout = 10000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(policy);
		requestQueue.add(request);
	}

	// 重新发送运单
	private void resubmitWaybill(int waybillId){
		try {
			// Built like cancelWaybill except for the "/resubmit" suffix and skipAction 2.
			String url = serverUrl+ApiUrls.waybills+"/"+waybillId+"/resubmit";
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject obj = new JSONObject(response);
						int code = obj.getInt("code");
						String msg = obj.getString("msg");
						if(code == 200){
							ToastDialog.showMessageWithCallback(OwnerUndefinedOrderActivity.this.context,"提示",msg, OwnerUndefinedOrderActivity.this);
							// skipAction 2 makes the confirmed message open OwnerMenuActivity with
							// an empty type and then finish this page.
							skipAction = 2;
						}else{
							ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示",msg);
						}


					} catch (JSONException e) {
						ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败！");
					}

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					ToastDialog.showMessage(OwnerUndefinedOrderActivity.this.context,"提示","网络异常访问失败");
				}
			}) {

				protected HashMap<String, String> emptyParams() {

					final HashMap<String, String> map2 = new HashMap<String, String>();
					return map2;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Authorization", token);
					return map;

				}
				@Override
				protected Map getParams() {
					return emptyParams();
				}
			};
		} catch (Exception e) {
		}
		int socketTimeout = 10000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(policy);
		requestQueue.add(request);
	}
	private TextView priceActionText;

	/**
	 * 显示运单详情
	 */
	private void bindWaybillDetails(){
		// last_message 1 swaps in the resend/cancel pair and hides the price and confirm entries.
		// The confirm-status check below can still show confirmLayout again.
		if(waybill.getLast_message() == 1){
			anewLayout.setVisibility(View.VISIBLE);
			cancelLayout.setVisibility(View.VISIBLE);
			priceLayout.setVisibility(View.GONE);
			confirmLayout.setVisibility(View.GONE);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int plan_loading_at = waybill.getPlan_loading_at();
		int created_at = waybill.getCreated_at();
		// Timestamps are in seconds and are widened to long before multiplying by 1000. With int
		// arithmetic, 3,000,000 × 1000 = 3,000,000,000 would overflow past about 2,147,000,000.
		String str = sdf.format(new Date(((long)plan_loading_at)*1000));
		String str1 = sdf.format(new Date(((long)created_at)*1000));
		// Joins province, city, county, town and street with no separators; the destination
		// address is built the same way from the to_ fields.
		String address1 = waybill.getProvince().toString() + waybill.getCity().toString() + waybill.getCounty().toString() + waybill.getTown().toString() + waybill.getStreet().toString();
		String address2 = waybill.getTo_province().toString() + waybill.getTo_city().toString() + waybill.getTo_county().toString() + waybill.getTo_town().toString() + waybill.getTo_street().toString();
		//提货时间
		if(plan_loading_at != 0){
			// The text is set only for a nonzero value, so zero leaves the layout's default text
			// instead of the formatted epoch start; created time works the same way.
			loadingTimeText.setText(str);
		}

		//下单时间
		if(created_at != 0){
			createdTimeText.setText(str1);
		}
		pickupAddressText.setText(address1);//提货地址
		dropAddressText.setText(address2);//送货地址
		// Numbers are turned into strings, formatted by FormatUtils and given unit suffixes (yuan,
		// tons); the volume is appended raw with its unit.
		priceText.setText(FormatUtils.formatTwoDecimals(waybill.getOriginal_price()+"")+"元");//货物价格
		weightText.setText(FormatUtils.formatFee(waybill.getWeight()+"")+"吨");//货物重量
		sizeText.setText(waybill.getCube()+"立方米");//货物体积
		receiverPhoneText.setText(waybill.getTo_mobile().toString());//收货电话
		remarkText.setText(waybill.getRemark().toString());//备注
		goodsTypeText.setText(waybill.getProduct_type_name());//货物种类
		orderIdText.setText(waybill.getId()+""); // 订单号
		goodsNameText.setText(waybill.getProduct_description()); // 货物名称
		timeLimitText.setText(waybill.getTime_limit()+"天");
		reserveCountText.setText(waybill.getReserve_count()+"人");
		vehicleText.setText(waybill.getVehicle_category_name());
		packageNumText.setText(waybill.getPackage_num()+"件");
		receiverNameText.setText(waybill.getTo_name()); // 收货人
			// 付款方式（0回单付款，其他为账期付款）
		if(waybill.getPay_way() == 0){
			// pay_way 0 shows return-receipt payment; any other value shows period payment
			// followed by the server's pay_way_show text.
			payWayText.setText("回单付款");
		}else {
			payWayText.setText("账期付款 "+waybill.getPay_way_show());
		}

		// A weight of 15000 or more shows door pickup, and anything below shows delivery to the
		// carrier.
		if(waybill.getWeight()>=15000){
			deliveryModeText.setText("上门提货");
		}else if(waybill.getWeight()<15000){
			deliveryModeText.setText("送货至承运商处");
		}

		// price_type 1 labels the entry as grabs and 2 as bids; any other value keeps the layout's
		// text.
		if(waybill.getPrice_type() == 1){
			priceActionText.setText("查看抢单");
		}else if(waybill.getPrice_type() == 2){
			priceActionText.setText("查看竞价");
		}

			// 确认状态为1或3时显示确认入口
		if(waybill.getConfirm_status() == 1 || waybill.getConfirm_status() == 3) {
			// Confirm status 1 or 3 shows the confirm entry and relabels the price entry as
			// "other" grabs or bids, since one has already been picked for confirmation.
			confirmLayout.setVisibility(View.VISIBLE);

			if(waybill.getPrice_type() == 1){
				priceActionText.setText("查看其他抢单");
			}else if(waybill.getPrice_type() == 2){
				priceActionText.setText("查看其他竞价");
			}

		}else{
			confirmLayout.setVisibility(View.GONE);
		}
		// The listener is attached only after the server copy of the waybill is bound, so confirm
		// clicks pass the fresh data.
		confirmLayout.setOnClickListener(clickListener);
		// Closes the loading dialog on the success path; the failure paths in loadWaybillDetails
		// close it themselves.
		loadingDialog.dismiss();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1, from ReserveDetailsActivity, is handled; it finishes whatever
		// resultCode comes back.
		switch (requestCode) {
			case 1: // 确认订单返回
				finish();
				break;
			default:
				break;
		}
	}
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_owner_undefined_order);
		Bundle bundle = getIntent().getExtras();
		// The extras must carry a Serializable "waybill"; its id is all loadWaybillDetails needs
		// to fetch the full record.
		waybill = (Waybill) bundle.getSerializable("waybill");
		type = bundle.getString("type","");
		// The server address and token are read before any request is built, because every request
		// URL and Authorization header uses them.
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		token = PrefsUtil.getString(this, "user", "token");

		initViews();
		// initViews must come first, since loading shows the dialog and its handlers write into
		// the views.
		loadWaybillDetails();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same navigation as the back button, finishes, and returns false;
		// every other key goes to the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if(type.equals("reveiver")){
				Intent backIntent = new Intent(OwnerUndefinedOrderActivity.this,OwnerMenuActivity.class);
				backIntent.putExtra("type", "undefined");
				startActivity(backIntent);
			}else if(type.equals("message")){

			}else if(type.equals("userMessage")){

			}
			finish();

			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	public void skip() {
		// 运单提示成功跳转
		switch (skipAction){
			// Case 1 follows a successful cancel and only closes the page; case 2 follows a
			// resubmit and returns to the menu first.
			case 1:
				finish();
				break;
			case 2:
				Intent intent = new Intent(context, OwnerMenuActivity.class);
				intent.putExtra("type", "");
				startActivity(intent);
				finish();
				break;
		}
	}
}
