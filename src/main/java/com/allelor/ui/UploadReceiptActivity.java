/*
 * Lets the user attach a photo of a receipt to a plan and upload it. onCreate reads the server
 * address and token from preferences, and the plan id and receipt type from the launching intent's
 * extras. The add button opens PhotographDialog for a result. onActivityResult decodes the
 * returned uri into receiptBitmap and shows a preview. Tapping the upload area writes that bitmap
 * to a time-named file, and uploadReceipt posts it as a multipart request on a queue this activity
 * creates and onDestroy stops. While a request is pending, the upload area is grey and not
 * clickable. Every response and error path turns it red and clickable again.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.android.volley.toolbox.Volley;
import com.allelor.R;
import com.allelor.util.ImageUtils;
import com.allelor.util.ApiUrls;
import com.allelor.util.ToastDialog;
import com.allelor.util.LogUtils;
import com.allelor.util.CustomHttpStack;
import com.allelor.util.MultipartRequest;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.PhotographDialog;
import com.allelor.widget.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadReceiptActivity extends Activity {
	private String token;
	private String planId;
	/**
	 * Read from the "huidan_type" extra and sent as the "abnormal" form field, written as a
	 * decimal string such as "1".
	 */
	private int receiptType;
	private File receiptFile;
	private Context context;
	private ImageView backButton, orderPhotoButton, receiptImage;
	private RelativeLayout uploadLayout;
	private String serverUrl;
	/**
	 * Set only in onActivityResult and cleared after a successful upload. A null value means no
	 * photo is chosen, and the upload is refused.
	 */
	private Bitmap receiptBitmap;
	/**
	 * Created on the first upload, reused by later uploads, then stopped and set to null in
	 * onDestroy.
	 */
	private RequestQueue requestQueue;
	private String imagePath;
	private LoadingDialog loadingDialog;

	/**
	 * 初始化控件
	 */
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		orderPhotoButton = (ImageView) findViewById(R.id.order_tianj);
		receiptImage = (ImageView) findViewById(R.id.photo);
		backButton.setOnClickListener(clickListener);
		orderPhotoButton.setOnClickListener(clickListener);
		uploadLayout = (RelativeLayout) findViewById(R.id.upload);
		uploadLayout.setOnClickListener(clickListener);
		// The preview stays hidden until onActivityResult has a decoded bitmap to show.
		receiptImage.setVisibility(View.GONE);
		receiptImage.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.order_tianj:
				intent = new Intent(UploadReceiptActivity.this,
						PhotographDialog.class);
				// Request code 1 matches the only case handled in onActivityResult.
				startActivityForResult(intent, 1);
				break;
			case R.id.upload:
				// The name is 14 digits from the current time to the second, so two taps within
				// the same second produce the same name.
				String fileName = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(System.currentTimeMillis());
				if (receiptBitmap != null) {
					receiptFile = ImageUtils
							.saveBitmap(receiptBitmap, fileName);
					// If saveBitmap returns null, the same "choose a photo" message appears as
					// when no bitmap exists.
					if (receiptFile != null) {
						uploadReceipt();
					} else {
						ToastDialog.show3(UploadReceiptActivity.this, "提示",
								"请选择照片");
					}
				} else {
					ToastDialog.show3(UploadReceiptActivity.this, "提示", "请选择照片");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 上传回单
	 */
	private void uploadReceipt() {
		try {
			loadingDialog = new LoadingDialog(this,R.style.customDialog);
			loadingDialog.show();
			// The area is greyed and made unclickable so a second tap cannot start another upload
			// while this one is pending.
			uploadLayout.setBackgroundColor(getResources().getColor(
					R.color.gray9));
			uploadLayout.setClickable(false);
			// The URL is the server base + the drivers path + "/" + planId + "/upload_receipt".
			String url = serverUrl + ApiUrls.drivers + "/" + planId
					+ "/upload_receipt";
			// The queue is built with CustomHttpStack instead of the shared application queue,
			// which is why onDestroy must stop it.
			if (requestQueue == null) {
				requestQueue = Volley
						.newRequestQueue(context, new CustomHttpStack());
			}
			MultipartRequest multipartRequest = new MultipartRequest(
					Request.Method.POST, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							parseResponse(s);
						}

						private void parseResponse(String s) {
							try {
								JSONObject jsonObject = new JSONObject(s);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");
								// Success clears the file, the bitmap and the preview, so another
								// upload needs a new photo. A non-200 code keeps them, so the same
								// photo can be sent again.
								if (code == 200) {
									ToastDialog.show3(
											UploadReceiptActivity.this, "提示",
											msg);
									receiptFile = null;
									receiptBitmap = null;
									receiptImage.setVisibility(View.GONE);
									loadingDialog.dismiss();
								} else {
									loadingDialog.dismiss();
									ToastDialog.show3(
											UploadReceiptActivity.this, "提示",
											msg);
								}
								// These lines run after both branches, so the area is restored
								// whether the code is 200 or not.
								uploadLayout.setBackgroundColor(getResources()
										.getColor(R.color.red));
								uploadLayout.setClickable(true);
							} catch (JSONException e) {
								ToastDialog.show3(context, "提示", "网络异常访问失败！");
								loadingDialog.dismiss();
								uploadLayout.setBackgroundColor(getResources()
										.getColor(R.color.red));
								uploadLayout.setClickable(true);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Unlike the response path, this handler dismisses the dialog and
							// restores the upload area after the type checks. An error of an
							// unlisted type therefore shows no message but still re-enables the
							// area.
							NetworkResponse networkResponse = error.networkResponse;
							if (networkResponse != null) {
								LogUtils.logError("Volley", "Error. HTTP Status Code:"
												+ networkResponse.statusCode);
							}
							if (error instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog
										.show3(context, "提示", "网络超时，请检查网络设置");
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
							loadingDialog.dismiss();
							uploadLayout.setBackgroundColor(getResources()
									.getColor(R.color.red));
							uploadLayout.setClickable(true);
						}
					}) {
				// The photo goes in a part named "file". Volley reads receiptFile when it builds
				// the body, and the success handler clears it only after the response arrives.
				@Override
				public Map<String, File> getFileParams() {
					Map<String, File> params = new HashMap<String, File>();
					params.put("file", receiptFile);
					return params;
				}

				@Override
				public Map<String, String> getStringParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("abnormal", receiptType + "");
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap();
					headers.put("Authorization", token);
					return headers;
				}
			};
			// The first attempt has a 10000 ms timeout. One retry is allowed with a 20000 ms
			// timeout (10000 + 10000 × 1.0), and a retry resends the whole multipart body.
			multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
					10 * 1000,
					1,
					1.0f));
			requestQueue.add(multipartRequest);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Result codes 1 and 2 are handled the same way: both read the "uri" and "path" extras and
		// decode only the uri. Any other result code keeps the previous bitmap and preview.
		switch (requestCode) {
		case 1:
			if (resultCode == 1) {
				imageUri = intent.getParcelableExtra("uri");
				imagePath = intent.getStringExtra("path");
				try {
					if (imageUri != null) {
						// An IOException while decoding is swallowed, so the preview and
						// receiptBitmap keep their earlier values.
						receiptBitmap = ImageUtils.loadSampledBitmap(this,
								imageUri);
						receiptImage.setImageBitmap(receiptBitmap);
						receiptImage.setVisibility(View.VISIBLE);
					}
				} catch (IOException e) {
				}
			} else if (resultCode == 2) {
				imageUri = intent.getParcelableExtra("uri");
				imagePath = intent.getStringExtra("path");
				try {
					if (imageUri != null) {
						receiptBitmap = ImageUtils.loadSampledBitmap(this,
								imageUri);
						receiptImage.setImageBitmap(receiptBitmap);
						receiptImage.setVisibility(View.VISIBLE);
					}
				} catch (IOException e) {
				}
			}
			break;
		}
	}

	/**
	 * Holds the uri from the most recent accepted photo result.
	 */
	Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_receipt);
		// The launching intent must carry plan_id and huidan_type. A missing huidan_type makes
		// Bundle.getInt return 0.
		Bundle bundle = getIntent().getExtras();
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		token = PrefsUtil.getString(this, "user", "token");
		context = this;
		planId = bundle.getString("plan_id");
		receiptType = bundle.getInt("huidan_type");
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (requestQueue != null) {
			// Stopping the queue ends its dispatcher threads. Setting the field to null means a
			// later uploadReceipt would build a new queue.
			requestQueue.stop();
			requestQueue = null;
		}
		super.onDestroy();
	}
}
