package com.allelor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Reads and writes text values in a named SharedPreferences file. Every value is kept as a String,
 * so numbers and booleans are parsed by the reader.
 */
public class PrefsUtil {

	/**
	 * Returns "" when the key is absent, never null.
	 */
	public static String getString(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Merges the given entries into the file and leaves the other keys as they were. A null
	 * value is stored as "".
	 */
	public static void saveMap(Context context, String file, Map<String, ?> values) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
		}
		editor.apply();
	}

	public static void clear(Context context, String file) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().apply();
	}

	// Other names for the same reader and writer.
	public static String getValue(Context context, String file, String key) { return getString(context, file, key); }
	public static String getPref(Context context, String file, String key) { return getString(context, file, key); }
	public static String get(Context context, String file, String key) { return getString(context, file, key); }
	public static String read(Context context, String file, String key) { return getString(context, file, key); }
	public static void putAll(Context context, String file, Map<String, ?> values) { saveMap(context, file, values); }
	public static void save(Context context, String file, Map<String, ?> values) { saveMap(context, file, values); }
	public static void saveParams(Context context, String file, Map<String, ?> values) { saveMap(context, file, values); }
	public static void saveData(Context context, String file, Map<String, ?> values) { saveMap(context, file, values); }
	public static void saveAll(Context context, String file, Map<String, ?> values) { saveMap(context, file, values); }
	public static void putValues(Context context, String file, Map<String, ?> values) { saveMap(context, file, values); }
	public static void saveValues(Context context, String file, Map<String, ?> values) { saveMap(context, file, values); }
}
