/*
 * Binds a list of Waybill records to list rows, keeping one inflated row per position in lmap for
 * reuse. Each getView call fills that row's OrderViewHolder from the waybill at the position:
 * formatted load time, route text, price with optional points, a status icon, owner rating stars,
 * an audit icon, and owner and driver fields that depend on the user type. The user type is read
 * from preferences once, in the constructor. Each row's call icon gets a DriverCallListener, which
 * looks up the waybill by position when tapped and either offers to dial its mobile number or
 * shows a notice when the number is empty.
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

import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.util.FormatUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.MakePhoneDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DingdanAdapter extends BaseAdapter {

    private static final String TAG = "DingdanAdapter";
    private Context mContext;
    private List<Waybill> mWaybillList;
    /**
     * Shared across calls and reassigned at the start of every getView, so it refers to the
     * current row's holder only during that call.
     */
    private OrderViewHolder holder;
    /**
     * Read once from the "user" preference group in the constructor, so later changes to those
     * preferences are not seen by this adapter.
     */
    private String token;
    /**
     * Compared against "Driver" and "Admin" in getView; any other value leaves the owner/driver
     * layout as inflated.
     */
    private String user_type;
    // Item views are cached per position instead of reusing convertView
    HashMap<Integer, View> lmap = new HashMap<Integer, View>();


    /**
     * Keeps a reference to the caller's list rather than a copy, so changes made through addItem
     * or elsewhere show up in getCount and getView.
     */
    public DingdanAdapter(Context mContext, List<Waybill> waybill_list) {
        super();
        this.mContext = mContext;
        this.mWaybillList = waybill_list;
        this.token = PrefsUtil.getString(mContext, "user",
                "token");
        user_type = PrefsUtil.getString(mContext, "user",
                "user_type");
    }

    /**
     * Appends to the shared list without notifying observers; the list view shows the new row only
     * after notifyDataSetChanged is called.
     */
    public void addItem(Waybill waybill) {
        mWaybillList.add(waybill);
    }

    @Override
    public int getCount() {
        return mWaybillList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return mWaybillList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;
        // convertView is ignored: the first request for a position inflates a new row and stores
        // it in lmap, and every later request for that position returns that same row, which is
        // then rebound below with the current data.
        if (lmap.get(position) == null) {

            holder = new OrderViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_huoyuan,
                    null);

            holder.planTimeText = (TextView) view
                    .findViewById(R.id.sj_zhuangchetime);
            holder.originText = (TextView) view.findViewById(R.id.tv_source_origin);
            holder.destinationText = (TextView) view
                    .findViewById(R.id.tv_source_finsh);
            holder.typeText = (TextView) view.findViewById(R.id.huowu_type);
            holder.freightText = (TextView) view.findViewById(R.id.huowu_yunfei);
            holder.remarkText = (TextView) view.findViewById(R.id.huoyuan_reamark);
            holder.stateIcon = (ImageView) view.findViewById(R.id.iv2_order_stat);
            holder.qaIcon = (ImageView) view.findViewById(R.id.btn_source_qaing);
            holder.orderIdText = (TextView) view.findViewById(R.id.order_id);
            holder.ownerNameText = (TextView) view.findViewById(R.id.owner_name);
            holder.driverNameText = (TextView) view
                    .findViewById(R.id.driver_name);
            holder.orderTypeText = (TextView) view.findViewById(R.id.order_type);
            holder.plateText = (TextView) view.findViewById(R.id.license_plate);
            holder.ownerDriverLayout = (LinearLayout) view
                    .findViewById(R.id.ly_owner_driver);

            holder.auditIcon = (ImageView) view.findViewById(R.id.iv_audit);
            holder.star1 = (ImageView) view.findViewById(R.id.iv_1);
            holder.star2 = (ImageView) view.findViewById(R.id.iv_2);
            holder.star3 = (ImageView) view.findViewById(R.id.iv_3);
            holder.star4 = (ImageView) view.findViewById(R.id.iv_4);
            holder.star5 = (ImageView) view.findViewById(R.id.iv_5);
            holder.successCountText = (TextView) view
                    .findViewById(R.id.tv_success_waybill_count);
            holder.sentCountText = (TextView) view
                    .findViewById(R.id.tv_sent_waybill_count);
            holder.ownerText = (TextView) view.findViewById(R.id.tv_owner_name);

            lmap.put(position, view);
            // The holder rides on the view's tag so the else branch can recover the child views
            // without repeating the findViewById lookups.
            view.setTag(holder);
        } else {
            view = lmap.get(position);
            holder = (OrderViewHolder) view.getTag();
        }

        // Binding runs on every call, for new and cached rows alike, which is why several fields
        // below are reset explicitly before being changed conditionally.
        Waybill way = mWaybillList.get(position);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int timeInt = way.getPlan_loading_at();
        String timeStr;
        // A zero plan time clears the text, so a cached view does not show its earlier value.
        if (timeInt != 0) {
            // The plan time is in seconds, and the cast to long comes before multiplying by 1000
            // so the product cannot overflow int; for example, 1500000000 seconds becomes
            // 1500000000000 milliseconds, past the int limit of 2147483647. The result is
            // formatted in the device's default time zone.
            timeStr = sdf.format(new Date((long) timeInt * 1000));
            holder.planTimeText.setText(timeStr);
        } else {
            holder.planTimeText.setText("");
        }

        // The parts are joined with no separator, and string concatenation turns any null part
        // into the text "null".
        String origin = way.getProvince() + way.getCity() + way.getCounty();
        String desti = way.getTo_province() + way.getTo_city() + way.getTo_county();

        holder.originText.setText(origin);
        holder.destinationText.setText(desti);
        holder.orderTypeText.setText(way.getVehicle_category_name());
        holder.typeText.setText(way.getProduct_type_name());
        // Points are appended only when positive; for example, a release point of 50 adds the
        // suffix "50积分" after the price, while 0 or less shows the price alone.
        if (way.getWaybill_release_point() > 0) {
            holder.freightText.setText(FormatUtils.formatTwoDecimals(way.getTransaction_price()) + "元" + way.getWaybill_release_point() + "积分");
        } else {
            holder.freightText.setText(FormatUtils.formatTwoDecimals(way.getTransaction_price()) + "元");
        }

        // The call icon is reset and made visible on every bind because status 22500 below hides
        // it, and a cached row would otherwise stay hidden.
        holder.qaIcon.setBackgroundResource(R.mipmap.order_dianh);
        holder.qaIcon.setVisibility(View.VISIBLE);
        holder.orderIdText.setText(way.getId() + "");

        // 35101 and 35001 share one icon, values strictly between 35101 and 39998 another, and
        // 39998 a third. 22500 also hides the call icon. Any other status clears the icon.
        if (way.getStatus() == 35101 || way.getStatus() == 35001) {
            holder.stateIcon.setBackgroundResource(R.mipmap.state_chengj);
        } else if (way.getStatus() > 35101 && way.getStatus() < 39998) {
            holder.stateIcon.setBackgroundResource(R.mipmap.state_yuns);
        } else if (way.getStatus() == 39998) {
            holder.stateIcon.setBackgroundResource(R.mipmap.state_wanc);
        } else if (way.getStatus() == 22500) {
            holder.stateIcon.setBackgroundResource(R.mipmap.state_qux);
            holder.qaIcon.setVisibility(View.GONE);
        } else {
            holder.stateIcon.setBackgroundResource(0);
        }

        // Driver users never see the owner/driver block. For Admin users the owner name is always
        // filled, but the driver name and plate are written only when confirm_status is 1;
        // otherwise those fields are left as they were.
        if (user_type.equals("Driver")) {
            holder.ownerDriverLayout.setVisibility(View.GONE);
        } else if (user_type.equals("Admin")) {

            holder.ownerNameText.setText(way.getName());
            if (way.getConfirm_status() == 1) {
                holder.driverNameText.setText(way.getDriver_name2());
                holder.plateText.setText(way.getLicense_plate());
            }
        }


        // A new listener is attached on each bind and captures only the position; the waybill
        // itself is fetched when the icon is tapped.
        holder.qaIcon.setOnClickListener(new DriverCallListener(position));

        // The cast drops any fraction, so an average of 4.7 shows four filled stars; values
        // outside 0 to 5 match no case, and the stars keep the images they already had.
        switch ((int) way.getOwner_average_store()) {
            case 5:
                holder.star1.setBackgroundResource(R.mipmap.small_star);
                holder.star2.setBackgroundResource(R.mipmap.small_star);
                holder.star3.setBackgroundResource(R.mipmap.small_star);
                holder.star4.setBackgroundResource(R.mipmap.small_star);
                holder.star5.setBackgroundResource(R.mipmap.small_star);
                break;
            case 4:
                holder.star1.setBackgroundResource(R.mipmap.small_star);
                holder.star2.setBackgroundResource(R.mipmap.small_star);
                holder.star3.setBackgroundResource(R.mipmap.small_star);
                holder.star4.setBackgroundResource(R.mipmap.small_star);
                holder.star5.setBackgroundResource(R.mipmap.small_star_not);
                break;
            case 3:
                holder.star1.setBackgroundResource(R.mipmap.small_star);
                holder.star2.setBackgroundResource(R.mipmap.small_star);
                holder.star3.setBackgroundResource(R.mipmap.small_star);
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
            case 1:
                holder.star1.setBackgroundResource(R.mipmap.small_star);
                holder.star2.setBackgroundResource(R.mipmap.small_star_not);
                holder.star3.setBackgroundResource(R.mipmap.small_star_not);
                holder.star4.setBackgroundResource(R.mipmap.small_star_not);
                holder.star5.setBackgroundResource(R.mipmap.small_star_not);
                break;
            case 0:
                holder.star1.setBackgroundResource(R.mipmap.small_star_not);
                holder.star2.setBackgroundResource(R.mipmap.small_star_not);
                holder.star3.setBackgroundResource(R.mipmap.small_star_not);
                holder.star4.setBackgroundResource(R.mipmap.small_star_not);
                holder.star5.setBackgroundResource(R.mipmap.small_star_not);
                break;
        }


        // Only 1 and 0 change the audit icon; any other value leaves it as inflated or as set by
        // an earlier bind of this row.
        int renzheng = way.getOwner_audit();
        if (renzheng == 1) {

            holder.auditIcon.setBackgroundResource(R.mipmap.ishuiyuan);

        } else if (renzheng == 0) {

            holder.auditIcon.setBackgroundResource(R.mipmap.notrenzheng);
        }
        holder.successCountText.setText("交易 " + way.getSuccess_waybill_count());
        holder.sentCountText.setText("发货 " + way.getSent_waybill_count());

        holder.ownerText.setText(way.getOwner_name());


        return view;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class OrderViewHolder {
        TextView planTimeText;
        TextView originText;
        TextView destinationText;
        TextView typeText;
        TextView freightText;
        TextView remarkText;
        ImageView stateIcon;
        ImageView qaIcon;
        TextView orderIdText;
        TextView ownerNameText;
        TextView driverNameText;
        TextView plateText;
        TextView orderTypeText;
        LinearLayout ownerDriverLayout;
        ImageView auditIcon;
        ImageView star1;
        ImageView star2;
        ImageView star3;
        ImageView star4;
        ImageView star5;
        TextView successCountText;
        TextView sentCountText;
        TextView ownerText;
    }

    /**
     * Holds a list index rather than a Waybill, so a tap acts on whichever waybill sits at that
     * index when clicked.
     */
    class DriverCallListener implements View.OnClickListener {
        private int position;

        public DriverCallListener(final int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final Waybill waybill = mWaybillList.get(position);

            // An empty number shows a notice dialog instead of the dial dialog; the dial dialog
            // receives the number together with the customDialog style.
            if (waybill.getDriver_mobile().equals("")) {
                ToastDialog.showMessage(mContext, "提示", "暂无货主手机");

            } else {
                MakePhoneDialog dialog = new MakePhoneDialog(mContext,
                        R.style.customDialog,
                        waybill.getDriver_mobile());
                dialog.show();
            }

        }

    }

}
