/*
 * Shows each string of a fixed array as one list row, reusing recycled rows through a ViewHolder
 * kept in the view tag.
 */
package com.allelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allelor.R;

public class ProvinceAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mProvince;

    public ProvinceAdapter(Context context, String[] province) {
        this.mContext = context;
        this.mProvince = province;
    }
    @Override
    public int getCount() {
        // Rows map one to one onto array entries, and positions index the array directly.
        return mProvince.length;
    }

    @Override
    public Object getItem(int position) {
        return mProvince[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is nothing to recycle. Otherwise the stored holder is
        // reused, and the text is always reset below.
        if(convertView==null){
            holder = new ViewHolder();
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_check_address,null);
            holder.provinceName = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.provinceName.setText(mProvince[position]);
        return convertView;
    }

    private class ViewHolder {
        TextView provinceName;
    }

}
