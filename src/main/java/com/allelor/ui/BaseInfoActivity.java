/*
 * Shows the logged-in fleet member's basic profile, lets them edit it and posts the changes to the
 * server's user update endpoint. onCreate loads the stored user values from preferences into
 * fields. initViews copies those fields into the views and wires one shared click listener. The
 * edit button reads the views back into the same fields, validates them and calls submitInfo.
 * submitInfo sends a Volley POST whose body and Authorization header come from those fields; on
 * success the returned user record is written back into the "user" preferences, RESULT_OK is set
 * and the activity finishes.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.application.SysApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.CarPickerDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车队员工--我的--基本信息
 */
public class BaseInfoActivity extends Activity {
	private ImageView backButton; // 后退键
	private TextView editButton;// 编辑按钮
	private EditText realNameEdit;// 真实姓名编辑框
	private TextView phoneText;// 手机号文本
	private LinearLayout motorcycleModelLayout;// 摩托车型号框
	private TextView motorcycleModelText;// 摩托车型号文本
	private EditText idCardEdit;// 身份证编辑框
	private EditText plateEdit;// 车牌编辑框
	private LinearLayout motorcycleTypeLayout;// 摩托车类别框
	private TextView motorcycleTypeText;// 摩托车类别文本
	private EditText loadEdit;// 载重编辑框
	private EditText companyEdit;// 公司编辑框
	private ImageView homeIcon;// 住宅按钮
	private LinearLayout phoneLayout; // 联系电话框
	private String name;// 真实姓名
	private String userMobile;// 手机号
	private String idCard;// 身份证
	private String plate;// 车牌
	private String vehicleName;// 摩托车类别
	private String vehicleWeight;// 载重
	private String company;// 公司名称
	/**
	 * Sent unchanged as the Authorization header value of the update request.
	 */
	private String token; // 登录令牌
	private String userId;// 用户id
	/**
	 * Base address read in onCreate; ApiUrls.updateUser is appended to it to form the update URL.
	 */
	private String serverUrl;// 服务器地址
	private String category;// 摩托车型号
	/**
	 * Not sent to the server; these are kept only so they can be written back when the user
	 * preferences are saved after a successful update.
	 */
	private String userName;// 用户名
	private String userPwd;// 密码
	private String limitCube;// 限制体积
	private EditText sizeEdit; // 体积编辑框
	private RequestQueue requestQueue;// volley请求队列
	private StringRequest submitRequest;// 提交请求
	private Context context;
	/**
	 * Ids sent with the update. They are loaded from preferences and replaced from the picker's
	 * code map when that map holds entries.
	 */
	private String vehicleTypeId;
	private String vehicleCategoryId;

	/**
	 * One listener serves all clickable views and dispatches on the view id. The phone layout has
	 * no case and falls to default, so clicking it does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// 后退键
				BaseInfoActivity.this.finish();
				break;
			case R.id.edit:
				// 编辑按钮
				name = realNameEdit.getText().toString();
				userMobile = phoneText.getText().toString();
				idCard = idCardEdit.getText().toString();
				plate = plateEdit.getText().toString();
				company = companyEdit.getText().toString();
				vehicleWeight = loadEdit.getText().toString();
				limitCube = sizeEdit.getText().toString();
				// Checks run in this order, and break leaves the switch at the first empty field.
				// Only that field is reported and nothing is sent. The phone number is not
				// checked.
				if (name.equals("")) {
					ToastDialog.show3(BaseInfoActivity.this,"提示", "真实姓名不能为空");
					break;
				}
				
				if (idCard.equals("")) {
					ToastDialog.show3(BaseInfoActivity.this,"提示", "身份证不能为空");
					break;
				}
				if (plate.equals("")) {
					ToastDialog.show3(BaseInfoActivity.this,"提示", "车牌不能为空");
					break;
				}
				if (limitCube.equals("")) {
					ToastDialog.show3(BaseInfoActivity.this,"提示", "体积不能为空");
					break;
				}
				if (vehicleWeight.equals("")) {
					ToastDialog.show3(BaseInfoActivity.this,"提示", "载重不能为空");
					break;
				}
				if (company.equals("")) {
					ToastDialog.show3(BaseInfoActivity.this,"提示", "公司名称不能为空");
					break;
				}
				
				submitInfo();				
				break;
			// submitInfo later reads this TextView's text as the key into
			// CarPickerDialog.tagCodeMap to find the type id; the model picker below uses its own
			// TextView the same way.
			case R.id.ly_motorcycle_type:
				// 摩托车类别
				new CarPickerDialog(BaseInfoActivity.this,
						R.style.customDialog, motorcycleTypeText,0).show();
			
				break;
			case R.id.ly_motorcycle_model:
				// 摩托车型号
				new CarPickerDialog(BaseInfoActivity.this,
						R.style.customDialog, motorcycleModelText,1).show();
				break;
			default:
				break;
			}

		}

	};

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// Must run after setContentView and after onCreate has loaded the fields, since this
		// method looks up the views and then fills them from those fields.
		backButton = (ImageView) findViewById(R.id.back);
		editButton = (TextView) findViewById(R.id.edit);
		homeIcon = (ImageView) findViewById(R.id.iv_home_wd);
		realNameEdit = (EditText) findViewById(R.id.et_real_name);
		phoneText = (TextView) findViewById(R.id.et_phone_name);
		motorcycleModelLayout = (LinearLayout) findViewById(R.id.ly_motorcycle_model);
		motorcycleModelText = (TextView) findViewById(R.id.tv_motorcycle_modele);
		idCardEdit = (EditText) findViewById(R.id.et_id_card_num);
		plateEdit = (EditText) findViewById(R.id.et_lpn);
		motorcycleTypeLayout = (LinearLayout) findViewById(R.id.ly_motorcycle_type);
		motorcycleTypeText = (TextView) findViewById(R.id.tv_motorcycle_type);
		loadEdit = (EditText) findViewById(R.id.et_load);
		sizeEdit = (EditText) findViewById(R.id.et_size);
		phoneLayout = (LinearLayout) findViewById(R.id.ly_phone);
		companyEdit = (EditText) findViewById(R.id.et_company_name);
		motorcycleTypeLayout.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		motorcycleModelLayout.setOnClickListener(clickListener);
		phoneLayout.setOnClickListener(clickListener);
		realNameEdit.setText(name);
		phoneText.setText(userMobile);
		idCardEdit.setText(idCard);
		plateEdit.setText(plate);
		companyEdit.setText(company);
		loadEdit.setText(vehicleWeight);
		motorcycleTypeText.setText(vehicleName);
		motorcycleModelText.setText(category);
		sizeEdit.setText(limitCube);

	}
	/**
	 * 提交数据
	 */
	private void submitInfo() {
		try {
			// 更新用户信息请求地址
			String updateurl = serverUrl + ApiUrls.updateUser;
			// The static map links picker labels to ids. When it is empty, the ids loaded in
			// onCreate are kept. When it has entries, a label missing from it yields a null id.
			if(CarPickerDialog.tagCodeMap.size() != 0){
				vehicleTypeId = CarPickerDialog.tagCodeMap.get(motorcycleTypeText.getText().toString());
				vehicleCategoryId = CarPickerDialog.tagCodeMap.get(motorcycleModelText.getText().toString());
			}

			requestQueue = MyApplication.getInstance().getRequestQueue();
			submitRequest = new StringRequest(Request.Method.POST, updateurl,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							try {
								// 转化成json
								JSONObject data = new JSONObject(response);
								// The body is expected to be a JSON object with code and msg. Any
								// code other than 200 shows msg and leaves the activity open.
								int code = data.getInt("code");
								// 获得服务器返回消息
								String msg = data.getString("msg");
								// 更新成功
								if (code == 200) {
									// The user and its vehicle_data are read as strings and then
									// parsed again into objects.
									String sUser = data.getString("user");
									JSONObject jUser = new JSONObject(sUser);
									String userType = jUser
											.getString("user_type");
									String sVeicle = jUser
											.getString("vehicle_data");
									JSONObject jVeicle = new JSONObject(sVeicle);
									Map<String, Object> map = new HashMap<String, Object>();

									map.put("user_name", userName);
									map.put("user_pwd", userPwd);
									map.put("user_type", userType);
									map.put("name", jUser.getString("name"));
									map.put("user_id", jUser.getString("id"));
									map.put("user_mobile",
											jUser.getString("mobile"));
									map.put("user_id_card",
											jUser.getString("id_card"));
									map.put("company",
											jUser.getString("company"));
				
									// Android's org.json returns the text "null" for a JSON null,
									// so this test skips the vehicle keys when the user has no
									// vehicle. vehicle_id itself is still stored afterwards.
									if (!jUser.getString(
											"vehicle_id").equals("null")) {
										map.put("vehicle_name",
												jVeicle.getString("name"));
										map.put("vehicle_weight",
												jVeicle.getString("weight"));
										map.put("vehicle_plate",
												jVeicle.getString("plate"));
										map.put("category",
												jVeicle.getString("category"));										
										map.put("vehicle_type_id",
												jVeicle.getString("vehicle_type_id"));
										map.put("vehicle_category_id",
												jVeicle.getString("vehicle_category_id"));
										map.put("cube",
												jVeicle.getString("cube"));										
								
									}
									map.put("vehicle_id", jUser.getString("vehicle_id"));
									// Writes the map into the "user" preferences, the same store
									// onCreate reads, so the next opening shows the values
									// returned by the server.
									PrefsUtil
											.saveData(BaseInfoActivity.this,
													"user",
													map);
									ToastDialog.show3(BaseInfoActivity.this,"提示", "保存成功");
									Intent intent = new Intent(
											BaseInfoActivity.this,
											MeActivity.class);
									// Hands RESULT_OK back to the calling activity before
									// finishing; the intent carries no extras.
									BaseInfoActivity.this.setResult(RESULT_OK, intent);					
									BaseInfoActivity.this.finish();
								} else {
									ToastDialog.show3(BaseInfoActivity.this,"提示", msg);
								}

							} catch (JSONException e) {
								// A body that is not the expected JSON shows a generic network
								// error and logs the parser message.
								ToastDialog.show3(context,"提示", "网络异常访问失败！");
								LogUtils.logError("BaseInfoActivity",
										e.getMessage());
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// The HTTP status is logged only when Volley actually received a
							// response.
							NetworkResponse networkResponse = error.networkResponse;
							if (networkResponse != null) {
								LogUtils.logError("Volley",
										"Error. HTTP Status Code:"
												+ networkResponse.statusCode);
							}

							// In Volley, NoConnectionError is a subclass of NetworkError, so it
							// must be tested before NetworkError to get its own message. An error
							// of none of the listed types is only logged through its status line,
							// if there is one.
							if (error instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog.show3(context,"提示", "网络超时，请检查网络设置");
							} else if (error instanceof NoConnectionError) {

								LogUtils.logError("Volley",
										"NoConnectionError");
								ToastDialog.show3(context,"提示", "网络未连接，请检查网络设置");
							} else if (error instanceof AuthFailureError) {

								LogUtils.logError("Volley",
										"AuthFailureError");
								ToastDialog.show3(context,"提示", "网络未连接，请检查网络设置");
							} else if (error instanceof ServerError) {

								LogUtils.logError("Volley", "ServerError");
								ToastDialog.show3(context,"提示", "网络异常访问失败");
							} else if (error instanceof NetworkError) {

								LogUtils.logError("Volley", "NetworkError");
								ToastDialog.show3(context,"提示", "网络异常访问失败");
							} else if (error instanceof ParseError) {

								LogUtils.logError("Volley", "ParseError");
								ToastDialog.show3(context,"提示", "网络异常访问失败");
							}

						}

					}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					// The stored token is placed as-is, with nothing prepended.
					headers.put("Authorization", token);
					return headers;
				}

				@Override
				protected Map getParams() {
					// Volley calls getParams to build the form-encoded POST body.
					return buildParams();
				}

				// Keys are the server's field names. Values are the fields set by the edit handler
				// and, for the two ids, by submitInfo just before the request is built.
				private HashMap buildParams() {
					HashMap<String, String> map = new HashMap<String, String>();                  
                    map.put("name", name);
                    map.put("license_plate", plate);
                    map.put("vehicle_type_id", vehicleTypeId);
                    map.put("vehicle_category_id", vehicleCategoryId);
                    map.put("limit_weight", vehicleWeight);
                    map.put("company", company);
                    map.put("limit_cube", limitCube);
                    map.put("id_card", idCard);
					return map;
				}

			};
		} catch (Exception e) {
		}

		// 设置超时
		submitRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		// The retry policy set just above gives each attempt a 10 s timeout and one retry with
		// backoff multiplier 1.0. That allows at most two attempts of 10 s each, about 20 s in
		// all, before the error listener runs.
		requestQueue.add(submitRequest);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_info);
		SysApplication.getInstance().addActivity(this);
		// Every stored value below is read before initViews, which copies them into the views.
		serverUrl = PrefsUtil.getString(BaseInfoActivity.this,
				"ServerAddress", "server_url");// 获得地址	
		name = PrefsUtil.getString(BaseInfoActivity.this, "user", "name");
		userMobile = PrefsUtil.getString(BaseInfoActivity.this, "user", "user_mobile");
		idCard = PrefsUtil.getString(BaseInfoActivity.this, "user", "user_id_card");
		plate = PrefsUtil.getString(BaseInfoActivity.this, "user", "vehicle_plate");
		vehicleName = PrefsUtil.getString(BaseInfoActivity.this, "user", "vehicle_name");
		vehicleWeight = PrefsUtil.getString(BaseInfoActivity.this, "user", "vehicle_weight");
		company = PrefsUtil.getString(BaseInfoActivity.this, "user", "company");
		token = PrefsUtil.getString(BaseInfoActivity.this, "user", "token");
		userId = PrefsUtil.getString(BaseInfoActivity.this, "user", "user_id");
		category = PrefsUtil.getString(BaseInfoActivity.this, "user", "category");
		userName = PrefsUtil.getString(BaseInfoActivity.this, "user", "user_name");
		userPwd = PrefsUtil.getString(BaseInfoActivity.this, "user", "user_pwd");
		limitCube = PrefsUtil.getString(BaseInfoActivity.this, "user", "cube");
		// Kept so the network callbacks can show dialogs against this activity.
		context = BaseInfoActivity.this;
		vehicleTypeId = PrefsUtil.getString(BaseInfoActivity.this, "user", "vehicle_type_id");
		vehicleCategoryId = PrefsUtil.getString(BaseInfoActivity.this, "user", "vehicle_category_id");
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 一启动应用界面取消弹出键盘
		initViews();
	}
}
