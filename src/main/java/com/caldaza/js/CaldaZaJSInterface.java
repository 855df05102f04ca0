package com.caldaza.js;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.caldaza.component.GameConfigManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one way the SDK's pages speak to it: window.CaldaZa.postMessage(json) sends the
 * com.caldaza.broadcast whose extras are the message's fields (category among them), booleans as
 * booleans and the rest as strings. A login message's access_token is stored before it goes out.
 */
public class CaldaZaJSInterface {
	private static final String TAG = CaldaZaJSInterface.class.getSimpleName();
	public static final String NAME = "CaldaZa";
	private final Context context;

	public CaldaZaJSInterface(Context context) {
		this.context = context.getApplicationContext();
	}

	@JavascriptInterface
	public void postMessage(String message) {
		Log.d(TAG, "postMessage:" + message);
		try {
			JSONObject json = new JSONObject(message);
			Intent i = new Intent("com.caldaza.broadcast");
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				if (value instanceof Boolean) {
					i.putExtra(key, (Boolean) value);
				} else {
					i.putExtra(key, String.valueOf(value));
				}
			}
			if ("login".equalsIgnoreCase(json.optString("category"))) {
				GameConfigManager.getInstance().setAccessToken(json.getString("access_token"));
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		} catch (JSONException e) {
			Log.e(TAG, "postMessage: " + e);
		}
	}
}
