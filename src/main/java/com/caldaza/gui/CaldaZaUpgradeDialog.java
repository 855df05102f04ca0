/*
 * A dialog without a title over the given activity. Each button dismisses the dialog before doing
 * anything else. Upgrade-info then broadcasts its category and opens CaldaZaActivity on a single
 * account page.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.caldaza.R;
import com.caldaza.utils.Constants;

/**
 * Asks the user to complete the account. Cancel dismisses it, then calls the cancel listener;
 * upgrade-info dismisses it, sends the CaldaZaUpgradeDialog.btnUpgradeInfo broadcast and opens
 * the account page.
 */
public class CaldaZaUpgradeDialog extends Dialog {
	private View.OnClickListener onCancelClickListener;

	public CaldaZaUpgradeDialog(final Activity activity) {
		super(activity);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_upgrade);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The listener is optional; with none set, cancel only dismisses.
				if (onCancelClickListener != null) {
					onCancelClickListener.onClick(v);
				}
			}
		});
		findViewById(R.id.btn_upgrade_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent("com.caldaza.broadcast");
				i.putExtra("category", "CaldaZaUpgradeDialog.btnUpgradeInfo");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(i);

				Intent intent = new Intent(activity, CaldaZaActivity.class);
				// The same one-item array shape that CaldaZaActivity parses, single-quoted like
				// its dashboard fallback.
				intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'"
						+ Constants.URL_ACCOUNT + "'}]");
				// With both flags false, the header bar stays visible and the side menu is hidden;
				// that menu would hold only this one item anyway.
				intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
				intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
				activity.startActivity(intent);
			}
		});
	}

	public void setOnCancelClickListener(View.OnClickListener listener) {
		onCancelClickListener = listener;
	}
}
