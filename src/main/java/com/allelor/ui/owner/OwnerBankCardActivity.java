/*
 * Lets an owner view, add, delete or enable quick payment for a single bank card, with each action
 * sent to the server as a form POST or a DELETE through Volley. onCreate reads the token, server
 * address and login mobile from preferences, builds the views, then calls loadBankInfo, whose
 * result sets hasBankAccount and locks the form when a card is already bound. Each button press
 * copies the widget values into shared fields, because the anonymous requests build their
 * parameters from those fields and not from the widgets. A plain save passes through
 * SaveConfirmDialog to submitBankCard. Quick payment takes two calls in order: submitVerification
 * asks the bank to send an SMS code, then bindBankCard submits that code, and its success dialog
 * calls back into skip.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allelor.util.TextValidator;
import com.allelor.util.ToastDialog;
import com.allelor.ui.WithdrawDepositActivity;
import com.allelor.widget.BankAddressActivity;
import com.allelor.widget.CarPickerDialog;
import com.allelor.widget.ChildClickableLinearLayout;
import com.allelor.widget.ContentWithSpaceEditText;
import com.allelor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SkipCallback so that ToastDialog.showWithCallback, used after a successful bind, can
 * return control through skip.
 */
public class OwnerBankCardActivity extends Activity implements SkipCallback {
	private ImageView backButton;
	private TextView deleteText, papersText, protocolText, protocolText2,
			getValidation2Text, getValidationButton;
	private RadioGroup accountTypeGroup;
	private TextView nameLabel, cardLabel, openingAreaText, openingBankText,
			openPaymentText;
	private RadioButton companyRadio, personalRadio;
	private EditText holderNameEdit, captchaEdit, payPasswordEdit,
			idNumberEdit, bankMobileEdit, bankCaptchaEdit;
	private ContentWithSpaceEditText cardNumberEdit;
	private RelativeLayout openingAreaLayout, openingBankLayout, titleLayout;
	private ChildClickableLinearLayout fatherLayout;
	private LinearLayout dredgePayLayout, shortcutPayLayout;
	private CheckBox openPaymentCheck, agreementCheck;
	private Button saveButton, consentSaveButton;
	private LoadingDialog loadingDialog;
	/**
	 * Starts empty so that the "choose a bank" check fails until a picked bank name resolves to an
	 * id. It is reassigned from CarPickerDialog.bankIdMap on each save, bind or code click, but
	 * only when that map is non-empty.
	 */
	private String bankId = "";
	/**
	 * Rebuilt before each write to the "user" preferences, so it holds only the keys from the
	 * latest response.
	 */
	private Map<String, Object> userInfoMap;
	private RequestQueue requestQueue;
	/**
	 * Shared by every call. Each method overwrites it before enqueuing, so it refers only to the
	 * request built most recently.
	 */
	private StringRequest request;

	/**
	 * token goes into the Authorization header of every request except sendCaptcha. serverUrl is
	 * the prefix for every ApiUrls path. mobile is the login number that the account captcha is
	 * sent to.
	 */
	private String userType, token, serverUrl, mobile;
	private Context context;
	/**
	 * Most of these are copied from the widgets on each click, or from the loaded card in
	 * loadBankInfo. province and city are set only by onActivityResult from the address picker and
	 * are sent as separate parameters.
	 */
	private String holderName, cardNumber, bankArea, payPassword, captcha,
			province, city, bankCaptcha, idNumber, bankMobile;
	/**
	 * hasBankAccount becomes true when loadBankInfo receives a non-empty bank_account object. It
	 * then reduces validation to the identity fields and drops the card fields from the
	 * verification and bind parameters. bankEnabled comes from the loaded card and swaps the
	 * open-payment checkbox for a text label.
	 */
	private boolean isCompany = false, openPaymentChecked, agreementChecked,
			bankEnabled = false, hasBankAccount = false;
	private BankBean bankBean;
	private String accountType = "11"; // 11代表个人银行卡，12代表企业银行卡
	/**
	 * enableFlag is set only by the open-payment checkbox listener, to "1" when ticked and "0"
	 * when unticked, and is sent as the enable parameter. It has no value until the box is
	 * toggled.
	 */
	private String openingBankName, enableFlag;
	/**
	 * Sent as identification_type. It stays "0" unless the identification map returns a value for
	 * the text currently in papersText.
	 */
	private String identificationTypeDefault = "0";
	/**
	 * accountTypeValue is the loaded card's numeric type: 11 selects the personal radio and 12 the
	 * company radio. skipType is set to 1 only when submitBankCard's response has pay_password
	 * false, and skip reads it.
	 */
	private int accountTypeValue, skipType;

	/**
	 * Created in onCreate with a 60 s duration and a 1 s tick, and cancelled in onDestroy.
	 */
	private SmsCodeTimer codeTimer;
	/**
	 * Counts down on the account-captcha button while it is locked, and makes the button clickable
	 * again when the count ends.
	 */
	class SmsCodeTimer extends CountDownTimer {

		public SmsCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getValidationButton.setText("获取验证码");
			getValidationButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getValidationButton.setClickable(false);
			// Integer division truncates the remaining time. For example, 45300 ms left shows
			// "45s重新获取".
			getValidationButton.setText(millisUntilFinished / 1000
					+ "s重新获取");
		}
	}

	/**
	 * Binds every widget, sends every clickable view to the shared clickListener, and installs the
	 * account-type and open-payment listeners. It needs setContentView and the context field set
	 * first, which is why onCreate calls it after both.
	 */
	private void initViews() {
		deleteText = (TextView) findViewById(R.id.tv_del);
		openPaymentText = (TextView) findViewById(R.id.tv_open_payment);
		papersText = (TextView) findViewById(R.id.tv_papers);
		protocolText = (TextView) findViewById(R.id.tv_quick_payment_protocol);
		protocolText2 = (TextView) findViewById(R.id.tv_quick_payment_protocol2);
		getValidation2Text = (TextView) findViewById(R.id.tv_get_validation2);
		getValidationButton = (TextView) findViewById(R.id.get_validation);
		companyRadio = (RadioButton) findViewById(R.id.cb_company);
		personalRadio = (RadioButton) findViewById(R.id.cb_personage);
		holderNameEdit = (EditText) findViewById(R.id.et_bank_name);
		idNumberEdit = (EditText) findViewById(R.id.ed_id_num);
		bankMobileEdit = (EditText) findViewById(R.id.ed_bank_mobile);
		bankCaptchaEdit = (EditText) findViewById(R.id.et_bank_validation_code);
		fatherLayout = (ChildClickableLinearLayout) findViewById(R.id.father_ly);
		consentSaveButton = (Button) findViewById(R.id.btn_consent_save);
		cardNumberEdit = (ContentWithSpaceEditText) findViewById(R.id.et_bank_num);
		openingBankLayout = (RelativeLayout) findViewById(R.id.rl_kaihuhang);
		shortcutPayLayout = (LinearLayout) findViewById(R.id.ly_shortcut_pay);
		dredgePayLayout = (LinearLayout) findViewById(R.id.ly_dredge_pay);
		openPaymentCheck = (CheckBox) findViewById(R.id.cb_open_payment);
		agreementCheck = (CheckBox) findViewById(R.id.cb_tiaokuan);
		backButton = (ImageView) findViewById(R.id.back);
		payPasswordEdit = (EditText) findViewById(R.id.et_pay_pwd);
		openingAreaText = (TextView) findViewById(R.id.tv_kaihudi);
		openingBankText = (TextView) findViewById(R.id.tv_kaihuheng);
		accountTypeGroup = (RadioGroup) findViewById(R.id.rg_account_type);
		captchaEdit = (EditText) findViewById(R.id.validation_code);
		nameLabel = (TextView) findViewById(R.id.tv_name);
		cardLabel = (TextView) findViewById(R.id.tv_card);
		openingAreaLayout = (RelativeLayout) findViewById(R.id.rl_kaihudi);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		saveButton = (Button) findViewById(R.id.btn_save);

		// Uses the context field, so context must already be assigned when this runs.
		loadingDialog = new LoadingDialog(context, R.style.customDialog);
		deleteText.setOnClickListener(clickListener);
		papersText.setOnClickListener(clickListener);
		getValidationButton.setOnClickListener(clickListener);
		openingBankLayout.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		openingAreaLayout.setOnClickListener(clickListener);
		consentSaveButton.setOnClickListener(clickListener);
		protocolText2.setOnClickListener(clickListener);
		protocolText.setOnClickListener(clickListener);
		getValidation2Text.setOnClickListener(clickListener);

		// Html.fromHtml interprets the font tag, so the protocol title shows in red after the
		// plain sentence.
		protocolText
				.setText((Html
						.fromHtml("开通快捷支付后可在手机APP支付运费，如不开通则只能在企业版支付运费。<font color='red'>《快捷支付服务协议》</font>")));

		// 银行信息项监听-RadioGroup
		accountTypeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Reads the checkbox state when the type changes, so that switching back
						// to personal restores the quick-pay panel that matches the current tick.
						openPaymentChecked = openPaymentCheck.isChecked();

						switch (checkedId) {
						case R.id.cb_company:
							nameLabel.setText("开户名称");
							cardLabel.setText("银行账号");
							accountType = "12";
							// Company accounts have no quick payment option, so its panel is
							// hidden and the plain save button is shown unless an account is bound.
							shortcutPayLayout.setVisibility(View.GONE);
							// With a bound card, showBankInfo has already hidden the save button,
							// and this keeps it hidden.
							if (!hasBankAccount) {
								saveButton.setVisibility(View.VISIBLE);
							}
							break;

						case R.id.cb_personage:
							nameLabel.setText("持卡人");
							cardLabel.setText("卡号");
							accountType = "11";
							shortcutPayLayout.setVisibility(View.VISIBLE);
							// Ticked quick payment replaces the plain save with the quick-pay
							// panel, whose own consent button calls bindBankCard instead of
							// submitBankCard.
							if (openPaymentChecked) {
								dredgePayLayout.setVisibility(View.VISIBLE);
								saveButton.setVisibility(View.GONE);
							} else {
								dredgePayLayout.setVisibility(View.GONE);
								saveButton.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
						}
					}
				});

		// 开通快捷支付项监听
		openPaymentCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							dredgePayLayout.setVisibility(View.VISIBLE);
							saveButton.setVisibility(View.GONE);
							enableFlag = "1";
						} else {
							dredgePayLayout.setVisibility(View.GONE);
							enableFlag = "0";
							if (!hasBankAccount) {
								// 若无银行信息，则显示保存按钮
								saveButton.setVisibility(View.VISIBLE);
							}
						}
					}
				});
	}

	/**
	 * 添加银行监听事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Dispatches on the clicked view's id. Each validating branch checks its fields in a fixed
		// order and stops at the first empty or invalid one, showing a single prompt.
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.back:
				// 返回按钮
				finish();
				break;
			case R.id.get_validation:
				// 获取验证码
				if (mobile.equals("")) {
					ToastDialog.show3(context, "提示", "您没有绑定手机号");
				} else {
					// The timer starts before the request is sent, so the button stays locked for
					// 60 s whether or not the code is actually delivered.
					codeTimer.start();
					sendCaptcha();
				}
				break;
			case R.id.rl_kaihuhang:
				// 开户行选择器
				CarPickerDialog openBankPickerDialog = new CarPickerDialog(
						context, R.style.customDialog, openingBankText, 3);
				// The chosen bank name is later read back from openingBankText and looked up in
				// CarPickerDialog.bankIdMap to produce bankId.
				openBankPickerDialog.show();
				break;
			case R.id.rl_kaihudi:
				// 省市选择页面
				Intent bankAddressIntent = new Intent(context,
						BankAddressActivity.class);
				// Request code 1 matches the only case in onActivityResult, which stores province
				// and city.
				startActivityForResult(bankAddressIntent, 1);
				break;
			case R.id.tv_papers:
				// 证件选择器
				CarPickerDialog identificationTypePickerDialog = new CarPickerDialog(
						OwnerBankCardActivity.this, R.style.customDialog,
						papersText, 4);
				identificationTypePickerDialog.show();
				break;
			case R.id.btn_save:
				// 保存银行卡信息
				if (CarPickerDialog.bankIdMap.size() != 0) {
					// If the map is empty, bankId keeps its previous value, which is "" at first,
					// and the bank check below fails.
					bankId = CarPickerDialog.bankIdMap.get(openingBankText
							.getText().toString());
				}
				holderName = holderNameEdit.getText().toString();
				cardNumber = cardNumberEdit.getTextWithoutSpace();
				bankArea = openingAreaText.getText().toString();
				isCompany = companyRadio.isChecked();
				payPassword = payPasswordEdit.getText().toString();
				captcha = captchaEdit.getText().toString();

				try {
					// Only when every check passes does the confirmation dialog open. Its confirm
					// button then calls submitBankCard.
					if (holderName.equals("")) {
						ToastDialog.show3(context, "提示", "请填写持卡人姓名");
					} else if (TextValidator.isNotChinese(holderName)) {
						ToastDialog.show3(context, "提示", "持卡人姓名只能为中文");
					} else if (cardNumber.equals("")) {
						ToastDialog.show3(context, "提示", "请填写银行卡号");
					} else if (bankId.equals("")) {
						ToastDialog.show3(context, "提示", "请选择开户行");
					} else if (bankArea.equals("")) {
						ToastDialog.show3(context, "提示", "请选择开户地");
					} else if (captchaEdit.getText().toString().equals("")) {
						ToastDialog.show3(context, "提示", "请输入验证码");
					} else if (payPassword.equals("")) {
						ToastDialog.show3(context, "提示", "请输入支付密码");
					} else {
						new SaveConfirmDialog(context, R.style.customDialog)
								.show();
					}
				} catch (Exception e) {
					ToastDialog.show3(context, "提示", "未知错误");
				}

				break;
			case R.id.btn_consent_save:
				// 同意协议并保存
				if (CarPickerDialog.bankIdMap.size() != 0) {
					// Bind uses the same bank-name lookup as save, and also resolves the
					// identification type from papersText below.
					bankId = CarPickerDialog.bankIdMap.get(openingBankText
							.getText().toString());
				}
				if (CarPickerDialog.identificationIdMap.size() != 0) {
					// An empty identification map keeps the previous type, which is "0" at start.
					identificationTypeDefault = CarPickerDialog.identificationIdMap
							.get(papersText.getText().toString());
				}
				holderName = holderNameEdit.getText().toString();
				cardNumber = cardNumberEdit.getTextWithoutSpace();
				bankArea = openingAreaText.getText().toString();
				isCompany = companyRadio.isChecked();
				payPassword = payPasswordEdit.getText().toString();
				captcha = captchaEdit.getText().toString();
				bankCaptcha = bankCaptchaEdit.getText().toString();
				bankMobile = bankMobileEdit.getText().toString();
				idNumber = idNumberEdit.getText().toString();
				agreementChecked = agreementCheck.isChecked();

				try {
					// With a bound card the card fields are locked and already stored on the
					// server. Only the identity fields, bank mobile, bank SMS code and agreement
					// are checked, and bindBankCard omits the card fields.
					if (hasBankAccount) {
						if (idNumber.equals("")) {
							ToastDialog.show3(context, "提示", "请输入有限证件号码");
						} else if (bankMobile.equals("")) {
							ToastDialog.show3(context, "提示", "请输入银行预留手机号");
						} else if (bankCaptcha.equals("")) {
							ToastDialog.show3(context, "提示", "请输入银行手机验证码");
						} else if (!agreementChecked) {
							ToastDialog.show3(context, "提示",
									"请阅读并同意《快捷支付服务协议》");
						} else {
							bindBankCard();
						}
					} else {
						// Without a card, the save checks run first, then the four quick-pay
						// checks, in the same order as the bound branch.
						if (holderName.equals("")) {
							ToastDialog.show3(context, "提示", "请填写持卡人姓名");
						} else if (TextValidator.isNotChinese(holderName)) {
							ToastDialog.show3(context, "提示", "持卡人姓名只能为中文");
						} else if (cardNumber.equals("")) {
							ToastDialog.show3(context, "提示", "请填写银行卡号");
						} else if (bankId.equals("")) {
							ToastDialog.show3(context, "提示", "请选择开户行");
						} else if (bankArea.equals("")) {
							ToastDialog.show3(context, "提示", "请选择开户地");
						} else if (captcha.equals("")) {
							ToastDialog.show3(context, "提示", "请输入手机登录账号验证码");
						} else if (payPassword.equals("")) {
							ToastDialog.show3(context, "提示", "请输入支付密码");
						} else if (idNumber.equals("")) {
							ToastDialog.show3(context, "提示", "请输入有限证件号码");
						} else if (bankMobile.equals("")) {
							ToastDialog.show3(context, "提示", "请输入银行预留手机号");
						} else if (bankCaptcha.equals("")) {
							ToastDialog.show3(context, "提示", "请输入银行手机验证码");
						} else if (!agreementChecked) {
							ToastDialog.show3(context, "提示",
									"请阅读并同意《快捷支付服务协议》");
						} else {
							bindBankCard();
						}
					}

				} catch (Exception e) {
					ToastDialog.show3(context, "提示", "未知错误");
				}

				break;
			case R.id.tv_del:
				// Delete acts only with a bound card, because deleteBankCard builds its URL from
				// bankBean's id, which is set when hasBankAccount becomes true.
				if (hasBankAccount) {
					deleteBankCard();
				}
				break;
			case R.id.tv_quick_payment_protocol2:
				// 跳转快捷支付服务协议
				Intent intent2 = new Intent(context,
						QuickPaymentProtocolActivity.class);
				startActivity(intent2);
				break;
			case R.id.tv_quick_payment_protocol:
				// 跳转快捷支付服务协议
				Intent intent = new Intent(context,
						QuickPaymentProtocolActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_get_validation2:
				// 提交四要素获取银行验证码
				if (CarPickerDialog.bankIdMap.size() != 0) {
					bankId = CarPickerDialog.bankIdMap.get(openingBankText
							.getText().toString());
				}
				if (CarPickerDialog.identificationIdMap.size() != 0) {
					identificationTypeDefault = CarPickerDialog.identificationIdMap
							.get(papersText.getText().toString());
				}
				holderName = holderNameEdit.getText().toString();
				cardNumber = cardNumberEdit.getTextWithoutSpace();
				bankArea = openingAreaText.getText().toString();
				isCompany = companyRadio.isChecked();
				payPassword = payPasswordEdit.getText().toString();
				captcha = captchaEdit.getText().toString();
				bankMobile = bankMobileEdit.getText().toString();
				idNumber = idNumberEdit.getText().toString();

				try {
					// Requesting the bank code needs only the ID number and bank mobile when a
					// card is bound. The bank code and agreement are not checked here, since the
					// code is only being requested.
					if (hasBankAccount) {
						if (idNumber.equals("")) {
							ToastDialog.show3(context, "提示", "请输入有限证件号码");
						} else if (bankMobile.equals("")) {
							ToastDialog.show3(context, "提示", "请输入银行预留手机号");
						} else {
							submitVerification();
						}
					} else {
						// For an unbound card, every save field must be present before
						// verification, because submitVerification also sends the card details.
						if (holderName.equals("")) {
							ToastDialog.show3(context, "提示", "请填写持卡人姓名");
						} else if (TextValidator.isNotChinese(holderName)) {
							ToastDialog.show3(context, "提示", "持卡人姓名只能为中文");
						} else if (cardNumber.equals("")) {
							ToastDialog.show3(context, "提示", "请填写银行卡号");
						} else if (bankId.equals("")) {
							ToastDialog.show3(context, "提示", "请选择开户行");
						} else if (bankArea.equals("")) {
							ToastDialog.show3(context, "提示", "请选择开户地");
						} else if (captchaEdit.getText().toString().equals("")) {
							ToastDialog.show3(context, "提示", "请输入手机登录账号验证码");
						} else if (payPassword.equals("")) {
							ToastDialog.show3(context, "提示", "请输入支付密码");
						} else if (idNumber.equals("")) {
							ToastDialog.show3(context, "提示", "请输入有限证件号码");
						} else if (bankMobile.equals("")) {
							ToastDialog.show3(context, "提示", "请输入银行预留手机号");
						} else {
							submitVerification();
						}
					}

				} catch (Exception e) {
					ToastDialog.show3(context, "提示", "未知错误");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 显示银行信息
	 */
	private void showBankInfo() {
		// Renders the state left by loadBankInfo and also closes its loading dialog. A bound card
		// hides save, disables the form's children through fatherLayout and reveals delete.
		if (hasBankAccount) {
			saveButton.setVisibility(View.GONE);
			fatherLayout.setChildClickable(false);
			deleteText.setVisibility(View.VISIBLE);
		}
		if (bankBean != null) {
			// An already enabled card shows the open-payment label instead of the checkbox, so it
			// cannot be ticked again.
			if (bankEnabled == true) {
				openPaymentText.setVisibility(View.VISIBLE);
				openPaymentCheck.setVisibility(View.GONE);
			}
			// 账户类型
			if (accountTypeValue == 11) {
				nameLabel.setText("持卡人");
				cardLabel.setText("卡号");
				personalRadio.setChecked(true);
			} else if (accountTypeValue == 12) {
				companyRadio.setChecked(true);
				nameLabel.setText("开户名称");
				cardLabel.setText("银行账号");
			}
			// 持卡人姓名
			if (!holderName.equals("")) {
				// The name and number are shown masked by FormatUtils, not as received.
				holderNameEdit.setText(FormatUtils.maskAllButLast(holderName));
			}
			// 银行卡号
			if (!cardNumber.equals("")) {
				cardNumberEdit.setText(FormatUtils.maskBankCard(cardNumber));
			}
			// 开户地
			openingAreaText.setText(bankArea);
			// 开户行
			openingBankText.setText(openingBankName);
		} else {
			// 持卡人姓名
			holderNameEdit.setText("");
			// 开户地
			openingAreaText.setText("");
			// 开户行
			openingBankText.setText("");
			// 银行卡号
			cardNumberEdit.setText("");
			// This branch is reached after a delete clears bankBean, so the quick-pay inputs are
			// wiped along with the card fields.
			idNumberEdit.setText("");
			bankMobileEdit.setText("");
			bankCaptchaEdit.setText("");
		}

		loadingDialog.dismiss();
	}

	/**
	 * 获取客户银行信息
	 */
	private void loadBankInfo() {
		// Posts an empty form with the Authorization header. On code 200 it reads bank_account,
		// where an empty object means no card, saves the enable flag to preferences and calls
		// showBankInfo.
		String url = "";

		try {
			url = serverUrl + ApiUrls.bankAccountInfo;
			loadingDialog.show();
			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						public void onResponse(String response) {
							try {
								// The body must be JSON with code and msg. A missing key or a
								// non-JSON body throws JSONException, which closes the dialog and
								// shows the network message.
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");

								if (code == 200) {
									// 200成功返回银行卡信息
									Gson gson = new Gson();
									JSONObject bankAccountJson = jsonObject
											.getJSONObject("bank_account");
									userInfoMap = new HashMap<String, Object>();
									// No card: the enable key is stored as the string "false",
									// while the bound branch stores the Boolean read from the
									// card.
									if (bankAccountJson.length() == 0) {
										hasBankAccount = false;
										bankEnabled = false;
										userInfoMap.put("bank_account_enbale",
												"false");
									} else {
										// 处理返回的银行信息
										hasBankAccount = true;
										bankBean = gson
												.fromJson(
														bankAccountJson
																.toString(),
														BankBean.class);
										holderName = bankBean.getName();
										cardNumber = bankBean.getNumber();
										openingBankName = bankBean
												.getBank_name();
										// Province and city are joined with no separator. For
										// example, "浙江省" and "杭州市" give "浙江省杭州市".
										bankArea = bankBean.getProvince()
												+ bankBean.getCity();
										accountTypeValue = bankBean
												.getAccount_type();
										bankEnabled = bankBean.isEnable();
										userInfoMap.put("bank_account_enbale",
												bankEnabled);
									}
									PrefsUtil.saveMap(context, "user",
											userInfoMap);
									// This success path closes the loading dialog inside
									// showBankInfo. The other paths close it directly.
									showBankInfo();
								} else {
									loadingDialog.dismiss();
									ToastDialog.show3(context, "提示", msg);
								}
							} catch (JSONException e) {
								loadingDialog.dismiss();
								ToastDialog.show3(context, "提示",
										"网络异常访问失败！");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loadingDialog.dismiss();
							NetworkResponse response = error.networkResponse;
							if (response != null) {
								LogUtils.logError("Volley", "Error. HTTP Status Code:"
										+ response.statusCode);
							}
							if (error instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog.show3(context, "提示",
										"网络超时，请检查网络设置");
							} else if (error instanceof NoConnectionError) {
								LogUtils.logError("Volley", "NoConnectionError");
								ToastDialog.show3(context, "提示",
										"网络未连接，请检查网络设置");
							} else if (error instanceof AuthFailureError) {
								LogUtils.logError("Volley", "AuthFailureError");
								ToastDialog.show3(context, "提示",
										"身份验证失败，请重新登录");
							} else if (error instanceof ServerError) {
								LogUtils.logError("Volley", "ServerError");
								ToastDialog.show3(context, "提示",
										"网络异常访问失败");
							} else if (error instanceof NetworkError) {
								LogUtils.logError("Volley", "NetworkError");
								ToastDialog.show3(context, "提示",
										"网络异常访问失败");
							} else if (error instanceof ParseError) {
								LogUtils.logError("Volley", "ParseError");
								ToastDialog.show3(context, "提示",
										"网络异常访问失败");
							}
						}
					}) {

				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<String, String>();
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", token);
					return headers;
				}

				@Override
				protected Map getParams() {
					return buildParams();
				}
			};
		} catch (Exception ex) {
		}

		// Sets a 10 s timeout with one retry. With the default backoff multiplier of 1, the retry
		// waits 10000 + 10000 × 1 = 20000 ms, so there are at most two attempts.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Enqueues the request that the try block built. Volley delivers the callbacks on the main
		// thread, so they can update views directly.
		requestQueue.add(request);
	}

	/**
	 * 发送手机验证码
	 */
	private void sendCaptcha() {
		// Asks the server to text a captcha to the login mobile. Unlike the other calls it sends
		// no Authorization header and shows no loading dialog.
		String url = "";

		try {
			url = serverUrl + ApiUrls.mobileCaptcha;

			requestQueue = MyApplication.getInstance().getRequestQueue();
			request = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");

								if (code == 200) {
									// 200成功
									ToastDialog.show3(context, "提示",
											"已发送验证码到您的手机");
								} else {
									// 发送失败
									ToastDialog.show3(context, "提示", msg);
								}
							} catch (JSONException e) {
								ToastDialog.show3(context, "提示",
										"网络异常访问失败！");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							NetworkResponse response = error.networkResponse;
							if (response != null) {
								LogUtils.logError("Volley", "Error. HTTP Status Code:"
										+ response.statusCode);
							}
							if (error instanceof TimeoutError) {
								LogUtils.logError("Volley", "TimeoutError");
								ToastDialog.show3(context, "提示",
										"网络超时，请检查网络设置");
							} else if (error instanceof NoConnectionError) {
								LogUtils.logError("Volley", "NoConnectionError");
								ToastDialog.show3(context, "提示",
										"网络未连接，请检查网络设置");
							} else if (error instanceof AuthFailureError) {
								LogUtils.logError("Volley", "AuthFailureError");
								ToastDialog.show3(context, "提示",
										"身份验证失败，请重新登录");
							} else if (error instanceof ServerError) {
								LogUtils.logError("Volley", "ServerError");
								ToastDialog.show3(context, "提示",
										"网络异常访问失败");
							} else if (error instanceof NetworkError) {
								LogUtils.logError("Volley", "NetworkError");
								ToastDialog.show3(context, "提示",
										"网络异常访问失败");
							} else if (error instanceof ParseError) {
								LogUtils.logError("Volley", "ParseError");
								ToastDialog.show3(context, "提示",
										"网络异常访问失败");
							}
						}
					}) {
				protected HashMap<String, String> buildParams() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("type", "4");
					// Sends the login mobile read from preferences, not the bank-reserved number
					// typed into the form.
					params.put("mobile", mobile);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					return headers;
				}

				@Override
				protected Map getParams() {
					return buildParams();
				}
			};
		} catch (Exception ex) {
		}

		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	/**
	 * 提交银行卡信息
	 */
	private void submitBankCard() {
		// Posts the card details, account captcha and pay password for a plain save, with the
		// loading dialog shown until a response or error arrives.
		String url = "";

		loadingDialog.show();
		// Every request here takes the shared queue from MyApplication.
		requestQueue = MyApplication.getInstance().getRequestQueue();
		url = serverUrl + ApiUrls.bankAccount;
		request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code = jsonObject.getInt("code");
							String msg = jsonObject.getString("msg");

							if (code == 200) {
								// With pay_password false, skipType is set to 1 and only the
								// message is shown. Nothing is stored in that case.
								boolean turnTo = jsonObject
										.getBoolean("pay_password");
								if (turnTo == false) {
									skipType = 1;
									ToastDialog.show3(context, "提示", msg);
								} else {
									// bank_account is read as a string and reparsed, because the
									// card fields are needed as separate values for preferences.
									String bankAccount = jsonObject
											.getString("bank_account");
									JSONObject jsonObject2 = new JSONObject(
											bankAccount);
									String province = jsonObject2
											.getString("province");
									String bankName = jsonObject2
											.getString("bank_name");
									String number = jsonObject2
											.getString("number");
									String city = jsonObject2
											.getString("city");
									String account_type = jsonObject2
											.getString("account_type");
									String nameHolder = jsonObject2
											.getString("name");
									userInfoMap = new HashMap<String, Object>();
									userInfoMap.put("bank_province", province);
									userInfoMap.put("bank_name", bankName);
									userInfoMap.put("bank_num", number);
									userInfoMap.put("bank_city", city);
									userInfoMap.put("account_type",
											account_type);
									userInfoMap.put("bank_account_person",
											nameHolder);
									// Marks the user as having a card in the "user" preferences,
									// alongside the saved card details.
									userInfoMap.put("is_bank", "true");
									PrefsUtil.saveMap(context, "user",
											userInfoMap);
									// After a successful save the button turns gray, but it stays
									// visible and clickable.
									saveButton
											.setBackgroundColor(getResources()
													.getColor(R.color.gray9));
									ToastDialog.show3(context, "提示", msg);
								}
								loadingDialog.dismiss();
							} else {
								// 发送失败
								ToastDialog.show3(context, "提示", msg);
								loadingDialog.dismiss();
							}
						} catch (Exception e) {
							ToastDialog.show3(context, "提示",
									"网络异常访问失败！");
							loadingDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						NetworkResponse response = error.networkResponse;
						if (response != null) {
							LogUtils.logError("Volley", "Error. HTTP Status Code:"
									+ response.statusCode);
						}
						if (error instanceof TimeoutError) {
							LogUtils.logError("Volley", "TimeoutError");
							ToastDialog.show3(context, "提示",
									"网络超时，请检查网络设置");
						} else if (error instanceof NoConnectionError) {
							LogUtils.logError("Volley", "NoConnectionError");
							ToastDialog.show3(context, "提示",
									"网络未连接，请检查网络设置");
						} else if (error instanceof AuthFailureError) {
							LogUtils.logError("Volley", "AuthFailureError");
							ToastDialog.show3(context, "提示",
									"身份验证失败，请重新登录");
						} else if (error instanceof ServerError) {
							LogUtils.logError("Volley", "ServerError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof NetworkError) {
							LogUtils.logError("Volley", "NetworkError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof ParseError) {
							LogUtils.logError("Volley", "ParseError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						}
						loadingDialog.dismiss();
					}
				}) {
			protected HashMap<String, String> buildParams() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("account_type", accountType);
				// province and city are the values returned by the address picker, not the
				// combined text shown in openingAreaText.
				params.put("province", province);
				params.put("city", city);
				params.put("bank_id", bankId);
				params.put("name", holderName);
				params.put("number", cardNumber);
				params.put("captcha", captcha + "");
				params.put("pay_password", payPassword);

				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", token);
				return headers;
			}

			@Override
			protected Map getParams() {
				return buildParams();
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	/**
	 * 提交四要素发送银行验证码
	 */
	private void submitVerification() {
		// First step of quick payment. It posts identity details so that the bank sends an SMS
		// code to bankMobile. This endpoint reports its text under "message", not "msg".
		String url = "";

		loadingDialog.show();
		requestQueue = MyApplication.getInstance().getRequestQueue();
		url = serverUrl + ApiUrls.bankMessageSent;
		request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code = jsonObject.getInt("code");
							String msg = jsonObject.getString("message");
							if (code == 200) {
								ToastDialog.show3(context, "提示", msg);
								loadingDialog.dismiss();
							} else {
								// 发送失败
								ToastDialog.show3(context, "提示", msg);
								loadingDialog.dismiss();
							}
						} catch (Exception e) {
							ToastDialog.show3(context, "提示",
									"网络异常访问失败！");
							loadingDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						NetworkResponse response = error.networkResponse;
						if (response != null) {
							LogUtils.logError("Volley", "Error. HTTP Status Code:"
									+ response.statusCode);
						}
						if (error instanceof TimeoutError) {
							LogUtils.logError("Volley", "TimeoutError");
							ToastDialog.show3(context, "提示",
									"网络超时，请检查网络设置");
						} else if (error instanceof NoConnectionError) {
							LogUtils.logError("Volley", "NoConnectionError");
							ToastDialog.show3(context, "提示",
									"网络未连接，请检查网络设置");
						} else if (error instanceof AuthFailureError) {
							LogUtils.logError("Volley", "AuthFailureError");
							ToastDialog.show3(context, "提示",
									"身份验证失败，请重新登录");
						} else if (error instanceof ServerError) {
							LogUtils.logError("Volley", "ServerError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof NetworkError) {
							LogUtils.logError("Volley", "NetworkError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof ParseError) {
							LogUtils.logError("Volley", "ParseError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						}
						loadingDialog.dismiss();
					}
				}) {
			protected HashMap<String, String> buildParams() {
				HashMap<String, String> params = new HashMap<String, String>();
				// For an unbound card, the card fields and pay password are included so the server
				// receives the full card together with the identity data.
				if (!hasBankAccount) {
					params.put("account_type", accountType);
					params.put("bank_id", bankId);
					params.put("name", holderName);
					params.put("number", cardNumber);
					params.put("province", province);
					params.put("city", city);
					params.put("captcha", captcha + "");
					params.put("pay_password", payPassword);
				}
				// enable, mobile and both identification fields are sent whether or not a card is
				// bound.
				params.put("enable", enableFlag);
				params.put("mobile", bankMobile);
				params.put("identification_type", identificationTypeDefault);
				params.put("identification_number", idNumber);

				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", token);
				return headers;
			}

			@Override
			protected Map getParams() {
				return buildParams();
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	/**
	 * 绑定银行卡：提交银行短信验证码
	 */
	private void bindBankCard() {
		// Second step of quick payment. It repeats submitVerification's parameters and adds
		// captcha_bank, so the form must not change between the two steps.
		loadingDialog.show();
		requestQueue = MyApplication.getInstance().getRequestQueue();
		request = new StringRequest(Request.Method.POST,
				serverUrl + ApiUrls.bankAccountBind,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code = jsonObject.getInt("code");
							String msg = jsonObject.getString("message");
							if (code == 200) {
								// On success, the dialog's callback runs skip. skipType is still 0
								// unless an earlier submitBankCard set it to 1.
								ToastDialog.showWithCallback(context, "提示", msg,
										OwnerBankCardActivity.this);
								loadingDialog.dismiss();
							} else {
								ToastDialog.show3(context, "提示", msg);
								loadingDialog.dismiss();
							}
						} catch (Exception e) {
							ToastDialog.show3(context, "提示",
									"网络异常访问失败！");
							loadingDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						NetworkResponse response = error.networkResponse;
						if (response != null) {
							LogUtils.logError("Volley", "Error. HTTP Status Code:"
									+ response.statusCode);
						}
						if (error instanceof TimeoutError) {
							LogUtils.logError("Volley", "TimeoutError");
							ToastDialog.show3(context, "提示",
									"网络超时，请检查网络设置");
						} else if (error instanceof NoConnectionError) {
							LogUtils.logError("Volley", "NoConnectionError");
							ToastDialog.show3(context, "提示",
									"网络未连接，请检查网络设置");
						} else if (error instanceof AuthFailureError) {
							LogUtils.logError("Volley", "AuthFailureError");
							ToastDialog.show3(context, "提示",
									"身份验证失败，请重新登录");
						} else if (error instanceof ServerError) {
							LogUtils.logError("Volley", "ServerError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof NetworkError) {
							LogUtils.logError("Volley", "NetworkError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof ParseError) {
							LogUtils.logError("Volley", "ParseError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						}
						loadingDialog.dismiss();
					}
				}) {
			protected HashMap<String, String> buildParams() {
				HashMap<String, String> params = new HashMap<String, String>();
				if (!hasBankAccount) {
					params.put("account_type", accountType);
					params.put("bank_id", bankId);
					params.put("name", holderName);
					params.put("number", cardNumber);
					params.put("province", province);
					params.put("city", city);
					params.put("captcha", captcha + "");
					params.put("pay_password", payPassword);
				}
				params.put("enable", enableFlag);
				params.put("mobile", bankMobile);
				params.put("identification_type", identificationTypeDefault);
				params.put("identification_number", idNumber);
				// The bank SMS code obtained through submitVerification.
				params.put("captcha_bank", bankCaptcha);

				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", token);
				return headers;
			}

			@Override
			protected Map getParams() {
				return buildParams();
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	/**
	 * 删除银行卡
	 */
	private void deleteBankCard() {
		loadingDialog.show();
		requestQueue = MyApplication.getInstance().getRequestQueue();
		// Sends a DELETE to the bankAccountDelete path with the card id appended. bankBean is
		// non-null here because this is reached only while hasBankAccount is true.
		request = new StringRequest(Request.Method.DELETE,
				serverUrl + ApiUrls.bankAccountDelete + bankBean.getId(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code = jsonObject.getInt("code");
							String msg = jsonObject.getString("msg");
							if (code == 200) {
								ToastDialog.show3(context, "提示", msg);
								// The dialog is closed before the refresh below, which shows it
								// again while the card is reloaded.
								loadingDialog.dismiss();
								// Clearing bankBean makes showBankInfo take its empty branch when
								// loadBankInfo refreshes below. hasBankAccount is cleared with it,
								// since the card no longer exists.
								bankBean = null;
								hasBankAccount = false;
								// Re-enables editing of the form that showBankInfo locked for the
								// bound card.
								fatherLayout.setChildClickable(true);

								// 恢复开通快捷支付选项和保存按钮
								openPaymentCheck.setVisibility(View.VISIBLE);
								openPaymentText.setVisibility(View.GONE);
								saveButton.setVisibility(View.VISIBLE);
								// Reloads from the server. With no card, hasBankAccount stays
								// false and showBankInfo clears the inputs.
								loadBankInfo();
							} else {
								ToastDialog.show3(context, "提示", msg);
								loadingDialog.dismiss();
							}
						} catch (Exception e) {
							ToastDialog.show3(context, "提示",
									"网络异常访问失败！");
							loadingDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						NetworkResponse response = error.networkResponse;
						if (response != null) {
							LogUtils.logError("Volley", "Error. HTTP Status Code:"
									+ response.statusCode);
						}
						if (error instanceof TimeoutError) {
							LogUtils.logError("Volley", "TimeoutError");
							ToastDialog.show3(context, "提示",
									"网络超时，请检查网络设置");
						} else if (error instanceof NoConnectionError) {
							LogUtils.logError("Volley", "NoConnectionError");
							ToastDialog.show3(context, "提示",
									"网络未连接，请检查网络设置");
						} else if (error instanceof AuthFailureError) {
							LogUtils.logError("Volley", "AuthFailureError");
							ToastDialog.show3(context, "提示",
									"身份验证失败，请重新登录");
						} else if (error instanceof ServerError) {
							LogUtils.logError("Volley", "ServerError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof NetworkError) {
							LogUtils.logError("Volley", "NetworkError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						} else if (error instanceof ParseError) {
							LogUtils.logError("Volley", "ParseError");
							ToastDialog.show3(context, "提示",
									"网络异常访问失败");
						}
						loadingDialog.dismiss();
					}
				}) {
			protected HashMap<String, String> buildParams() {
				HashMap<String, String> params = new HashMap<String, String>();
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", token);
				return headers;
			}

			@Override
			protected Map getParams() {
				return buildParams();
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result, for example when the picker is left without a choice, keeps the previous
		// area.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case 1:
			// 省市选择
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			// The same province + city join as in loadBankInfo, so the display is identical either
			// way.
			openingAreaText.setText(province + city);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 确认保存银行卡信息的dialog
	 */
	@SuppressWarnings("unused")
	class SaveConfirmDialog extends Dialog {
		/**
		 * Shadows the activity's context field, but holds the same activity, since it is
		 * constructed with that context.
		 */
		Context context;
		private TextView confirmText, cancelText, messageText;

		public SaveConfirmDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reuses the dialog_logout layout and replaces its message text with the save
			// question.
			setContentView(R.layout.dialog_logout);
			cancelText = (TextView) findViewById(R.id.cancel);
			confirmText = (TextView) findViewById(R.id.confirm);
			messageText = (TextView) findViewById(R.id.text);
			messageText.setText("确定保存银行卡信息？");

			cancelText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			confirmText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// submitBankCard shows the activity's own loading dialog, so this dialog can
					// close immediately afterwards.
					submitBankCard();
					dismiss();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_owner_bank_card);
		// Must be assigned before initViews, whose LoadingDialog and listeners use it.
		context = this;

		// 读取用户信息
		userType = PrefsUtil.getString(this, "user", "user_type");
		token = PrefsUtil.getString(this, "user", "token");
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
		mobile = PrefsUtil.getString(this, "user", "user_mobile");

		// 60000 ms total with a 1000 ms tick, giving one countdown update per second.
		codeTimer = new SmsCodeTimer(60 * 1000, 1000);

		initViews();
		// Runs last so that the views the response fills in already exist.
		loadBankInfo();

	}

	@Override
	public void skip() {
		// skipType 1 opens the pay-password update screen and leaves this activity open. Otherwise
		// this activity returns RESULT_OK with the extra isAdd "1" to its caller and finishes.
		if (skipType == 1) {
			startActivity(new Intent(context, OwnerUpdatePayPwdActivity.class));

		} else {
			Intent intent = new Intent(context, WithdrawDepositActivity.class);
			intent.putExtra("isAdd", "1");
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from touching the captcha button after the activity
		// is gone.
		codeTimer.cancel();
		super.onDestroy();
	}
}
