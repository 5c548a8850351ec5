package com.allelor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the app's last known location on each start, then schedules AlarmReceiver to trigger the
 * next upload.
 */
public class SubmitAddressService extends Service {

	public String latitude, longitude, province, city, county, street;

	private Context context;
	private String token;
	private StringRequest request;
	private RequestQueue requestQueue;

	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private int retryCount = 1;
	private int nextReceive = 0;
	private int alarmInterval;
	private String serverUrl;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		this.token = PrefsUtil.getString(this, "user", "token");
		this.serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.logInfo("SubmitAddressService", "onDestroy() executed");
		// alarmManager is assigned only once a response or error has arrived, so before that there
		// is no alarm to cancel.
		if (null != alarmManager) {
			alarmManager.cancel(pendingIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.logInfo("SubmitAddressService", " onStartCommand ");
		this.longitude = MyApplication.getInstance().longitude;
		this.latitude = MyApplication.getInstance().latitude;
		this.province = MyApplication.getInstance().province;
		this.city = MyApplication.getInstance().city;
		this.county = MyApplication.getInstance().district;
		this.street = MyApplication.getInstance().street;
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Concatenating a null coordinate yields "null", so this rejects missing
					// coordinates; a non-empty token is also required.
					if (!(longitude + "").equals("null") && !(latitude + "").equals("null") && !token.equals("")) {
						uploadLocation();
						LogUtils.logInfo("SubmitAddressService", "volley_post() " +
								"longitude=" + longitude + ",latitude=" + latitude);
					} else {
						LogUtils.logInfo("SubmitAddressService", "longitude||latitude is null token=" + token);
					}
				}
			}).start();
		} catch (Exception e) {
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void uploadLocation() {
		String location_post_url = serverUrl + ApiUrls.receiveLocation;
		context = this;
		requestQueue = MyApplication.getInstance().getRequestQueue();
		request = new StringRequest(Request.Method.POST, location_post_url, new Response.Listener<String>() {
			public void parseResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					int code = object.getInt("code");
					if (code == 200) {
						// next_receive is taken as seconds since the epoch, when the server wants
						// the next upload.
						nextReceive = object.getInt("next_receive");
						LogUtils.logInfo("SubmitAddressService", "code=200,上传定位成功,next_receive=" + nextReceive);
					} else {
						LogUtils.logInfo("SubmitAddressService", "上传定位失败code=" + code);
						nextReceive = 0;
					}
				} catch (JSONException je) {
					nextReceive = 0;
				}
				// The scheduling below picks a delay in milliseconds; 0 or a past time falls back
				// to one minute.
				Long tsNow = System.currentTimeMillis();
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

				// Schedule the next upload through AlarmReceiver
				if (nextReceive == 0) {
					alarmInterval = 60 * 1000;
					LogUtils.logInfo("SubmitAddressService", "next_receive=0 anHour=" + alarmInterval);
				} else {
					// Epoch seconds become a delay from now, e.g. next_receive 1000100 with now at
					// 1000000000 ms gives 100000 ms.
					alarmInterval = (int) (nextReceive * 1000L - tsNow);
					LogUtils.logInfo("SubmitAddressService", "anHour=" + alarmInterval);
				}
				// A next_receive already in the past would fire at once, so wait one minute
				// instead.
				if (alarmInterval < 0) {
					LogUtils.logInfo("SubmitAddressService", "anHour<0");
					alarmInterval = 60 * 1000;
				}
				// Elapsed-realtime timing is not moved by wall-clock changes, and the WAKEUP type
				// fires even while the device sleeps.
				long triggerAtTime = SystemClock.elapsedRealtime() + alarmInterval;
				Intent receiveAlarm = new Intent(SubmitAddressService.this, AlarmReceiver.class);
				// Same context, request code and intent every time, so this is the same
				// PendingIntent and scheduling it replaces any earlier alarm rather than adding
				// one.
				pendingIntent = PendingIntent.getBroadcast(SubmitAddressService.this, 0, receiveAlarm, 0);
				// From API 19, plain set() may be deferred and batched, so setExact keeps the
				// requested time.
				if (Build.VERSION.SDK_INT >= 19) {
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
				} else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
				}
			}
			@Override
			public void onResponse(String response) { parseResponse(response); }
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Any request failure always retries one minute later.
				nextReceive = 0;
				Long tsNow = System.currentTimeMillis();
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				if (nextReceive == 0) {
					alarmInterval = 60 * 1000;
					LogUtils.logInfo("SubmitAddressService", "next_receive=0 anHour=" + alarmInterval);
				} else {
					alarmInterval = (int) (nextReceive * 1000L - tsNow);
					LogUtils.logInfo("SubmitAddressService", "anHour=" + alarmInterval);
				}
				if (alarmInterval < 0) {
					LogUtils.logInfo("SubmitAddressService", "anHour<0");
					alarmInterval = 60 * 1000;
				}
				long triggerAtTime = SystemClock.elapsedRealtime() + alarmInterval;
				Intent receiveAlarm = new Intent(SubmitAddressService.this, AlarmReceiver.class);
				pendingIntent = PendingIntent.getBroadcast(SubmitAddressService.this, 0, receiveAlarm, 0);
				if (Build.VERSION.SDK_INT >= 19) {
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
				} else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
				}
			}
		}) {
			protected HashMap<String, String> buildParams() {
				Long tsLong = System.currentTimeMillis();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("x", longitude);
				params.put("y", latitude);
				params.put("province", province);
				params.put("city", city);
				params.put("county", county);
				params.put("street", street);
				// position_at is the send time in whole seconds since the epoch.
				params.put("position_at", tsLong / 1000 + "");
				return params;
			}
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<>();
				// The stored token goes out as the whole Authorization header value.
				headers.put("Authorization", token);
				return headers;
			}
			@Override
			protected Map getParams() {
				return buildParams();
			}
		};
		requestQueue.add(request);
	}
}
