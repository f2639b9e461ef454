package com.minenia.global.lib.utils;

import com.minenia.global.lib.log.DebugLog;

/**
 * Providing methods for convert string to other different type class.
 */
public class StringParse {

	public static boolean getBoolean(String data, boolean defValue) {
		try {
			// Boolean.parseBoolean does not throw. Any text other than "true", in any case, gives
			// false, not defValue.
			return data == null ? defValue : Boolean.parseBoolean(data);
		} catch (Exception e) {
			DebugLog.e(e);
			return defValue;
		}
	}

	public static int getInt(String data, int defValue) {
		try {
			// Non-numeric or out-of-range text goes to the catch. For example, "12a" returns
			// defValue.
			return data == null ? defValue : Integer.parseInt(data);
		} catch (Exception e) {
			DebugLog.e(e);
			return defValue;
		}
	}

	public static long getLong(String data, long defValue) {
		try {
			return data == null ? defValue : Long.parseLong(data);
		} catch (Exception e) {
			DebugLog.e(e);
			return defValue;
		}
	}

	public static float getFloat(String data, float defValue) {
		try {
			return data == null ? defValue : Float.parseFloat(data);
		} catch (Exception e) {
			DebugLog.e(e);
			return defValue;
		}
	}
}
