/*
 * Backs a list of reservations made against one waybill, drawing a driver-style row when a
 * reserve's account short name is empty and a carrier-style row otherwise. Tapping a row opens
 * ConfirmReceiptDialog. Confirming calls confirmShouhuo, which shows the shared loading dialog and
 * posts the reserve id to the owners select_reserve endpoint for this adapter's waybill. On code
 * 200 the server message is shown through ToastDialog.show2 with this adapter as its SkipCallback,
 * and skip() finishes the hosting activity. Other replies and network errors close the loading
 * dialog and show a message. A parse failure closes it silently.
 */
package com.allelor.adapter.owner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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
import com.allelor.Model.Reserve;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;
import com.allelor.widget.MakePhoneDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 运单的预约列表，列出预约的司机或承运商
 */
public class ReserveAdapter extends BaseAdapter implements SkipCallback {

    private static final String TAG = "ReserveAdapter";
    private Context mContext;
    private List<Reserve> mReserveList;
    /**
     * A value of 1 hides the price fields in both row layouts; any other value shows them.
     */
    private int mPrice_type;
    private String token;
    private String telephone;
    private String server_address;
    private ListView listView;

    private RequestQueue mRequestQueue;
    private StringRequest mStringRequest;
    /**
     * Only its id is used, to build the selection URL.
     */
    private Waybill mWaybill;
    private LoadingDialog loadingDialog;

    public ReserveAdapter(Context mContext, List<Reserve> mReserveList, Waybill mWaybill, int mPrice_type) {
        this.mContext = mContext;
        this.mWaybill = mWaybill;
        this.mReserveList = mReserveList;
        this.mPrice_type = mPrice_type;
        token = PrefsUtil.getString(mContext, "user", "token");
        telephone = PrefsUtil.getString(mContext, "user", "telephone");
        server_address = PrefsUtil.getString(mContext, "ServerAddress", "server_url");
        // One LoadingDialog is created here and shown and dismissed for every selection request.
        loadingDialog = new LoadingDialog(mContext, R.style.customDialog);
    }

    @Override
    public int getCount() {
        return mReserveList.size();
    }

    @Override
    public Object getItem(int i) {
        return mReserveList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void skip() {
        ((Activity) mContext).finish();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Reserve reserve = mReserveList.get(i);
        ReserveViewHolder viewHolder = new ReserveViewHolder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The short name decides the layout: empty means a driver row, anything else a carrier
        // row. It must be non-null.
        if (reserve.getAccount_short_name().equals("")) {
            view = inflater.inflate(R.layout.reserve_item, null);

            viewHolder.driverName = (TextView) view.findViewById(R.id.driver_name);
            viewHolder.plate = (TextView) view.findViewById(R.id.plate);
            viewHolder.vehicleType = (TextView) view.findViewById(R.id.vehicle_type);
            viewHolder.vehicleLength = (TextView) view.findViewById(R.id.vehicle_length);
            viewHolder.finishedOrderCount = (TextView) view.findViewById(R.id.finish_order_num);
            viewHolder.permanentAddress = (TextView) view.findViewById(R.id.permanent_address);
            viewHolder.likePath = (TextView) view.findViewById(R.id.like_path);
            viewHolder.averageScore = (TextView) view.findViewById(R.id.average_score);
            viewHolder.weight = (TextView) view.findViewById(R.id.weight);
            viewHolder.vehicleYear = (TextView) view.findViewById(R.id.vehicle_year);

            viewHolder.payWay = (TextView) view.findViewById(R.id.tv_pay_way);

            viewHolder.callIcon = (ImageView) view.findViewById(R.id.call);
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.linearLayout);
            viewHolder.releaseType = (TextView) view.findViewById(R.id.tv_release_type);
            viewHolder.price = (TextView) view.findViewById(R.id.price);
            viewHolder.driverName.setText(reserve.getDriver_name());
            viewHolder.plate.setText(reserve.getLicense_plate());

            // Pay way 0 and 1 each set their own label; any other value leaves the layout's
            // default text.
            if (reserve.getPay_way() == 0) {
                viewHolder.payWay.setText("货主付款");
            } else if (reserve.getPay_way() == 1) {
                viewHolder.payWay.setText("平台垫付");
            }

            viewHolder.price.setText(FormatUtils.formatTwoDecimals(reserve.getPrice()) + "元");

            viewHolder.vehicleType.setText(reserve.getVehicle_type());
            viewHolder.vehicleLength.setText(reserve.getVehicle_length() + "米");
            viewHolder.finishedOrderCount.setText(reserve.getVehicle_finished_count());
            viewHolder.permanentAddress.setText(reserve.getVehicle_station());
            viewHolder.likePath.setText(reserve.getVehicle_frequently());
            // The rating is shown with one decimal place and prices with two, through FormatUtils.
            viewHolder.averageScore.setText(FormatUtils.formatOneDecimal(reserve.getDriver_rating()));
            // The weight is turned into a string first because formatFee takes a string.
            viewHolder.weight.setText(FormatUtils.formatFee(reserve.getVehicle_limit_weight() + "") + "吨");
            viewHolder.vehicleYear.setText(reserve.getVehicle_age());
            // The call icon and the row share one listener class, which dispatches on view id;
            // only driver rows have a call icon.
            viewHolder.callIcon.setOnClickListener(new ReserveClickListener(i));
            viewHolder.layout.setOnClickListener(new ReserveClickListener(i));


            // Price type 1 hides both the release type label and the price, though the price text
            // was already set above.
            if (mPrice_type == 1) {
                viewHolder.releaseType.setVisibility(View.GONE);
                viewHolder.price.setVisibility(View.GONE);
            }


        } else {
            view = inflater.inflate(R.layout.item_chengyunshanginfo, null);
            // Carrier rows fill only the name and price; the holder's driver fields stay null for
            // these rows.
            viewHolder.priceName = (TextView) view.findViewById(R.id.price_name);
            viewHolder.chengyunshangName = (TextView) view.findViewById(R.id.chengyushang_name);
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.linearLayout);
            viewHolder.price = (TextView) view.findViewById(R.id.price);
            viewHolder.chengyunshangName.setText(reserve.getAccount_short_name());
            viewHolder.price.setText(FormatUtils.formatTwoDecimals(reserve.getPrice()) + "元");
            viewHolder.layout.setOnClickListener(new ReserveClickListener(i));
            if (mPrice_type == 1) {
                viewHolder.priceName.setVisibility(View.GONE);
                viewHolder.price.setVisibility(View.GONE);
            }


        }
        // The tag is set but never read back, since getView always inflates a new view.
        view.setTag(viewHolder);

        return view;
    }

    class ReserveClickListener implements View.OnClickListener {
        int position;

        public ReserveClickListener(int i) {

            this.position = i;
        }

        @Override
        public void onClick(View view) {
            Reserve reserve = mReserveList.get(position);

            switch (view.getId()) {
                case R.id.linearLayout:
                    // A row tap opens the confirmation for this reserve; nothing is sent until the
                    // user confirms.
                    new ConfirmReceiptDialog(mContext, R.style.customDialog, reserve).show();
                    break;
                case R.id.call:
                    // An empty driver mobile shows a notice instead of the dial dialog; the getter
                    // must not return null.
                    if (reserve.getDriver_mobile().equals("")) {
                        ToastDialog.show3(mContext, "提示", "暂无手机");
                    } else {
                        new MakePhoneDialog(mContext, R.style.customDialog, reserve.getDriver_mobile()).show();
                    }
                    break;
            }
        }
    }

    /**
     * An inner class, so that its confirm button can reach the adapter's confirmShouhuo and the
     * adapter's state.
     */
    class ConfirmReceiptDialog extends Dialog {
        private Context context;
        private TextView messageView;
        private TextView cancelButton;
        private TextView confirmButton;
        private Reserve reserve;

        public ConfirmReceiptDialog(Context context, int theme, Reserve reserve) {
            super(context, theme);
            this.context = context;
            this.reserve = reserve;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The content view must be set before the findViewById calls below, or they return
            // null.
            setContentView(R.layout.dialog_logout);

            cancelButton = (TextView) findViewById(R.id.cancel);
            confirmButton = (TextView) findViewById(R.id.confirm);
            messageView = (TextView) findViewById(R.id.text);
            messageView.setText("确定选定该司机承运？");

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request is started and the dialog closed at once; the outcome is
                    // reported through the loading dialog and ToastDialog, not by this dialog.
                    confirmShouhuo(reserve.getId());
                    dismiss();
                }
            });
        }
    }

    private void confirmShouhuo(final int id) {
        try {
            loadingDialog.show();
            // The waybill id goes in the path and the reserve id in the form body; for waybill 7
            // and reserve 15 the URL ends in "/7/select_reserve" and the body has reserve_id=15.
            final String url = server_address + ApiUrls.owners + "/" + mWaybill.getId() + "/" + "select_reserve";

            mRequestQueue = MyApplication.getInstance().getRequestQueue();
            mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int code = jsonObject.getInt("code"); //获得返回码
                        String msg = jsonObject.getString("msg");   // 获得返回消息

                        if (code == 200) {
                            // The loading dialog is closed before show2, which is given this
                            // adapter so its skip() can finish the activity after the message.
                            loadingDialog.dismiss();
                            ToastDialog.show2(mContext, "提示", msg, ReserveAdapter.this);
                        } else {
                            ToastDialog.show3(mContext, "提示", msg);
                            loadingDialog.dismiss();
                        }

                    } catch (Exception e) {
                        // A reply that fails to parse only closes the loading dialog, with no
                        // message to the user.
                        loadingDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastDialog.show3(mContext, "提示", "网络异常");
                    loadingDialog.dismiss();
                }
            }) {
                @Override
                protected Map getParams() {
                    return buildParams();
                }

                /**
                 * buildParams()自定义，用于构建请求参数
                 * @return
                 */
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The reserve id is sent as its decimal string.
                    params.put("reserve_id", "" + id);
                    return params;
                }


                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The stored token is sent unchanged as the Authorization value.
                    headers.put("Authorization", token);
                    return headers;
                }
            };
        } catch (Exception e) {
        }
        // 10 second timeout with one retry and a backoff multiplier of 1.0, so the retry waits up
        // to 10 seconds too.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        mRequestQueue.add(mStringRequest);
    }


    private class ReserveViewHolder {
        TextView driverName, plate, vehicleType, vehicleLength, price, finishedOrderCount, permanentAddress, likePath,
                averageScore, weight, vehicleYear, chengyunshangName, priceName;
        LinearLayout layout;
        TextView payWay;

        ImageView callIcon;
        TextView releaseType;
    }
}
