/*
 * Displays the activity_cancal_waybill layout when created; the screen has no other logic or
 * state.
 */
package com.allelor.ui;

import android.app.Activity;
import android.os.Bundle;

import com.allelor.R;

public class CancalWaybillActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancal_waybill);
	}
}
