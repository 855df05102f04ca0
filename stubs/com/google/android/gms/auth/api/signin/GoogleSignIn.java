package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google's sign-in: it logs the sign-in screen result it is handed.
 */
public class GoogleSignIn {
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("GoogleSignIn", "sign-in result: request " + requestCode + ", result " + resultCode);
	}
}
