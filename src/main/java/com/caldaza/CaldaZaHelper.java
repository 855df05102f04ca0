package com.caldaza;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldaza.component.GameConfigManager;
import com.caldaza.model.MobMenu;
import com.caldaza.model.MobMenuItem;
import com.caldaza.utils.Preference;

/**
 * The float button over the game activity's content, hidden until shown, and its menu of the
 * game config's items. Its dismiss control hides it and stores the time that CaldaZaSDK's 24 h
 * rule reads.
 */
public class CaldaZaHelper {
	private static View floatView;
	private static ViewGroup menuView;

	/**
	 * (Re)creates the button and its menu, hidden, over the content of the activity given to init.
	 */
	public static void initFloatButton() {
		final Activity activity = CaldaZaSDK.activity;
		if (activity == null) {
			return;
		}
		for (View old : new View[] { floatView, menuView }) {
			if (old != null && old.getParent() != null) {
				((ViewGroup) old.getParent()).removeView(old);
			}
		}
		ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
		LayoutInflater inflater = LayoutInflater.from(activity);
		floatView = inflater.inflate(R.layout.float_area, rootView, false);
		menuView = (ViewGroup) inflater.inflate(R.layout.float_menu, rootView, false);
		floatView.setVisibility(View.GONE);
		menuView.setVisibility(View.GONE);
		rootView.addView(floatView);
		rootView.addView(menuView);

		floatView.findViewById(R.id.img_float).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
		floatView.findViewById(R.id.txt_dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFloatButton();
				Preference.putLong(activity, "shared_pref_float_button_dismiss_time",
						System.currentTimeMillis());
			}
		});
		updateFloatButtonMenu();
	}

	private static void ensureFloatButton() {
		if (floatView == null || floatView.getContext() != CaldaZaSDK.activity) {
			initFloatButton();
		}
	}

	public static void showFloatButton() {
		ensureFloatButton();
		if (floatView != null) {
			floatView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the button, its menu and its badge; the next show badges it again while notifications
	 * are unread.
	 */
	public static void hideFloatButton() {
		if (floatView != null) {
			floatView.setVisibility(View.GONE);
			floatView.findViewById(R.id.img_float_ntf).setVisibility(View.GONE);
			menuView.setVisibility(View.GONE);
		}
	}

	public static void notifyFloatButton() {
		ensureFloatButton();
		if (floatView != null) {
			floatView.findViewById(R.id.img_float_ntf).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lists the game config's menu; tapping an item sends its command as onHandleIntent does.
	 */
	public static void updateFloatButtonMenu() {
		MobMenu menu = GameConfigManager.getInstance().getMobMenu();
		if (menuView == null) {
			return;
		}
		ViewGroup list = (ViewGroup) menuView.findViewById(R.id.float_menu);
		list.removeAllViews();
		for (final MobMenuItem item : menu.getMobMenuItems()) {
			TextView label = (TextView) LayoutInflater.from(list.getContext()).inflate(
					R.layout.float_menu_item, list, false);
			label.setText(item.getTitle());
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuView.setVisibility(View.GONE);
					Intent i = new Intent("com.caldaza.broadcast");
					i.putExtra("category", item.getCommand());
					i.putExtra("data", item.getParams());
					LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(i);
				}
			});
			list.addView(label);
		}
	}
}
