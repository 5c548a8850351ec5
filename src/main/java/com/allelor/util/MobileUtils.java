package com.allelor.util;

public class MobileUtils {

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isMobileNumber(String mobile) {
		return mobile.matches("1\\d{10}");
	}
}
