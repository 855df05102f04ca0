/*
 * Logs out locally on the main thread before any network work, then sends the logout call in the
 * background with the token captured beforehand.
 */
package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;
import com.caldaza.utils.Utils;

/**
 * Logs the user out here at once, then tells the server to end the token.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = LogoutTask.class.getSimpleName();
	private String accessToken;

	@Override
	protected void onPreExecute() {
		// Captured before the clear below; once setAccessToken(null) removes the preference,
		// getAccessToken no longer returns it.
		accessToken = GameConfigManager.getInstance().getAccessToken();
		GameConfigManager.getInstance().setAccessToken(null);
		GameConfigManager.getInstance().setUserInfo(null);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Utils.callApi(Constants.URL_LOGOUT, "access_token", accessToken);
		} catch (Exception e) {
			// A failed call is only logged; the local logout has already happened.
			Log.w(TAG, "logout: " + e);
		}
		return null;
	}
}
