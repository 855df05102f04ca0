package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Constants;
import com.caldaza.utils.Utils;

/**
 * Fetches the user info for the stored access token. The logging-in indicator it shows stays
 * after a success, until the hello or the account dialog closes it.
 */
public class GetInfoAfterAuthenTask extends AsyncTask<Void, Void, UserInfo> {
	public interface Listener {
		void onSuccess(UserInfo result);

		void onFailure(Throwable t);
	}

	private final Listener listener;
	private final String accessToken;
	private Throwable error;

	public GetInfoAfterAuthenTask(Listener listener) {
		this.listener = listener;
		this.accessToken = GameConfigManager.getInstance().getAccessToken();
	}

	@Override
	protected void onPreExecute() {
		Utils.showLoading(CaldaZaSDK.activity, R.string.logging_in);
	}

	@Override
	protected UserInfo doInBackground(Void... params) {
		try {
			return new UserInfo(Utils.callApi(Constants.URL_USER_INFO, "access_token",
					accessToken));
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(UserInfo result) {
		if (error != null) {
			Utils.hideLoading();
			listener.onFailure(error);
		} else {
			listener.onSuccess(result);
		}
	}
}
