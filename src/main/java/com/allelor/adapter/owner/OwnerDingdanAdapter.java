/*
 * Lists a shipper's open waybills and turns taps into cancellation, repeat orders or navigation to
 * detail screens. Each row shows route, id, bidder count, product and vehicle type, a status badge
 * with remark, a price-type label and the planned loading time. The server base address and auth
 * token are read from preferences once and used by every request. Cancelling opens a LogoutDialog
 * given this adapter as its CancelCallback. cancel(position) then posts to the waybill's cancel
 * endpoint on the application's shared Volley queue; when the JSON code is 200 it removes that
 * waybill and refreshes. getReserves fetches bid counts and patches an on-screen row through
 * updateView, which needs setListView first.
 */
package com.allelor.adapter.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Reserve;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.callback.CancelCallback;
import com.allelor.ui.owner.OwnerFahuoActivity;
import com.allelor.ui.owner.OwnerUndefinedOrderActivity;
import com.allelor.ui.owner.ReserveDetailsActivity;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LogoutDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerDingdanAdapter extends BaseAdapter implements CancelCallback {
	private static final String TAG = "OwnerDingdanAdapter";
	/**
	 * Both request fields are overwritten by each call to cancelOrder or getReserves and hold
	 * whichever request was built last.
	 */
	private RequestQueue mRequestQueue;
	private StringRequest mStringRequest;
	/**
	 * Given by setListView; updateView uses it to reach rows that are currently on screen.
	 */
	private ListView listView;
	private Context mContext;
	/**
	 * Sent unchanged as the Authorization header on every request.
	 */
	private String token;
	private List<Waybill> mWaybillList;
	/**
	 * Base URL that every endpoint path below is appended to.
	 */
	private String server_address;

	public OwnerDingdanAdapter(Context context, List<Waybill> waybillList) {
		this.mContext = context;
		this.mWaybillList = waybillList;
		// Both preferences are read only here, so later changes to either are not seen by this
		// adapter.
		this.token = PrefsUtil.getString(mContext, "user", "token");
		//获取本地保存的请求地址
		this.server_address = PrefsUtil.getString(mContext, "ServerAddress", "server_url");
	}

	/**
	 * Appends without notifying observers; the owner must refresh the adapter for the row to
	 * appear.
	 */
	public void addItem(Waybill item) {
		mWaybillList.add(item);
	}

	@Override
	public int getCount() {
		return mWaybillList.size();
	}

	@Override
	public Object getItem(int position) {
		return mWaybillList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OwnerDingdanViewHolder holder;

		// Without a view to reuse, the layout is inflated and fifteen child views are cached in a
		// holder. A recycled view returns it through getTag.
		if (convertView == null) {
			holder = new OwnerDingdanViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_owner_uncertain, null);
			holder.competeCount = (TextView) convertView.findViewById(R.id.compete);
			holder.startPlace = (TextView) convertView.findViewById(R.id.order_qi);
			holder.remark = (TextView) convertView.findViewById(R.id.order_remark);
			holder.destination = (TextView) convertView.findViewById(R.id.order_zhong);
			holder.confirmLayout = (LinearLayout) convertView.findViewById(R.id.ly_qd);
			holder.cancelLayout = (LinearLayout) convertView.findViewById(R.id.cancel);
			holder.vehicleType = (TextView) convertView.findViewById(R.id.order_type);
			holder.priceTypeText = (TextView) convertView.findViewById(R.id.chakan_qj);
			holder.orderId = (TextView) convertView.findViewById(R.id.order_id);
			holder.freight = (TextView) convertView.findViewById(R.id.huowu_yunfei);
			holder.loadingTime = (TextView) convertView.findViewById(R.id.sj_zhuangchetime);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
			holder.confirmImage = (ImageView) convertView.findViewById(R.id.iv_daiqueren);
			holder.statusImage = (ImageView) convertView.findViewById(R.id.iv_status);
			holder.againLayout = (LinearLayout) convertView.findViewById(R.id.ly_again);
			convertView.setTag(holder);
		} else {
			holder = (OwnerDingdanViewHolder) convertView.getTag();
		}

		// Route texts join the three address parts with no separator.
		Waybill waybill = mWaybillList.get(position);
		//起始点
		String fromAddress = waybill.getProvince() + waybill.getCity() + waybill.getCounty();
		//目的地
		String toAddress = waybill.getTo_province() + waybill.getTo_city() + waybill.getTo_county();

		//参与的司机人数
		holder.competeCount.setText(waybill.getReserve_count() + "");
		holder.startPlace.setText(fromAddress);
		holder.destination.setText(toAddress);
		holder.orderId.setText(waybill.getId() + "");
		// With both names set, the row shows product type, a space, then vehicle category. With
		// only the category set, it shows the category alone. With a null category, it shows the
		// product type alone.
		if (waybill.getVehicle_category_name() != null) {

			holder.vehicleType.setText(waybill.getProduct_type_name()+" " + waybill.getVehicle_category_name());

			if (waybill.getProduct_type_name() != null) {

				holder.vehicleType.setText(waybill.getProduct_type_name()+" " + waybill.getVehicle_category_name());

			}else {
				holder.vehicleType.setText( waybill.getVehicle_category_name());
			}
		} else {

			holder.vehicleType.setText(waybill.getProduct_type_name());

		}


		// Only statuses 33401 and 33402 set the badge and remark in this block.
		if (waybill.getStatus() == 33401) {    // 已发布
			holder.statusImage.setBackgroundResource(R.mipmap.state_fabu);
			holder.remark.setText("最新状态:等待司机抢单竞价");
		} else if (waybill.getStatus() == 33402) {    // 未确认
			// For 33402 the three checks run one after another, and later matches overwrite
			// earlier ones. carrier_id 5 with confirm_status 1 ends on the "confirm" remark, while
			// carrier_id 0 with confirm_status 0 gets the "choose" remark.
			if (waybill.getCarrier_id() != 0) {
				holder.statusImage.setBackgroundResource(R.mipmap.state_dqr);
				holder.remark.setText("最新状态:等待司机或承运商确认");
			}

			if (waybill.getConfirm_status() == 1 || waybill.getConfirm_status() == 3) {

				holder.statusImage.setBackgroundResource(R.mipmap.state_dqr);
				holder.remark.setText("最新状态:请点击(查看详情)确认司机或承运商");
			}
			if (waybill.getCarrier_id() == 0 && waybill.getConfirm_status() == 0) {

				holder.statusImage.setBackgroundResource(R.mipmap.state_yxy);
				holder.remark.setText("最新状态:请点击(查看详情)选择司机或承运商");
			}

		}
		// This check comes after the status block, so last_message 1 overrides any badge and
		// remark set above, whatever the status.
		if (waybill.getLast_message()==1) {    // 需要重发

			holder.statusImage.setBackgroundResource(R.mipmap.daichongfa);
			holder.remark.setText("最新状态:由于您的运单报价过低或其他原因没响应，建议您点击(查看详情)重新发布或者取消运单");

		}

		// Four listeners of one class are set on each bind; onClick tells them apart by view id.
		holder.confirmLayout.setOnClickListener(new OrderClickListener(position, waybill.getConfirm_status(), waybill));
		holder.cancelLayout.setOnClickListener(new OrderClickListener(position, waybill.getConfirm_status(), waybill));
		holder.confirmImage.setOnClickListener(new OrderClickListener(position, waybill.getConfirm_status(), waybill));
		holder.againLayout.setOnClickListener(new OrderClickListener(position, waybill.getConfirm_status(), waybill));

		// Only price types 1 and 2 set the label; other values leave its current text.
		if (waybill.getPrice_type() == 1) {
			holder.priceTypeText.setText("查看抢单");
		} else if (waybill.getPrice_type() == 2) {
			holder.priceTypeText.setText("查看竞价");
		}
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		//计划装车时间
		int plan_loading_at = waybill.getPlan_loading_at();
		// plan_loading_at counts seconds and 0 means unset; multiplying by 1000L keeps the
		// millisecond value in long.
		if (plan_loading_at != 0) {
			String loadingTime = sf.format(new Date(plan_loading_at * 1000L));
			holder.loadingTime.setText(loadingTime + "");
		} else {
			holder.loadingTime.setText("");
		}

		return convertView;
	}

	/**
	 * Looks up the waybill id at position and hands both the id and the position to cancelOrder.
	 */
	@Override
	public void cancel(int position) {

		cancelOrder(mWaybillList.get(position).getId(), position);

	}

	/**
	 * Stores the row position and confirm status at bind time. The waybill is read from the list
	 * when clicked, so if the list changes after binding, the click acts on the entry now at that
	 * position.
	 */
	class OrderClickListener implements View.OnClickListener {
		int position;
		int confirmStatus;

		public OrderClickListener(int position, int confirmStatus, Waybill waybill) {
			this.position = position;
			this.confirmStatus = confirmStatus;
		}

		@Override
		public void onClick(View v) {

			final Waybill data = mWaybillList.get(position);
			LogoutDialog dialog = null;
			switch (v.getId()) {
				case R.id.cancel://取消订单
					// Cancelling goes through a confirmation dialog that receives this adapter as
					// its CancelCallback, along with the position.
					dialog = new LogoutDialog(mContext, R.style.customDialog, OwnerDingdanAdapter.this, position, "确定取消订单");
					dialog.show();

					break;
				case R.id.ly_again://再来一单
					Intent intent = new Intent(mContext, OwnerFahuoActivity.class);
					intent.putExtra("waybill", data);
					intent.putExtra("type", "again");
					mContext.startActivity(intent);

					break;
				// mContext is cast to Activity to start this screen and the one for ly_qd, so the
				// adapter must be built with an Activity context.
				case R.id.iv_daiqueren:
					Intent it = new Intent(mContext, ReserveDetailsActivity.class);
					it.putExtra("waybill", data);
					((Activity) mContext).startActivity(it);
					break;
				case R.id.ly_qd:
					// With no reserves a notice shows instead of navigating. Otherwise the
					// undefined-order screen opens for result with request code 3, which the
					// hosting Activity receives.
					if (data.getReserve_count() == 0) {
						ToastDialog.show3(mContext, "提示", "没有人抢单竞价");
					} else {
						Intent intent2 = new Intent(mContext, OwnerUndefinedOrderActivity.class);
						intent2.putExtra("waybill", data);
						((Activity) mContext).startActivityForResult(intent2, 3);
					}

					break;
			}

		}
	}
	//取消订单
	private void cancelOrder(int id, final int position) {
		// The URL is server_address + ApiUrls.waybills + "/<id>/cancel"; for example, id 42 ends
		// in "/42/cancel".
		try {
			//拼接地址
			String url = server_address + ApiUrls.waybills + "/" +id+"/"+"cancel";
			// Captured before sending so the later remove targets this object rather than a
			// position that may have shifted while the request was in flight.
			final Waybill cancelled = mWaybillList.get(position);

			// Like getReserves, each cancel uses the shared application queue.
			mRequestQueue = MyApplication.getInstance().getRequestQueue();

			mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int code = jsonObject.getInt("code");
						String msg = jsonObject.getString("msg");

						// Success is the "code" field in the JSON body, not the HTTP status. On
						// 200 the waybill captured when the request was sent is removed, and the
						// list is refreshed.
						if (code == 200) {
							ToastDialog.show3(mContext, "提示", msg);

							mWaybillList.remove(cancelled);
							notifyDataSetChanged();

						} else {
							ToastDialog.show3(mContext, "提示", msg);
						}


					} catch (JSONException e) {
						// A response that is not JSON, or lacks code or msg, shows the generic
						// failure message.
						ToastDialog.show3(mContext, "提示", "取消订单失败，请稍后重试");
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					ToastDialog.show3(mContext, "提示", "取消订单失败，请稍后重试");
				}
			}) {
				// The POST carries no form fields; only the Authorization header is added.
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<>();


					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("Authorization", token);
					return params;
				}

				@Override
				protected Map getParams() {
					return buildParams();
				}
			};
		} catch (Exception e) {

		}

		// The first attempt gets 10 s, with one retry. Volley adds timeout × multiplier per retry,
		// so the retry waits 20 s.
		mStringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		mRequestQueue.add(mStringRequest);
	}
	//获取竞价司机数量
	private void getReserves(String waybill_id, final int position) {
		// GETs the waybill's reserves. On code 200 it parses them with Gson into Reserve objects,
		// counts them and writes the count into the on-screen row at position.
		try {
			String url = server_address + ApiUrls.waybills+"/"+waybill_id+"/"+"reserves";

			mRequestQueue = MyApplication.getInstance().getRequestQueue();

			mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						Gson gson=new Gson();
						JSONObject jsonObject = new JSONObject(response);
						int code = jsonObject.getInt("code");
						String msg = jsonObject.getString("msg");

						// Any other code, a parse error or a network error leaves the row
						// unchanged.
						if (code == 200) {
							JSONArray jsonArray=jsonObject.getJSONArray("reserves");
							Type type = new TypeToken<List<Reserve>>() {}.getType();
							List<Reserve> reserveList= gson.fromJson(jsonArray.toString(), type);
							updateView(position,reserveList.size()+"");
						}
					} catch (Exception e) {

					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			}) {
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<>();
					long nowTime = System.currentTimeMillis();
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("Authorization", token);
					return params;
				}

				@Override
				protected Map getParams() {
					return buildParams();
				}
			};
		} catch (Exception e) {

		}

		mStringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		mRequestQueue.add(mStringRequest);
	}
	/**
	 * Must be called before updateView runs.
	 */
	public void setListView(ListView listView){
		this.listView=listView;
	}
	//更新可见条目的抢单人数
	private void updateView(int index,String competedCount){
		//得到第一个可见的view的索引值
		int visibleFirstPosi=listView.getFirstVisiblePosition();
		// ListView children are only the visible rows, so the list index is shifted by the first
		// visible position. Index 12 with first visible 10 gives child 2.
		View view=listView.getChildAt(index-visibleFirstPosi);
		TextView competeCount= (TextView) view.findViewById(R.id.compete);
		// Appends "人" to the count, unlike getView, which shows the bare number.
		competeCount.setText(competedCount+"人");
	}

	private class OwnerDingdanViewHolder {
		TextView competeCount;
		TextView startPlace;
		TextView destination;
		TextView remark;
		TextView vehicleType;
		TextView priceTypeText;
		LinearLayout confirmLayout;
		TextView orderId;
		TextView freight;
		TextView loadingTime;
		LinearLayout itemLayout;//整个item
		ImageView confirmImage;//待确认
		ImageView statusImage;//最新状态
		LinearLayout againLayout;
		LinearLayout cancelLayout;

	}
}
