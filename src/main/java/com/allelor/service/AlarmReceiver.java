package com.allelor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm SubmitAddressService sets after each upload; starts the service again, so
 * the next location upload runs and schedules the one after it.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SubmitAddressService.class));
    }
}
