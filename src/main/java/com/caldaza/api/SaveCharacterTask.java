/*
 * Sends the chosen area and role to the save-character endpoint as name/value pairs. Failures are
 * logged, not reported.
 */
package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;
import com.caldaza.utils.Utils;

/**
 * Tells the server which area and role the user plays, with the user's access token.
 */
public class SaveCharacterTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = SaveCharacterTask.class.getSimpleName();
	private final String[] fields;

	public SaveCharacterTask(String areaId, String areaName, String roleId, String roleName) {
		// Names and values alternate: even indexes hold field names and odd ones their values. The
		// token is read here at construction, so a logout after that does not change what is sent.
		fields = new String[] { "access_token",
				GameConfigManager.getInstance().getAccessToken(), "area_id", areaId,
				"area_name", areaName, "role_id", roleId, "role_name", roleName };
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Utils.callApi(Constants.URL_SAVE_CHARACTER, fields);
		} catch (Exception e) {
			Log.w(TAG, "save character: " + e);
		}
		return null;
	}
}
