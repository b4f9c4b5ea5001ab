package com.valberen.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across runs, all in one preferences file (the app's "AppetizePrefs", which CartInfo
 * also uses), so every caller sees the same values whatever context it passes.
 */
public class SharedPreferencesUtil {

	private static final String PREFS_NAME = "AppetizePrefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes the key, so later reads return their default. False when the write
	 * failed.
	 */
	public static boolean putSharedPreferencesString(Context context, String key, String value) {
		if (value == null) {
			return prefs(context).edit().remove(key).commit();
		} else {
			return prefs(context).edit().putString(key, value).commit();
		}
	}

	public static String getSharedPreferencesString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putSharedPreferencesLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static long getSharedPreferencesLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void putSharedPreferencesInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static int getSharedPreferencesInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
