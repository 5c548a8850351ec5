/*
 * Reads the waybill from the "plans_details" extra, with optional "status" and time extras that
 * override its own values, and fills the screen with bindWaybill and then bindStatus. The
 * report-case screen is the only one started for a result, with request 1. When it comes back with
 * a new status, onActivityResult writes that status and the times into the waybill, sets isRefresh
 * and re-runs bindStatus. The back arrow and the back key both go through back(), which always
 * returns RESULT_OK with the current state and the row position, so the caller can update the row.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.allelor.Model.Owner;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.ui.owner.CheckReceiptActivity;
import com.allelor.util.FormatUtils;

/**
 * The driver's view of one order, from the order list (DingdanFragment) or a message
 * (MessageActivity, type "userMessage"). It shows the waybill and opens the trip's next steps by
 * status: report the cargo stage while the order is under way (35101 up to 39998), upload a
 * normal or abnormal receipt once at the receiving point (36102 up to 39998), view the receipts
 * from then on, and rate the owner of a finished (39998) unrated order. Leaving hands the list
 * row its new status, times and waybill.
 */
public class DingdanDetailsActivity extends Activity {

    /**
     * Intent extras are the only source of this data; without "plans_details", onCreate fails on
     * the first waybill read.
     */
    private Waybill waybill;
    /**
     * position is the caller's row index, -1 when none was passed. The status and time fields are
     * what back() returns.
     */
    private int position, status, loadingAt, arrivalAt, createdAt;
    /**
     * Becomes true only when a reported stage changes the status. The list reads it to know
     * whether the row changed.
     */
    private boolean isRefresh;
    private TextView statusText, loadingTimeText, arrivalTimeText;
    private View reportCaseButton, uploadReceiptButton, abnormalReceiptButton, checkReceiptButton, assessOwnerButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.back:
                    back();
                    break;
                case R.id.tv_report_case:
                    intent = new Intent(DingdanDetailsActivity.this, DingdanCaseActivity.class);
                    // The id is sent as a String through concatenation, while the status and times
                    // go as ints.
                    intent.putExtra("plan_id", waybill.getId() + "");
                    intent.putExtra("status", status);
                    intent.putExtra("loading_at", loadingAt);
                    intent.putExtra("arrival_at", arrivalAt);
                    intent.putExtra("created_at", createdAt);
                    // Request code 1 is the one onActivityResult checks.
                    startActivityForResult(intent, 1);
                    break;
                case R.id.tv_upload_receipt:
                case R.id.tv_abnormal_receipt:
                    intent = new Intent(DingdanDetailsActivity.this, UploadReceiptActivity.class);
                    intent.putExtra("plan_id", waybill.getId() + "");
                    // 0 is a normal receipt, 1 an abnormal one; it is sent as "abnormal".
                    intent.putExtra("huidan_type", v.getId() == R.id.tv_abnormal_receipt ? 1 : 0);
                    startActivity(intent);
                    break;
                case R.id.tv_check_receipt:
                    intent = new Intent(DingdanDetailsActivity.this, CheckReceiptActivity.class);
                    // The whole waybill goes as a Serializable extra, so the receipt screen gets a
                    // copy, not this object.
                    intent.putExtra("waybill", waybill);
                    intent.putExtra("user_type", "driver");
                    startActivity(intent);
                    break;
                case R.id.tv_assess_owner:
                    intent = new Intent(DingdanDetailsActivity.this, AssessOwnerActivity.class);
                    // The owner can come from either the nested object or the flat fields; see
                    // owner().
                    intent.putExtra("owner", owner());
                    intent.putExtra("waybill", waybill);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dingdan_details);
        Intent intent = getIntent();
        waybill = (Waybill) intent.getSerializableExtra("plans_details");
        position = intent.getIntExtra("position", -1);
        // An extra wins over the waybill's own value. The list can pass a status it has updated
        // since the waybill was fetched.
        status = intent.getIntExtra("status", waybill.getStatus());
        loadingAt = intent.getIntExtra("loading_at", waybill.getLoading_at());
        arrivalAt = intent.getIntExtra("arrival_at", waybill.getArrival_at());
        createdAt = intent.getIntExtra("created_at", waybill.getCreated_at());

        statusText = (TextView) findViewById(R.id.tv_status);
        loadingTimeText = (TextView) findViewById(R.id.tv_loading_time);
        arrivalTimeText = (TextView) findViewById(R.id.tv_arrival_time);
        reportCaseButton = findViewById(R.id.tv_report_case);
        uploadReceiptButton = findViewById(R.id.tv_upload_receipt);
        abnormalReceiptButton = findViewById(R.id.tv_abnormal_receipt);
        checkReceiptButton = findViewById(R.id.tv_check_receipt);
        assessOwnerButton = findViewById(R.id.tv_assess_owner);
        findViewById(R.id.back).setOnClickListener(clickListener);
        reportCaseButton.setOnClickListener(clickListener);
        uploadReceiptButton.setOnClickListener(clickListener);
        abnormalReceiptButton.setOnClickListener(clickListener);
        checkReceiptButton.setOnClickListener(clickListener);
        assessOwnerButton.setOnClickListener(clickListener);
        // Binding runs after all views are found, because bindStatus uses the fields assigned
        // above.
        bindWaybill();
    }

    private void bindWaybill() {
        setText(R.id.tv_order_id, waybill.getId() + "");
        setText(R.id.tv_source_origin, join(waybill.getProvince(), waybill.getCity(), waybill.getCounty(), waybill.getStreet()));
        setText(R.id.tv_source_finsh, join(waybill.getTo_province(), waybill.getTo_city(), waybill.getTo_county(), waybill.getTo_street()));
        setText(R.id.tv_huowu_type, waybill.getProduct_type_name());
        setText(R.id.tv_goods_name, waybill.getProduct_description());
        // The weight arrives in kilograms and is shown in tonnes.
        setText(R.id.tv_weight, FormatUtils.formatFee(waybill.getWeight() + "") + "吨");
        setText(R.id.tv_size, waybill.getCube() + "立方米");
        setText(R.id.tv_package_num, waybill.getPackage_num() + "件");
        String price = waybill.getTransaction_price();
        // A null or empty price leaves the field blank instead of showing a unit with no number.
        setText(R.id.tv_price, price == null || price.equals("") ? "" : FormatUtils.formatTwoDecimals(price) + "元");
        setText(R.id.tv_plan_loading_time, time(waybill.getPlan_loading_at()));
        // join skips null parts, so a missing name still shows the space and mobile.
        setText(R.id.tv_receiver, join(waybill.getTo_name(), " ", waybill.getTo_mobile()));
        setText(R.id.tv_remark, waybill.getRemark());
        bindStatus();
    }

    /** Shows what changes with each reported stage: the status, the trip times and the actions. */
    private void bindStatus() {
        statusText.setText(statusName(status));
        // The times shown are the waybill's, which onActivityResult updates before it calls this
        // method again.
        loadingTimeText.setText(time(waybill.getLoading_at()));
        arrivalTimeText.setText(time(waybill.getArrival_at()));
        // At 36102, report, both upload buttons and check are shown. At 39998, only check, plus
        // rating while unrated. Below 35101, none are shown.
        reportCaseButton.setVisibility(status >= 35101 && status < 39998 ? View.VISIBLE : View.GONE);
        int receiptVisibility = status >= 36102 && status < 39998 ? View.VISIBLE : View.GONE;
        uploadReceiptButton.setVisibility(receiptVisibility);
        abnormalReceiptButton.setVisibility(receiptVisibility);
        // Unlike the upload buttons, the check button stays at 39998, so receipts stay viewable
        // after completion.
        checkReceiptButton.setVisibility(status >= 36102 && status <= 39998 ? View.VISIBLE : View.GONE);
        assessOwnerButton.setVisibility(status == 39998 && !waybill.isRating() ? View.VISIBLE : View.GONE);
    }

    private static String statusName(int status) {
        // The order matters. 22500 lies below every range and would otherwise read as not yet
        // taken. 39998 is also at least 36102, so it must be tested first.
        if (status == 22500) return "已取消";
        if (status == 39998) return "已完成";
        if (status >= 36102) return "到达收货点";
        // The boundaries are exclusive: 36002 falls to the next test and 35101 to the one after.
        if (status > 36002) return "在途中";
        if (status > 35101) return "到达发货点";
        if (status >= 35001) return "已承接";
        return "待承接";
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** Epoch seconds as date and time; 0 (not yet) as "". */
    private static String time(int seconds) {
        return seconds == 0 ? "" : FormatUtils.formatTimestamp(seconds);
    }

    /**
     * Parts are joined with no separator, so callers add spaces themselves; all-null parts give
     * "".
     */
    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /** The waybill's nested owner, or one made from its flat owner_* fields when it has none. */
    private Owner owner() {
        // A nested owner is used as it stands, even when the flat fields differ.
        if (waybill.getOwner() != null) {
            return waybill.getOwner();
        }
        Owner owner = new Owner();
        owner.setName(waybill.getOwner_name());
        owner.setAudit(waybill.getOwner_audit());
        owner.setAverage_store(waybill.getOwner_average_store());
        owner.setSent_waybill_count(waybill.getSent_waybill_count());
        owner.setSuccess_waybill_count(waybill.getSuccess_waybill_count());
        return owner;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DingdanCaseActivity hands back its stage as "mStatus" with the plan's times.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Missing extras keep the current values, so a result without data leaves things as
            // they were.
            int newStatus = data.getIntExtra("mStatus", status);
            // The time fields are taken even when the status does not change. back() then hands
            // them on, though the waybill and screen stay unchanged.
            loadingAt = data.getIntExtra("loading_at", loadingAt);
            arrivalAt = data.getIntExtra("arrival_at", arrivalAt);
            createdAt = data.getIntExtra("created_at", createdAt);
            if (newStatus != status) {
                // A stage was reported, so the times are the server's.
                status = newStatus;
                // createdAt is not written into the waybill; it travels only as the created_at
                // extra.
                waybill.setStatus(status);
                waybill.setLoading_at(loadingAt);
                waybill.setArrival_at(arrivalAt);
                isRefresh = true;
                bindStatus();
            }
        }
    }

    /** Closes the screen, handing the order list the row's new state under the keys it reads. */
    private void back() {
        // position is echoed back so the caller can find the row; it is -1 when none was passed.
        Intent intent = new Intent();
        intent.putExtra("status", status);
        intent.putExtra("loading_at", loadingAt);
        intent.putExtra("position", position);
        intent.putExtra("arrival_at", arrivalAt);
        intent.putExtra("created_at", createdAt);
        intent.putExtra("waybill", waybill);
        intent.putExtra("isRefresh", isRefresh);
        // RESULT_OK is set even when nothing changed, so the caller should use isRefresh to tell
        // the cases apart.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through back() so the result is set, and true consumes the key so
        // the default finish does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
