/*
 * Binds a list of Waybill records to ListView rows. For each row it picks the status icon, the
 * remark text and the price text from three things: the list mode passed to the constructor, the
 * user's role, ids and audit value read once from preferences, and the waybill's own status
 * fields. Tapping a row's grab button does one of two things. For a fixed-price waybill (price
 * type 1) it posts a reserve request. For a bidding one (price type 2) it opens a bid dialog. The
 * plan_id field carries the waybill id from the click handler into the request. A reply with code
 * 200 hides that row's button through the ListView given to setListView.
 */
package com.allelor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.application.MyApplication;
import com.allelor.util.ToastDialog;
import com.allelor.widget.BidDialog;
import com.allelor.widget.BidSuccessDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HuoyuanAdapter extends BaseAdapter {
    private static final String TAG = "HuoyuanAdapter";
    private Context mContext;
    private List<Waybill> mWaybillList;
    /**
     * A single holder shared by all rows. Each getView call reassigns it, so it is only meaningful
     * during one bind.
     */
    private ViewHolder holder;
    private String token;
    private RequestQueue mRequestQueue;
    private StringRequest mStringRequest;
    /**
     * Written by ButtonClickListener.onClick right before volley_post reads it to build the URL or
     * BidDialog receives it. The last click therefore decides its value.
     */
    private String plan_id;
    /**
     * Any value other than these two falls to the default branch of getView's switch. A null value
     * would make that string switch throw.
     */
    private String wWaybill_status;//运单列表状态：bid 或 waybill_confirm
    private String user_type;//用户类型
    private String server_address;
    private int user_id;
    private int account_id;
    private ListView listView;
    /**
     * getView compares this with "0" and "2" through equals, so it must be non-null. Any other
     * value leaves the remark as the earlier steps set it.
     */
    private String audit;//审核状态

    /**
     * Login values are read once here, so later preference changes are not seen by this adapter.
     * user_id and account_id go through Integer.parseInt, which throws NumberFormatException
     * unless the stored value is an integer string.
     */
    public HuoyuanAdapter(Context context, List<Waybill> waybillList,  String waybill_status) {
        this.mContext = context;
        this.mWaybillList = waybillList;
        this.token = PrefsUtil.getValue(context,"user","token");
        this.user_type = PrefsUtil.getValue(context,"user","user_type");
        this.user_id = Integer.parseInt(PrefsUtil.getValue(context,"user","user_id"));
        this.server_address = PrefsUtil.getValue(context, "ServerAddress", "server_url");
        this.account_id = Integer.parseInt(PrefsUtil.getValue(context,"user","account_id"));
        this.audit = PrefsUtil.getValue(context,"user","audit");
        this.wWaybill_status = waybill_status;
    }


    /**
     * Appends to the same list the adapter displays. Nothing here refreshes the view, so the
     * caller must call notifyDataSetChanged afterwards.
     */
    public void addItem(Waybill waybill) {
        mWaybillList.add(waybill);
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
    public long getItemId(final int position) {
        // The id is just the position, so ids shift when items are inserted before a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered. Otherwise the ViewHolder stored
        // in its tag saves the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.huoyuan_item, null);
            holder.loadTime = (TextView) convertView.findViewById(R.id.sj_zhuangchetime);
            holder.origin = (TextView) convertView.findViewById(R.id.tv_source_origin);
            holder.finish = (TextView) convertView.findViewById(R.id.tv_source_finsh);
            holder.goodsType = (TextView) convertView.findViewById(R.id.huowu_type);
            holder.freight = (TextView) convertView.findViewById(R.id.huowu_yunfei);
            holder.remark = (TextView) convertView.findViewById(R.id.huoyuan_reamark);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv2_order_stat);
            holder.grabButton = (ImageView) convertView.findViewById(R.id.btn_source_qaing);
            holder.orderId = (TextView)convertView.findViewById(R.id.order_id);
            holder.orderType = (TextView)convertView.findViewById(R.id.order_type);
            holder.ownerDriverLayout = (LinearLayout) convertView.findViewById(R.id.ly_owner_driver);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
            holder.remarkLayout = (LinearLayout) convertView.findViewById(R.id.ll_reamark);
            holder.auditIcon = (ImageView) convertView.findViewById(R.id.iv_audit);
            holder.star1 = (ImageView) convertView.findViewById(R.id.iv_1);
            holder.star2 = (ImageView) convertView.findViewById(R.id.iv_2);
            holder.star3 = (ImageView) convertView.findViewById(R.id.iv_3);
            holder.star4 = (ImageView) convertView.findViewById(R.id.iv_4);
            holder.star5 = (ImageView) convertView.findViewById(R.id.iv_5);
            holder.successCount = (TextView) convertView.findViewById(R.id.tv_success_waybill_count);
            holder.sentCount = (TextView) convertView.findViewById(R.id.tv_sent_waybill_count);
            holder.ownerName = (TextView) convertView.findViewById(R.id.tv_owner_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Waybill waybill = mWaybillList.get(position);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int plan_loading_at = waybill.getPlan_loading_at();
        if (plan_loading_at != 0) {
            // The stored value is in seconds and is multiplied by 1000L in long arithmetic. For
            // example, 1,700,000,000 × 1000 would exceed int's 2,147,483,647 if computed as int.
            String loadTime = simpleDateFormat.format(new Date(plan_loading_at * 1000L));
            holder.loadTime.setText(loadTime);
        } else {
            // Cleared rather than skipped, because a recycled row still shows the previous
            // waybill's time.
            holder.loadTime.setText("");
        }
        String province = waybill.getProvince();
        String city = waybill.getCity();
        String areaFrom = waybill.getCounty();
        // The parts are joined with no separator, so the province, city and county names run
        // together.
        String areaTo = waybill.getTo_province()+waybill.getTo_city()+waybill.getTo_county();
        String fromArea = province + city + areaFrom;
        holder.origin.setText(fromArea);
        holder.finish.setText(areaTo);
        holder.goodsType.setText(waybill.getProduct_type_name());
        holder.grabButton.setTag(waybill.getId());
        final int price_type = waybill.getPrice_type();
        holder.orderId.setText(""+waybill.getId());
        holder.orderType.setText(waybill.getVehicle_category_name());
        // These are reset because the default branch below hides remarkLayout and the grab button,
        // and the row may be reused in another mode.
        holder.layout.setVisibility(View.VISIBLE);
        holder.remarkLayout.setVisibility(View.VISIBLE);
        holder.grabButton.setVisibility(View.VISIBLE);
        // The three modes set the icon and remark differently. Within a mode, later checks
        // overwrite what earlier ones set, so the last matching rule wins.
        switch (wWaybill_status) {
            case "bid":
                // The first step in bid mode is a base icon and text chosen by whether the waybill
                // is reserved. The role check below may then replace them.
                if(waybill.isReserved()){
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_yqd);
                    holder.remark.setText("抢单已提交等待货主选择");
                } else {
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_yjj);
                    holder.remark.setText("竞价已提交等待货主选择");
                }
                // A driver sees the "selected" state only when the waybill's driver_id equals
                // their user_id. Audit "0" or "2" then replaces the remark with an audit prompt.
                if(user_type.equals("Driver")) {
                    if(user_id == waybill.getDriver_id()) {
                        holder.statusIcon.setBackgroundResource(R.mipmap.state_bxz);
                        holder.remark.setText("货主已选择由您承运,请点击(查看详情)确认");
                        if(audit.equals("0")){
                            holder.remark.setText("请点击(查看详情)上传资质提交审核");
                        } else if(audit.equals("2")){
                            holder.remark.setText("您的资质审核未通过,请您核对认证信息后重新提交审核");
                        }
                    }
                } else if (user_type.equals("Admin")){
                    // An Admin sees the "selected" state only when no driver is set (driver_id 0)
                    // and the waybill's carrier_id equals their account_id.
                    if(waybill.getDriver_id() == 0 && account_id == waybill.getCarrier_id()){
                        holder.statusIcon.setBackgroundResource(R.mipmap.state_bxz);
                        holder.remark.setText("货主已选择由您承运,请点击(查看详情)确认");
                        if(audit.equals("0")){
                            holder.remark.setText("请点击(查看详情)并在60分钟内完善资质上传");
                        } else if(audit.equals("2")){
                            holder.remark.setText("您的资质审核未通过,请您核对认证信息后重新提交审核");
                        }
                    }
                }
                // This check runs last, so confirm status 1 or 3 overrides every earlier choice.
                // For example, a matching driver with audit "2" and confirm status 3 ends with the
                // state_dqr icon and the "已确认承运" text.
                if(waybill.getConfirm_status()==1 || waybill.getConfirm_status()==3){
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_dqr);
                    holder.remark.setText("已确认承运,等待货主确认");
                }
                break;
            case "waybill_confirm":
                // Only status 35001 sets the icon here; other statuses clear it. The audit texts
                // below apply to every row in this mode.
                if(waybill.getStatus() == 35001) {
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_dqr);
                    holder.remark.setText("承运商已选择由您承运,请点击查看详情确认");
                } else {
                    // Resource 0 removes the background, so a recycled row loses its old icon.
                    holder.statusIcon.setBackgroundResource(0);
                    holder.remark.setText("");
                }
                if(audit.equals("0")){
                    holder.remark.setText("请查看详情点击上传资质提交审核");
                } else if(audit.equals("2")){
                    holder.remark.setText("您的资质审核未通过,请您核对认证信息后重新提交审核");
                }
                break;
            default:
                // In this mode the remark row is hidden and the icon is chosen by status bracket.
                // For example, 36000 falls in the open range between 35101 and 39998, which shows
                // state_ycj and hides the grab button. A status matching no bracket keeps whatever
                // icon the recycled row had.
                holder.remarkLayout.setVisibility(View.GONE);
                if (waybill.getStatus() == 33401 || waybill.getStatus() == 33402) {
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_fab);
                } else if (waybill.getStatus() == 35101) {
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_ycj);
                    holder.grabButton.setVisibility(View.GONE);
                } else if (waybill.getStatus() > 35101 && waybill.getStatus() < 39998) {
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_ycj);
                    holder.grabButton.setVisibility(View.GONE);
                } else if (waybill.getStatus() == 39998) {
                    holder.statusIcon.setBackgroundResource(R.mipmap.state_wanc);
                    holder.grabButton.setVisibility(View.GONE);
                }
                break;
        }

        // For price type 1, statuses 33401 and 33402 show the release price and all other statuses
        // show the transaction price. The points are appended only when the release point count is
        // above zero. Price type 2 shows fixed bidding text. Any other type leaves the text from
        // the row's previous bind.
        if (price_type == 1) {
            //直接抢单
            if (waybill.getStatus() == 33401
                    || waybill.getStatus() == 33402) {
                if (waybill.getWaybill_release_point() > 0) {
                    holder.freight.setText("价格:" + FormatUtils.formatTwoDecimals(
                            waybill.getWaybill_release_price()+"") + "元 " + waybill.getWaybill_release_point()+"积分");
                } else {
                    holder.freight.setText("价格:" + FormatUtils.formatTwoDecimals(waybill.getWaybill_release_price()+"") + "元");
                }
            } else {
                if (waybill.getWaybill_release_point() > 0) {
                    holder.freight.setText("价格:" + FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元 " + waybill.getWaybill_release_point()+"积分");
                } else {
                    holder.freight.setText("价格:" + FormatUtils.formatTwoDecimals(waybill.getTransaction_price()+"") + "元");
                }
                holder.freight.setVisibility(View.VISIBLE);
            }
        } else if (price_type == 2) {//竞价
            holder.freight.setText("价格:竞价");
        }

        // Always hidden, whatever the mode or waybill.
        holder.ownerDriverLayout.setVisibility(View.GONE);

        // A new listener is bound each time with the current position, so a recycled button acts
        // on the item now shown in that row.
        holder.grabButton.setOnClickListener(new ButtonClickListener(position));

        // The cast truncates the average, so 4.9 shows four stars. Values outside 0 to 5 match no
        // case and leave the stars as the recycled row had them.
        switch ((int) waybill.getOwner_average_store()) {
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
        int owner_audit = waybill.getOwner_audit();
        // Only 1 and 0 change the icon. Any other value keeps the previous row's icon.
        if (owner_audit == 1) {
            holder.auditIcon.setBackgroundResource(R.mipmap.ishuiyuan);
        } else if (owner_audit == 0) {
            holder.auditIcon.setBackgroundResource(R.mipmap.notrenzheng);
        }
        holder.successCount.setText("交易 " + waybill.getSuccess_waybill_count());
        holder.sentCount.setText("发货 " + waybill.getSent_waybill_count());
        holder.ownerName.setText(waybill.getOwner_name());

        return convertView;
    }

    /**
     * Remembers only the row position. The waybill is looked up again at click time, so the click
     * acts on whatever item holds that position then.
     */
    class ButtonClickListener implements View.OnClickListener {

        int position;

        public ButtonClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            Waybill waybill = mWaybillList.get(position);
            // Must be set before volley_post or BidDialog runs, because both take the id from this
            // shared field rather than from a parameter.
            plan_id = waybill.getId() + "";
            int price_type = waybill.getPrice_type();
            if (price_type == 1) {//直接抢单
                volley_post(position);
            } else if (price_type == 2) {//竞价
                // Bidding sends no request here. The dialog receives the plan id and handles it.
                BidDialog dialog = new BidDialog(mContext, R.style.customDialog, plan_id);
                dialog.show();
            }
        }
    }

    /**
     * Posts a reserve for plan_id, which goes in the URL path. The body carries no form fields. A
     * RequestQueue is the application's shared one.
     */
    private void volley_post(final int position) {
        // The plan id is appended directly after the reserveOrder path, so that path must end
        // where the id belongs.
        String posturl = server_address + ApiUrls.reserveOrder + plan_id;
        mRequestQueue = MyApplication.getInstance().getRequestQueue();
        mStringRequest = new StringRequest(Request.Method.POST, posturl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                int code = 0;
                String msg = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Both "code" and "msg" must be present. A missing one throws JSONException
                    // before the code check, and a failure notice is shown, even for code 200.
                    code = jsonObject.getInt("code");
                    msg = jsonObject.getString("msg");
                    // On success the same captured position is used to hide the row's grab button.
                    if (code == 200) {//抢单成功
                        BidSuccessDialog dialog = new BidSuccessDialog(mContext, R.style.customDialog, "抢单成功!", msg);
                        dialog.show();
                        updateView(position);
                    } else {
                        // Any other code shows the server's message text unchanged.
                        ToastDialog.show3(mContext, "提示", msg);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "reserve response parse failed", e);
                    ToastDialog.show3(mContext, "提示", "抢单失败,请稍后重试");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Reached on network failures and error HTTP statuses. Volley calls this instead
                // of onResponse.
                Log.e(TAG, "code=", volleyError);
                ToastDialog.show3(mContext, "提示", "网络异常,抢单失败");
            }
        }) {
            protected HashMap<String, String> buildParams() {
                HashMap<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<String, String>();
                // The stored token is sent as the whole header value. No scheme prefix is added
                // here.
                headerMap.put("Authorization", token); //添加access_token字段
                Log.e(TAG, "passing headers ");
                return headerMap;
            }

            @Override
            protected Map getParams() {
                return buildParams();
            }
        };
        // Timeout 10000 ms with one retry. With backoff multiplier 1.0, Volley grows the retry's
        // timeout by 10000 × 1.0, to 20000 ms.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Requires setListView to have been called, since listView is read without a check.
     */
    private void updateView(int position) {
        int visiblePosition = listView.getFirstVisiblePosition();
        // ListView children cover only the visible rows, so the index is offset by the first
        // visible position. For example, position 7 with first visible 5 gives child 2.
        // Out-of-range indexes return null.
        final View view = listView.getChildAt(position - visiblePosition);
        // the row may have scrolled out of sight while the request was running
        if (view == null) {
            return;
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.btn_source_qaing);
        // This changes only the current view. The next getView for this item sets the button
        // visible again, unless the default mode's status rules hide it.
        imageView.setVisibility(View.GONE);
    }

    /**
     * Stored as each row's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView loadTime;
        TextView origin;
        TextView finish;
        TextView goodsType;
        TextView freight;
        TextView remark;
        ImageView statusIcon;
        ImageView grabButton;
        TextView orderId;
        TextView orderType;
        LinearLayout ownerDriverLayout;
        LinearLayout layout;
        LinearLayout remarkLayout;
        ImageView auditIcon;
        ImageView star1;
        ImageView star2;
        ImageView star3;
        ImageView star4;
        ImageView star5;
        TextView successCount;
        TextView sentCount;
        TextView ownerName;
    }

    /**
     * Returns the live list itself, so changes through it alter what the adapter shows.
     */
    public List<Waybill> getmWaybillList() {
        return mWaybillList;
    }

    /**
     * Must be called before any reserve can succeed, because updateView uses this list view to
     * find the row.
     */
    public void setListView(ListView listview) {
        this.listView = listview;
    }
}
