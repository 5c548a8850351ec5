/*
 * Lets the user choose which backend server the app talks to, and saves that choice in the
 * "ServerAddress" preference group. Creating the screen reads the saved URL, type and input flag,
 * checks the matching radio button and sets serverUrl. Three preset types each have a fixed URL,
 * and "input" shows a text field instead. The radio listener keeps serverUrl and serviceType in
 * step as the user taps. Confirm checks the input, writes every field back, returns to
 * LoginActivity, stops JPush if it is running, and confirms the save.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.allelor.R;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.util.HashMap;
import java.util.Map;

public class AlterServerActivity extends Activity {

	private RadioButton prodRadio,testRadio,devRadio,inputRadio;
	private Button confirmButton;
	private RadioGroup serviceRadioGroup;
	private LinearLayout addressLayout;
	private EditText addressEditText;
	private String serverUrl;
	private String savedServerUrl;
	/**
	 * Only serviceInput gets an initial empty string; serviceType is set from preferences in
	 * onCreate before any switch reads it.
	 */
	private String serviceType,serviceInput = "";
	private Map<String, Object> params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_server);
		params = new HashMap<>();
		addressLayout = (LinearLayout)findViewById(R.id.ly_server_address);
		addressEditText = (EditText)findViewById(R.id.et_server_address);
		inputRadio = (RadioButton)findViewById(R.id.radio_input);
		savedServerUrl = PrefsUtil.getValue(this, "ServerAddress", "server_url");
		serviceType = PrefsUtil.getValue(this,"ServerAddress","service_type");
		serviceInput = PrefsUtil.getValue(this,"ServerAddress","service_input");
		// serverUrl starts as the saved value, so the "input" case keeps it while the preset cases
		// overwrite it.
		serverUrl = savedServerUrl;
		devRadio = (RadioButton)findViewById(R.id.radio_dev);
		prodRadio = (RadioButton)findViewById(R.id.radio_prod);
		testRadio = (RadioButton)findViewById(R.id.radio_test);
		// The field is prefilled with the saved URL whatever the type, so switching to input shows
		// the last address.
		addressEditText.setText(savedServerUrl);

		// A saved type matching none of the four cases leaves no radio checked and serverUrl at
		// the saved value.
		switch (serviceType) {
			case "dev":
				devRadio.setChecked(true);
				serverUrl = "https://dev.freightapp.example";
				break;
			case "test":
				testRadio.setChecked(true);
				serverUrl = "https://test.freightapp.example";
				break;
			case "prod":
				prodRadio.setChecked(true);
				serverUrl = "https://www.freightapp.example";
				break;
			case "input":
				inputRadio.setChecked(true);
				addressLayout.setVisibility(View.VISIBLE);
				break;
		}

		serviceRadioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		confirmButton = (Button)findViewById(R.id.confirm2);
		serviceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId){
					case R.id.radio_prod:
						serverUrl = "https://www.freightapp.example";
						serviceType = "prod";
						addressLayout.setVisibility(View.GONE);
						break;
					case R.id.radio_test:
						serverUrl = "https://test.freightapp.example";
						serviceType = "test";
						addressLayout.setVisibility(View.GONE);
						break;
					case R.id.radio_dev:
						serverUrl = "https://dev.freightapp.example";
						serviceType = "dev";
						addressLayout.setVisibility(View.GONE);
						break;
					// Choosing input does not touch serverUrl; the address is read from the text
					// field only when Confirm is pressed.
					case R.id.radio_input:
						addressLayout.setVisibility(View.VISIBLE);
						serviceType = "input";
						break;
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With input chosen, an empty field shows a message and returns before anything is
				// saved. Otherwise the typed text replaces serverUrl and serviceInput is set to
				// "dev".
				if(serviceType.equals("input")){
					if(addressEditText.getText().toString().equals("")){
						ToastDialog.show3(AlterServerActivity.this,"提示","服务器地址或名称为空");
						return;
					}else{
						serverUrl = addressEditText.getText().toString();
						serviceInput = "dev";
					}
				}
				params.put("isAlter","修改");
				params.put("server_url",serverUrl);
				// address_name is always saved as an empty string.
				params.put("address_name","");
				params.put("service_type",serviceType);
				params.put("service_input",serviceInput);
				PrefsUtil.saveParams(AlterServerActivity.this, "ServerAddress", params);
				// CLEAR_TOP finishes every activity above an existing LoginActivity in the back
				// stack, so the user logs in again against the new server.
				startActivity(new Intent(AlterServerActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				//停止极光推送
				if (!JPushInterface.isPushStopped(AlterServerActivity.this)) {
					JPushInterface.stopPush(AlterServerActivity.this);
				}
				LogUtils.logInfo("AlterServerActivity", "server_url=" + serverUrl);
				ToastDialog.show3(AlterServerActivity.this,"提示","保存成功");
			}
		});
	}
}
