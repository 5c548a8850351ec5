/*
 * Shows the signed-in user's stored profile in editable boxes, checks the required fields and
 * posts changes to the server. onCreate loads the server address, profile values, token, account
 * id and audit state from PrefsUtil into fields. initView then fills the boxes and wires the back
 * and edit buttons. On Edit, the listener copies box text back into those same fields, validates
 * them, and then either calls updateUserInfo at once or first asks for confirmation in
 * ReauditDialog. The request body is built from the fields when it is sent, and a 200 reply writes
 * the returned user back to the "user" prefs.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.MeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：个人信息页面
 */
public class OwnerBaseInfoActivity extends Activity implements SkipCallback {


    /** 服务器地址 */
    private String serverUrl;

    /** Volley */
    private StringRequest stringRequest;
    /**
     * Shared queue fetched from MyApplication again on every submit, not once in onCreate.
     */
    private RequestQueue requestQueue;
    /**
     * Set to this activity in onCreate; the error toasts and the JSON-failure toast use it instead
     * of OwnerBaseInfoActivity.this.
     */
    private Context context;

    /**
     * Profile state: loaded from the "user" prefs in onCreate, overwritten from the boxes on each
     * Edit click, and read by buildParams when Volley builds the body.
     */
    private String realName;//真实姓名
    private String idCard;//身份证
    private String email;//邮箱
    private String fax;//传真
    private String company;//公司
    private String title;//职务
    private String zip;//邮编
    private String address;//地址
    private String token;//用户标识
    private String province;//省
    private String city;//市
    private String county;//区
    private String town;//镇
    private String street;//街道
    /**
     * Either empty or a number string; it decides whether the company box is editable and which
     * company value is submitted.
     */
    private String accountId;//账户ID
    /**
     * Compared with "0", "1" and "2" on Edit; any other value, including empty, makes a valid Edit
     * click do nothing.
     */
    private String audit;//审核状态

    /** view */
    private EditText etRealName;
    private EditText etIdCardNum;
    private EditText etFax;
    private EditText etCompany;
    private EditText etPosition;
    private EditText etAddress;
    private EditText etZip;
    private ImageView ivBack;
    private TextView tvEdit;

    /**
     * Back simply finishes; Edit copies the boxes into the fields, validates, and routes by audit
     * state.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.edit:
                    idCard = etIdCardNum.getText().toString();
                    // The box is disabled when accountId is a number other than 1, and then the
                    // company loaded from prefs is kept.
                    if (etCompany.isEnabled()) {
                        company = etCompany.getText().toString();
                    }
                    zip = etZip.getText().toString();
                    // The address box edits only the street part; province, city, county and town
                    // are not changed here.
                    street = etAddress.getText().toString();
                    title = etPosition.getText().toString();
                    fax = etFax.getText().toString();
                    realName = etRealName.getText().toString();

                    // Checks run in order and only the first empty field is reported; fax, zip and
                    // company may be left empty.
                    if (realName.equals("")) {
                        ToastDialog.show3(OwnerBaseInfoActivity.this, "提示", "真实姓名不能为空");
                    } else if (idCard.equals("")) {
                        ToastDialog.show3(OwnerBaseInfoActivity.this, "提示", "身份证不能为空");
                    } else if (title.equals("")) {
                        ToastDialog.show3(OwnerBaseInfoActivity.this, "提示", "职务不能为空");
                    }else if (street.equals("")) {
                        ToastDialog.show3(OwnerBaseInfoActivity.this, "提示", "地址不能为空");
                    } else {
                        // Audit "1" goes through ReauditDialog, which warns that a change will be
                        // reviewed again; "0" and "2" submit straight away.
                        if(audit.equals("0")){
                            updateUserInfo();
                        }else if(audit.equals("1")){
                           new ReauditDialog(OwnerBaseInfoActivity.this,R.style.customDialog).show();
                        }else if(audit.equals("2")){
                            updateUserInfo();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * method：初始化组件
     */
    private void initView() {
        etRealName = (EditText) findViewById(R.id.et_real_name);
        etIdCardNum = (EditText) findViewById(R.id.et_id_card_num);
        etFax = (EditText) findViewById(R.id.et_fax);
        etCompany = (EditText) findViewById(R.id.et_company);
        etPosition = (EditText) findViewById(R.id.et_position);
        etAddress = (EditText) findViewById(R.id.et_address);
        etZip = (EditText) findViewById(R.id.et_zip);

        ivBack = (ImageView) findViewById(R.id.back);
        tvEdit = (TextView) findViewById(R.id.edit);
        ivBack.setOnClickListener(onClickListener);
        tvEdit.setOnClickListener(onClickListener);

        address = province + city + county + town + street;

        etRealName.setText(realName);
        etIdCardNum.setText(idCard);
        etFax.setText(fax);
        etPosition.setText(title);
        etAddress.setText(street);
        etZip.setText(zip);

        //account_id 为空或为 1 时公司可编辑，否则禁用公司输入框
        if (accountId.equals("")) {
            etCompany.setText(company);
        } else {
            // Example: accountId "1" keeps the box enabled and shows company; "7" disables it
            // without setting its text.
            if (Integer.parseInt(accountId) == 1) {
                etCompany.setText(company);
            } else {
                etCompany.setEnabled(false);
            }
        }
    }

    ;

    /**
     * method：提交user信息
     */
    private void updateUserInfo() {
        try {
            // The stored server address plus the user-info path from ApiUrls.
            String url = serverUrl + ApiUrls.USER_INFO;
            requestQueue = MyApplication.getInstance().getRequestQueue();

            stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing code or msg throws JSONException, which lands in the catch
                        // below and shows the network-failure toast.
                        final int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 200) {
                            // user and vehicle_data arrive as JSON text and are parsed a second
                            // time. A null vehicle_data is read as an empty object.
                            String user = jsonObject.getString("user");
                            JSONObject jsonObject1 = new JSONObject(user);
                            String user_type = jsonObject1.getString("user_type");
                            String vehicle_data = jsonObject1.getString("vehicle_data");
                            JSONObject jsonObject2 = jsonObject1.isNull("vehicle_data") ? new JSONObject() : new JSONObject(vehicle_data);
                            // Its keys name, user_id_card, fax, title, zip, street and company are
                            // the ones onCreate reads back, so the next opening shows the server's
                            // values.
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_type", user_type);
                            map.put("name", jsonObject1.getString("name"));
                            map.put("user_id", jsonObject1.getString("id"));
                            map.put("fax", jsonObject1.getString("fax"));
                            map.put("user_mobile", jsonObject1.getString("mobile"));
                            map.put("user_id_card", jsonObject1.getString("id_card"));
                            map.put("title", jsonObject1.getString("title"));
                            map.put("zip", jsonObject1.getString("zip"));
                            map.put("street", jsonObject1.getString("street"));
                            map.put("company", jsonObject1.getString("company"));
                            // Vehicle details are read only when vehicle_id is not the text
                            // "null"; a key missing from vehicle_data throws, so nothing is saved.
                            if (!jsonObject1.getString("vehicle_id").equals("null")) {
                                map.put("vehicle_name", jsonObject2.getString("name"));
                                map.put("vehicle_weight", jsonObject2.getString("weight"));
                                map.put("vehicle_plate", jsonObject2.getString("plate"));
                                map.put("category", jsonObject2.getString("category"));
                                map.put("vehicle_type_id", jsonObject2.getString("vehicle_type_id"));
                                map.put("vehicle_category_id", jsonObject2.getString("vehicle_category_id"));
                                map.put("cube", jsonObject2.getString("cube"));
                            }
                            // Stored in both cases, so a user without a vehicle gets the text
                            // "null" saved.
                            map.put("vehicle_id", jsonObject1.getString("vehicle_id"));
                            PrefsUtil.saveMap(OwnerBaseInfoActivity.this, "user", map);
                            ToastDialog.show3(OwnerBaseInfoActivity.this, "提示", msg);
                        } else {
                            // A non-200 code shows the server's msg and leaves the prefs
                            // unchanged.
                            ToastDialog.show3(OwnerBaseInfoActivity.this, "提示", msg);
                        }
                    } catch (JSONException e) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP reply arrived, as on a timeout or no
                    // connection, so the status code is logged only when a reply exists.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        String errorMsg = "Error. HTTP Status Code:" + response.statusCode;
                        LogUtils.logError("Volley", errorMsg);
                    }
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.show3(context, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.show3(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.show3(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.show3(context, "提示", "网络异常访问失败");
                    }
                }
            }) {
                // Empty values are left out of the body. Company depends on accountId: empty sends
                // the company read from the box at the Edit click, "1" sends the box text, and any
                // other id sends the stored company.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> data = new HashMap<String, String>();
                    if (!realName.equals("")) {
                        data.put("name", realName);
                    }
                    if (!fax.equals("")) {
                        data.put("fax", fax);
                    }
                    //account_id 为空或为 1 时提交输入框中的公司，否则提交原有公司
                    if (accountId.equals("")) {
                        data.put("company", company);
                    } else {
                        if (Integer.parseInt(accountId) == 1) {
                            data.put("company", etCompany.getText().toString());
                        } else {
                            data.put("company", company);
                        }
                    }
                    if (!title.equals("")) {
                        data.put("title", title);
                    }
                    if (!street.equals("")) {
                        data.put("street", street);
                    }
                    if (!zip.equals("")) {
                        data.put("zip", zip);
                    }
                    if (!idCard.equals("")) {
                        data.put("id_card", idCard);
                    }
                    return data;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    // The token goes out as the whole Authorization value, with no scheme prefix
                    // added here.
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this when it builds the form-encoded POST body, so values are
                    // read at send time.
                    return buildParams();
                }
            };
        } catch (Exception e) {

        }

        // 10000 ms timeout and one retry; Volley grows the timeout by itself times the multiplier,
        // so the retry waits 10000 + 10000 × 1.0 = 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
        // Volley sends the request off the main thread and delivers both listeners back on the
        // main thread.
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_base_info);
        // These must all be loaded before initView, which fills the boxes from them and parses
        // accountId.
        serverUrl = PrefsUtil.getString(OwnerBaseInfoActivity.this, "ServerAddress", "server_url");
        realName = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "name");
        idCard = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "user_id_card");
        email = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "email");
        fax = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "fax");
        company = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "company");
        title = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "title");
        email = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "email");
        zip = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "zip");
        email = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "email");
        province = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "province");
        city = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "city");
        county = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "county");
        town = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "town");
        street = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "street");
        token = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "token");
        accountId = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "account_id");
        audit = PrefsUtil.getString(OwnerBaseInfoActivity.this, "user", "audit"); //审核状态
        context = OwnerBaseInfoActivity.this;
        // Keeps the keyboard hidden when the screen opens, even though an EditText may take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //不弹出软键盘
        // Must run after setContentView, since it looks up views in that layout.
        initView();
    }

    /**
     * SkipCallback hook: returns RESULT_OK to the caller, with an intent naming MeActivity, and
     * closes this screen.
     */
    @Override
    public void skip() {
        Intent intent = new Intent(OwnerBaseInfoActivity.this, MeActivity.class);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Confirmation dialog that reuses the dialog_logout layout; Confirm submits and closes, Cancel
     * only closes.
     */
    class ReauditDialog extends Dialog {

        private TextView tvCancel;
        private TextView tvConfirm;
        private TextView tvText;
        private Context dialogContext;

        public ReauditDialog(Context context, int themeResId) {
            super(context, themeResId);
            this.dialogContext = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_logout);
            tvCancel = (TextView)findViewById(R.id.cancel);
            tvConfirm = (TextView)findViewById(R.id.confirm);
            tvText = (TextView)findViewById(R.id.text);
            // Replaces the layout's text with the warning that a change will be reviewed again.
            tvText.setText("一旦修改将重新审核");
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the outer activity's fields as the Edit click left them, so the values
                    // checked there are the ones sent.
                    updateUserInfo();
                    dismiss();
                }
            });
        }
    }

}
