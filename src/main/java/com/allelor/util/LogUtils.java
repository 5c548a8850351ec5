/*
 * Thin static wrappers that pass a tag and message to Android's Log at debug, info and error
 * levels.
 */
package com.allelor.util;

/**
 * Log包装
 */
public  class LogUtils {
	
 	 public static void logDebug(String tag,String msg){
		 android.util.Log.d(tag, msg);
	 }
	 public static void logInfo(String tag,String msg){
		 android.util.Log.i(tag, msg);
	 }
	 public static void logError(String tag,String msg){
		 android.util.Log.e(tag, msg);
	 }
}
