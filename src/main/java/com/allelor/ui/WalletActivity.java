/*
 * Shows the user's wallet balance and sends taps on its rows to the bill-detail, bank-card, invite
 * and withdrawal screens. onCreate reads the server address, token and user type from preferences,
 * wires the views, then loadBalance fetches the profile and shows the balance. Bank-card and
 * withdraw taps first go through checkPayPassword, which asks the server whether a payment
 * password exists and only then opens the target screen. Returning from withdrawal with request
 * code 1 reloads the balance. Both requests share one queue, the Authorization header and the
 * loadingDialog that loadBalance creates.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.owner.OwnerUpdatePayPwdActivity;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements SkipCallback so the activity can be handed to ToastDialog.show2 when no payment
 * password exists; its skip() opens the password-setting screen.
 */
public class WalletActivity extends Activity implements SkipCallback 
{
	private TextView balanceText;
	private ImageView backButton;
    private LinearLayout billDetailLayout;
    private LinearLayout bankCardLayout;
    private LinearLayout inviteLayout;
    private LinearLayout withdrawLayout;
    /**
     * Created only in loadBalance, so checkPayPassword depends on loadBalance having run first,
     * which onCreate ensures before any click can arrive.
     */
    private LoadingDialog loadingDialog;
    private RelativeLayout titleLayout;
    
	/**
	 * Read once in onCreate; serverUrl is the prefix for every API path, and token is sent
	 * unchanged as the Authorization header value.
	 */
	private String serverUrl;
	private String token;
	private String userType;
	
	private RequestQueue requestQueue;
	/**
	 * Holds only the most recent request; each of the two request methods overwrites it before
	 * queueing.
	 */
	private StringRequest request;
	private Context context;
	
	/**
	 * One listener serves all five clickable views and dispatches on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Intent intent;
			switch (v.getId())
			{
			case R.id.back:
				finish();
			    break;
			case R.id.ly_zhangdanmingxi:
				intent = new Intent(WalletActivity.this, BillDetialActivity.class);
				startActivity(intent);
				break;
			case R.id.ly_yinghangka:
				// The numbers passed to checkPayPassword select the destination: 1 opens
				// withdrawal and 2 opens bank-card binding.
				checkPayPassword(2);
				break;
			case R.id.ly_yaoqing:
				intent = new Intent(WalletActivity.this, ShareActivity.class);
				startActivity(intent);
				break;
			case R.id.ly_withdrawdeposit:
				checkPayPassword(1);
				break;
			}
		}
	};
	
	private void initViews()
	{
		balanceText = (TextView) findViewById(R.id.tv_user_price);
		backButton = (ImageView) findViewById(R.id.back);
		billDetailLayout = (LinearLayout) findViewById(R.id.ly_zhangdanmingxi);
		bankCardLayout = (LinearLayout) findViewById(R.id.ly_yinghangka);
		inviteLayout = (LinearLayout) findViewById(R.id.ly_yaoqing);
		withdrawLayout = (LinearLayout) findViewById(R.id.ly_withdrawdeposit);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		
		backButton.setOnClickListener(clickListener);
		billDetailLayout.setOnClickListener(clickListener);
		bankCardLayout.setOnClickListener(clickListener);
		inviteLayout.setOnClickListener(clickListener);
		withdrawLayout.setOnClickListener(clickListener);
		// Owner accounts get a blue title bar; any other user type keeps the layout's colour. This
		// reads userType, so it must run after onCreate loads it.
		if (userType.equals("Owner"))
			titleLayout.setBackgroundColor(getResources().getColor(R.color.blue));
	}
	
    /**
     * Sends a GET to the havePayPassword endpoint and, on code 200 with pay_password true, opens
     * the screen chosen by type. If the flag is false, it shows the server's message through show2
     * with this activity as the callback.
     */
    private void checkPayPassword(final int type)
	{
		loadingDialog.show();
		
		requestQueue = MyApplication.getInstance().getRequestQueue();		
		String url = serverUrl + ApiUrls.havePayPassword;
		request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) 
			{				
				try
				{
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					String msg = jsonObject.getString("msg");
					// Any code other than 200 shows the server's msg text; a missing code, msg or
					// pay_password key throws inside the try and shows the generic failure text
					// instead.
					if (code == 200)
					{
						Intent intent;
						boolean havePayPassword = jsonObject.getBoolean("pay_password");
						if (havePayPassword)
						{
							if (type == 1)//已设置支付密码，且提现
							{
								intent = new Intent(WalletActivity.this, WithdrawDepositActivity.class);
								// Request code 1 is what onActivityResult matches to refresh the
								// balance after withdrawing.
								startActivityForResult(intent, 1);
							}
							else if (type == 2)//绑定银行卡
							{
								intent = new Intent(WalletActivity.this, AddBankCardActivity.class);
								startActivity(intent);
							}
						}
						else
						{
							ToastDialog.show2(context, "提示", msg, WalletActivity.this);
						}
						// The loading dialog is dismissed on every response path, including the
						// catch and the error listener.
						loadingDialog.dismiss();
					}
					else
					{
						ToastDialog.show3(context, "提示", msg);
						loadingDialog.dismiss();
					}
				}
				catch (Exception ex)
				{
					ToastDialog.show3(context, "提示", "网络异常访问失败！");
					loadingDialog.dismiss();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				// networkResponse is absent for failures such as timeouts where no HTTP reply
				// arrived, so the status is logged only when present.
				NetworkResponse response = error.networkResponse;
	            if (response != null) 
	            	LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);

	            // Order matters because Volley's NoConnectionError is a subclass of NetworkError;
	            // testing NetworkError first would hide the more specific message. An error
	            // matching no branch only logs and dismisses the dialog.
	            if (error instanceof TimeoutError) 
	            {
	            	LogUtils.logError("Volley", "TimeoutError");
                    ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
                } 
	            else if (error instanceof NoConnectionError) 
	            {
	            	LogUtils.logError("Volley", "NoConnectionError");
	                ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");
                } 
	            else if (error instanceof AuthFailureError) 
	            {
	            	LogUtils.logError("Volley", "AuthFailureError");
                    ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");
                } 
	            else if (error instanceof ServerError) 
	            {
	            	LogUtils.logError("Volley", "ServerError");
                    ToastDialog.show3(context, "提示", "网络异常访问失败");
                } 
	            else if (error instanceof NetworkError) 
	            {
	            	LogUtils.logError("Volley", "NetworkError");
                    ToastDialog.show3(context, "提示", "网络异常访问失败");
                } 
	            else if (error instanceof ParseError) 
	            {
	            	LogUtils.logError("Volley", "ParseError");
                    ToastDialog.show3(context, "提示", "网络异常访问失败");
                }
	            
	            loadingDialog.dismiss();
			}
		})
		{
			// Returns an empty map, so getParams supplies no parameters to this request.
			protected HashMap<String, String> buildParams() 
			{
				HashMap<String, String> map = new HashMap<String, String>();
				return map;
			}
			
			@Override
			protected Map getParams()
			{
				return buildParams();
			}
			
			@Override
			public Map<String, String> getHeaders()
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Authorization", token);
				return map;
			}
		};
		// A 10-second initial timeout, one retry and backoff multiplier 1.0 give the retry 10
		// seconds too, so a failure surfaces after roughly 20 seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
	}
	
	/**
	 * Fetches the moreProfile endpoint and writes user.balance into balanceText. It creates a
	 * fresh LoadingDialog on each call, including the reload after withdrawal.
	 */
	private void loadBalance()
	{
		try
		{
			loadingDialog = new LoadingDialog(this, R.style.customDialog);
			loadingDialog.show();		
	    	String url = serverUrl + ApiUrls.moreProfile;
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response) 
				{
					try
					{
						Gson gson = new Gson();
						JSONObject jsonObject = new JSONObject(response);
						int code = jsonObject.getInt("code");
						String msg = jsonObject.getString("msg");
						if (code == 200)
						{
							JSONObject userJsonObject = jsonObject.getJSONObject("user");
							String balance = userJsonObject.getString("balance");
							// The balance is read as a string and passed through
							// FormatUtils.formatTwoDecimals before the currency sign is added.
							balanceText.setText("￥" + FormatUtils.formatTwoDecimals(balance));
							loadingDialog.dismiss();
						}
						else
						{
							ToastDialog.show3(context, "提示", msg);
							loadingDialog.dismiss();
						}
					}
					catch (Exception ex)
					{
						ToastDialog.show3(context, "提示", "网络异常访问失败！");
						loadingDialog.dismiss();
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					// Here the dialog is dismissed before the error message appears, unlike
					// checkPayPassword, which dismisses after.
					loadingDialog.dismiss();
					
					NetworkResponse response = error.networkResponse;
		            if (response != null) 
		            	LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
	
		            if (error instanceof TimeoutError) 
		            {
		            	LogUtils.logError("Volley", "TimeoutError");
	                    ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
	                } 
		            else if (error instanceof NoConnectionError) 
		            {
		            	LogUtils.logError("Volley", "NoConnectionError");
		                ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");
	                } 
		            else if (error instanceof AuthFailureError) 
		            {
		            	LogUtils.logError("Volley", "AuthFailureError");
	                    ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");
	                } 
		            else if (error instanceof ServerError) 
		            {
		            	LogUtils.logError("Volley", "ServerError");
	                    ToastDialog.show3(context, "提示", "网络异常访问失败");
	                } 
		            else if (error instanceof NetworkError) 
		            {
		            	LogUtils.logError("Volley", "NetworkError");
	                    ToastDialog.show3(context, "提示", "网络异常访问失败");
	                } 
		            else if (error instanceof ParseError) 
		            {
		            	LogUtils.logError("Volley", "ParseError");
	                    ToastDialog.show3(context, "提示", "网络异常访问失败");
	                }
				}
			})
			{
				@Override
				public Map<String, String> getHeaders()
				{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Authorization", token);
					return map;
				}
			};
		}
		catch (Exception ex)
		{
			
		}
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled, and resultCode is not checked, so the balance reloads
		// even when withdrawal was cancelled.
		switch (requestCode)
		{
		case 1:
			loadBalance();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		
		// These reads must come before initViews and loadBalance, which use userType, serverUrl
		// and token.
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		token = PrefsUtil.getString(this, "user", "token");
		userType = PrefsUtil.getString(this, "user", "user_type");
		// Kept so the anonymous request listeners can pass the activity to ToastDialog.
		context = this;
		
		initViews();
		loadBalance();
	}

	/**
	 * Opens OwnerUpdatePayPwdActivity whenever this callback is invoked, whatever the user type.
	 */
	@Override
	public void skip() 
	{
		startActivity(new Intent(this, OwnerUpdatePayPwdActivity.class));
	}	
}
