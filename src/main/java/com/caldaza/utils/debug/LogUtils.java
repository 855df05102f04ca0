/*
 * Writes a debug-level message to the Android log under the given tag.
 */
package com.caldaza.utils.debug;

import android.content.Context;
import android.util.Log;

public class LogUtils {
	public static void log(Context context, String tag, String msg) {
		Log.d(tag, msg);
	}
}
