/*
 * Builds the SDK screen from intent extras. KEY_DATA is parsed into parallel lists of addresses
 * and titles. The first address loads into a JavaScript-enabled WebView whose pages can post
 * messages through CaldaZaJSInterface, and each side-menu position maps back to its address. Two
 * boolean extras turn off the side menu and the header bar's auto-hide; each defaults to true when
 * absent. A local receiver, registered in onCreate and removed in onDestroy, closes the screen,
 * and the static shouldReload flag lets other code ask for a reload on the next resume.
 */
package com.caldaza.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.js.CaldaZaJSInterface;
import com.caldaza.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's screen: a WebView on the first item of KEY_DATA (a JSON array of items with an
 * action address; without it, the dashboard page), a side menu of the items and a header bar.
 * It finishes on the dashboard_close broadcast.
 */
public class CaldaZaActivity extends Activity {
	private static final String TAG = CaldaZaActivity.class.getSimpleName();
	public static final String KEY_DATA = "data";
	public static final String KEY_ENABLE_AUTOHIDE_HEADER_BAR = "enable_autohide_header_bar";
	public static final String KEY_ENABLE_SIDE_MENU = "enable_side_menu";
	/**
	 * When auto-hide is on, the header bar hides this long after creation.
	 */
	private static final int HEADER_BAR_TIMEOUT = 3000;// milliseconds

	/**
	 * Set by the reload broadcast; the next resume reloads the page and clears it.
	 */
	public static boolean shouldReload = false;

	private WebView webView;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mob);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Pages see the bridge as window.CaldaZa; it is given this activity but keeps only the
		// application context.
		webView.addJavascriptInterface(new CaldaZaJSInterface(this), CaldaZaJSInterface.NAME);
		webView.setWebViewClient(new WebViewClient() {
			// Each finished page puts its own title into the header.
			@Override
			public void onPageFinished(WebView view, String url) {
				((TextView) findViewById(R.id.txt_title)).setText(view.getTitle());
			}
		});

		String data = getIntent().getStringExtra(KEY_DATA);
		if (data == null) {
			// The fallback uses single quotes, which org.json's JSONArray accepts.
			data = "[{'action':'" + Constants.URL_DASHBOARD + "'}]";
		}
		// actions and titles stay the same length and order, so a side-menu position indexes
		// actions directly.
		final ArrayList<String> actions = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		try {
			JSONArray items = new JSONArray(data);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				actions.add(item.getString("action"));
				// A missing title falls back to the address; for example, {'action':'a'} is listed
				// as "a".
				titles.add(item.optString("title", item.getString("action")));
			}
		} catch (JSONException e) {
			Log.e(TAG, "data: " + e);
		}
		if (!actions.isEmpty()) {
			webView.loadUrl(actions.get(0));
		}

		ListView sideMenu = (ListView) findViewById(R.id.left_drawer_lv);
		// Defaults to true, so only an explicit false, as CaldaZaUpgradeDialog sends, hides the
		// menu.
		if (getIntent().getBooleanExtra(KEY_ENABLE_SIDE_MENU, true)) {
			sideMenu.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, titles));
			sideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					webView.loadUrl(actions.get(position));
				}
			});
		} else {
			sideMenu.setVisibility(View.GONE);
		}

		final View headerBar = findViewById(R.id.layout_header);
		if (getIntent().getBooleanExtra(KEY_ENABLE_AUTOHIDE_HEADER_BAR, true)) {
			// Posted to the header view, so it runs on the main thread once HEADER_BAR_TIMEOUT has
			// passed.
			headerBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					headerBar.setVisibility(View.GONE);
				}
			}, HEADER_BAR_TIMEOUT);
		}
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is left to the SDK; this screen calls finish() itself only on the
				// dashboard_close broadcast.
				CaldaZaSDK.getInstance().close();
			}
		});

		// Listens on the SDK's single local action, so every category arrives here and the
		// receiver filters them.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver,
				new IntentFilter("com.caldaza.broadcast"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume, so a reload asked for while another screen covered this one
		// happens on return.
		if (shouldReload) {
			webView.reload();
			shouldReload = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; otherwise LocalBroadcastManager keeps holding
		// the receiver, and this activity with it, after destruction.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The match ignores case, and a missing category never matches, because
			// equalsIgnoreCase returns false for null.
			if ("dashboard_close".equalsIgnoreCase(intent.getStringExtra("category"))) {
				finish();
			}
		}
	};
}
