/*
 * Sends an authenticated GET to a driver endpoint and hands the raw response body to a callback
 * supplied by the caller. sendRequest reads the token and the server address from preferences,
 * builds the URL and queues a StringRequest on the application's shared Volley queue. Set the
 * callback before calling sendRequest. On a network error a dialog is shown instead, and the
 * callback is not called.
 */
package com.allelor.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

public class ApiClient {

	private StringRequest request;
	private String serverUrl;
	private String token;
	private RequestQueue requestQueue;

	private ResponseCallback callback;

	public interface ResponseCallback {

		public void onResult(String result);
	}

	public void setCallback(ResponseCallback callback) {
		this.callback = callback;
	}

	public void sendRequest(Context context, String urlPath) {
		try {
			token = PrefsUtil.getString(context, "user", "token");
			serverUrl = PrefsUtil.getString(context, "ServerAddress",
					"server_url");
			// With urlPath "42" the URL is the stored server address followed by
			// "/api/v2/drivers/42".
			String url = serverUrl + ApiUrls.drivers + "/" + urlPath;

			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Exceptions thrown by the callback are caught and logged, so they do
							// not escape into Volley's response delivery.
							try {
								if (callback != null) {
									callback.onResult(response);
								}
							} catch (Exception e) {
								Log.e("ApiClient", "Response handling failed", e);
							}
						}
					}, new Response.ErrorListener() {

						// On failure the callback is not called; the user is told, as by the app's
						// other requests.
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastDialog.show3(context, "提示", "网络异常访问失败");
						}
					}) {
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<String, String>();
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					// The stored token is sent unchanged as the Authorization value, with no
					// scheme prefix added.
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
		requestQueue.add(request);
	}
}
