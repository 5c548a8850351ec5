/*
 * Backs a list of waybill product lines. Each WaybillProducts entry becomes a row showing its
 * 1-based index, product name, SKU, expected quantity, received quantity and the difference
 * between them, and row views are inflated once and then reused through a holder stored as the
 * view's tag.
 */
package com.allelor.adapter.owner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allelor.Model.WaybillProducts;
import com.allelor.R;

import java.util.List;

public class DetailsItemAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference, not copied; getCount, getItem and getView all read this same list.
	 */
	private List<WaybillProducts> mWaybillProductsList;

	public DetailsItemAdapter(Context context, List<WaybillProducts> waybillProductsList) {
		this.mContext = context;
		this.mWaybillProductsList = waybillProductsList;
	}

	@Override
	public int getCount() {
		return mWaybillProductsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mWaybillProductsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DetailsItemViewHolder holder;

		// A null convertView means there is no row to reuse, so the layout is inflated and its six
		// TextViews are looked up once and cached in a holder. A recycled view brings its holder
		// back through getTag.
		if (convertView == null) {
			holder = new DetailsItemViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dingdan_details_item, null);
			holder.itemId = (TextView) convertView.findViewById(R.id.item_id);
			holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
			holder.sku = (TextView) convertView.findViewById(R.id.sku);
			holder.should = (TextView) convertView.findViewById(R.id.should);
			holder.reality = (TextView) convertView.findViewById(R.id.reality);
			holder.damaged = (TextView) convertView.findViewById(R.id.damaged);
			convertView.setTag(holder);
		} else {
			holder = (DetailsItemViewHolder) convertView.getTag();
		}

		WaybillProducts waybillProducts = mWaybillProductsList.get(position);
		//应收
		int qty =Double.valueOf(waybillProducts.getQty()).intValue();
		//实收
		int reVQty = Double.valueOf(waybillProducts.getReceive_qty()).intValue();

		// Both quantities are cut toward zero by intValue, and the damaged column is expected
		// minus received. For example, qty 10.0 with receive_qty 7.5 shows 10, 7 and 3.
		if (mWaybillProductsList.size() == 0) {
			holder.itemName.setText("暂无货物");
		}else {
			holder.itemId.setText((position + 1)+".");
			holder.itemName.setText(waybillProducts.getProduct_params().getName());
			holder.sku.setText(waybillProducts.getProduct_params().getSku());
			holder.should.setText(qty+"");
			holder.reality.setText(reVQty+"");
			holder.damaged.setText((qty-reVQty)+"");
		}
		return convertView;
	}

	private class DetailsItemViewHolder {
		TextView itemId;
		TextView itemName;
		TextView sku;
		TextView should;
		TextView reality;
		TextView damaged;
	}


}
