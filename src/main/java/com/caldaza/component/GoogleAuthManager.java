/*
 * A singleton, created on the first getInstance call, that passes activity results straight to
 * GoogleSignIn.
 */
package com.caldaza.component;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * Hands the result of Google's sign-in screen to Google's sign-in.
 */
public class GoogleAuthManager {
	private static GoogleAuthManager INSTANCE;

	public static GoogleAuthManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GoogleAuthManager();
		}
		return INSTANCE;
	}

	/**
	 * Holds no state; every result is passed on unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GoogleSignIn.onActivityResult(requestCode, resultCode, data);
	}
}
