/*
 * List adapter that draws each Waybill of the supplied list as one row. The list is kept by
 * reference, and addItem appends to it without notifying any view. getView inflates huoyuan_item
 * only for a new row and caches its child views in a ViewHolder kept as the view's tag. It then
 * fills time, route, status icon, price text, owner rating stars, audit badge and counts from the
 * waybill at that position.
 */
package com.allelor.ui.tourist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.util.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TouristHuoyuanAdpter extends BaseAdapter{
	private Context mContext;
	private List<Waybill> mWaybillList;
	/**
	 * Holds the ViewHolder of the row being bound and is reassigned on every getView call.
	 */
	private ViewHolder holder;
	
	/**
	 * Caches one inflated row's child views, so findViewById runs only when the row is first
	 * created.
	 */
	private class ViewHolder {
		TextView loadingTimeView, originView, finishView, goodsTypeView,
				freightView, remarkView, orderTypeView;
		ImageView statusIcon, qaIcon;
		TextView orderIdView;
		LinearLayout ownerDriverLayout, contentLayout, remarkLayout;
		ImageView auditIcon, star1, star2, star3, star4, star5;
		TextView successCountView, sentCountView, ownerNameView;
	}

	/**
	 * Keeps the caller's list object itself, so the adapter and the caller share one list.
	 */
	public TouristHuoyuanAdpter(Context context,List<Waybill> waybillList) {
		this.mContext = context;
		this.mWaybillList = waybillList;
	}


	/**
	 * Appends to the shared list; a ListView shows the new row only after notifyDataSetChanged is
	 * called.
	 */
	public void addItem(Waybill huoyuan) {
		mWaybillList.add(huoyuan);
	}

	@Override
	public int getCount() {
		return mWaybillList.size();
	}

	@Override
	public Object getItem(int position) {
		return mWaybillList.get(position);
	}

	/**
	 * Uses the position as the id, so an id follows the slot, not the waybill, when the list
	 * changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A null convertView means a new row: inflate with no parent and store the holder as its
		// tag; a recycled row gives its holder back through getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.huoyuan_item,
					null);
		

			
			holder.loadingTimeView = (TextView) convertView
					.findViewById(R.id.sj_zhuangchetime);
			
			holder.originView = (TextView) convertView
					.findViewById(R.id.tv_source_origin);
			
			holder.finishView = (TextView) convertView
					.findViewById(R.id.tv_source_finsh);
			
			holder.goodsTypeView = (TextView) convertView
					.findViewById(R.id.huowu_type);
			
			holder.freightView = (TextView) convertView
					.findViewById(R.id.huowu_yunfei);
			
			holder.remarkView = (TextView) convertView
					.findViewById(R.id.huoyuan_reamark);
			
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv2_order_stat);
			holder.qaIcon = (ImageView) convertView.findViewById(R.id.btn_source_qaing);
			holder.orderIdView = (TextView) convertView.findViewById(R.id.order_id);
			holder.orderTypeView = (TextView) convertView.findViewById(R.id.order_type);
			holder.ownerDriverLayout = (LinearLayout) convertView.findViewById(R.id.ly_owner_driver);
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
			holder.remarkLayout = (LinearLayout) convertView.findViewById(R.id.ll_reamark);
			holder.auditIcon = (ImageView) convertView.findViewById(R.id.iv_audit);
			holder.star1 = (ImageView) convertView.findViewById(R.id.iv_1);
			holder.star2 = (ImageView) convertView.findViewById(R.id.iv_2);
			holder.star3 = (ImageView) convertView.findViewById(R.id.iv_3);
			holder.star4 = (ImageView) convertView.findViewById(R.id.iv_4);
			holder.star5 = (ImageView) convertView.findViewById(R.id.iv_5);
			holder.successCountView = (TextView) convertView.findViewById(R.id.tv_success_waybill_count);
			holder.sentCountView = (TextView) convertView.findViewById(R.id.tv_sent_waybill_count);
			holder.ownerNameView = (TextView) convertView.findViewById(R.id.tv_owner_name);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows are reused, so a view that a branch below leaves unset still shows what an earlier
		// waybill put there.
		Waybill huoyuan = mWaybillList.get(position);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// 装车时间
		int planLoadingAt = huoyuan.getPlan_loading_at();
		String loadingTime;
		// Zero means no loading time, so the text is cleared.
		if (planLoadingAt != 0) {
			// Multiplying by 1000L makes the product a long, so large second counts don't overflow
			// int; 1 second becomes 1000 ms after the epoch.
			loadingTime = format.format(new Date(planLoadingAt * 1000L));
			holder.loadingTimeView.setText(loadingTime);

		} else {
			holder.loadingTimeView.setText("");
		}
			
		// Each address is province, city and county joined with no separator.
		String sourceAddress = huoyuan.getProvince() + huoyuan.getCity()
				+ huoyuan.getCounty();
		String destinationAddress = huoyuan.getTo_province() + huoyuan.getTo_city()
				+ huoyuan.getTo_county();
		holder.originView.setText(sourceAddress);
		holder.finishView.setText(destinationAddress);
		holder.goodsTypeView.setText(huoyuan.getProduct_type_name());

		// The action icon carries the waybill id as its tag, so code that reads the tag can find
		// this row's waybill.
		holder.qaIcon.setTag(huoyuan.getId());
		// 价格判断
		int priceType = huoyuan.getPrice_type();

		holder.qaIcon.setTag(huoyuan.getId());

		holder.orderIdView.setText(huoyuan.getId() + "");
		holder.orderTypeView.setText(huoyuan.getVehicle_category_name());

		holder.contentLayout.setVisibility(View.VISIBLE);
		holder.remarkLayout.setVisibility(View.VISIBLE);
		holder.remarkLayout.setVisibility(View.GONE);

		// 货运状态
		if(huoyuan.getStatus() == 33401 || huoyuan.getStatus() == 33402){
			// Status 33401 or 33402 shows its icon with the action icon visible; 35101 up to 39998
			// share one icon, and 39998 has its own, with the action icon hidden in both; any
			// other status clears the background.
			holder.statusIcon.setBackgroundResource(R.mipmap.state_fab);
			holder.qaIcon.setVisibility(View.VISIBLE);
					
		}else if(huoyuan.getStatus() == 35101){
			holder.statusIcon.setBackgroundResource(R.mipmap.state_ycj);
			holder.qaIcon.setVisibility(View.GONE);
			
		}else if(huoyuan.getStatus() > 35101 && huoyuan.getStatus() < 39998){
			holder.statusIcon.setBackgroundResource(R.mipmap.state_ycj);
			holder.qaIcon.setVisibility(View.GONE);
			
		}else if(huoyuan.getStatus() == 39998){
			holder.statusIcon.setBackgroundResource(R.mipmap.state_wanc);
			holder.qaIcon.setVisibility(View.GONE);
			
		}else{
			holder.statusIcon.setBackgroundResource(0);
		}
	
		// 货运信息
		if (priceType == 1) {
			// 一口价
			if(huoyuan.getStatus() == 33401 || huoyuan.getStatus() == 33402){
				
			// For price type 1, status 33401 or 33402 shows the release price and any other status
			// the transaction price; a positive release point appends the points after the price.
			if(huoyuan.getWaybill_release_point()>0){
				holder.freightView.setText("价格:"+
						FormatUtils.formatTwoDecimals(huoyuan.getWaybill_release_price()+"") + "元 "+huoyuan.getWaybill_release_point()+"积分");
				
			}else{
				holder.freightView.setText("价格:"+
						FormatUtils.formatTwoDecimals(huoyuan.getWaybill_release_price()+"") + "元");
				
			}
			
				
			}else{

				if(huoyuan.getWaybill_release_point()>0){
					holder.freightView.setText("价格:"+FormatUtils.formatTwoDecimals(huoyuan.getTransaction_price()+"") + "元 "+huoyuan.getWaybill_release_point()+"积分");
					
				}else{
					holder.freightView.setText("价格:"+FormatUtils.formatTwoDecimals(huoyuan.getTransaction_price()+"") + "元");
					
				}
				// Only this branch makes the price view visible.
				holder.freightView.setVisibility(View.VISIBLE);

			}

		} else if (priceType == 2) {
			// 竞价
			holder.freightView.setText("价格:竞价");

		}

		// 货主信息判断
				holder.ownerDriverLayout.setVisibility(View.GONE);
					
					// The cast drops the fraction, so an average of 3.9 lights three stars; a
					// value outside 0 to 5 matches no case and leaves the star images unchanged.
					int storeLevel = (int) huoyuan.getOwner_average_store();
					switch (storeLevel) {
					case 0:
						holder.star1.setBackgroundResource(R.mipmap.small_star_not);
						holder.star2.setBackgroundResource(R.mipmap.small_star_not);
						holder.star3.setBackgroundResource(R.mipmap.small_star_not);
						holder.star4.setBackgroundResource(R.mipmap.small_star_not);
						holder.star5.setBackgroundResource(R.mipmap.small_star_not);
						break;
					case 1:
						holder.star1.setBackgroundResource(R.mipmap.small_star);
						holder.star2.setBackgroundResource(R.mipmap.small_star_not);
						holder.star3.setBackgroundResource(R.mipmap.small_star_not);
						holder.star4.setBackgroundResource(R.mipmap.small_star_not);
						holder.star5.setBackgroundResource(R.mipmap.small_star_not);
						break;
					case 2:
						holder.star1.setBackgroundResource(R.mipmap.small_star);
						holder.star2.setBackgroundResource(R.mipmap.small_star);
						holder.star3.setBackgroundResource(R.mipmap.small_star_not);
						holder.star4.setBackgroundResource(R.mipmap.small_star_not);
						holder.star5.setBackgroundResource(R.mipmap.small_star_not);
						break;
					case 3:
						holder.star1.setBackgroundResource(R.mipmap.small_star);
						holder.star2.setBackgroundResource(R.mipmap.small_star);
						holder.star3.setBackgroundResource(R.mipmap.small_star);
						holder.star4.setBackgroundResource(R.mipmap.small_star_not);
						holder.star5.setBackgroundResource(R.mipmap.small_star_not);
						break;
					case 4:
						holder.star1.setBackgroundResource(R.mipmap.small_star);
						holder.star2.setBackgroundResource(R.mipmap.small_star);
						holder.star3.setBackgroundResource(R.mipmap.small_star);
						holder.star4.setBackgroundResource(R.mipmap.small_star);
						holder.star5.setBackgroundResource(R.mipmap.small_star_not);
						break;
					case 5:
						holder.star1.setBackgroundResource(R.mipmap.small_star);
						holder.star2.setBackgroundResource(R.mipmap.small_star);
						holder.star3.setBackgroundResource(R.mipmap.small_star);
						holder.star4.setBackgroundResource(R.mipmap.small_star);
						holder.star5.setBackgroundResource(R.mipmap.small_star);

						break;

					}

				// 显示认证
				int ownerAudit = huoyuan.getOwner_audit();
				// Audit 1 and audit 0 each set a badge; any other value leaves the badge
				// unchanged.
				if (ownerAudit == 1) {
					holder.auditIcon.setBackgroundResource(R.mipmap.ishuiyuan);
				} else if (ownerAudit == 0) {
					holder.auditIcon.setBackgroundResource(R.mipmap.notrenzheng);
				}

				// Each count is appended after a fixed label and a space.
				holder.successCountView.setText("交易 "
						+ huoyuan.getSuccess_waybill_count());

				holder.sentCountView.setText("发货 "
						+ huoyuan.getSent_waybill_count());
				holder.ownerNameView.setText(huoyuan.getOwner_name());

			

		// Returns the new or recycled row, now filled with the data for this position.
		return convertView;
	}


}
