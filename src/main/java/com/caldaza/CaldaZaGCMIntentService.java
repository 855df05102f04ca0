package com.caldaza;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

import java.util.ArrayList;

/**
 * Takes the pushes that the host's push service delivers while it is registered. A push whose
 * menu_id extra is a number stores that id for Utils.getNtfs (so notifications are unread) and
 * sends the gcm broadcast, which badges the float button.
 */
public class CaldaZaGCMIntentService extends IntentService {

	public CaldaZaGCMIntentService() {
		super(CaldaZaGCMIntentService.class.getSimpleName());
	}

	public static void register(Activity activity) {
		setEnabled(activity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void destroy(Activity activity) {
		setEnabled(activity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private static void setEnabled(Activity activity, int state) {
		activity.getPackageManager().setComponentEnabledSetting(
				new ComponentName(activity, CaldaZaGCMIntentService.class), state,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int menuId;
		try {
			menuId = Integer.parseInt(intent.getStringExtra("menu_id"));
		} catch (NumberFormatException e) {
			return;
		}
		ArrayList<Integer> ntfs = Utils.getNtfs(this);
		if (!ntfs.contains(menuId)) {
			ntfs.add(menuId);
			Preference.putString(this, Utils.KEY_NTFS, TextUtils.join(",", ntfs));
		}
		Intent i = new Intent("com.caldaza.broadcast");
		i.putExtra("category", "gcm");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
