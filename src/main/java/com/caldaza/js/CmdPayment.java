package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reports a purchase that comes back to the game (request 10001) as the payment broadcast: on
 * RESULT_OK status true with the order extras it returned, else status false with a message.
 */
public class CmdPayment {
	private static CmdPayment INSTANCE;

	public static CmdPayment getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CmdPayment();
		}
		return INSTANCE;
	}

	public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Intent i = new Intent("com.caldaza.broadcast");
		if (resultCode == Activity.RESULT_OK && data != null) {
			i.putExtras(data);
			i.putExtra("status", true);
		} else {
			i.putExtra("status", false);
			i.putExtra("message", "Payment not completed (result " + resultCode + ")");
		}
		i.putExtra("category", "payment");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
	}
}
