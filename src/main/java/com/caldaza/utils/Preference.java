/*
 * Wraps Android SharedPreferences so SDK code reads and writes values by key in one private
 * preferences file, passing a Context on each call. Every write goes through commit, which stores
 * the change synchronously on the calling thread before the method returns, so a read right after
 * it sees the new value.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values that outlive the game activity, kept in one preferences file.
 */
public class Preference {
	/**
	 * Every helper opens the same file by the fixed name "caldaza", so values written through any
	 * of them can be read through the others.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("caldaza", Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}
}
