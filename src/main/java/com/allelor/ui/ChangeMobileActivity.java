/*
 * Lets a logged-in user move their account to a new mobile number in two server calls: one asks
 * for an SMS code for the typed number, and the other sends that code with the number and the
 * current password. Both calls are form POSTs on the application's shared Volley queue. Each one
 * carries the stored token as its Authorization header, uses the same loading dialog and maps
 * errors to messages in the same way. onCreate must load the user type, token and server address
 * before initViews, since the styling and the request URLs read them. A successful change stops
 * push, clears the stored user data and opens the login screen.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.service.SubmitAddressService;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改手机
 */
public class ChangeMobileActivity extends Activity {
	private ImageView backImage;//返回按钮
	private TextView validationButton;//获取验证码
	private Button nextStepButton;//下一步
	private RelativeLayout titleLayout;//标题
	private EditText mobileInput;//输入手机号
	private EditText codeInput;//验证码
	private EditText passwordInput;//当前密码
	/**
	 * Set from the input on each click; the request bodies read this field only when Volley builds
	 * them, so they send the value it holds at that moment.
	 */
	private String mobile;//手机号
	private String userType;//用户类型的判断
	private String captcha;	   //验证码
	private String originPassword;//当前密码

	/**
	 * Read once in onCreate from the "ServerAddress" preferences; each request URL is this prefix
	 * followed by a path from ApiUrls.
	 */
	private String serverAddress;//服务器地址
	/**
	 * Read once in onCreate from the "user" preferences and sent unchanged as the Authorization
	 * header of both requests.
	 */
	private String token;//用户令牌
	private LoadingDialog loadingDialog;//加载数据的进度
	private Context context;
	private RequestQueue requestQueue;
	/**
	 * Holds the most recently built request; each send method overwrites it and then adds it to
	 * the queue.
	 */
	private StringRequest stringRequest;

	//验证码倒计时
	private ValidationCountDownTimer countDownTimer;

	/**
	 * One listener serves the back image, the code button and the next-step button, and switches
	 * on the view id; input is checked here, so the request methods can assume non-empty fields.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back://返回
				finish();
				break;
			case R.id.get_validation://获取验证码
				mobile = mobileInput.getText().toString().trim();
				if (mobile.equals("")) {
					ToastDialog.show3(ChangeMobileActivity.this  , "提示","手机号码不能为空");
				} else {
					// The countdown starts before the request is sent, so the code button is
					// disabled from the first tick even if the request then fails; it becomes
					// clickable again only when the 60 seconds run out.
					countDownTimer.start();//开始倒计时
					requestValidationCode();
				}
				break;
			case R.id.btn_next_step://下一步
				// All three fields are read again on each press. The checks run in the order
				// number, code, password, and only the first empty one is reported.
				captcha = codeInput.getText().toString().trim();
				mobile = mobileInput.getText().toString().trim();
				originPassword = passwordInput.getText().toString().trim();
				if (mobile.equals("")) {
					ToastDialog.show3(ChangeMobileActivity.this  , "提示","手机号码不能为空");
				} else if (captcha.equals("")) {
					ToastDialog.show3(ChangeMobileActivity.this  , "提示","验证码不能为空");
				} else if (originPassword.equals("")) {
					ToastDialog.show3(ChangeMobileActivity.this  , "提示","登录密码不能为空");
				} else {
					submitMobileChange();
				}
				break;
			}
		}
	};

	/**
	 * 初始化控件
	 */
	private void initViews() {
		backImage = (ImageView) findViewById(R.id.back);
		nextStepButton = (Button) findViewById(R.id.btn_next_step);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		validationButton = (TextView) findViewById(R.id.get_validation);
		passwordInput = (EditText) findViewById(R.id.et_login_pwd);
		mobileInput = (EditText) findViewById(R.id.et_mobile);
		codeInput = (EditText) findViewById(R.id.et_validation_code);

		backImage.setOnClickListener(clickListener);
		nextStepButton.setOnClickListener(clickListener);
		validationButton.setOnClickListener(clickListener);

		// Owner accounts get a blue title bar and button; every other user type keeps the layout's
		// colours.
		if (userType.equals("Owner")) {//如果是货主就换个样式
			titleLayout.setBackgroundColor(getResources().getColor(R.color.blue));
			nextStepButton.setBackgroundColor(getResources().getColor(R.color.blue));
		}
	}

	/**
	 * 获取验证码
	 */
	private void requestValidationCode() {
		try {
			String codeUrl = serverAddress + ApiUrls.mobileCaptcha;//获取短信验证码的地址
			// Every response and error path below dismisses this dialog, so each request ends with
			// it closed.
			loadingDialog.show(); //显示加载数据的过程
			requestQueue = MyApplication.getInstance().getRequestQueue();//获取请求队列

			stringRequest = new StringRequest(Request.Method.POST, codeUrl, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						// The body must be JSON with an int "code" and a string "msg"; a missing
						// key or a non-JSON body throws JSONException, and the generic failure
						// text is shown instead.
						JSONObject jObject = new JSONObject(response);
						int code = jObject.getInt("code");//获取返回的状态码
						String msg = jObject.getString("msg");

						// Both outcomes show the server's msg as it is, so the server's text tells
						// the user whether the SMS was sent.
						if (code == 200) {
							ToastDialog.show3(ChangeMobileActivity.this  , "提示", msg);
						} else {
							ToastDialog.show3(ChangeMobileActivity.this  , "提示", msg);
						}
						loadingDialog.dismiss();
					} catch (JSONException e) {
						loadingDialog.dismiss();
						ToastDialog.show3(context ,  "提示" , "网络异常访问失败！");
					}
				}
			},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loadingDialog.dismiss();
							// networkResponse is null when no HTTP reply arrived, as with a
							// timeout or no connection, so the status code is logged only when
							// there is one.
							NetworkResponse networkResponse = error.networkResponse;
							if (networkResponse != null) {
								LogUtils.logError("Volley",
										"Error. HTTP Status Code:"
												+ networkResponse.statusCode);
							}

							// Order matters here: in Volley, NoConnectionError is a subclass of
							// NetworkError, so it must be tested first to get its own message. Any
							// VolleyError not listed only closes the dialog.
							if (error instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog.show3(context ,  "提示" , "网络超时，请检查网络设置");
							} else if (error instanceof NoConnectionError) {
								LogUtils.logError("Volley", "NoConnectionError");
								ToastDialog.show3(context ,  "提示" , "网络未连接，请检查网络设置");
							} else if (error instanceof AuthFailureError) {
								LogUtils.logError("Volley", "AuthFailureError");
								ToastDialog.show3(context ,  "提示" , "身份验证失败，请重新登录");
							} else if (error instanceof ServerError) {
								LogUtils.logError("Volley", "ServerError");
								ToastDialog.show3(context ,  "提示" , "网络异常访问失败");
							} else if (error instanceof NetworkError) {
								LogUtils.logError("Volley", "NetworkError");
								ToastDialog.show3(context ,  "提示" , "网络异常访问失败");
							} else if (error instanceof ParseError) {
								LogUtils.logError("Volley", "ParseError");
								ToastDialog.show3(context ,  "提示" , "网络异常访问失败");
							}
						}
					}) {
				// The mobile field is read when Volley calls getParams as it sends the request,
				// not when this request object is built.
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("type", "3");//更改手机号
					params.put("mobile", mobile);//手机号

					return params;
				};

				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", token);

					return headers;
				};

				@Override
				protected Map getParams() throws AuthFailureError {
					return buildParams();
				};
			};
		} catch (Exception e) {

		}
		// Timeout of 10 s with one retry. On retry Volley adds timeout times the multiplier, so
		// the retry waits 20 s, about 30 s in all before the error listener runs.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		requestQueue.add(stringRequest);
	}

	/**
	 * 提交更改
	 */
	private void submitMobileChange() {
		try {
			// Builds the same kind of request as the code request, but against the change-mobile
			// path and with three body fields.
			String findPasswordUrl = serverAddress + ApiUrls.changeMobile;//修改手机号的URL
			loadingDialog.show();
			requestQueue = MyApplication.getInstance().getRequestQueue();

			stringRequest = new StringRequest(Request.Method.POST, findPasswordUrl,new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jObject = new JSONObject(response);
								int code = jObject.getInt("code");
								String msg = jObject.getString("msg");
								// On success the session is closed down in this order: stop push
								// if it is running, clear the "user" preferences that hold the
								// token and user type, and stop the address upload service. Then
								// it opens the login screen with CLEAR_TOP, which removes the
								// activities above an existing login screen in the task.
								if (code == 200) {
									if (!JPushInterface.isPushStopped(ChangeMobileActivity.this)) {
										JPushInterface.stopPush(ChangeMobileActivity.this);
									}

									PrefsUtil.clear(ChangeMobileActivity.this, "user");

									Intent addressServiceIntent = new Intent(ChangeMobileActivity.this, SubmitAddressService.class);//地址提交
									stopService(addressServiceIntent);
									Intent logoutIntent = new Intent(ChangeMobileActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(logoutIntent);
									ToastDialog.show3(ChangeMobileActivity.this  , "提示", "修改手机成功,请重新登录");
								} else {
									ToastDialog.show3(ChangeMobileActivity.this  , "提示", msg);
								}
								loadingDialog.dismiss();
							} catch (JSONException e) {
								loadingDialog.dismiss();
								ToastDialog.show3(context ,  "提示" , "网络异常访问失败！");
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loadingDialog.dismiss();
							NetworkResponse networkResponse = error.networkResponse;
							if (networkResponse != null) {
								LogUtils.logError("Volley",
										"Error. HTTP Status Code:"
												+ networkResponse.statusCode);
							}

							if (error instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog.show3(context ,  "提示" , "网络超时，请检查网络设置");
							} else if (error instanceof NoConnectionError) {
								LogUtils.logError("Volley", "NoConnectionError");
								ToastDialog.show3(context ,  "提示" , "网络未连接，请检查网络设置");
							} else if (error instanceof AuthFailureError) {
								LogUtils.logError("Volley", "AuthFailureError");
								ToastDialog.show3(context ,  "提示" , "身份验证失败，请重新登录");
							} else if (error instanceof ServerError) {
								LogUtils.logError("Volley", "ServerError");
								ToastDialog.show3(context ,  "提示" , "网络异常访问失败");
							} else if (error instanceof NetworkError) {
								LogUtils.logError("Volley", "NetworkError");
								ToastDialog.show3(context ,  "提示" , "网络异常访问失败");
							} else if (error instanceof ParseError) {
								LogUtils.logError("Volley", "ParseError");
								ToastDialog.show3(context ,  "提示" , "网络异常访问失败");
							}
						}
					}) {
				// All three values come from fields that the next-step handler has already checked
				// for emptiness before calling submitMobileChange.
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("captcha", captcha);   //验证码
					params.put("mobile", mobile);     //手机号
					params.put("origin_password", originPassword);//原密码

					return params;
				}

				;

				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", token);
					return headers;
				}

				;

				@Override
				protected Map getParams() throws AuthFailureError {
					return buildParams();
				}

				;
			};
		} catch (Exception e) {

		}
		// Same policy as the code request: 10 s, then one retry at 20 s.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		requestQueue.add(stringRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_mobile);
		// Set before any request can run, since the JSON and error paths report through this
		// context.
		context=this;
		getIntent().getExtras();

		// userType must be read before initViews, which compares it with "Owner".
		userType = PrefsUtil.getString(this, "user", "user_type");
		// A 60-second countdown that ticks once a second; the activity keeps a single instance and
		// restarts it on each code request.
		countDownTimer = new ValidationCountDownTimer(60 * 1000, 1000); // 验证码倒计时
		token = PrefsUtil.getString(this, "user", "token"); // 用户令牌
		serverAddress = PrefsUtil.getString(this, "ServerAddress", "server_url"); // 服务器地址
		loadingDialog = new LoadingDialog(this, R.style.customDialog);

		initViews();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks from updating the code button after the activity is gone.
		countDownTimer.cancel();
		super.onDestroy();
	}
	// 验证码倒计时
	class ValidationCountDownTimer extends CountDownTimer {
		public ValidationCountDownTimer(long millisInFuture,
										long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label and lets the user ask for a new code once the full time has run.
			validationButton.setText("获取验证码");
			validationButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction: 42 500 ms left gives 42, shown as "42s重新获取".
			validationButton.setClickable(false);
			validationButton.setText(millisUntilFinished / 1000 + "s重新获取");
		}
	}
}
