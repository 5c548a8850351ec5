/*
 * Static helpers that turn raw server values into display strings: timestamps, fixed-decimal
 * numbers, and masked phone, card and name strings.
 */
package com.allelor.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {
	/**
	 * Takes seconds since the epoch, widened to long before multiplying by 1000 so large values do
	 * not overflow int. It uses the device's default time zone and returns null if formatting
	 * throws.
	 */
	public static String formatTimestamp(int timestamp) {
		String formatDate = null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			formatDate = sdf.format(new Date(((long)timestamp) * 1000));
		}
		catch(Exception ex) {
		}
		return formatDate;
	}
	public static String formatTwoDecimals(String str) {
		// Throws NumberFormatException on non-numeric input; "3.456" gives "3.46".
		return new DecimalFormat("######0.00").format(Double.parseDouble(str));
	}
	public static String formatOneDecimal(String str) {
		return new DecimalFormat("######0.0").format(Double.parseDouble(str));
	}
	public static String maskPhone(String str){
		// Needs at least 7 characters: it keeps the first 3 and everything from index 7, so
		// "12345678901" becomes "123****8901".
		String result = str.substring(0, 3) + "****" + str.substring(7, str.length());
		return result;
	}

	public static String maskAllButLast(String str){
		String result = "";
		// Writes one asterisk per character except the last, so "abc" becomes "**c"; an empty
		// string throws.
		for(int i = 0; i <str.length()-1;i++){
			result = result + "*";
		}
		result += str.substring(str.length()-1, str.length());
		return result;
	}

	public static String maskBankCard(String str){
		// Needs at least 4 characters and always shows three fixed masked groups, whatever the
		// real length.
		String result = "**** **** **** " + str.substring(str.length() - 4, str.length());
		return result;
	}

	public static String lastFourDigits(String str){
		String result = str.substring(str.length() - 4,str.length());
		return result;
	}

	/**
	 * 将传递过来的费用数据除以1000后格式化为两位小数，最小为0.01
	 * @param str 费用数据，为空字符串时返回空字符串
     * @return 格式化后的费用
     */
	public static String formatFee(String str){
		if (str.equals("")) {
			return "";
		}
		DecimalFormat df = new DecimalFormat(
				"######0.00");
		// The value is divided by 1000 and raised to at least 0.01, so "12340" gives "12.34",
		// while "5" and any negative input give "0.01".
		double doubleFee = Double.parseDouble(str)/1000;
		if (doubleFee < 0.01){
			doubleFee = 0.01;
		}
		String fee = df.format(doubleFee);
		return fee;
	}
}
