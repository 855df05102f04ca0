/*
 * Fetches the game config on a background thread and hands the result, or the exception, to the
 * listener on the main thread.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;
import com.caldaza.utils.Constants;
import com.caldaza.utils.Utils;

/**
 * Fetches the game config for the app key given to init.
 */
public class GetInfoBeforeAuthenTask extends AsyncTask<Void, Void, Game> {
	public interface Listener {
		void onSuccess(Game result);

		void onFailure(Throwable t);
	}

	private final Listener listener;
	/**
	 * Set by doInBackground on any exception; onPostExecute checks this, not a null result, to
	 * choose the callback.
	 */
	private Throwable error;

	public GetInfoBeforeAuthenTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Game doInBackground(Void... params) {
		try {
			// The app key is read when the task runs, not when it is built.
			return new Game(Utils.callApi(Constants.URL_GAME_INFO, "app_key",
					GameConfigManager.getInstance().getAppKey()));
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Game result) {
		if (error != null) {
			listener.onFailure(error);
		} else {
			listener.onSuccess(result);
		}
	}
}
