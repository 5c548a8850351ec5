/*
 * Renders waybills as order-history rows showing the route, driver, plate, order id, remark,
 * vehicle category, freight, planned loading time and a status badge. Each row's contact and
 * repeat-order areas get a click listener that holds only the row position and looks the waybill
 * up in the shared list when tapped. Contact shows a call dialog for the driver's mobile, or a
 * notice when there is none. Repeat order opens OwnerFahuoActivity with the waybill and type
 * "again".
 */
package com.allelor.adapter.owner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.ui.owner.OwnerFahuoActivity;
import com.allelor.util.FormatUtils;
import com.allelor.util.ToastDialog;
import com.allelor.widget.MakePhoneDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistotyOrderAdapter extends BaseAdapter {
	private Context mContext;
	private List<Waybill> mWaybillList;

	public HistotyOrderAdapter(Context context, List<Waybill> waybillList) {
		this.mContext = context;
		this.mWaybillList = waybillList;
	}

	/**
	 * Appends to the backing list but does not notify observers itself, so the row appears only
	 * after the owner refreshes the adapter.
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
		final HistotyOrderViewHolder holder;

		// Without a view to reuse, the layout is inflated and its fourteen child views are looked
		// up once into a holder. A recycled view returns that holder through getTag, so every
		// field below must be reset on each bind.
		if (convertView == null) {
			holder = new HistotyOrderViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ongoing_order_item, null);
			holder.driverName = (TextView) convertView.findViewById(R.id.driver_name);
			holder.startPlace = (TextView) convertView.findViewById(R.id.order_qi);
			holder.remark = (TextView) convertView.findViewById(R.id.order_remark);
			holder.destination = (TextView) convertView.findViewById(R.id.order_zhong);
			holder.contactLayout = (LinearLayout) convertView.findViewById(R.id.ly_lxsj);
			holder.vehicleType = (TextView) convertView.findViewById(R.id.order_type);
			holder.stateImage = (ImageView) convertView.findViewById(R.id.state);
			holder.orderText = (TextView) convertView.findViewById(R.id.order);
			holder.plate = (TextView) convertView.findViewById(R.id.plate);
			holder.orderId = (TextView) convertView.findViewById(R.id.order_id);
			holder.cancelLayout = (LinearLayout) convertView.findViewById(R.id.cancel);
			holder.freight = (TextView) convertView.findViewById(R.id.huowu_yunfei);
			holder.loadingTime = (TextView) convertView.findViewById(R.id.sj_zhuangchetime);
			holder.againLayout = (LinearLayout) convertView.findViewById(R.id.ly_again);
			convertView.setTag(holder);
		} else {
			holder = (HistotyOrderViewHolder) convertView.getTag();
		}

		// Route texts join province, city and county with no separator; a null part is
		// concatenated as the text "null".
		Waybill Waybill = mWaybillList.get(position);
		//起始点
		String fromAddress = Waybill.getProvince() + Waybill.getCity() + Waybill.getCounty();
		//目的地
		String toAddress = Waybill.getTo_province() + Waybill.getTo_city() + Waybill.getTo_county();

		// A status matching none of these branches clears the badge, so a recycled row
		// does not keep the previous row's image.
		if (Waybill.getStatus() == 35101 || Waybill.getStatus() == 35001) {//35101、35001已成交状态
			// Branch order matters at the edges. 35101 is caught here before the range test, 36000
			// falls into the next branch because 35101 < 36000 < 39998, and 39998 itself reaches
			// the third branch.
			holder.stateImage.setBackgroundResource(R.mipmap.state_chengj);

		} else if (Waybill.getStatus() > 35101 && Waybill.getStatus() < 39998) {
			//35101<运单状态<39998  运输中状态
			holder.stateImage.setBackgroundResource(R.mipmap.state_yuns);

		} else if (Waybill.getStatus() == 39998) {//39998 已完成状态
			holder.stateImage.setBackgroundResource(R.mipmap.state_wanc);

		} else if (Waybill.getStatus() == 22500) {//22500 已取消状态
			holder.stateImage.setBackgroundResource(R.mipmap.state_qux);
		} else {
			holder.stateImage.setBackgroundResource(0);
		}

		// Cancel is hidden on every bind, so a recycled row never shows it.
		holder.cancelLayout.setVisibility(View.GONE);
		holder.driverName.setText(Waybill.getDriver_name2());
		holder.plate.setText(Waybill.getLicense_plate());
		holder.startPlace.setText(fromAddress);
		holder.destination.setText(toAddress);
		holder.orderId.setText(Waybill.getId() + "");
		holder.remark.setText(Waybill.getRemark());
		holder.vehicleType.setText(Waybill.getVehicle_category_name());


		// This class is declared inside getView, so new instances are made on each bind. It keeps
		// only the position and re-reads the waybill from the list at click time, so it sees the
		// list as it is when tapped.
		class PositionClickListener implements View.OnClickListener {
			private int position;

			public PositionClickListener(int position) {
				this.position = position;
			}


			@Override
			public void onClick(View v) {
				final Waybill data = mWaybillList.get(position);
				switch (v.getId()) {
					case R.id.ly_lxsj:   //联系司机

						// An empty mobile string shows a notice instead of opening the call
						// dialog.
						if (data.getDriver_mobile().equals("")) {
							ToastDialog.show3(mContext, "提示", "暂无司机手机");
						} else {
							MakePhoneDialog makePhone = new MakePhoneDialog(mContext, R.style.customDialog, data.getDriver_mobile());
							makePhone.show();
						}
						break;

					case R.id.ly_again:   //再来一单
						// The whole Waybill goes in as the "waybill" extra, which putExtra accepts
						// only for Serializable or Parcelable values.
						Intent intent = new Intent(mContext, OwnerFahuoActivity.class);
						intent.putExtra("waybill", data);
						intent.putExtra("type", "again");
						mContext.startActivity(intent);
						break;
				}
			}
		}


		// Both listeners are replaced on each bind, so a recycled row never acts on the position
		// it was first built for.
		holder.contactLayout.setOnClickListener(new PositionClickListener(position));
		holder.againLayout.setOnClickListener(new PositionClickListener(position));


		holder.freight.setText(FormatUtils.formatTwoDecimals(Waybill.getTransaction_price()) + "元");

		// A new formatter is made per bind; it formats in the device's default time zone and
		// locale.
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		//计划装车时间
		int plan_loading_at=Waybill.getPlan_loading_at();
		// plan_loading_at is in seconds and 0 means unset; in that case the text is cleared.
		// The 1000L keeps the multiplication in long, since 1,600,000,000 × 1000 overflows int.
		if (plan_loading_at!= 0){
		String loadingTime= sf.format(new Date(plan_loading_at * 1000L));
		holder.loadingTime.setText(loadingTime+"");
		} else {
		holder.loadingTime.setText("");
		}

		return convertView;

	}


	private class HistotyOrderViewHolder {
		TextView driverName;
		TextView startPlace;
		TextView destination;
		TextView remark;
		TextView orderText;
		TextView vehicleType;
		LinearLayout contactLayout;
		TextView plate;
		TextView freight;
		TextView orderId;
		TextView loadingTime;
		LinearLayout againLayout;
		LinearLayout cancelLayout;
		ImageView stateImage;

	}
}
