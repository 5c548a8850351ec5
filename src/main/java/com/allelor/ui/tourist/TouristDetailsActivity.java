/*
 * Shows one waybill in full to a user who is not logged in. onCreate reads the server address from
 * preferences and takes the Waybill passed under "plans_details", then builds the loading dialog
 * before initViews runs. initViews binds the views and calls requestWaybillDetails, which fetches
 * the full record with Volley. On a code 200 reply the parsed Waybill replaces the field and
 * bindData fills the views; other replies, JSON errors and network errors close the dialog and
 * show a message instead. The action button only opens a dialog that can send the user to
 * LoginActivity and close this screen.
 */
package com.allelor.ui.tourist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.LoginActivity;
import com.allelor.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TouristDetailsActivity extends Activity implements SkipCallback {

	/**
	 * Shown when the request starts and dismissed again on the success, failure-code, JSON-error
	 * and network-error paths.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Base address read in onCreate; the request URL is this value plus ApiUrls.ways, a slash and
	 * the waybill id.
	 */
	private String serverUrl;
	private RequestQueue requestQueue;

	/**
	 * Set to this activity in onCreate and used for the message dialogs and the login prompt.
	 */
	private Context context;

	private TextView loadingTimeView, originView, finishView, goodsTypeView,
			qiangdanBtn, deliveryView, ownerView, priceView, weightView,
			packageNumView, sizeView, customNumTitleView, customNumView,
			remarkView, orderIdView, goodsNameView, carModelsView, timeView,
			publishTimeView, pointView, payWayView;

	private LinearLayout pointLayout;

	private StringRequest waybillRequest;

	/**
	 * Starts as the Waybill from the intent, whose id picks the record to fetch, and is replaced
	 * by the server copy before bindData reads it.
	 */
	private Waybill waybill;
	/**
	 * Both hold seconds since the epoch; bindData multiplies them by 1000 for Date, and zero means
	 * not set.
	 */
	private int planLoadingAt, createdAt;
	private String sourceAddress, destinationAddress, weight, cube, remark;
	private String productTypeName;
	private int priceType;

	private ImageView backButton;

	/**
	 * Must run after setContentView and after loadingDialog exists, because the request started at
	 * its end shows that dialog at once.
	 */
	private void initViews() {
		deliveryView = (TextView) findViewById(R.id.tv_tihuofangshi);
		ownerView = (TextView) findViewById(R.id.tv_owner);
		priceView = (TextView) findViewById(R.id.tv_price);
		loadingTimeView = (TextView) findViewById(R.id.tv_zhuangchetime);
		originView = (TextView) findViewById(R.id.tv_source_origin);
		finishView = (TextView) findViewById(R.id.tv_source_finsh);
		goodsTypeView = (TextView) findViewById(R.id.tv_huowu_type);
		weightView = (TextView) findViewById(R.id.tv_weight);
		packageNumView = (TextView) findViewById(R.id.tv_package_num);
		sizeView = (TextView) findViewById(R.id.tv_size);
		customNumTitleView = (TextView) findViewById(R.id.tv_custom_num_title);
		customNumView = (TextView) findViewById(R.id.tv_custom_num);
		carModelsView = (TextView) findViewById(R.id.tv_car_models);
		remarkView = (TextView) findViewById(R.id.tv_remark);
		orderIdView = (TextView) findViewById(R.id.tv_order_id);
		payWayView = (TextView) findViewById(R.id.tv_pay_way);
		goodsNameView = (TextView) findViewById(R.id.tv_goods_name);
		timeView = (TextView) findViewById(R.id.tv_time);
		publishTimeView = (TextView) findViewById(R.id.tv_publish_time);
		pointLayout = (LinearLayout) findViewById(R.id.ly_point);
		qiangdanBtn = (TextView) findViewById(R.id.tv_qiangdan);
		pointView = (TextView) findViewById(R.id.tv_point);
		qiangdanBtn.setOnClickListener(clickListener);
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(clickListener);

		requestWaybillDetails();
	}

	/**
	 * Runs only after a successful response has replaced the waybill field.
	 */
	private void bindData() {

		// Fields are copied into members first; each address is province, city and county joined
		// with no separator.
		planLoadingAt = waybill.getPlan_loading_at();
		sourceAddress = waybill.getProvince() + waybill.getCity()
				+ waybill.getCounty();
		destinationAddress = waybill.getTo_province() + waybill.getTo_city()
				+ waybill.getTo_county();
		weight = waybill.getWeight() + "";
		cube = waybill.getCube() + "";
		remark = waybill.getRemark();
		createdAt = waybill.getCreated_at();
		priceType = waybill.getPrice_type();
		productTypeName = waybill.getProduct_type_name();

		ownerView.setText(waybill.getName());

		// SimpleDateFormat uses the device's default time zone, so the same timestamp can show a
		// different clock time on different devices.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// 装车时间
		String loadingTime = format.format(new Date(planLoadingAt * 1000L));

		// 发布时间
		String publishTime = format.format(new Date(createdAt * 1000L));

		// Both dates are formatted even when zero, but a zero value leaves the view's text
		// unchanged instead of showing the epoch.
		if (planLoadingAt != 0) {
			loadingTimeView.setText(loadingTime);
		}

		originView.setText(sourceAddress);
		finishView.setText(destinationAddress);
		goodsTypeView.setText(productTypeName);

		// Weight passes through FormatUtils.formatFee as a string, while cube is shown as it
		// comes, with only its unit added.
		weightView.setText(FormatUtils.formatFee(weight) + "吨");
		sizeView.setText(cube + "立方米");
		orderIdView.setText(waybill.getId() + "");
		remarkView.setText(remark);
		carModelsView.setText(waybill.getVehicle_category_name());
		goodsNameView.setText(waybill.getProduct_description());
		timeView.setText(waybill.getTime_limit() + "天");
		packageNumView.setText(waybill.getPackage_num() + "件");

		// A weight of 15000 or more picks the first delivery label and anything below picks the
		// second, so 15000 gets the first and 12000 the second.
		if (waybill.getWeight() >= 15000) {

			deliveryView.setText("上门提货");
		} else if (waybill.getWeight() < 15000) {
			deliveryView.setText("送货至承运商处");

		}

		if (createdAt != 0) {
			publishTimeView.setText(publishTime);
		}

		// 支付方式判断
		if (waybill.getPay_way() == 0) {
			// A pay_way of 0 shows a fixed label; any other value shows the pay_way_show text sent
			// by the server.
			payWayView.setText("回单付款");
		} else {
			payWayView.setText(waybill.getPay_way_show());
		}

		// Price type 1 shows a fixed price: status 33401 or 33402 uses the release price, status
		// 35101 through 39998 uses the transaction price, and any other status leaves priceView
		// unchanged.
		if (priceType == 1) {
			qiangdanBtn.setText("抢单");

			if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402) {
				priceView.setText(FormatUtils.formatTwoDecimals(waybill
						.getWaybill_release_price() + "")
						+ "元 ");

			} else if (waybill.getStatus() == 35101) {
				priceView.setText(FormatUtils.formatTwoDecimals(waybill
						.getTransaction_price() + "")
						+ "元 ");

			} else if (waybill.getStatus() > 35101
					&& waybill.getStatus() < 39998) {
				priceView.setText(FormatUtils.formatTwoDecimals(waybill
						.getTransaction_price() + "")
						+ "元 ");

			} else if (waybill.getStatus() == 39998) {
				priceView.setText(FormatUtils.formatTwoDecimals(waybill
						.getTransaction_price() + "")
						+ "元 ");

			}

		} else if (priceType == 2) {
			// Price type 2 relabels the button and hides the price view whatever the status.
			qiangdanBtn.setText("竞价");
			priceView.setVisibility(View.GONE);

			if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402) {

			} else if (waybill.getStatus() == 35101) {

			} else if (waybill.getStatus() > 35101
					&& waybill.getStatus() < 39998) {

			} else if (waybill.getStatus() == 39998) {

			}

		}

		// 货运积分判断
		if (waybill.getWaybill_release_point() > 0) {
			// A positive release point shows the value with its unit; zero or less hides the whole
			// point row.
			pointView.setText(waybill.getWaybill_release_point() + "分");
		} else {
			pointLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * One listener serves the back image and the action button and tells them apart by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// 点击返回
			case R.id.back:
				finish();
				break;
			// The action button does not act on the waybill here; it only opens the login prompt.
			case R.id.tv_qiangdan:
				LoginPromptDialog loginPrompt = new LoginPromptDialog(context,
						R.style.customDialog);
				loginPrompt.show();

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Confirmation dialog built on the activity context; its confirm button reaches the outer
	 * activity through TouristDetailsActivity.this.
	 */
	class LoginPromptDialog extends Dialog {

		private TextView cancelButton;
		private TextView confirmButton;
		private TextView messageView;
		private Context context;

		public LoginPromptDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reuses the dialog_logout layout and replaces its message text.
			setContentView(R.layout.dialog_logout);

			cancelButton = (TextView) findViewById(R.id.cancel);
			confirmButton = (TextView) findViewById(R.id.confirm);
			messageView = (TextView) findViewById(R.id.text);
			messageView.setText("竞价请先登录账号");

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts LoginActivity, finishes this screen so Back does not return to it,
					// then dismisses the dialog.
					Intent intent = new Intent(TouristDetailsActivity.this.getApplicationContext(),
							LoginActivity.class);
					TouristDetailsActivity.this.startActivity(intent);
					TouristDetailsActivity.this.finish();
					dismiss();
				}
			});

		}
	}

	/**
	 * Queues a GET on the shared queue from MyApplication and returns at once; Volley runs the
	 * listeners later on the main thread, which is why they may touch views.
	 */
	private void requestWaybillDetails() {
		loadingDialog.show();

		String url = serverUrl + ApiUrls.ways + "/" + waybill.getId();

		requestQueue = MyApplication.getInstance().getRequestQueue();
		waybillRequest = new StringRequest(StringRequest.Method.GET, url,

		new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				parseResponse(response);
			}

			private void parseResponse(String response) {
				try {

					// Expects a root object with an int code and a string msg; if either is
					// missing, getInt or getString throws and the generic error message is shown.
					JSONObject jsonRoot = new JSONObject(response);

					int code = jsonRoot.getInt("code");
					String msg = jsonRoot.getString("msg");
					LogUtils.logInfo("TouristDetailsActivity", "getWaybillDetails code=" + code);

					// Only code 200 counts as success; the waybill object is mapped into a Waybill
					// by Gson and stored before bindData reads it.
					if (code == 200) {

						JSONObject data = jsonRoot.getJSONObject("waybill");
						Gson gson = new Gson();
						Waybill waybill = gson.fromJson(data.toString(),
								Waybill.class);

						TouristDetailsActivity.this.waybill = waybill;
						loadingDialog.dismiss();
						bindData();
					} else {
						ToastDialog.show(context, "提示", msg);
						loadingDialog.dismiss();
					}

				} catch (JSONException e) {
					ToastDialog.show(context, "提示", "网络异常访问失败！");
					loadingDialog.dismiss();

				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// The dialog is closed before the error is classified, so it is gone whichever
				// branch follows.
				loadingDialog.dismiss();

				NetworkResponse response = error.networkResponse;
				if (response != null) {
					LogUtils.logError("Volley",
							"Error. HTTP Status Code:" + response.statusCode);
				}

				// NoConnectionError is tested before NetworkError because Volley makes it a
				// subclass of NetworkError; an error of any type not listed here closes the dialog
				// with no message.
				if (error instanceof TimeoutError) {
					LogUtils.logError("Volley", "TimeoutError");
					ToastDialog.show(context, "提示", "网络超时，请检查网络设置");

				} else if (error instanceof NoConnectionError) {
					LogUtils.logError("Volley", "NoConnectionError");
					ToastDialog.show(context, "提示", "网络未连接，请检查网络设置");
				} else if (error instanceof AuthFailureError) {
					LogUtils.logError("Volley", "AuthFailureError");
					ToastDialog.show(context, "提示", "身份验证失败，请重新登录");
				} else if (error instanceof ServerError) {
					LogUtils.logError("Volley", "ServerError");
					ToastDialog.show(context, "提示", "网络异常访问失败");
				} else if (error instanceof NetworkError) {
					LogUtils.logError("Volley", "NetworkError");
					ToastDialog.show(context, "提示", "网络异常访问失败");
				} else if (error instanceof ParseError) {
					LogUtils.logError("Volley", "ParseError");
					ToastDialog.show(context, "提示", "网络异常访问失败");
				}

			}

		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				return headers;
			}

		};

		// The first attempt gets 10 seconds; Volley raises the timeout by timeout times
		// multiplier, so the single retry gets 20 seconds, about 30 seconds in all before the
		// error listener runs.
		waybillRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
				1, 1.0f));
		requestQueue.add(waybillRequest);

	}

	/**
	 * SkipCallback is met with a method that does nothing.
	 */
	@Override
	public void skip() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tourist_details);
		serverUrl = PrefsUtil.getString(TouristDetailsActivity.this, "ServerAddress",
				"server_url");

		// The intent must carry a Serializable Waybill under this key; getExtras returns null when
		// the intent has no extras, and then this line throws.
		waybill = (Waybill) getIntent().getExtras().getSerializable("plans_details");

		context = TouristDetailsActivity.this;
		loadingDialog = new LoadingDialog(TouristDetailsActivity.this, R.style.customDialog);

		// Runs last because the request it starts needs context and loadingDialog to be set
		// already.
		initViews();

	}

}
