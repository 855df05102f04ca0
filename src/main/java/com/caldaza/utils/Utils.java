/*
 * Helpers shared by the SDK: whether the dashboard is on, a dialog-themed context, a single
 * app-wide loading dialog, the list of pushed notification ids kept in preferences, and a blocking
 * form POST that returns the server's JSON. The loading dialog lives in a static field, so
 * showLoading replaces any dialog still open and hideLoading dismisses whichever one is current.
 * callApi must run off the main thread, since it waits on the network.
 */
package com.caldaza.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/** Comma-separated menu ids of pushed notifications, written by the push service. */
	public static final String KEY_NTFS = "shared_pref_ntfs";

	/**
	 * Holds the one loading dialog on screen, or null when none is shown.
	 */
	private static ProgressDialog loading;

	/**
	 * False until the game config has arrived.
	 */
	public static boolean isDashboardEnabled(Context context) {
		Game game = GameConfigManager.getInstance().getGameConfig();
		return game != null && game.isDashboardEnabled();
	}

	public static ContextThemeWrapper getContextThemeWrapper(Context context) {
		return new ContextThemeWrapper(context,
				android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}

	public static void showLoading(Context context, int messageId) {
		// Dismisses the previous dialog first, so it is not left on screen after its reference is
		// overwritten.
		hideLoading();
		// The dialog is indeterminate and cannot be cancelled, so the back key does not close it;
		// only hideLoading does.
		loading = ProgressDialog.show(context, null, Res.string(context, messageId),
				true, false);
	}

	public static void hideLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}

	/**
	 * The menu ids of pushed notifications, in the order they arrived.
	 */
	public static ArrayList<Integer> getNtfs(Context context) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		String stored = Preference.getString(context, KEY_NTFS, "");
		// TextUtils.split returns an empty array for an empty string, so a missing value gives an
		// empty list; "2,4,3" gives [2, 4, 3]. A part that is not a number throws
		// NumberFormatException.
		for (String id : TextUtils.split(stored, ",")) {
			ids.add(Integer.parseInt(id));
		}
		return ids;
	}

	public static boolean hasNtf(Context context) {
		return !getNtfs(context).isEmpty();
	}

	/**
	 * Posts the form fields (name, value, name, value...) to a call of the SDK's server and returns
	 * its JSON answer; any status but 200 is thrown with the server's error.
	 */
	public static JSONObject callApi(String url, String... fields) throws IOException,
			JSONException {
		StringBuilder form = new StringBuilder();
		// Fields are read in name-value pairs, so the array needs an even length.
		for (int i = 0; i < fields.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Names are sent as given, while values are URL-encoded as UTF-8 and null becomes
			// empty; ("a", "x y") becomes "a=x+y".
			form.append(fields[i]).append('=').append(
					URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// For a non-200 status the body comes from the error stream, which can be null; the
			// loop below then reads nothing.
			InputStream in = status == 200 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			// The body has to be JSON even on an error, since an empty or non-JSON body throws
			// JSONException here before the status is checked.
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			if (status != 200) {
				// A 403 answer with {"error":"bad"} is thrown as "403: bad".
				throw new IOException(status + ": " + json.optString("error"));
			}
			return json;
		} finally {
			// Runs on every exit, including thrown exceptions, so the connection is always
			// released.
			connection.disconnect();
		}
	}
}
