/*
 * A singleton, created on the first getInstance call, that owns one CallbackManager and passes
 * activity results to it.
 */
package com.caldaza.component;

import android.content.Intent;

import com.facebook.CallbackManager;

/**
 * Hands the results of Facebook's sign-in screens to Facebook's SDK.
 */
public class FacebookManager {
	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	private static FacebookManager INSTANCE;
	private final CallbackManager callbackManager = new CallbackManager();

	public static FacebookManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FacebookManager();
		}
		return INSTANCE;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
