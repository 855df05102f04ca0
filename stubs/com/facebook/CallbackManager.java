package com.facebook;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Facebook's sign-in SDK: it logs the sign-in screen results it is handed.
 */
public class CallbackManager {
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Facebook", "sign-in result: request " + requestCode + ", result " + resultCode);
		return true;
	}
}
