/*
 * Shows each City2 in a list as one row holding its city name, reusing rows through convertView
 * and a ViewHolder stored in the row's tag, so the name view is looked up only once per inflated
 * row.
 */
package com.allelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.city.City2;

import java.util.List;

public class CheckAddressAdapter extends BaseAdapter {

	private Context mContext;
	private List<City2> province_list;

	public CheckAddressAdapter(Context mContext, List<City2> province_list) {
		super();
		this.mContext = mContext;
		this.province_list = province_list;
	}
	
	
	
	@Override
	public int getCount() {
		return province_list.size();
	}

	@Override
	public Object getItem(int position) {
		return province_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available to recycle, so a fresh one is inflated and
		// its holder attached; otherwise the holder comes back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_check_address, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else{
			holder =(ViewHolder) convertView.getTag();
		}
		
		City2 cc = province_list.get(position);
		holder.nameText.setText(cc.getCity_name());
		return convertView;
	}
	
	
	private class ViewHolder{
		TextView nameText;
	}
}
