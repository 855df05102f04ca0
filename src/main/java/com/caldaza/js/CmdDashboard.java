package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.caldaza.CaldaZaSDK;

/**
 * The menu commands that leave the game for a page: each opens the address in its data. When the
 * user returns (request 20002), the SDK's popup queue goes on; with an empty queue, the float
 * button comes back at the game's resume.
 */
public class CmdDashboard {
	public static final int REQUEST_OPEN_PAGE = 20002;
	private static CmdDashboard INSTANCE;

	public static CmdDashboard getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CmdDashboard();
		}
		return INSTANCE;
	}

	public void mobOpenFBFanpage(Activity activity, String data) {
		open(activity, data);
	}

	public void mobOpenFBGroup(Activity activity, String data) {
		open(activity, data);
	}

	public void mobOpenBrowser(Activity activity, String data) {
		open(activity, data);
	}

	private void open(Activity activity, String address) {
		activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(address)),
				REQUEST_OPEN_PAGE);
	}

	public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
		CaldaZaSDK.getInstance().callShowPopup();
	}
}
