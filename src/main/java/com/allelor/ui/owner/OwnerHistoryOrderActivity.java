/*
 * Shows the details of one of the owner's past waybills. onCreate reads the waybill passed in the
 * intent, then loadWaybillDetails fetches a fresh copy from the server. A successful response
 * replaces the waybill field and calls bindWaybill, which fills the views and then calls
 * loadReserves for the reserve count. The loading dialog is shown before each request and
 * dismissed on every response or error path. The rated flag starts from the passed waybill and
 * blocks a second rating; both back paths return to OwnerMenuActivity when the entry type is
 * "reveiver".
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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
import com.allelor.Model.Reserve;
import com.allelor.Model.Waybill;
import com.allelor.Model.WaybillProducts;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.DensityUtil;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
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

/**
 * 货主历史订单详情
 */
public class OwnerHistoryOrderActivity extends Activity {

	/**
	 * Kept so the network callbacks can show dialogs, since inside an anonymous listener `this` is
	 * the listener, not the activity.
	 */
	private Context context;
	private ImageView backButton, stateImage, stateDealImage, stateTransportImage, stateDoneImage;
	private TextView loadingDateText, orderDateText, goodsName, originText, destinationText, priceText, weightText, sizeText,  goodsTypeText, orderIdText, remarkText, timeLimitText, pickupModeText;
	private TextView receiptButton,tvReceiptNo, driverName, plate, vehicleTypeText, payWayText, customNumText, toNameText, peopleCountText, packageNumText, arrivalTimeText;
	private LinearLayout layoutWaybill, layoutCustomNum, layoutCheckReceipt, layoutRating;
	private ScrollView scrollView;
	/**
	 * token is sent as the Authorization header on both requests, serverUrl is the base of both
	 * request URLs, and entryType (the "type" extra) decides where back navigation goes.
	 */
	private String token, serverUrl, entryType;
	/**
	 * Holds the intent copy only until loadWaybillDetails succeeds; after that it holds the server
	 * copy, and bindWaybill reads from this field.
	 */
	private Waybill waybill;
	private LoadingDialog loadingDialog;
	private RequestQueue requestQueue;
	/**
	 * Both loaders share these two fields, and each call overwrites them once the previous request
	 * has been queued.
	 */
	private StringRequest request;
	/**
	 * Guards against rating twice. It starts as waybill.isRating() and onActivityResult sets it to
	 * true after a successful rating.
	 */
	private boolean rated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_owner_history_order);
		token = PrefsUtil.getString(this, "user", "token");
		// The launching intent must carry a serializable "waybill" extra. "type" defaults to an
		// empty string, so the later equals checks never run on null.
		Bundle bundle = getIntent().getExtras();
		waybill = (Waybill) bundle.getSerializable("waybill");
		entryType = bundle.getString("type", "");
		rated = waybill.isRating();
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		loadingDialog = new LoadingDialog(this, R.style.customDialog);
		context = this;
		// Views must be bound before the request starts, because the response callbacks write into
		// them.
		initViews();
		loadWaybillDetails();
	}
	

	private void initViews(){
		pickupModeText = (TextView) findViewById(R.id.tv_tihuofangshi);
		backButton = (ImageView) findViewById(R.id.back);
		stateImage = (ImageView) findViewById(R.id.state);
		stateDealImage = (ImageView) findViewById(R.id.state_cj);
		scrollView = (ScrollView) findViewById(R.id.s);
		stateTransportImage = (ImageView) findViewById(R.id.state_ys);
		payWayText = (TextView) findViewById(R.id.tv_pay_way);
		stateDoneImage = (ImageView) findViewById(R.id.state_wc);
		loadingDateText = (TextView) findViewById(R.id.tv_zcrq);
		orderDateText = (TextView) findViewById(R.id.tv_xdrq);
		peopleCountText = (TextView) findViewById(R.id.tv_qdrs);
		originText = (TextView) findViewById(R.id.tv_qd);
		customNumText = (TextView) findViewById(R.id.tv_custom_num);
		packageNumText = (TextView) findViewById(R.id.tv_package_num);
		arrivalTimeText = (TextView) findViewById(R.id.tv_sdsj);
		receiptButton = (TextView) findViewById(R.id.huidan);
		destinationText = (TextView) findViewById(R.id.tv_zd);
		remarkText = (TextView) findViewById(R.id.tv_bz);
		driverName = (TextView) findViewById(R.id.driver_name);
		layoutWaybill = (LinearLayout) findViewById(R.id.rl_vie_waybill);
		layoutCustomNum = (LinearLayout) findViewById(R.id.ly_custom_num);
		plate = (TextView) findViewById(R.id.plate);
		goodsName = (TextView) findViewById(R.id.tv_goods_name);
		timeLimitText = (TextView) findViewById(R.id.tv_time);
		toNameText = (TextView) findViewById(R.id.tv_to_name);
		priceText = (TextView) findViewById(R.id.tv_hwjg);
		goodsTypeText = (TextView) findViewById(R.id.tv_hwzl);
		weightText = (TextView) findViewById(R.id.tv_weight);
		sizeText = (TextView) findViewById(R.id.tv_size);
		vehicleTypeText = (TextView) findViewById(R.id.tv_xycx);
		tvReceiptNo = (TextView) findViewById(R.id.tv_shdh);// 收货电话
		orderIdText = (TextView) findViewById(R.id.tv_order_id);
		layoutCheckReceipt = (LinearLayout) findViewById(R.id.ly_ckhd);
		layoutRating = (LinearLayout) findViewById(R.id.ly_pjsj);
		backButton.setOnClickListener(clickListener);
		layoutRating.setOnClickListener(clickListener);
		layoutCheckReceipt.setOnClickListener(clickListener);
		receiptButton.setOnClickListener(clickListener);
	}
	/**
	 * A single listener serves the back button, the rating row and the receipt button, and it
	 * dispatches on the clicked view id.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
				case R.id.back:
					// When opened with "reveiver", the menu is restarted on its history tab.
					// Otherwise finish alone returns to whatever screen is below.
					if (entryType.equals("reveiver")) {
						intent = new Intent(OwnerHistoryOrderActivity.this, OwnerMenuActivity.class);
						intent.putExtra("type", "history");
						startActivity(intent);
					}
					finish();
					break;
				case R.id.ly_pjsj:
					// The rating screen starts with request code 1, which onActivityResult checks
					// together with result code 1.
					if (rated == true) {
						ToastDialog.showDialog(OwnerHistoryOrderActivity.this, "提示", "不能多次评分");
					} else {
						intent = new Intent(OwnerHistoryOrderActivity.this, OwnerDingdanDetailsActivity.class);
						intent.putExtra("waybill", waybill);
						startActivityForResult(intent, 1);
					}

					break;
				case R.id.huidan:
					// The receipt screen gets the current waybill and is told the viewer is an
					// owner.
					intent = new Intent(OwnerHistoryOrderActivity.this, CheckReceiptActivity.class);
					intent.putExtra("waybill", waybill);
					intent.putExtra("user_type","owner");
					startActivity(intent);
					break;
			}
		}
	};

	/**
	 * Copies the current waybill field into the views, then chains to loadReserves. It runs only
	 * from a successful detail response, so the field already holds server data.
	 */
	private void bindWaybill() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int loadingAt = waybill.getLoading_at();
		int createdAt = waybill.getCreated_at();
		int eta = waybill.getArrival_at();
		// Timestamps are epoch seconds. The 1000L makes the multiplication long, so 1500000000
		// becomes 1500000000000 ms; with int arithmetic any value above about 2147483 would
		// overflow.
		String loadingDate = dateFormat.format(new Date(loadingAt * 1000L));
		String createDate = dateFormat.format(new Date(createdAt * 1000L));
		String eatDate = dateFormat.format(new Date(eta * 1000L));
		// The address parts are joined with no separator, and each part must be non-null because
		// toString is called on it.
		String from = waybill.getProvince().toString() + waybill.getCity().toString() + waybill.getCounty().toString()
				+ waybill.getTown().toString() + waybill.getStreet().toString();
		String to = waybill.getTo_province().toString() + waybill.getTo_city().toString() + waybill.getTo_county().toString()
				+ waybill.getTo_town().toString() + waybill.getTo_street().toString();
		// A zero timestamp leaves the field at its layout default instead of showing the epoch
		// date.
		if (loadingAt != 0) {
			loadingDateText.setText(loadingDate);
		}
		if (createdAt != 0) {
			orderDateText.setText(createDate);
		}
		if (eta != 0) {
			arrivalTimeText.setText(eatDate);
		}

		originText.setText(from);
		destinationText.setText(to);

		// The price is shown with two decimals, followed by a paid or unpaid suffix taken from
		// isPayed.
		if(waybill.isPayed()){
			priceText.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price())+"元(已支付)");
		}else{
			priceText.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price())+"元(未支付)");
		}
		weightText.setText(FormatUtils.formatFee(waybill.getWeight()+"")+"吨");

		sizeText.setText(waybill.getCube() + "立方米");
		tvReceiptNo.setText(waybill.getTo_mobile().toString());

		remarkText.setText(waybill.getRemark().toString());
		goodsTypeText.setText(waybill.getProduct_type_name());
		orderIdText.setText(waybill.getId() + "");
		goodsName.setText(waybill.getProduct_description());
		timeLimitText.setText(waybill.getTime_limit() + "天");
		driverName.setText(waybill.getDriver_name2());
		plate.setText(waybill.getLicense_plate());
		vehicleTypeText.setText(waybill.getVehicle_category_name());
		packageNumText.setText(waybill.getPackage_num()+"件");
		toNameText.setText(waybill.getTo_name());
		// The weight threshold picks the pickup text. For example, 15000 gives 上门提货 and 14999
		// gives 送货至承运商处.
		if (waybill.getWeight() >= 15000){
			pickupModeText.setText("上门提货");
		} else if (waybill.getWeight() < 15000) {
			pickupModeText.setText("送货至承运商处");
		}

		// Only statuses 35101, 35102 to 39997, 39998 and 22500 change the state image. Any other
		// status keeps the layout's default background.
		if (waybill.getStatus() == 35101) {
			stateImage.setBackgroundResource(R.mipmap.state_chengj);
		} else if (waybill.getStatus() > 35101 && waybill.getStatus() < 39998) {
			stateImage.setBackgroundResource(R.mipmap.state_yuns);
		} else if (waybill.getStatus() == 39998) {
			stateImage.setBackgroundResource(R.mipmap.state_wanc);
		}else if(waybill.getStatus() == 22500){//取消
			stateImage.setBackgroundResource(R.mipmap.state_qux);
			// The new params replace the scroll view's existing layout params entirely: wrap
			// content with a 100dp top margin, used because the waybill block above it is hidden.
			RelativeLayout.LayoutParams sl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			sl.setMargins(0, DensityUtil.dip2px(this, 100), 0, 0);
			scrollView.setLayoutParams(sl);
			layoutWaybill.setVisibility(View.GONE);
		}
		// A pay_way of 0 shows 回单付款. Any other value shows 账期付款 followed by the server-provided
		// display text.
		if(waybill.getPay_way() == 0){
			payWayText.setText("回单付款");
		} else{
			payWayText.setText("账期付款 " + waybill.getPay_way_show());
		}

		// Calling this here means the reserve request starts only after a successful detail load
		// and uses the refreshed waybill id. The dialog from the first request stays up until this
		// second request ends.
		loadReserves();
	}

	/**
	 * Requests GET {server}/waybills/{id}/reserves and shows only the number of entries. For
	 * example, a list of 3 reserves displays "3人".
	 */
	private void loadReserves() {
		try {
			loadingDialog.show();
			String url = serverUrl + ApiUrls.waybills + "/" + waybill.getId() + "/reserves";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
					// A helper on the anonymous listener, called from onResponse. It catches every
					// Exception, so a malformed body or a missing key ends in the failure dialog.
					public void handleResponse(String response) {
						try {
							Gson gson = new Gson();
							JSONObject json = new JSONObject(response);
							int code = json.getInt("code");
							// "code", "msg" and "reserves" must all be present, because each get
							// call throws if its key is missing. A code other than 200 only
							// dismisses the dialog, with no message.
							String msg = json.getString("msg");
							if (code == 200) {
								JSONArray reservesJson = json.getJSONArray("reserves");
								Type type = new TypeToken<List<Reserve>>() {
								}.getType();
								List<Reserve> reserves = gson.fromJson(reservesJson.toString(), type);
								peopleCountText.setText(reserves.size() + "人");
								loadingDialog.dismiss();
							} else {
								loadingDialog.dismiss();
							}
						} catch (Exception e) {
							ToastDialog.showDialog(context, "提示", "网络异常访问失败！");
							loadingDialog.dismiss();
						}
                    }

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        // The HTTP status is logged whenever a response arrived, and then the
                        // error subclass chooses the message. NoConnectionError must be tested
                        // before NetworkError, because in Volley it is a subclass of NetworkError
                        // and would otherwise get the generic text.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            LogUtils.logError("Volley", "Error. HTTP Status Code:"+networkResponse.statusCode);
                        }

						if (error instanceof TimeoutError) {
							LogUtils.logError("Volley", "TimeoutError");
							ToastDialog.showDialog(context, "提示", "网络超时，请检查网络设置");
						} else if (error instanceof NoConnectionError) {
							LogUtils.logError("Volley", "NoConnectionError");
							ToastDialog.showDialog(context, "提示", "网络未连接，请检查网络设置");
						} else if (error instanceof AuthFailureError) {
							LogUtils.logError("Volley", "AuthFailureError");
							ToastDialog.showDialog(context, "提示", "身份验证失败，请重新登录");
						} else if (error instanceof ServerError) {
							LogUtils.logError("Volley", "ServerError");
							ToastDialog.showDialog(context, "提示", "网络异常访问失败");
						} else if (error instanceof NetworkError) {
							LogUtils.logError("Volley", "NetworkError");
							ToastDialog.showDialog(context, "提示", "网络异常访问失败");
						} else if (error instanceof ParseError) {
							LogUtils.logError("Volley", "ParseError");
							ToastDialog.showDialog(context, "提示", "网络异常访问失败");
						}
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
						Map<String, String> headers = new HashMap<String, String>();
						// The stored token is used as the raw header value with no scheme prefix.
						headers.put("Authorization", token);
                        return headers;
                    }
                };
            } catch (Exception e) {
            }
			// A 10 second timeout with one retry and backoff multiplier 1.0 keeps the retry at 10
			// seconds, so the request can take about 20 seconds at worst.
			request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
            requestQueue.add(request);
	}
	private void loadWaybillDetails(){
		try {
			loadingDialog.show();
			// Requests GET {server}/waybills/{id} with the id from the intent copy.
			String url = serverUrl + ApiUrls.waybills + "/" + waybill.getId();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
					public void handleResponse(String response) {

						try {
							JSONObject json = new JSONObject(response);
							int code = json.getInt("code");
							LogUtils.logInfo("HistoryOrderActivity", "getWaybillDetails code=" + code);
							if (code == 200) {
								// "trackings" and "waybill" must both be present, since a missing
								// one throws JSONException and ends in the catch below.
								JSONArray tracksJson = json.getJSONArray("trackings");
								JSONObject waybillJson = json.getJSONObject("waybill");
								Gson gson = new Gson();
								// This local variable shadows the field. It is copied into the
								// field just before bindWaybill, which reads the field.
								Waybill waybill = gson.fromJson(waybillJson.toString(), Waybill.class);
								// Custom numbers are listed only for account id 2148. For every
								// other account, and for an empty product list, the row is hidden.
								if(waybill.getAccount_id() == 2148){
									JSONArray productsJson = waybillJson.getJSONArray("waybill_products");
									Type type = new TypeToken<List<WaybillProducts>>(){}.getType();
									List<WaybillProducts> products = gson.fromJson(productsJson.toString(),type);
									if(productsJson.length() != 0) {
										// two custom numbers per line
										String customStr = "";
										// Puts two numbers per line with no trailing separator.
										// For products A, B and C: i=0 gives "A  ", i=1 adds
										// "B\n", and i=2 is last, so it adds just "C", giving "A
										// B\nC".
										for(int i = 0;i<productsJson.length();i++){
											WaybillProducts productsType = products.get(i);
											if (i%2 ==0) {
												if (productsJson.length() != i+1){
													customStr += productsType.getCustom_num()+ "" +"  ";
												}else {
													customStr += productsType.getCustom_num();
												}
											}else {
												if (productsJson.length() != i+1){
													customStr += productsType.getCustom_num()+ "\n";
												}else {
													customStr += productsType.getCustom_num();
												}
											}
										}
										customNumText.setText(customStr);
									}else{
										layoutCustomNum.setVisibility(View.GONE);
									}
								}else{
									layoutCustomNum.setVisibility(View.GONE);
								}
								// Replacing the field here lets later clicks pass the refreshed
								// waybill to the rating and receipt screens.
								OwnerHistoryOrderActivity.this.waybill = waybill;
								bindWaybill();
							} else {
								loadingDialog.dismiss();
								ToastDialog.showDialog(OwnerHistoryOrderActivity.this, "提示", "网络异常");
							}
						} catch (JSONException e) {
							loadingDialog.dismiss();
							ToastDialog.showDialog(context, "提示", "网络异常访问失败！");

                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            LogUtils.logError("Volley", "Error. HTTP Status Code:"+networkResponse.statusCode);
                        }

						if (error instanceof TimeoutError) {
							LogUtils.logError("Volley", "TimeoutError");
							ToastDialog.showDialog(context, "提示", "网络超时，请检查网络设置");
						} else if (error instanceof NoConnectionError) {
							LogUtils.logError("Volley", "NoConnectionError");
							ToastDialog.showDialog(context, "提示", "网络未连接，请检查网络设置");
						} else if (error instanceof AuthFailureError) {
							LogUtils.logError("Volley", "AuthFailureError");
							ToastDialog.showDialog(context, "提示", "身份验证失败，请重新登录");
						} else if (error instanceof ServerError) {
							LogUtils.logError("Volley", "ServerError");
							ToastDialog.showDialog(context, "提示", "网络异常访问失败");
						} else if (error instanceof NetworkError) {
							LogUtils.logError("Volley", "NetworkError");
							ToastDialog.showDialog(context, "提示", "网络异常访问失败");
						} else if (error instanceof ParseError) {
							LogUtils.logError("Volley", "ParseError");
							ToastDialog.showDialog(context, "提示", "网络异常访问失败");
						}
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Authorization", token);
                        return headers;
                    }
                };
            } catch (Exception e) {
            }
            // Uses the same 10 second timeout, single retry and flat backoff as the reserve
            // request.
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
            requestQueue.add(request);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The rating screen must return result code 1 to mark the waybill as rated. Any other
		// result, such as a cancel, leaves rating possible.
		if(requestCode == 1 && resultCode == 1){
			rated = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same route as the on-screen back button. It returns
		// false after finish instead of passing the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if(entryType.equals("reveiver")){
				Intent intent = new Intent(OwnerHistoryOrderActivity.this,OwnerMenuActivity.class);
				intent.putExtra("type", "history");
				startActivity(intent);
			}
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
