/*
 * Lets a logged-in user change their password. onCreate reads the server address and the stored
 * session (token, user type) from preferences, creates the loading dialog and then calls
 * initViews, which depends on userType already being set. Tapping finish checks the three inputs
 * locally and, if they pass, submitPasswordChange posts them through the application's shared
 * Volley queue with the token as the Authorization header. When the response body carries code
 * 200, the handler stops push, clears the "user" preferences, stops SubmitAddressService and opens
 * the login screen. Any other outcome shows a message and leaves the user on this screen.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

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
import com.allelor.service.SubmitAddressService;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdActivity extends Activity {
	private EditText oldPwdInput, newPwdInput, confirmPwdInput;
	private Button finishButton;
	private ImageView backButton;
	private String token;
	private String userType;
	private String userId;
	private String userName;
	/**
	 * These three fields are set on each finish click and read again later by the request's
	 * getParams, so the body carries the values from the latest click.
	 */
	private String originPassword;
	private String newPassword;
	private String confirmPassword;
	private RequestQueue requestQueue;
	private StringRequest passwordRequest;
	private LoadingDialog loadingDialog;
	private RelativeLayout titleLayout;
	private Context context;
	private String serverUrl;

	private void initViews() {
		newPwdInput = (EditText) findViewById(R.id.new_pwd);
		oldPwdInput = (EditText) findViewById(R.id.old_pwd);
		confirmPwdInput = (EditText) findViewById(R.id.new_pwd2);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		backButton = (ImageView) findViewById(R.id.back);
		finishButton = (Button) findViewById(R.id.finish);
		backButton.setOnClickListener(clickListener);
		finishButton.setOnClickListener(clickListener);
		// Owner gets a blue title bar and finish button. Driver and every other type keep the
		// colors from the layout.
		if (userType.equals("Owner")) {
			titleLayout.setBackgroundColor(getResources().getColor(
					R.color.blue));
			finishButton.setBackgroundColor(getResources()
					.getColor(R.color.blue));
		} else if (userType.equals("Driver")) {

		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.finish:
				originPassword = oldPwdInput.getText().toString();
				newPassword = newPwdInput.getText().toString();
				confirmPassword = confirmPwdInput.getText().toString();
				// Each of the three inputs must be at least 6 characters. For example, an old
				// password of "12345" (5 characters) shows the minimum-length message and sends no
				// request. The new and confirm values are compared only after every length check
				// passes.
				if (originPassword.length() < 6 || newPassword.length() < 6
						|| confirmPassword.length() < 6) {
					ToastDialog.show3(UpdatePwdActivity.this, "提示",
							"密码最小6位");
				} else {
					if (newPassword.equals(confirmPassword)) {
						submitPasswordChange();
					} else {
						ToastDialog.show3(UpdatePwdActivity.this, "提示",
								"密码不一致");
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 提交修改密码
	 */
	private void submitPasswordChange() {
		try {
			loadingDialog.show();

			String url = serverUrl + ApiUrls.updatePassword;
			// The queue comes from the application object and is shared, so this activity never
			// stops it.
			requestQueue = MyApplication.getInstance().getRequestQueue();
			passwordRequest = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							parseResponse(s);
						}

						private void parseResponse(String s) {
							try {
								JSONObject jsonObject = new JSONObject(s);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");
								// code is a field in the JSON body, not the HTTP status. On
								// success the steps run in order: stop push if it is running,
								// clear the "user" preferences so the stored token is gone, stop
								// the address service, then open login with CLEAR_TOP.
								if (code == 200) {
									if (!JPushInterface
											.isPushStopped(UpdatePwdActivity.this)) {
										JPushInterface.stopPush(context);
									}
									PrefsUtil.clear(UpdatePwdActivity.this,
											"user");
									Intent intent2Service = new Intent(
											UpdatePwdActivity.this,
											SubmitAddressService.class);
									stopService(intent2Service);
									startActivity(new Intent(
											UpdatePwdActivity.this,
											LoginActivity.class)
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									ToastDialog.show3(UpdatePwdActivity.this,
											"提示", "更新成功请重新登录");
									loadingDialog.dismiss();
								} else {
									ToastDialog.show3(UpdatePwdActivity.this,
											"提示", msg);
									loadingDialog.dismiss();
								}
							} catch (JSONException e) {
								// A body that is not JSON, or that lacks the code or msg key, ends
								// up here and shows a generic network-failure message.
								loadingDialog.dismiss();
								ToastDialog.show3(context, "提示", "网络异常访问失败！");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The dialog is dismissed first so it closes for every error type.
							// NoConnectionError is tested before NetworkError because Volley's
							// NoConnectionError is a subclass of NetworkError. An error matching
							// none of the listed types is logged only if it has a response, and
							// shows no message.
							loadingDialog.dismiss();
							NetworkResponse networkResponse = error.networkResponse;
							if (networkResponse != null) {
								LogUtils.logError("Volley", "Error. HTTP Status Code:"
												+ networkResponse.statusCode);
							}
							if (error instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
							} else if (error instanceof NoConnectionError) {
								LogUtils.logError("Volley", "NoConnectionError");
								ToastDialog.show3(context, "提示",
										"网络未连接，请检查网络设置");
							} else if (error instanceof AuthFailureError) {
								LogUtils.logError("Volley", "AuthFailureError");
								ToastDialog.show3(context, "提示",
										"身份验证失败，请重新登录");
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
				// Form fields the server reads: origin_password, password and password_confirm.
				// getParams returns them, and Volley URL-encodes them into the POST body.
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<>();
					params.put("origin_password", originPassword);
					params.put("password", newPassword);
					params.put("password_confirm", confirmPassword);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					// The stored token is sent unchanged as the Authorization value.
					headers.put("Authorization", token);
					return headers;
				}

				@Override
				protected Map getParams() {
					return buildParams();
				}
			};
		} catch (Exception e) {
		}
		// The first attempt waits 10000 ms. One retry is allowed, and Volley grows the timeout by
		// timeout × multiplier, so the retry waits 10000 + 10000 × 1.0 = 20000 ms.
		passwordRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1,
				1.0f));
		requestQueue.add(passwordRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		// The server base URL is stored separately from the user session, so clearing "user" on
		// success keeps it.
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		SysApplication.getInstance().addActivity(this);
		// context is kept for the callbacks' messages, where this would refer to the listener
		// object.
		context = this;
		token = PrefsUtil.getString(this, "user", "token");
		userId = PrefsUtil.getString(this, "user", "user_id");
		userName = PrefsUtil.getString(this, "user", "user_name");
		userType = PrefsUtil.getString(this, "user", "user_type");
		// The dialog is built once here, and submitPasswordChange only shows it.
		loadingDialog = new LoadingDialog(this,R.style.customDialog);
		initViews();
	}
}
