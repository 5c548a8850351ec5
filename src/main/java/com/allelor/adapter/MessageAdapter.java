/*
 * Binds UserMessage items to message rows, showing the subject, content, creation time, an icon
 * chosen by message type and an unread marker. Each getView inflates a fresh row, so no field
 * carries over from a recycled view.
 */
package com.allelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allelor.Model.UserMessage;
import com.allelor.R;
import com.allelor.util.DateUtils;
import com.allelor.util.PrefsUtil;

import java.util.List;

public class MessageAdapter extends BaseAdapter{
    private static final String TAG = "DingdanAdapter";

    private Context mContext;
    private List<UserMessage> userMessageList;
    private ViewHolder holder;
    private String token;

    public MessageAdapter(Context context, List<UserMessage> userMessageList) {
        this.mContext = context;
        this.userMessageList = userMessageList;
        this.token = PrefsUtil.getValue(context,"user","token");

    }
    /**
     * Appends to the displayed list without a refresh, so the caller must call
     * notifyDataSetChanged.
     */
    public void addItem(UserMessage userMessage) {
        userMessageList.add(userMessage);
    }
    @Override
    public int getCount() {
        return userMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return userMessageList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is always replaced by a new inflation. Because of this, a message with
        // created_at 0 shows the layout's default time text rather than a recycled row's time.
        holder = new ViewHolder();
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_message,null);
            holder.title = (TextView) convertView.findViewById(R.id.mesage_title);
            holder.content = (TextView)convertView.findViewById(R.id.message_content);
            holder.time = (TextView) convertView.findViewById(R.id.message_time);
            holder.redPoint = (ImageView)convertView.findViewById(R.id.red_point);
            holder.icon = (ImageView)convertView.findViewById(R.id.message_icon);
            holder.checkLayout = (LinearLayout)convertView.findViewById(R.id.ly_message_check);
            holder.checkIcon = (ImageView)convertView.findViewById(R.id.message_check_icon);
            convertView.setTag(holder);
        UserMessage userMessage = userMessageList.get(position);
        holder.title.setText(userMessage.getSubject());
        holder.content.setText(userMessage.getContent());
        int created_at = userMessage.getCreated_at();
        if(created_at!=0){
            // Seconds are converted to milliseconds in long arithmetic, avoiding int overflow for
            // current timestamps.
            holder.time.setText(DateUtils.formatTime(created_at*1000L));
        }
        try {
            // Each known type gets its own icon and any other string gets the generic one. A null
            // type makes the string switch throw, and the catch leaves the layout's default icon.
            switch (userMessage.getMessage_type()){
                case "NewReserve":
                    holder.icon.setBackgroundResource(R.mipmap.m2);
                    break;
                case "Transport":
                    holder.icon.setBackgroundResource(R.mipmap.m5);
                    break;
                case "Confirm":
                    holder.icon.setBackgroundResource(R.mipmap.m4);
                    break;
                case "NewWaybill":
                    holder.icon.setBackgroundResource(R.mipmap.m3);
                    break;
                case "Selected":
                    holder.icon.setBackgroundResource(R.mipmap.m1);
                    break;
                case "Received":
                    holder.icon.setBackgroundResource(R.mipmap.m7);
                    break;
                case "Paid":
                    holder.icon.setBackgroundResource(R.mipmap.m6);
                    break;
                case "CancelWaybill":
                    holder.icon.setBackgroundResource(R.mipmap.m8);
                    break;
                default:
                    holder.icon.setBackgroundResource(R.mipmap.qitaxiaoxi);
                    break;
            }
        }catch (Exception e){

        }

        // The red dot shows only for unread messages. Both branches set visibility explicitly.
        if(userMessage.isRead()){
            holder.redPoint.setVisibility(View.GONE);
        }else{
            holder.redPoint.setVisibility(View.VISIBLE);
        }

        return convertView;
    }


    private class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
        ImageView icon;
        ImageView redPoint;
        ImageView checkIcon;
        LinearLayout checkLayout;
    }
}
