package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.google.gson.Gson;
import com.allelor.Model.Owner;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;
import com.allelor.widget.tagcloud.TagCloudView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen where the driver rates the owner of a waybill. onCreate reads the Owner and Waybill
 * extras, the server URL and the token, then builds the views and fills them from the waybill.
 * Filling them shows the owner's average as small stars and fetches the reason tags for grade 5.
 * Tapping a big star fetches the reasons for that grade and clears the chosen reasons. Tapping a
 * tag toggles both its highlight and its reason code. Publish joins the chosen codes with commas
 * and POSTs them with the rating and the remark.
 */
public class AssessOwnerActivity extends Activity {
	private LoadingDialog loadingDialog;
	private RequestQueue requestQueue;
	private StringRequest request;
	private EditText remarkEdit;
	private LinearLayout ratingBar;
	private ImageView star1View, star2View, star3View, star4View, star5View,auditIcon;
	private TextView successCountText, sentCountText, ownerNameText, waybillIdText;
	private TagCloudView tagCloud;
	private Button publishButton;
	private ImageView backButton;
	/**
	 * The waybill's owner average, cut to an int, which drives the row of small stars.
	 */
	private int averageRating;
	/**
	 * Tag texts in the order the server sent them; a tag's index here is its position in the
	 * cloud.
	 */
	private List<String> reasonTags = new ArrayList<String>(0);

	/**
	 * Maps each tag position to whether it is selected; loadReasons resets every loaded index to
	 * false.
	 */
	private HashMap<Integer, Boolean> selectedTags = new HashMap<Integer, Boolean>(0);
	private Owner owner;
	private String baseUrl, token;
	private Waybill waybill;

	/**
	 * Maps a tag's text to the reason code the server paired with it.
	 */
	public HashMap<String, String> reasonCodes;
	/**
	 * Starts at 5 to match the loadReasons(5) call made when the waybill is bound.
	 */
	private int selectedRating = 5;
	private Context context;
	private Bundle extras;
	private String remark = "";
	/**
	 * Maps reason code to tag text; its keys are what gets submitted.
	 */
	private HashMap<String, String> selectedReasons = new HashMap<String, String>();
	String selectedReasonIds = "";
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					//返回
					finish();
					break;
				case R.id.btn_publish:
					//提交
					remark = remarkEdit.getText().toString();
					// n counts entries, and a comma follows every key but the last, so keys "3"
					// and "7" give "3,7". HashMap order is unspecified, and no selection gives "".
					// The join is rebuilt from "" on each press.
					int n = 1;
					Set<Map.Entry<String, String>> set = selectedReasons.entrySet();
					Iterator<Map.Entry<String, String>> iterator = set.iterator();
					selectedReasonIds = "";
					while (iterator.hasNext()) {
						Map.Entry entry1 = (Map.Entry) iterator.next();
						Object key = entry1.getKey();
						Object value = entry1.getValue();
						if (n == selectedReasons.size()) {
							selectedReasonIds += key;
						} else {
							selectedReasonIds += key + ",";
						}
						n++;
					}
					submitEvaluation();
					break;
			}
		}
	};

	private void initViews() {
		loadingDialog = new LoadingDialog(AssessOwnerActivity.this, R.style.customDialog);
		tagCloud = (TagCloudView) findViewById(com.allelor.R.id.positionsTag);
		ratingBar = (LinearLayout) findViewById(com.allelor.R.id.ratingBar);
		ownerNameText = (TextView) findViewById(com.allelor.R.id.tv_owner_name);
		successCountText = (TextView) findViewById(com.allelor.R.id.tv_success_waybill_count);
		sentCountText = (TextView) findViewById(com.allelor.R.id.tv_sent_waybill_count);
		waybillIdText = (TextView) findViewById(com.allelor.R.id.tv_waybill_id);
		backButton = (ImageView) findViewById(R.id.back);
		publishButton = (Button) findViewById(R.id.btn_publish);
		remarkEdit = (EditText)findViewById(R.id.et_beizhu);
		auditIcon = (ImageView) findViewById(R.id.iv_audit);
		publishButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);

		star1View = (ImageView) findViewById(R.id.iv_1);
		star2View = (ImageView) findViewById(R.id.iv_2);
		star3View = (ImageView) findViewById(R.id.iv_3);
		star4View = (ImageView) findViewById(R.id.iv_4);
		star5View = (ImageView) findViewById(R.id.iv_5);

		// Each child is tagged with its 1-based rating, which the listener reads back, so the
		// third child gives rating 3.
		for (int i = 0; i < ratingBar.getChildCount(); i++) {
			View v = ratingBar.getChildAt(i);
			v.setTag(i + 1);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Integer rating = (Integer) v.getTag();
					loadReasons(rating);
					//每次清空selectedReasons，重新选择selectedReason
					selectedReasons = new HashMap<String, String>();
					// Children below the rating are filled, so rating 3 fills indices 0, 1 and 2
					// and empties 3 and 4. Every child must be an ImageView for the cast to work.
					for (int i = 0; i < ratingBar.getChildCount(); i++) {
						int imageId = i < rating ? com.allelor.R.mipmap.big_star : com.allelor.R.mipmap.big_star_not;
						((ImageView) ratingBar.getChildAt(i)).setImageResource(imageId);
					}
					selectedRating = rating;
				}
			});
		}

		tagCloud.setOnTagClickListener(new TagCloudView.OnTagClickListener() {
			@Override
			public void onTagClick(int position) {
				updateTagSelection(position);
				// The tag's code is looked up through its text, and that code is added or removed,
				// mirroring the highlight toggle just applied.
				if (selectedReasons.containsKey(reasonCodes.get(reasonTags.get(position)))) {
					selectedReasons.remove(reasonCodes.get(reasonTags.get(position)));
				} else {
					selectedReasons.put(reasonCodes.get(reasonTags.get(position)), reasonTags.get(position));
				}
			}
		});
	}

	/**
	 * Flips only the tapped position and writes every other entry back unchanged. selectedTags
	 * must hold an entry for each index of reasonTags, which loadReasons provides, or unboxing
	 * fails. The cloud then gets the map, and selected tags get the red background.
	 */
	private void updateTagSelection(int position) {
		for (int i = 0; i < reasonTags.size(); i++) {
			if (i == position) {
				if (selectedTags.get(i)) {
					selectedTags.put(i, false);
				} else {
					selectedTags.put(i, true);
				}
			} else {
				if (selectedTags.get(i)) {
					selectedTags.put(i, true);
				} else {
					selectedTags.put(i, false);
				}
			}
		}

		tagCloud.setSelectedTags(selectedTags, reasonTags);
		for (int i = 0; i < reasonTags.size(); i++)
			if (selectedTags.get(i)) {
				tagCloud.getChildAt(i).setBackgroundResource(com.allelor.R.drawable.edit_style_red);
			}
	}

	private void bindWaybill() {
		ownerNameText.setText(waybill.getOwner_name());
		successCountText.setText("交易 " + waybill.getSuccess_waybill_count());
		sentCountText.setText("发货 " + waybill.getSent_waybill_count());
		waybillIdText.setText("运单号" + waybill.getId());
		// An audit value of 1 or 0 picks one of two icons; any other value leaves the icon as it
		// is.
		if (waybill.getOwner_audit()==1){
			auditIcon.setBackgroundResource(R.mipmap.ishuiyuan);
		}else if(waybill.getOwner_audit()==0){
			auditIcon.setBackgroundResource(R.mipmap.notrenzheng);
		}
		// A cast to int drops any fraction, so an average of 4.7 would show four stars.
		averageRating = (int) waybill.getOwner_average_store();
		updateStarImages();
		loadReasons(5);
	}

	/**
	 * GETs the reasons for a grade, and the dialog is dismissed on every path: success, a non-200
	 * code, bad JSON or a network error. The response needs code 200 and an array
	 * "rating_reason_driver" whose items are [text, code] pairs.
	 */
	private void loadReasons(int grade) {
		try {
			loadingDialog.show();
			String url = baseUrl + ApiUrls.ratingReasonOwner;
			url += "?grade=" + grade;
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.getInt("code") == 200) {

									JSONArray array = json.getJSONArray("rating_reason_driver");
									// Only reasonTags is cleared. For each new index, selectedTags
									// is reset to false and reasonCodes gains or overwrites its
									// text-to-code pair.
									reasonTags.clear();

									for (int i = 0; i < array.length(); i++) {
										JSONArray a2 = array.getJSONArray(i);
										reasonTags.add(a2.get(0).toString());
										selectedTags.put(i, false);
										reasonCodes.put(a2.get(0).toString(), a2.get(1).toString());
									}

									tagCloud.setTags(reasonTags);
									loadingDialog.dismiss();
								} else {
									loadingDialog.dismiss();
								}
							} catch (JSONException e) {
								loadingDialog.dismiss();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loadingDialog.dismiss();
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					// The stored token goes as-is into the Authorization header.
					headers.put("Authorization", token);
					return headers;
				}
			};
		} catch (Exception e) {

		}
		// A 10-second timeout with one retry, using Volley's default backoff multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	/**
	 * Maps an average of 0 to 5 onto filled and empty small stars; any other value leaves the
	 * stars unchanged.
	 */
	private void updateStarImages() {
		switch (averageRating) {
			case 0:
				star1View.setBackgroundResource(R.mipmap.small_star_not);
				star2View.setBackgroundResource(R.mipmap.small_star_not);
				star3View.setBackgroundResource(R.mipmap.small_star_not);
				star4View.setBackgroundResource(R.mipmap.small_star_not);
				star5View.setBackgroundResource(R.mipmap.small_star_not);
				break;
			case 1:
				star1View.setBackgroundResource(R.mipmap.small_star);
				star2View.setBackgroundResource(R.mipmap.small_star_not);
				star3View.setBackgroundResource(R.mipmap.small_star_not);
				star4View.setBackgroundResource(R.mipmap.small_star_not);
				star5View.setBackgroundResource(R.mipmap.small_star_not);
				break;
			case 2:
				star1View.setBackgroundResource(R.mipmap.small_star);
				star2View.setBackgroundResource(R.mipmap.small_star);
				star3View.setBackgroundResource(R.mipmap.small_star_not);
				star4View.setBackgroundResource(R.mipmap.small_star_not);
				star5View.setBackgroundResource(R.mipmap.small_star_not);
				break;
			case 3:
				star1View.setBackgroundResource(R.mipmap.small_star);
				star2View.setBackgroundResource(R.mipmap.small_star);
				star3View.setBackgroundResource(R.mipmap.small_star);
				star4View.setBackgroundResource(R.mipmap.small_star_not);
				star5View.setBackgroundResource(R.mipmap.small_star_not);
				break;
			case 4:
				star1View.setBackgroundResource(R.mipmap.small_star);
				star2View.setBackgroundResource(R.mipmap.small_star);
				star3View.setBackgroundResource(R.mipmap.small_star);
				star4View.setBackgroundResource(R.mipmap.small_star);
				star5View.setBackgroundResource(R.mipmap.small_star_not);
				break;
			case 5:
				star1View.setBackgroundResource(R.mipmap.small_star);
				star2View.setBackgroundResource(R.mipmap.small_star);
				star3View.setBackgroundResource(R.mipmap.small_star);
				star4View.setBackgroundResource(R.mipmap.small_star);
				star5View.setBackgroundResource(R.mipmap.small_star);
				break;
		}
	}

	/**
	 * POSTs the rating to drivers/{waybill id}/evaluated_owner. A fresh LoadingDialog replaces the
	 * field before it is shown.
	 */
	private void submitEvaluation() {
		try {
			loadingDialog = new LoadingDialog(AssessOwnerActivity.this, R.style.customDialog);
			loadingDialog.show();
			String url = baseUrl + ApiUrls.drivers;
			url += "/" + waybill.getId() + "/evaluated_owner";
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								Gson gson = new Gson();
								JSONObject json = new JSONObject(response);
								int code = json.getInt("code");
								String msg = json.getString("msg");
								// Both branches show the server's msg and dismiss the dialog; a
								// missing code or msg, or bad JSON, falls through to the generic
								// failure message.
								if (code == 200) {
									ToastDialog.show3(context, "提示", msg);
									loadingDialog.dismiss();
								} else {
									ToastDialog.show3(context, "提示", msg);
									loadingDialog.dismiss();
								}
							} catch (Exception e) {
								ToastDialog.show3(context, "提示", "网络异常访问失败！");
								loadingDialog.dismiss();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							loadingDialog.dismiss();
							// The HTTP status is logged when a response exists. Then the first
							// matching error type picks the message; in Volley NoConnectionError
							// extends NetworkError, so it must be tested before NetworkError.
							NetworkResponse response = volleyError.networkResponse;
							if (response != null) {
								LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
							}

							if (volleyError instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");

							} else if (volleyError instanceof NoConnectionError) {
								LogUtils.logError("Volley", "NoConnectionError");
								ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");

							} else if (volleyError instanceof AuthFailureError) {
								LogUtils.logError("Volley", "AuthFailureError");
								ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");

							} else if (volleyError instanceof ServerError) {
								LogUtils.logError("Volley", "ServerError");
								ToastDialog.show3(context, "提示", "网络异常访问失败");

							} else if (volleyError instanceof NetworkError) {
								LogUtils.logError("Volley", "NetworkError");
								ToastDialog.show3(context, "提示", "网络异常访问失败");

							} else if (volleyError instanceof ParseError) {
								LogUtils.logError("Volley", "ParseError");
								ToastDialog.show3(context, "提示", "网络异常访问失败");
							}
						}
					}) {
				// The form fields: store9 carries the selected 1–5 rating, and
				// rating_reason_owners carries the comma-joined reason codes.
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("waybill_id", "" + waybill.getId());
					params.put("store9", "" + selectedRating);
					params.put("content", remark);
					params.put("rating_reason_owners", selectedReasonIds);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", token);
					return headers;
				}

				@Override
				protected Map<String, String> getParams() {
					return buildParams();
				}
			}

			;
		} catch (Exception e) {

		}
		request.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assess_owner);
		extras = getIntent().getExtras();
		// The extras must exist, or this line throws; waybill must be present for binding and
		// submitting to work.
		this.owner = (Owner) extras.getSerializable("owner");
		this.waybill = (Waybill) extras.getSerializable("waybill");

		baseUrl = PrefsUtil.getValue(this, "ServerAddress", "server_url");
		token = PrefsUtil.getValue(this, "user", "token");
		// reasonCodes must exist before bindWaybill, because the reasons response it starts writes
		// into this map.
		reasonCodes = new HashMap<String, String>();
		context = this;
		// initViews must come first, because bindWaybill uses its views and its loadingDialog.
		initViews();
		bindWaybill();
	}
}
