/*
 * Backs a list view of Waybill entries, drawing one row per waybill with its status icon, route,
 * driver, freight and planned loading time, and lets the user phone the driver, cancel the waybill
 * or start a new shipment from it. The cancel button opens a LogoutDialog that receives this
 * adapter as its CancelCallback along with the row position. cancel(position) looks up the waybill
 * and cancelOrder posts to the server through the app-wide Volley queue. A 200 reply removes that
 * waybill from the shared list and redraws. The token and server address are read from preferences
 * once, in the constructor.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.callback.CancelCallback;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.application.MyApplication;
import com.allelor.util.ToastDialog;
import com.allelor.ui.owner.OwnerFahuoActivity;
import com.allelor.widget.LogoutDialog;
import com.allelor.widget.MakePhoneDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货主 进行中运单列表
 */

public class ProceedOrderAdapter extends BaseAdapter implements CancelCallback {
    private Context mContext;
    /**
     * The caller's list object itself is stored, so addItem and a successful cancel change it in
     * place for every holder of that reference.
     */
    private List<Waybill> mWaybillList;
    private RequestQueue mRequestQueue;
    /**
     * Reassigned on every cancel, so it only ever refers to the most recently built request.
     */
    private StringRequest mStringRequest;
    private String token;
    private String server_address;

    public ProceedOrderAdapter(Context mContext, List<Waybill> mWaybillList) {
        this.mContext = mContext;
        this.mWaybillList = mWaybillList;
        // Read once here; the value goes unchanged into the Authorization header of each cancel
        // request made by this instance.
        token = PrefsUtil.getString(mContext, "user", "token");
        server_address = PrefsUtil.getString(mContext, "ServerAddress", "server_url");
    }

    @Override
    public void cancel(int position) {
        // The position is the one captured when the row was drawn, so it must still be a valid
        // index into the list when the dialog calls back.
        Waybill waybill = mWaybillList.get(position);
        int id = waybill.getId();
        cancelOrder(id, position);

    }

    /**
     * 取消订单
     *
     * @param id
     */
    private void cancelOrder(final int id, final int position) {
        try {
            // With id 42 the URL is server_address followed by ApiUrls.waybills and then
            // "/42/cancel"; the id travels only in the path.
            final String url = server_address + ApiUrls.waybills + "/" + id + "/" + "cancel";

            // The object, not the index, is captured so that the removal on success targets this
            // waybill even if earlier rows were removed while the request was in flight.
            final Waybill cancelled = mWaybillList.get(position);
            mRequestQueue = MyApplication.getInstance().getRequestQueue();
            mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // getInt and getString throw JSONException when a key is missing, which
                        // lands in the catch below and shows the generic failure message instead.
                        int code = jsonObject.getInt("code"); //获得返回码
                        String msg = jsonObject.getString("msg");   // 获得返回消息

                        if (code == 200) {   //请求成功
                            ToastDialog.show3(mContext, "提示", msg);
                            // On success this removes the entry captured when
                            // cancelling began, then redraws the list. Any other code only shows
                            // the server message.
                            mWaybillList.remove(cancelled);
                            notifyDataSetChanged();
                        } else {
                            ToastDialog.show3(mContext, "提示", msg);
                        }

                    } catch (JSONException e) {
                        ToastDialog.show3(mContext, "提示", "取消订单失败");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network errors and timeouts, after the retry below is used up, end here; the
                    // list is left unchanged.
                    ToastDialog.show3(mContext, "提示", "取消订单失败");
                }
            }) {
                @Override
                protected Map getParams() {
                    // The form body is empty; everything the server needs is in the URL and the
                    // Authorization header.
                    return buildParams();
                }

                /**
                 * buildParams()自定义，用于构建请求参数
                 * @return
                 */
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The stored token is sent as-is, with no scheme prefix added.
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {
        }
        // 10 second timeout, one retry and a backoff multiplier of 1.0, so the retry also waits up
        // to 10 seconds.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        mRequestQueue.add(mStringRequest);
    }


    public void addItem(Waybill waybill) {
        // Does not call notifyDataSetChanged; the caller must do so for the new row to appear.
        mWaybillList.add(waybill);

    }

    @Override
    public int getCount() {
        return mWaybillList.size();
    }

    @Override
    public Object getItem(int i) {
        return mWaybillList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so it changes when earlier rows are removed.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, so the holder
        // only serves as the view's tag.
        ProceedOrderViewHolder viewHolder = new ProceedOrderViewHolder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        view = inflater.inflate(R.layout.ongoing_order_item, null);
        viewHolder.driverName = (TextView) view.findViewById(R.id.driver_name);
        viewHolder.fromLocation = (TextView) view.findViewById(R.id.order_qi);
        viewHolder.remark = (TextView) view.findViewById(R.id.order_remark);
        viewHolder.toLocation = (TextView) view.findViewById(R.id.order_zhong);
        viewHolder.contactLayout = (LinearLayout) view.findViewById(R.id.ly_lxsj);
        viewHolder.orderType = (TextView) view.findViewById(R.id.order_type);
        viewHolder.stateIcon = (ImageView) view.findViewById(R.id.state);
        viewHolder.plate = (TextView) view.findViewById(R.id.plate);
        viewHolder.orderId = (TextView) view.findViewById(R.id.order_id);
        viewHolder.cancelLayout = (LinearLayout) view.findViewById(R.id.cancel);

        viewHolder.freight = (TextView) view.findViewById(R.id.huowu_yunfei);
        viewHolder.loadingTime = (TextView) view.findViewById(R.id.sj_zhuangchetime);
        viewHolder.againLayout = (LinearLayout) view.findViewById(R.id.ly_again);
        view.setTag(viewHolder);

        Waybill waybill = mWaybillList.get(i);
        // Parts are joined with no separator, e.g. province, city and county strings run straight
        // together.
        String fromLocation = waybill.getProvince() + waybill.getCity() + waybill.getCounty();
        String toLocation = waybill.getTo_province() + waybill.getTo_city() + waybill.getTo_county();

        // Status 35001 or 35101 picks state_chengj, anything strictly between 35101 and 39998
        // picks state_yuns (e.g. 36002), exactly 39998 picks state_wanc and 22500 picks state_qux;
        // any other value leaves the layout's own background.
        if (waybill.getStatus() == 35101 || waybill.getStatus() == 35001) {
            viewHolder.stateIcon.setBackgroundResource(R.mipmap.state_chengj);
        } else if (waybill.getStatus() > 35101 && waybill.getStatus() < 39998) {
            viewHolder.stateIcon.setBackgroundResource(R.mipmap.state_yuns);
        } else if (waybill.getStatus() == 39998) {
            viewHolder.stateIcon.setBackgroundResource(R.mipmap.state_wanc);
        } else if (waybill.getStatus() == 22500) {
            viewHolder.stateIcon.setBackgroundResource(R.mipmap.state_qux);
        }

        // The driver name is shown when either the name or the plate is non-empty; the placeholder
        // text appears only when both are empty. Both getters must return non-null, since equals
        // is called on them.
        if (!waybill.getDriver_name2().equals("") || !waybill.getLicense_plate().equals("")) {
            viewHolder.driverName.setText(waybill.getDriver_name2());
            viewHolder.plate.setText(waybill.getLicense_plate());
        } else {
            viewHolder.driverName.setText("承运商还未指派司机");
            viewHolder.plate.setText(waybill.getLicense_plate());
        }


        viewHolder.freight.setText(FormatUtils.formatTwoDecimals(waybill.getTransaction_price()) + "元");
        viewHolder.fromLocation.setText(fromLocation);
        viewHolder.toLocation.setText(toLocation);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int planLoadingAt = waybill.getPlan_loading_at();
        // Zero means no planned time and leaves the layout's text. The value is in seconds; it is
        // widened to long before multiplying by 1000 so the millisecond product cannot overflow
        // int.
        if (planLoadingAt != 0) {
            String time = format.format(new Date((long) planLoadingAt * 1000L));
            viewHolder.loadingTime.setText(time);
        }

        viewHolder.remark.setText(waybill.getRemark());
        viewHolder.orderType.setText(waybill.getVehicle_category_name());
        viewHolder.contactLayout.setOnClickListener(new OrderItemClickListener(i));

        // Status 36002 and above hides the cancel button; because each row is freshly inflated, a
        // hidden button never carries over to another row.
        if (waybill.getStatus() >= 36002) {
            viewHolder.cancelLayout.setVisibility(View.GONE);
        }

        // One listener class serves the contact, cancel and again views; onClick dispatches on the
        // clicked view's id.
        viewHolder.cancelLayout.setOnClickListener(new OrderItemClickListener(i));
        viewHolder.againLayout.setOnClickListener(new OrderItemClickListener(i));
        viewHolder.orderId.setText(waybill.getId() + "");

        return view;
    }

    private class ProceedOrderViewHolder {
        TextView driverName, fromLocation, toLocation, orderType, plate, orderId;
        LinearLayout contactLayout, cancelLayout, againLayout;
        ImageView stateIcon;
        TextView freight, loadingTime, remark;
    }

    String cancel_num = "1";

    class OrderItemClickListener implements View.OnClickListener {
        private int position;

        public OrderItemClickListener(int i) {
            this.position = i;
        }

        @Override
        public void onClick(View view) {
            // The position was fixed when the row was drawn, but the list lookup happens at click
            // time.
            Waybill waybill = mWaybillList.get(position);
            switch (view.getId()) {
                case R.id.ly_lxsj:
                    // An empty driver mobile shows a notice instead of the dial dialog; the getter
                    // must not return null.
                    if (waybill.getDriver_mobile().equals("")) {
                        ToastDialog.show3(mContext, "提示", "暂无货主手机");
                    } else {
                        new MakePhoneDialog(mContext, R.style.customDialog, waybill.getDriver_mobile()).show();
                    }
                    cancel_num = "1";
                    break;
                case R.id.cancel:

                    // The dialog gets this adapter, which implements CancelCallback, together with
                    // the row position.
                    new LogoutDialog(mContext, R.style.customDialog, ProceedOrderAdapter.this, position, "确定取消订单").show();

                    break;
                case R.id.ly_again:
                    Intent intent = new Intent(mContext, OwnerFahuoActivity.class);
                    // The whole Waybill goes into the intent as an extra, which Android only
                    // allows for Serializable or Parcelable values; "again" is passed as the type
                    // extra.
                    intent.putExtra("waybill", waybill);
                    intent.putExtra("type", "again");
                    mContext.startActivity(intent);
                    break;
            }
        }
    }
}
