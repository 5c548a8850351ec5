/*
 * Shows the user's bound bank account and lets them bind a new one. onCreate reads the user type,
 * token, mobile and server address from preferences, builds the views, then calls loadBankInfo. If
 * the server returns a non-empty account, fillBankInfo shows it masked and locks the form. The
 * edit button clears and unlocks the form and calls checkPayPassword. Saving validates the fields
 * and opens ConfirmSaveDialog, whose confirm button calls submitBankCard. Its reply, shown through
 * ToastDialog.show2, leads to skip(), which uses payPasswordStatus to choose between opening the
 * pay password screen and returning RESULT_OK.
 */
package com.allelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.google.gson.Gson;
import com.allelor.Model.BankBean;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.FormatUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.owner.OwnerUpdatePayPwdActivity;
import com.allelor.widget.BankAddressActivity;
import com.allelor.widget.CarPickerDialog;
import com.allelor.widget.ChildClickableLinearLayout;
import com.allelor.widget.ContentWithSpaceEditText;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBankCardActivity extends Activity implements SkipCallback {
    private Context context;
    /**
     * Numeric account type from the loaded account; fillBankInfo treats 11 as personal and 12 as
     * company.
     */
    private int accountType;
    /**
     * Account type sent to the server. It starts at "11" to match the personal radio button and is
     * switched by the radio group listener.
     */
    private String accountTypeCode ="11";
    private String holderName;
    private String cardNumber;
    /**
     * Bank id sent on submit. It starts empty so the save check can test equals(""). It is filled
     * from CarPickerDialog.bankIdMap using the bank name shown on screen.
     */
    private String bankId="";
    private String bankName;
    /**
     * Province plus city as one display string; used for display and for the "location chosen"
     * check, but never sent.
     */
    private String bankLocation;
    /**
     * province and city are set only by onActivityResult; submitBankCard sends these fields, not
     * bankLocation.
     */
    private String province;
    private String city;
    private LoadingDialog loadingDialog;
    private CaptchaTimer captchaTimer;
    private RequestQueue requestQueue;
    /**
     * Holds the most recent request. Each of the four network methods overwrites it before adding
     * it to the queue.
     */
    private StringRequest request;
    /**
     * Bank fields from a successful submit, written into the "user" preferences together with
     * is_bank "true".
     */
    private Map<String, Object> bankParams;
    /**
     * Stays null until loadBankInfo gets a non-empty bank_account. fillBankInfo locks the form
     * only when it is non-null.
     */
    private BankBean bankBean;
    private ImageView ivBack;
    private String serverUrl;
    private TextView tvEdit;
    private TextView tvGetValidation;
    private TextView tvBankLocation;
    private TextView tvBankName;
    private EditText etValidationCode;
    private EditText etBankName;
    private EditText etPayPwd;
    private ContentWithSpaceEditText etBankNum;
    private RelativeLayout rlBankName;
    private RelativeLayout rlBankLocation;
    private ChildClickableLinearLayout fatherLayout;
    private RadioGroup rgAccountType;
    private RadioButton cbCompany;
    private RadioButton cbPersonage;
    private TextView tvNameLabel;
    private TextView tvCardLabel;
    private Button btnSave;
    private RelativeLayout rlTitle;

    private String token;
    private String mobile;
    private String captcha;
    private String payPassword;
    private String userType;

    /**
     * Read from the company radio button at save time; it is not sent with the request, which uses
     * accountTypeCode instead.
     */
    private boolean isCompany =false;
    private int bankSetupStep = 0;


    /**
     * One listener for every clickable view; the branch is chosen by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                // Returns the form to an empty, editable, personal-type state after fillBankInfo
                // has locked it.
                case R.id.tv_edit:
                    etBankName.setText("");
                    etBankNum.setText("");
                    tvBankLocation.setText("");
                    tvBankName.setText("");
                    // Checking the personal button fires the radio group listener, which resets
                    // the labels and sets accountTypeCode back to "11".
                    cbPersonage.setChecked(true);
                    fatherLayout.setChildClickable(true);
                    btnSave.setClickable(true);
                    // Owner users get a blue save button and everyone else a red one, replacing
                    // the gray that fillBankInfo set.
                    if(userType.equals("Owner")){
                        btnSave.setBackgroundColor(getResources().getColor(R.color.blue));
                    }else{
                        btnSave.setBackgroundColor(getResources().getColor(R.color.red));
                    }
                    // Asks the server now, so a user without a pay password is sent to set one
                    // before filling the form.
                    checkPayPassword();//检测是否设置了支付密码
                    break;
                case R.id.rl_kaihuhang:

                    // The dialog is given tvBankName. On save, that view's text is the key looked
                    // up in CarPickerDialog.bankIdMap.
                    new CarPickerDialog(context, R.style.customDialog, tvBankName, 3).show();

                    break;
                case R.id.rl_kaihudi:
                    // Request code 1 is the only code onActivityResult handles.
                    Intent intent = new Intent(AddBankCardActivity.this, BankAddressActivity.class);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.get_validation://获取验证码
                    // With no bound mobile, no code can be sent, so the countdown is not started.
                    if (mobile.equals("")) {
                        ToastDialog.show3(context,"提示","您没有绑定手机号");
                        return;
                    }
                    // The timer starts before the request is sent, so the button is disabled at
                    // once. It runs its full 60 s whether or not the send succeeds.
                    captchaTimer.start();
                    sendCaptcha();
                    break;
                case R.id.btn_save:
                    // While the map is empty, bankId keeps its earlier value (initially "").
                    // Example: map {"B": "5"} with "B" shown gives bankId "5".
                    if (CarPickerDialog.bankIdMap.size() != 0) {
                        bankId = CarPickerDialog.bankIdMap.get(tvBankName.getText().toString());
                    }
                    // A shown name missing from the map makes get() return null. Resetting it to
                    // "" makes the check below show the "choose a bank" prompt instead of
                    // throwing.
                    if (bankId == null) {
                        bankId = "";
                    }
                    holderName = etBankName.getText().toString();
                    // The card number field shows spaces between digit groups; the value without
                    // spaces is what gets submitted.
                    cardNumber = etBankNum.getTextWithoutSpace();
                    bankLocation = tvBankLocation.getText().toString();
                    isCompany = cbCompany.isChecked();
                    payPassword = etPayPwd.getText().toString();
                    captcha = etValidationCode.getText().toString();
                    try {
                        // The checks run in form order; the first empty field shows its prompt and
                        // stops the save.
                        if (holderName.equals("")) {
                            ToastDialog.show3(context,"提示","请填写持卡人姓名");
                            return;
                        }
                        if (cardNumber.equals("")) {
                            ToastDialog.show3(context,"提示","请填写银行卡号");
                            return;
                        }
                        if (bankId.equals("")) {
                            ToastDialog.show3(context,"提示","请选择开户行");
                            return;
                        }
                        if (bankLocation.equals("")) {
                            ToastDialog.show3(context,"提示","请选择开户地");
                            return;
                        }
                        // Reads the field again instead of the captcha variable set just above;
                        // both hold the same text.
                        if (etValidationCode.getText().toString().equals("")) {
                            ToastDialog.show3(context,"提示","请输入验证码");
                            return;
                        }
                        if (payPassword.equals("")) {
                            ToastDialog.show3(context,"提示","请输入支付密码");
                            return;
                        }
                        // Nothing is sent yet; submitBankCard runs only when the user confirms in
                        // this dialog.
                        ConfirmSaveDialog confirmSaveDialog = new ConfirmSaveDialog(context, R.style.customDialog);
                        confirmSaveDialog.show();
                    } catch (Exception e) {
                        ToastDialog.show3(context,"提示","未知错误");
                    }
                    break;
            }
        }
    };
    /**
     * Set to 1 when the server reports that no pay password exists. skip() then opens the pay
     * password screen instead of returning a result, and sets it back to 0.
     */
    private int payPasswordStatus = 0;

    /**
     * BankAddressActivity returns province and city. Pressing back with no result data leaves the
     * earlier location unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 1) {
                province = data.getStringExtra("province");
                city = data.getStringExtra("city");
                // The two parts are joined with no separator: province "P" and city "C" show as
                // "PC".
                tvBankLocation.setText(province + city);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences must be read before initViews, which checks userType. initViews creates
        // loadingDialog, which loadBankInfo shows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_card);
        getIntent().getExtras();
        context = this;
        //获取认证信息
        userType = PrefsUtil.getString(this,"user","user_type");
        token = PrefsUtil.getString(this, "user", "token");
        mobile = PrefsUtil.getString(this, "user", "user_mobile");
        serverUrl = PrefsUtil.getString(AddBankCardActivity.this, "ServerAddress", "server_url");
        // 60000 ms with a 1000 ms interval: a 60 s countdown that ticks once a second.
        captchaTimer = new CaptchaTimer(60000, 1000);

        initViews();

        //获取银行卡信息
        loadBankInfo();

    }

    /**
     * Looks up every view, applies the Owner blue theme, and wires the shared click listener and
     * the radio group listener.
     */
    private void initViews() {
        tvGetValidation = (TextView)findViewById(R.id.get_validation);
        ivBack = (ImageView) findViewById(R.id.back);
        etPayPwd = (EditText)findViewById(R.id.et_pay_pwd);
        tvBankLocation = (TextView)findViewById(R.id.tv_kaihudi);
        tvBankName = (TextView)findViewById(R.id.tv_kaihuheng);
        rgAccountType = (RadioGroup)findViewById(R.id.rg_account_type);
        etValidationCode = (EditText)findViewById(R.id.validation_code);
        tvEdit = (TextView)findViewById(R.id.tv_edit);
        etBankName = (EditText)findViewById(R.id.et_bank_name);
        tvNameLabel = (TextView)findViewById(R.id.tv_name);
        tvCardLabel = (TextView)findViewById(R.id.tv_card);
        etBankNum = (ContentWithSpaceEditText) findViewById(R.id.et_bank_num);
        rlBankName = (RelativeLayout)findViewById(R.id.rl_kaihuhang);
        rlBankLocation = (RelativeLayout)findViewById(R.id.rl_kaihudi);
        rlTitle = (RelativeLayout)findViewById(R.id.rl_title);
        cbCompany = (RadioButton)findViewById(R.id.cb_company);
        cbPersonage = (RadioButton)findViewById(R.id.cb_personage);
        btnSave = (Button)findViewById(R.id.btn_save);
        fatherLayout = (ChildClickableLinearLayout)findViewById(R.id.father_ly);
        loadingDialog = new LoadingDialog(context, R.style.customDialog);
        // Only Owner users get the blue title and button; other users keep the layout's default
        // colors.
        if(userType.equals("Owner")){
            rlTitle.setBackgroundColor(getResources().getColor(R.color.blue));
            btnSave.setBackgroundColor(getResources().getColor(R.color.blue));
        }
        ivBack.setOnClickListener(clickListener);
        tvEdit.setOnClickListener(clickListener);
        btnSave.setOnClickListener(clickListener);
        rlBankName.setOnClickListener(clickListener);
        rlBankLocation.setOnClickListener(clickListener);
        tvGetValidation.setOnClickListener(clickListener);
        // Fires whenever the checked button changes, including from setChecked calls in tv_edit
        // and fillBankInfo, so those calls also update accountTypeCode.
        rgAccountType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Personal sets code "11" with holder and card-number labels; company sets "12"
                // with account-name and account-number labels.
                switch (checkedId) {
                    case R.id.cb_personage:
                        tvNameLabel.setText("持卡人");
                        tvCardLabel.setText("卡号");
                        accountTypeCode="11";
                        break;
                    case R.id.cb_company:
                        tvNameLabel.setText("开户名称");
                        tvCardLabel.setText("银行账号");
                        accountTypeCode="12";
                        break;
                }
            }
        });
    }

    /**
     * Runs after every successful load. With no account it only closes the loading dialog and
     * leaves the form editable.
     */
    private void fillBankInfo() {
        if (bankBean != null) {
            // Locks the form and grays out the save button, so a bound account cannot be
            // resubmitted until tv_edit unlocks it.
            fatherLayout.setChildClickable(false);//禁止编辑
            btnSave.setClickable(false);
            btnSave.setBackgroundColor(getResources().getColor(R.color.gray9));
            //填入银行卡信息账户类型
            if (accountType == 11) {
                tvNameLabel.setText("持卡人");
                tvCardLabel.setText("卡号");
                cbPersonage.setChecked(true);
            } else if (accountType == 12) {
                cbCompany.setChecked(true);
                tvNameLabel.setText("开户名称");
                tvCardLabel.setText("银行账号");
            }
            //填入持卡人姓名
            if(!holderName.equals("")){
                etBankName.setText(FormatUtils.maskAllButLast(holderName));
            }
            //填入持卡人卡号
            if(!cardNumber.equals("")){
                etBankNum.setText(FormatUtils.maskBankCard(cardNumber));
            }
            //填入开户行地址
            tvBankLocation.setText(bankLocation);
            //填入开户行
            tvBankName.setText(bankName);
            fatherLayout.setChildClickable(false);
        }
        // Closes the loading dialog that loadBankInfo opened; it runs on both the filled and the
        // empty path.
        loadingDialog.dismiss();
    }

    //提交银行账户信息
    private void submitBankCard() {
        // POSTs the validated form fields with the token header. The reply is handled by the two
        // listeners below.
        loadingDialog.show();
        // Uses the application's shared queue, as sendCaptcha and loadBankInfo do.
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.POST, serverUrl + ApiUrls.bankAccount, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    int code = data.getInt("code");
                    String message = data.getString("msg");
                    // A reply without a pay_password boolean makes getBoolean throw. That falls
                    // into the catch and shows the network error prompt.
                    if (code == 200) {
                        boolean hasPayPassword = data.getBoolean("pay_password");
                        if (!hasPayPassword) {
                            //还没有设置支付密码
                            payPasswordStatus = 1;
                            ToastDialog.show2(context,"提示",message,AddBankCardActivity.this);
                        } else {
                            //已经设置支付密码且添加了银行卡信息
                            String bankAccountString = data.getString("bank_account");
                            JSONObject bankInfo = new JSONObject(bankAccountString);
                            // These locals hide the province, bankName and city fields, so the
                            // fields keep the values the user entered.
                            String province = bankInfo.getString("province");
                            String bankName = bankInfo.getString("bank_name");
                            String number = bankInfo.getString("number");
                            String city = bankInfo.getString("city");
                            String accountType = bankInfo.getString("account_type");
                            String name = bankInfo.getString("name");

                            bankParams = new HashMap<String, Object>();
                            bankParams.put("bank_province", province);
                            bankParams.put("bank_name", bankName);
                            bankParams.put("bank_num", number);
                            bankParams.put("bank_city", city);
                            bankParams.put("account_type", accountType);
                            bankParams.put("bank_account_person", name);
                            bankParams.put("is_bank", "true");
                            // Saves the account into the "user" preferences, where is_bank "true"
                            // records that a card is bound.
                            PrefsUtil.saveMap(context, "user", bankParams);
                            btnSave.setBackgroundColor(getResources().getColor(R.color.gray9));
                            // payPasswordStatus is 0 on this path, so skip() returns RESULT_OK and
                            // closes the screen.
                            ToastDialog.show2(context,"提示",message,AddBankCardActivity.this);
                        }
                        loadingDialog.dismiss();
                    }else{
                        ToastDialog.show3(context,"提示",message);
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    loadingDialog.dismiss();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the HTTP status when there is one, then picks a prompt by error class. In
                // Volley, NoConnectionError extends NetworkError, so it must be tested before
                // NetworkError to get its own message. Other VolleyError types get no prompt, but
                // the loading dialog still closes.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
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
                loadingDialog.dismiss();
            }
        }) {
            // Sent as the form body through getParams. All eight values come from the fields that
            // the save click filled just before.
            protected HashMap<String, String> buildParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("account_type", accountTypeCode);
                params.put("province", province);
                params.put("city", city);
                params.put("bank_id", bankId);
                params.put("name", holderName);
                params.put("number", cardNumber);
                params.put("captcha", ""+captcha);
                params.put("pay_password", payPassword);
                return params;
            }

            // The stored token is sent as-is as the Authorization header, with no scheme prefix.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", token);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

        };
        // 10 s timeout, one retry, and backoff multiplier 1. Volley adds timeout × multiplier
        // before the retry, so the retry waits 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));//设置超时时间
        requestQueue.add(request);
    }

    /**
     * 检查用户是否设置了支付密码
     */
    private void checkPayPassword() {
        // GETs whether a pay password exists. Only a false answer changes anything: status 1 and a
        // dialog leading to skip(). A true answer just closes the loading dialog.
        loadingDialog.show();
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(Request.Method.GET, serverUrl + ApiUrls.havePayPassword, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    int code = data.getInt("code");
                    String message = data.getString("msg");
                    if (code == 200) {
                        boolean hasPayPassword = data.getBoolean("pay_password");
                        if (!hasPayPassword) {
                            //还没有设置支付密码
                            payPasswordStatus=1;
                            ToastDialog.show2(context,"提示",message,AddBankCardActivity.this);
                        }
                        loadingDialog.dismiss();
                    }
                    else{
                        ToastDialog.show3(context,"提示",message);
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    loadingDialog.dismiss();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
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
                loadingDialog.dismiss();
            }
        }) {
            // The request carries no parameters; only the Authorization header identifies the
            // user.
            protected HashMap<String, String> buildParams() {
                HashMap<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", token);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));//设置超时时间
        requestQueue.add(request);
    }

    /**
     * 发送验证码
     */
    private void sendCaptcha() {
        try {
            String getCaptchaUrl = serverUrl + ApiUrls.mobileCaptcha;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, getCaptchaUrl, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        int code = data.getInt("code");
                        String msg = data.getString("msg");
                        // Success and failure both end in a prompt; the countdown keeps running in
                        // either case.
                        if (code == 200) {
                            ToastDialog.show3(context, "提示", "已发送验证码到您的手机");
                        } else {
                            ToastDialog.show3(context, "提示", msg);
                        }
                    } catch (JSONException e) {
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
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
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("type", "4");
                    params.put("mobile", mobile);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));//设置超时时间
        requestQueue.add(request);
    }

    /**
     * 获取已经绑定的银行卡信息
     */
    private void loadBankInfo() {
        try {
            String checkInitiateUrl = serverUrl + ApiUrls.bankAccountInfo;
            loadingDialog.show();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, checkInitiateUrl, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        int code = data.getInt("code");
                        String msg = data.getString("msg");
                        if (code == 200) {
                            Gson gson = new Gson();
                            // bank_account must be a JSON object here; if the key is missing, a
                            // JSONException leads to the catch below.
                            JSONObject jsonBankBean = data.getJSONObject("bank_account");
                            // An empty object means no card is bound: bankBean stays null and the
                            // form stays editable.
                            if (jsonBankBean.length() != 0) {
                                // Gson maps the object onto BankBean. Its getters then fill the
                                // fields that fillBankInfo displays and that tv_edit clears.
                                bankBean = gson.fromJson(jsonBankBean.toString(), BankBean.class);
                                holderName = bankBean.getName();
                                cardNumber = bankBean.getNumber();
                                bankName = bankBean.getBank_name();
                                bankLocation = bankBean.getProvince() + bankBean.getCity();
                                accountType = bankBean.getAccount_type();
                            }
                            //填充已绑定的银行卡信息
                            fillBankInfo();
                        } else {
                            loadingDialog.dismiss();
                            ToastDialog.show3(context,"提示",msg);
                        }
                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        ToastDialog.show3(context, "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The loading dialog closes first, so every error path below, including an
                    // unmatched error class, leaves it closed.
                    loadingDialog.dismiss();
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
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
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", token);
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));//设置超时时间
        requestQueue.add(request);
    }

    //确认保存银行卡信息的对话框
    class ConfirmSaveDialog extends Dialog {
        private Context context;
        private TextView tvMessage;
        private TextView btnCancel;
        private TextView btnConfirm;

        public ConfirmSaveDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_logout);
            btnCancel = (TextView) findViewById(R.id.cancel);
            btnConfirm = (TextView) findViewById(R.id.confirm);
            tvMessage = (TextView) findViewById(R.id.text);
            tvMessage.setText("确定保存银行卡信息？");
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnConfirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    //提交银行卡信息
                    submitBankCard();
                    dismiss();
                }
            });
        }
    }

    //获取验证码倒计时
    class CaptchaTimer extends CountDownTimer {
        public CaptchaTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tvGetValidation.setText("获取验证码");
            tvGetValidation.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates: 45300 ms left shows as 45 seconds.
            tvGetValidation.setClickable(false);
            tvGetValidation.setText( millisUntilFinished / 1000 + "s重新获取");
        }
    }

    /**
     * Branches on payPasswordStatus as set by submitBankCard or checkPayPassword.
     */
    @Override
    public void skip() {
        if(payPasswordStatus==1){
            // Reset first, so the next call after the pay password screen returns a result instead
            // of opening that screen again.
            payPasswordStatus = 0;
            startActivity(new Intent(AddBankCardActivity.this, OwnerUpdatePayPwdActivity.class));
        }else{
            // Returns RESULT_OK with isAdd "1" to the caller and closes the screen.
            Intent intent = new Intent(AddBankCardActivity.this,WithdrawDepositActivity.class);
            intent.putExtra("isAdd","1");
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its callbacks no longer touch the views once the activity is
        // destroyed.
        captchaTimer.cancel();
        super.onDestroy();
    }
}
