/*
 * Returns the telephony device identifier; the system requires the phone-state permission for
 * getDeviceId.
 */
package com.allelor.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {

	/**
	 * 获取设备的id
	 * @param context
	 * @return
	 */
	public static String getDeviceId2(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		return tm.getDeviceId();
	}

}
