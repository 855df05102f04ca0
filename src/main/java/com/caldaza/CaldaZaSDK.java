/*
 * Connects a host game to CaldaZa account, dashboard and payment screens. init binds it to the
 * game's main activity and registers lifecycle, configuration and local-broadcast hooks. Later
 * calls open CaldaZaActivity by intent. Most traffic between parts goes through local broadcasts
 * on "com.caldaza.broadcast" with a "category" extra. Two receivers handle them: one is live only
 * while the main activity is resumed, the other from init until that activity is destroyed. After
 * a login succeeds, a queue of popups is shown one entry at a time, and most steps call showPopup
 * again when they end. init must run first, since most methods use the stored activity.
 */
package com.caldaza;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.caldaza.api.GetInfoAfterAuthenTask;
import com.caldaza.api.GetInfoBeforeAuthenTask;
import com.caldaza.api.LogoutTask;
import com.caldaza.api.SaveCharacterTask;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaUpgradeDialog;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdPayment;
import com.caldaza.model.Game;
import com.caldaza.model.MobMenuItem;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Constants;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;
import com.caldaza.utils.debug.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the popup queue, pending menu id and dialog; the static fields beside
 * them are shared across all calls.
 */
public class CaldaZaSDK {
	private static final String TAG = CaldaZaSDK.class.getSimpleName();
	/**
	 * Main game activity given to init. The lifecycle callbacks compare against it to decide which
	 * events drive the SDK, and it is the context for most dialogs, intents and preferences.
	 */
	public static Activity activity;
	/**
	 * Last activity of the app that was created, started, resumed or paused, of any class; used
	 * for runOnUiThread in showPopup and as the purchase-tracking context.
	 */
	public static Activity currentActivity;
	private static CaldaZaSDK INSTANCE;
	private CaldaZaListener mListener;
	/**
	 * Popup names consumed from index 0 by showPopup; rebuilt after each login and appended to by
	 * close.
	 */
	private ArrayList<String> queuePopups = new ArrayList<String>();

	/**
	 * Kept so that a new getGameInfoRemote can cancel the previous fetch first.
	 */
	private GetInfoBeforeAuthenTask mGetInfoBeforeAuthenTask;

	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	/**
	 * Set by init when any accelerometer exists; guards sensor registration on resume and pause.
	 */
	private boolean accelerometerPresent;

	private static final String POPUP_HELLO = "popup_hello";
	private static final String POPUP_ACCOUNT = "popup_account";
	private static final String POPUP_ADS = "popup_ads";
	private static final String POPUP_NTFS = "popup_ntfs";
	private static final String POPUP_FLOAT_BUTTON = "popup_float_button";
	/**
	 * Static so that hideHello animates the overlay most recently inflated by showHello.
	 */
	private static View helloView;

	/**
	 * While true, both showPopup and showHello return at once; hideHello clears it.
	 */
	private static boolean isShowingHello = false;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, compared against the time since the float button was
	 * dismissed.
	 */
	private static final long TIMEOUT_DISMISS_FLOAT_BUTTON = 24 * 60 * 60 * 1000;// 24h
	/**
	 * Gate checked by mMessageReceiver before showing the float button; login clears it and a
	 * processed POPUP_FLOAT_BUTTON entry sets it.
	 */
	private static boolean shouldShowFloatButton = false;
	/**
	 * Set by the upgrade dialog's info-button broadcast; the next resume of the main activity runs
	 * showPopup once and clears it.
	 */
	private static boolean shouldShowPopup = false;

	private static final int DEFAULT_HELLO_TIMEOUT = 3000;// milliseconds

	private CaldaZaSDK() {
	}

	/**
	 * Creates the instance on first call, with no locking; every later call returns that same
	 * object.
	 */
	public static CaldaZaSDK getInstance() {

		if (INSTANCE == null) {
			INSTANCE = new CaldaZaSDK();
		}
		return INSTANCE;
	}

	/**
	 * Must run before any other call. A no-op listener is installed only when none is set, so a
	 * listener given earlier through setCaldaZaListener is kept.
	 */
	public void init(Activity activity, String appkey) {
		Log.i(TAG, "CaldaZaSDK");
		CaldaZaSDK.activity = activity;

		if (mListener == null) {
			setCaldaZaListener(new CaldaZaListener() {

				@Override
				public void onPaySuccessful(String userId, String orderId,
						String orderProduct, String orderInfo,
						String orderTime, String platformPrice,
						String gamePrice, String state,String game_role_id,
						String game_area_id,String is_sandbox) {
					
				}

				@Override
				public void onLoginSuccessful(String accountID,
						String accessToken) {

				}

				@Override
				public void onError(int errorCode, String message) {

				}
			});
		}

		GameConfigManager.getInstance().setAppKey(appkey);

		// Removing before adding keeps a repeated init from registering these callbacks twice.
		activity.getApplication().unregisterActivityLifecycleCallbacks(
				mActivityLifecycleCallbacks);
		activity.getApplication().registerActivityLifecycleCallbacks(
				mActivityLifecycleCallbacks);
		activity.getApplication().unregisterComponentCallbacks(mComponentCallbacks);
		activity.getApplication().registerComponentCallbacks(mComponentCallbacks);

		// This receiver stays registered from init until the main activity is destroyed, unlike
		// mMessageReceiver, which is active only between resume and pause. Login and payment
		// results therefore still arrive while CaldaZaActivity is in front. As above, a repeated
		// init leaves a single registration, so each result is handled once.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(
				mGlobalMessageReceiver);
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(
				mGlobalMessageReceiver, new IntentFilter("com.caldaza.broadcast"));
		CookieSyncManager.createInstance(activity.getApplicationContext());
		
		// Only the first listed accelerometer is used, and its listener runs only while the main
		// activity is resumed.
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

	    if (sensorList.size() > 0) {
	    	accelerometerPresent = true;
	    	accelerometerSensor = sensorList.get(0);
	    } else {
	    	accelerometerPresent = false;
	    }
	    
		CaldaZaGCMIntentService.register(activity);
	}

	/**
	 * Reads an integer "menu-id" query parameter from the intent's URI into menuId. A missing URI,
	 * or a missing or non-numeric parameter (parseInt throws), sets menuId to -1. For example
	 * "?menu-id=7" stores 7, and if item 7 exists its command and params are broadcast at once.
	 */
	public void onHandleIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			try {
				int menuId = Integer.parseInt(uri
						.getQueryParameter("menu-id"));
				Log.d(TAG, "menu-id" + ":"+menuId);
				this.menuId = menuId;
				if(menuId >0){
					MobMenuItem item = GameConfigManager.getInstance()
							.getMobMenu().getMobMenuItemById(menuId);
					if (item != null) {
						Intent i = new Intent("com.caldaza.broadcast");
						i.putExtra("category", item.getCommand());
						i.putExtra("data", item.getParams());
	
						LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(i);
					}
				}

			} catch (Exception ex) {
				this.menuId = -1;
			}
		}else{
			this.menuId = -1;
		}
	}
	
	/**
	 * Valid only after init has stored activity.
	 */
	public static Context getApplicationContext() {
		
		return activity.getApplicationContext();
	}

	/**
	 * The request code alone picks the handler: 0, the three Facebook codes,
	 * CmdDashboard.REQUEST_OPEN_PAGE, and 10001 for CmdPayment. Any exception from a handler is
	 * caught and printed, so it never reaches the caller.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult:requestCode=" + requestCode
				+ ";resultCode=" + resultCode);

		try {
			switch (requestCode) {
			// Google sign-in
			case 0:
				GoogleAuthManager.getInstance().onActivityResult(requestCode,
						resultCode, data);
				break;
			// Facebook
			case 64206:
			case 64207:
			case 64213:
				FacebookManager.getInstance().onActivityResult(requestCode,
						resultCode, data);
				break;

			case CmdDashboard.REQUEST_OPEN_PAGE:
				CmdDashboard.getInstance().handleResult(activity, requestCode,
						resultCode, data);
				break;
			case 10001:
				CmdPayment.getInstance().handleResult(activity, requestCode,
						resultCode, data);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the sticky immersive flags again on every focus gain, for example after a dialog
	 * closes; below KitKat, or on focus loss, nothing changes.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onWindowFocusChanged(boolean hasFocus) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
			activity.getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
																			// nav
																			// bar
									| View.SYSTEM_UI_FLAG_FULLSCREEN // hide
																		// status
																		// bar
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Without a game config this only starts the config fetch and returns. On success, that fetch
	 * continues with handleLogin only when a token already exists, so a logged-out user must call
	 * login again. A non-empty token counts as logged in, and the call returns silently.
	 */
	public void login() {
		Log.i(TAG, "login");
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
			return;
		}
		if (isLoggedIn()) {
			return;
		}
		shouldShowFloatButton = false;
		// hide float button first, then show login
		CaldaZaHelper.hideFloatButton();
		if (!isLoggedIn()) {
			// KEY_DATA is a one-element array of action objects in single-quoted text, the same
			// shape payment builds. The header bar and side menu are both turned off.
			Intent intent = new Intent(activity, CaldaZaActivity.class);
			intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'"
					+ Constants.URL_USER + "'}]");
			intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR,
					false);
			intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
			activity.startActivity(intent);
		} else {
			handleLogin();
		}
	}

	/**
	 * Besides starting LogoutTask, this resets local popup state: countShowHello goes back to 0 so
	 * the next login can show a hello, and pending popups are dropped.
	 */
	public void logout() {
		Log.i(TAG, "logout");
		new LogoutTask().execute();
		CaldaZaHelper.hideFloatButton();
		countShowHello = 0;
		queuePopups.clear();
	}

	/**
	 * A missing config starts a fetch, a disabled dashboard only logs, and a logged-out user gets
	 * a toast. Otherwise CaldaZaActivity opens with no extras and uses its own defaults.
	 */
	public void dashboard() {
		Log.i(TAG, "dashboard");
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
			return;
		}
		if (!Utils.isDashboardEnabled(activity)) {
			Log.i(TAG, "Dashboard is disabled");
			return;
		}
		if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		CaldaZaHelper.hideFloatButton();
		Intent intent = new Intent(activity, CaldaZaActivity.class);
		activity.startActivity(intent);

	}

	/**
	 * Accepts either array text, passed through unchanged as KEY_DATA, or an object with an
	 * "items" array and optional booleans "autohide_header_bar" and "enable_side_menu", both
	 * defaulting to true. Example: {"items":[...],"enable_side_menu":false} sends the items array
	 * text with autohide true and side menu false. A missing "items" key or a non-boolean flag
	 * throws JSONException to the caller.
	 */
	private void dashboard(String data) throws JSONException {
		Log.i(TAG, "dashboard:" + data);
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
			return;
		}
		if (!Utils.isDashboardEnabled(activity)) {
			Log.i(TAG, "Dashboard is disabled");
			return;
		}
		if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		CaldaZaHelper.hideFloatButton();
		Intent intent = new Intent(activity, CaldaZaActivity.class);

		if (isJsonArray(data)) {
			intent.putExtra(CaldaZaActivity.KEY_DATA, data);
		} else {
			JSONObject json = new JSONObject(data);
			boolean autohideHeaderBar = true;
			if (json.has("autohide_header_bar")) {
				autohideHeaderBar = json.getBoolean("autohide_header_bar");
			}
			boolean enableSideMenu = true;
			if (json.has("enable_side_menu")) {
				enableSideMenu = json.getBoolean("enable_side_menu");
			}

			intent.putExtra(CaldaZaActivity.KEY_DATA,
					json.getJSONArray("items").toString());

			intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR,
					autohideHeaderBar);
			intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU,
					enableSideMenu);
		}

		activity.startActivity(intent);

	}

	/**
	 * Decides only by whether the text parses as a JSON object; any other text, array or not,
	 * yields true after a printed stack trace.
	 */
	private boolean isJsonArray(String strData) {
		try {
			new JSONObject(strData);
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void payment() {
		payment(null);
	}

	/**
	 * A non-empty state is appended as a raw, unencoded query; for example state "abc" gives
	 * URL_PAYMENT + "?state=abc". Null or empty leaves the URL bare.
	 */
	public void payment(String state) {
		Log.i(TAG, "payment:" + state);
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
			return;
		}
		if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		CaldaZaHelper.hideFloatButton();
		String url = Constants.URL_PAYMENT;
		if (!TextUtils.isEmpty(state)) {
			url += "?state=" + state;
		}
		Log.d(TAG, url);
		Intent intent = new Intent(activity, CaldaZaActivity.class);
		intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + url + "'}]");
		intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
		intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
		activity.startActivity(intent);
	}

	/**
	 * Once the config and login checks pass, the only effect is clearing unread notifications in
	 * GameConfigManager; no dialog is opened here.
	 */
	public void showDialogSocial() {
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
			return;
		}
		if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		GameConfigManager.getInstance().clearUnreadNotifications();
	}

	public void close() {
		close(true);
	}

	/**
	 * Broadcasts "dashboard_close" and then queues a float button entry, so the button comes back
	 * after the dashboard. With check false the entry waits until some later showPopup call. Each
	 * call appends another entry, even if one is already queued.
	 */
	private void close(boolean check) {
		Intent i = new Intent("com.caldaza.broadcast");
		i.putExtra("category", "dashboard_close");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
		queuePopups.add(POPUP_FLOAT_BUTTON);
		if(check){
			showPopup();
		}
	}

	/**
	 * Only starts SaveCharacterTask with the four values; nothing here validates them or waits for
	 * the task's result.
	 */
	public void setUserConfig(String area_id, String area_name, String role_id,
			String role_name) {
		Log.i(TAG, "setUserConfig: area_id=" + area_id + ";role_id=" + role_id
				+ ";area_name=" + area_name + ";role_name=" + role_name);

		new SaveCharacterTask(area_id, area_name, role_id, role_name)
				.execute();

	}

	/**
	 * Tests only for a non-empty access token; user info may still be unset until handleLogin
	 * finishes.
	 */
	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(GameConfigManager.getInstance()
				.getAccessToken());
	}

	/**
	 * Fetches user info after authentication. On success it stores the result, even a null one.
	 * For a non-null result it reports the account id and token to mListener, whose wrapper from
	 * setCaldaZaListener builds the post-login popup queue. On failure it logs out and reports
	 * error 10000.
	 */
	private void handleLogin() {
		new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {

			@Override
			public void onSuccess(UserInfo result) {
				GameConfigManager.getInstance().setUserInfo(result);
				if (result != null) {
					String accountId = GameConfigManager.getInstance()
							.getUserInfo().getUser().getAccountId();
					String accessToken = GameConfigManager.getInstance()
							.getAccessToken();
					mListener.onLoginSuccessful(accountId, accessToken);
				}
			}

			@Override
			public void onFailure(Throwable t) {
				logout();
				mListener
						.onError(10000, "Unable to login to CaldaZa server");
			}
		}).execute();
	}

	/**
	 * Lets outside callers advance the popup queue, under the same guards as showPopup.
	 */
	public void callShowPopup() {
		showPopup();
	}

	/**
	 * A positive menuId takes priority over the queue. It is cleared, and if the menu item exists
	 * it is broadcast in place of a queue entry, leaving the queue untouched for the next call. If
	 * the item is missing, the queue is processed as usual.
	 */
	private void showPopup() {
		if (queuePopups == null || queuePopups.isEmpty() || isShowingHello)
			return;

		// kiem tra menu id, neu co thi uu tien menu id truoc
		if (menuId > 0) {
			MobMenuItem item = GameConfigManager.getInstance().getMobMenu()
					.getMobMenuItemById(menuId);
			this.menuId = -1;
			if (item != null) {
				Intent i = new Intent("com.caldaza.broadcast");
				i.putExtra("category", item.getCommand());
				i.putExtra("data", item.getParams());
				LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(i);
				return;
			}

		}

		// The head is removed before it is handled, so a showPopup called again from its callback
		// sees the next entry.
		String popup = queuePopups.get(0);
		Log.d(TAG, "Show popup: " + popup);
		queuePopups.remove(0);
		if (POPUP_HELLO.equalsIgnoreCase(popup)) {
			// countShowHello is 1 right after login, so the first hello passes. showHello and
			// hideHello each add 1, which brings it to 3, so later hello entries are dropped until
			// logout resets it to 0. A skipped hello does not call showPopup, so the entries
			// behind it wait for another trigger.
			if (countShowHello <2) {

				// Visible for 4000 ms plus the 500 ms that showHello adds. The runnable then marks
				// login done and moves on to the next entry.
				showHello(activity, 4000, new Runnable() {
					
					@Override
					public void run() {
						loginProcessDone = true;
						showPopup();
						Log.d(TAG, "showHello 3:");
					}
				});
			}
		} else if (POPUP_ACCOUNT.equalsIgnoreCase(popup)) {
			// Runs on currentActivity's UI thread but builds the dialog on the main activity,
			// after dismissing any earlier one and ignoring dismissal errors. The back key cannot
			// cancel it; its cancel button hides loading and resumes the queue one second later.
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (dialog != null) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
					}

					dialog = new CaldaZaUpgradeDialog(activity);
					dialog.setCancelable(false);
					dialog.setOnCancelClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Utils.hideLoading();
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									showPopup();
								}
							}, 1000);
							
						}
					});
					dialog.show();
				}
			});

		} else if(POPUP_NTFS.equalsIgnoreCase(popup)){
			ArrayList<Integer> ntfs = Utils.getNtfs(getApplicationContext());
			ArrayList<MobMenuItem> menuItems = GameConfigManager.getInstance().getMobMenu().getMobMenuItemsByIds(ntfs);
			if(!menuItems.isEmpty()){
				MobMenuItem menu_item = menuItems.get(0);
				for(int i =1; i< menuItems.size();i++){
					if(menuItems.get(i).getPriority() > menu_item.getPriority()){
						menu_item = menuItems.get(i); 
						Log.e(TAG,"menuItem value:" + menu_item);
					}
				}
				close(false);
				final MobMenuItem fMenuItem = menu_item;
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Intent i = new Intent("com.caldaza.broadcast");
						i.putExtra("category", fMenuItem.getCommand());
						i.putExtra("data", fMenuItem.getParams());
						LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(i);	
					}
				}, 500);
			}else{
				close(false);
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						dashboard();
					}
				}, 500);
			}
			
		} else if (POPUP_FLOAT_BUTTON.equalsIgnoreCase(popup)) {
			shouldShowFloatButton = true;
			Intent i = new Intent("com.caldaza.broadcast");
			i.putExtra("category", "float_button");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
			showPopup();
		}
	}

	private enum StatusAd {
		AD_INIT, AD_LOADING, AD_OPENED, AD_LOADED, AD_CLOSED, AD_ERROR, AD_SHOWING;
	}

	/**
	 * Last upgrade dialog built by showPopup; isShowPopupUpgrade reads whether it is on screen.
	 */
	private CaldaZaUpgradeDialog dialog;

	/**
	 * Menu id from the last handled deep link; it starts at 0, and 0 or -1 means none is pending.
	 */
	private int menuId;

	/**
	 * Stores a wrapper, not the given listener. The wrapper does SDK bookkeeping first and then
	 * forwards each callback. Calling this again replaces the wrapper.
	 */
	public void setCaldaZaListener(CaldaZaListener listener) {
		this.mListener = new CaldaZaListener() {
			@Override
			public void onLoginSuccessful(String accountID, String accessToken) {
				// Set to 1 rather than 0, so showPopup lets exactly one hello through for this
				// login.
				countShowHello = 1;
				Log.i(TAG, "OnLoginListener::onLoginSuccessful");
				Log.i(TAG, "accountID = " + accountID + "; accessToken = "
						+ accessToken);

				GameConfigManager.getInstance().getUserInfo()
						.getUser().getUserId();
				// close(false) queues a float button entry that the clear below drops at once. The
				// queue is then rebuilt in a fixed order: hello; account upgrade when typeHello is
				// 2 or more; notifications when any are stored; float button.
				close(false);
				CaldaZaHelper.hideFloatButton();
				queuePopups.clear();
				
				queuePopups.add(POPUP_HELLO);
				UserInfo.UserDaily userDaily = GameConfigManager.getInstance()
						.getUserInfo().getUserDaily();
				int typeHello = userDaily.getTypeHello();
				if (typeHello >= 2)
					queuePopups.add(POPUP_ACCOUNT);
				if(Utils.hasNtf(activity))
					queuePopups.add(POPUP_NTFS);
				queuePopups.add(POPUP_FLOAT_BUTTON);
				showPopup();
				CaldaZaHelper.updateFloatButtonMenu();
				CaldaZaGCMIntentService.register(activity);
				listener.onLoginSuccessful(accountID, accessToken);
			}

			@Override
			public void onPaySuccessful(String userId, String orderId,
					String orderProduct, String orderInfo, String orderTime,
					String platformPrice, String gamePrice, String state, String game_role_id,
					String game_area_id,String is_sandbox) {

				try {
					// Scales the price by 0.01; for example "1999" becomes 19.99. A null or
					// non-numeric price throws, and the empty catch skips tracking, but the host
					// listener below is still called.
					double platformPriceValue = 0.01 * Double.parseDouble(platformPrice);
					HashMap<String, Object> eventValue = new HashMap<String, Object>();
					eventValue.put(AFInAppEventParameterName.REVENUE,platformPriceValue);
					eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "category_rev");
					eventValue.put(AFInAppEventParameterName.CONTENT_ID, "123456");
					eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
					AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(),AFInAppEventType.PURCHASE,eventValue);
				} catch (Exception e) {
				}
				listener.onPaySuccessful(userId, orderId, orderProduct,
						orderInfo, orderTime, platformPrice, gamePrice,
						state,game_role_id,game_area_id,is_sandbox);
				isShowAds = false;
			}

			@Override
			public void onError(int errorCode, String message) {
				listener.onError(errorCode, message);
			}
		};
	}

	private boolean isShowAds = true;

	private StatusAd adStatus = StatusAd.AD_INIT;

	private boolean loginProcessDone = false;

	boolean isUpgradeDialog = false;

	CaldaZaListener mDefaultListener = new CaldaZaListener() {
		@Override
		public void onLoginSuccessful(String accountID, String accessToken) {
		}

		@Override
		public void onPaySuccessful(String userId, String orderId,
				String orderProduct, String orderInfo, String orderTime,
				String platformPrice, String gamePrice, String state, String game_role_id,
				String game_area_id,String is_sandbox) {

			try {
				double platformPriceValue = 0.01 * Double.parseDouble(platformPrice);
				HashMap<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put(AFInAppEventParameterName.REVENUE,platformPriceValue);
				eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "category_rev");
				eventValue.put(AFInAppEventParameterName.CONTENT_ID, "123456");
				eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
				AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(),AFInAppEventType.PURCHASE,eventValue);
			} catch (Exception e) {
			}
		}

		@Override
		public void onError(int errorCode, String message) {
		}
	};

	private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		// This TAG shadows the outer one, so logs from these callbacks carry the interface's
		// simple name.
		private final String TAG = Application.ActivityLifecycleCallbacks.class
				.getSimpleName();

		@Override
		public void onActivityStopped(Activity activity) {
			Log.i(TAG, "onActivityStopped:" + activity.getClass().getSimpleName());
			// Only the activity passed to init drives the SDK; events from other activities,
			// including CaldaZaActivity, only update currentActivity.
			if (activity.equals(CaldaZaSDK.activity)) {
				// The float button is hidden whenever the main activity leaves the screen.
				CaldaZaHelper.hideFloatButton();
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			Log.i(TAG, "onActivityStarted:" + activity.getClass().getSimpleName());
			currentActivity = activity;
			if (activity.equals(CaldaZaSDK.activity)) {
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if (activity.equals(CaldaZaSDK.activity)) {
			}
		}

		// On each resume of the main activity, the steps run in this order: fetch the config if
		// absent, register mMessageReceiver, restart cookie sync, request the float button, run a
		// popup pass if the upgrade dialog asked for one, and listen to the accelerometer. The
		// receiver is registered before the float_button broadcast is sent, so that broadcast can
		// reach it.
		@Override
		public void onActivityResumed(Activity activity) {
			Log.i(TAG, "onActivityResumed:" + activity.getClass().getSimpleName());
			currentActivity = activity;
			if (activity.equals(CaldaZaSDK.activity)) {
				Log.d(TAG,"menu-id onActivityResumed:"+ menuId);
				Game gameConfig = GameConfigManager.getInstance().getGameConfig();
				if (gameConfig == null) {
					getGameInfoRemote();
				}
				LocalBroadcastManager.getInstance(CaldaZaSDK.activity.getApplicationContext()).registerReceiver(
						mMessageReceiver, new IntentFilter("com.caldaza.broadcast"));
				CookieSyncManager.getInstance().startSync();
				Intent i = new Intent("com.caldaza.broadcast");
				i.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(CaldaZaSDK.activity).sendBroadcast(i);

				Log.d(TAG, "shouldShowPopup:" + shouldShowPopup);
				if (shouldShowPopup) {
					showPopup();
					shouldShowPopup = false;
				}

				Log.e(TAG, "isShowAds: "+isShowAds);
				if (isLoggedIn() && isShowAds && isShowPopupUpgrade()) {
					Log.e(TAG,"Go inside :"+ isShowAds + ", isShowPopupUpgrade():"+isShowPopupUpgrade());
				}
				if(accelerometerPresent) {
					sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Log.i(TAG, "onActivityPaused:" + activity.getClass().getSimpleName());
			currentActivity = activity;
			// Undoes the resume steps in reverse order, so none of these listeners stay active
			// while the game is paused.
			if (activity.equals(CaldaZaSDK.activity)) {
				if(accelerometerPresent) {
					sensorManager.unregisterListener(accelerometerListener);
				}
				CaldaZaHelper.hideFloatButton();
				CookieSyncManager.getInstance().stopSync();
				LocalBroadcastManager.getInstance(CaldaZaSDK.activity.getApplicationContext())
						.unregisterReceiver(mMessageReceiver);
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			Log.i(TAG, "onActivityDestroyed:"
					+ activity.getClass().getSimpleName());
			// The class-name check looks at the main activity itself, so isShowAds resets unless
			// that activity is CaldaZaActivity or FacebookActivity. Once mGlobalMessageReceiver is
			// unregistered, login and payment broadcasts go unhandled until init runs again.
			if (activity.equals(CaldaZaSDK.activity)) {
				if (!activity.getClass().getSimpleName()
						.equals("CaldaZaActivity")
						&& !activity.getClass().getSimpleName()
								.equals("FacebookActivity"))
					isShowAds = true;
				Log.i(TAG, "removeAllCookie");
				CaldaZaGCMIntentService.destroy(CaldaZaSDK.activity);
				LocalBroadcastManager.getInstance(activity.getApplicationContext())
						.unregisterReceiver(mGlobalMessageReceiver);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Log.i(TAG, "onActivityCreated:" + activity.getClass().getSimpleName());
			currentActivity = activity;
			if (activity.equals(CaldaZaSDK.activity)) {
			}
		}
	};

	/**
	 * True when no upgrade dialog exists or it is not on screen.
	 */
	private boolean isShowPopupUpgrade() {
		if(dialog == null || dialog.isShowing() == false){
			return true;
		}
		return false;
	}

	private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {

		@Override
		public void onLowMemory() {
		}

		// For a landscape or portrait configuration, the float button is rebuilt when the
		// dashboard is enabled. It is then requested through the float_button broadcast, which
		// still passes through mMessageReceiver's login and gate checks.
		@Override
		public void onConfigurationChanged(Configuration newConfig) {

			Log.d(TAG, "onConfigurationChanged");
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
					|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

				Log.d(TAG, "onConfigurationChanged : " + newConfig.orientation);
				// hide/re-init float button and menu
				if (Utils.isDashboardEnabled(activity)) {
					CaldaZaHelper.initFloatButton();
				}
				Intent i = new Intent("com.caldaza.broadcast");
				i.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
			}
		}
	};

	/**
	 * Dispatches by the "category" extra while the main activity is resumed; intents with no
	 * category, or an unknown one such as "dashboard_close", are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BroadcastReceiver::onReceive");
			String category = intent.getStringExtra("category");
			Log.e(TAG, "category:" + category);
			if (category != null) {
				if ("dashboard".equalsIgnoreCase(category)) {

					// A non-empty data extra selects the JSON form; a JSONException there is only
					// printed, so a bad payload opens nothing.
					String data = intent.getStringExtra("data");
					if (!TextUtils.isEmpty(data)) {
						try {
							dashboard(data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						dashboard();
					}
				} else if ("float_button"
						.equalsIgnoreCase(category)) {

					// Any message other than "hide", including none, means show. Showing needs a
					// config, a login, an enabled dashboard and shouldShowFloatButton.
					String message = intent.getStringExtra("message");
					Log.d(TAG, "message" + ":" + message);
					if ("hide".equalsIgnoreCase(message)) {
						Log.d(TAG, "Da vao day");
						CaldaZaHelper.hideFloatButton();
					} else {
						Log.d(TAG, "alo alo : "
								+ Utils.isDashboardEnabled(activity));
						if (GameConfigManager.getInstance().getGameConfig() == null
								|| !isLoggedIn()
								|| !Utils.isDashboardEnabled(activity)
								|| !shouldShowFloatButton) {
							return;
						}

						// Marks the button when unread notifications exist and the stored flag is
						// true; a missing flag counts as true.
						if (GameConfigManager.getInstance()
								.isHasUnreadNotifications()
								&& Preference.getBoolean(
										activity,
										"shared_pref_hide_float_button", true)) {
							CaldaZaHelper.notifyFloatButton();
						}
						long currentTimeMilisecond = Calendar.getInstance()
								.getTimeInMillis();
						// With no saved dismissal time (-1) the button shows at once. For example,
						// a dismissal 30 hours ago gives a totalTime of 108,000,000 ms, which is
						// at least 86,400,000, so the button shows and the saved time is removed.
						// After 10 hours it stays hidden, and the log reports 10.
						long dismissTime = Preference.getLong(activity,
								"shared_pref_float_button_dismiss_time", -1);
						if (dismissTime < 0) {
							CaldaZaHelper.showFloatButton();
						} else {
							long totalTime = currentTimeMilisecond
									- dismissTime;
							LogUtils.log(activity, TAG,
									String.format(
											"total time float button dismissed: %s hours",
											totalTime / (60 * 60 * 1000)));
							if (totalTime >= TIMEOUT_DISMISS_FLOAT_BUTTON) {
								CaldaZaHelper.showFloatButton();
								Preference.remove(activity,
										"shared_pref_float_button_dismiss_time");
							}
						}
					}
				} else if ("gcm".equalsIgnoreCase(category)) {
					if (GameConfigManager.getInstance().getGameConfig() == null
							|| !isLoggedIn()
							|| !Utils.isDashboardEnabled(activity)) {
						return;
					}
					CaldaZaHelper.notifyFloatButton();
				} else if ("mobOpenOfferWall".equalsIgnoreCase(category)) {
				} else if ("mobOpenFanPage".equalsIgnoreCase(category)) {
					String data = intent.getStringExtra("data");	
					CmdDashboard.getInstance().mobOpenFBFanpage(activity, data);
				} else if ("mobOpenGroup".equalsIgnoreCase(category)) {
					String data = intent.getStringExtra("data");	
					CmdDashboard.getInstance().mobOpenFBGroup(activity, data);
				} else if ("mobOpenBrowser".equalsIgnoreCase(category)) {
					String data = intent.getStringExtra("data");	
					CmdDashboard.getInstance().mobOpenBrowser(activity, data);
				}	else if ("CaldaZaUpgradeDialog.btnUpgradeInfo".equalsIgnoreCase(category)) {
					// Only sets a flag; the popup queue resumes at the next onActivityResumed of
					// the main activity.
					shouldShowPopup = true;
				}
			}
		}
	};

	/**
	 * "login" runs handleLogin, and "reload" sets a static flag on CaldaZaActivity. "payment" with
	 * status true forwards all eleven string extras to mListener, with any missing extra arriving
	 * as null. A false or missing status reports error 10002 with the "message" extra.
	 */
	private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "GlobalMessageReceiver::onReceive");
			String category = intent.getStringExtra("category");
			Log.d(TAG, "GlobalMessageReceiver::onReceive " + category);
			if (category != null) {
				if ("login".equalsIgnoreCase(category)) {
					handleLogin();
				} else if ("payment".equalsIgnoreCase(category)) {
					boolean success = intent.getBooleanExtra(
							"status", false);
					if (success) {
						String userId = intent.getStringExtra("user_id");
						String orderId = intent.getStringExtra("order_id");
						String orderProduct = intent.getStringExtra("order_product");	
						String orderInfo = intent.getStringExtra("order_info");
						String orderTime = intent.getStringExtra("order_time");	
						String platformPrice = intent.getStringExtra("platform_price");
						String gamePrice = intent.getStringExtra("game_price");
						String state = intent.getStringExtra("state");
						String game_role_id = intent.getStringExtra("game_role_id");
						String game_area_id = intent.getStringExtra("game_area_id");
						String is_sandbox = intent.getStringExtra("is_sandbox");
						mListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state,game_role_id,game_area_id,is_sandbox);
					} else {
						String message = intent.getStringExtra("message");
						mListener.onError(10002, message);
					}
				}else if("reload".equalsIgnoreCase(category)){
					CaldaZaActivity.shouldReload = true;
				}
			}
		}
	};

	/**
	 * Cancels an earlier task that is not already cancelled, then starts a new one. A null result
	 * counts as failure. On success the config is stored, and login continues through handleLogin
	 * when a token already exists.
	 */
	private void getGameInfoRemote() {
		if (mGetInfoBeforeAuthenTask != null
				&& !mGetInfoBeforeAuthenTask.isCancelled()) {
			mGetInfoBeforeAuthenTask.cancel(true);
		}
		mGetInfoBeforeAuthenTask = new GetInfoBeforeAuthenTask(
				new GetInfoBeforeAuthenTask.Listener() {

					@Override
					public void onSuccess(Game result) {
						if (result == null) {
							onGetGameInfoRemoteFailed();
						} else {
							GameConfigManager.getInstance().setGameConfig(
									result);

							if (isLoggedIn()) {
								handleLogin();
							}
						}
					}

					@Override
					public void onFailure(Throwable t) {
						t.printStackTrace();
						onGetGameInfoRemoteFailed();
					}
				});
		mGetInfoBeforeAuthenTask.execute();
	}

	/**
	 * The dialog cannot be cancelled. Retry starts another fetch, which brings this dialog back if
	 * it fails again. Exit only sends a HOME intent and does not finish any activity.
	 */
	private void onGetGameInfoRemoteFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Utils.getContextThemeWrapper(activity));
		builder.setCancelable(false);
		builder.setMessage(Res.string(activity, R.string.unable_to_connect));
		builder.setPositiveButton(Res.string(activity, R.string.retry),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getGameInfoRemote();
					}
				});
		builder.setNegativeButton(Res.string(activity, R.string.exit),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}
				});
		builder.show();
	}

	public void showHello(final Activity activity) {
		showHello(activity, DEFAULT_HELLO_TIMEOUT,null);
	}

	/**
	 * Returns at once for a null activity or while a hello is showing. The overlay is added on the
	 * UI thread. The hide timer uses a Handler on the calling thread, so that thread needs a
	 * Looper. It fires after 500 ms plus duration (3500 ms for the default), then hides the
	 * overlay and runs afterHideRunnable.
	 */
	public void showHello(final Activity activity, long duration,final Runnable afterHideRunnable) {
		try {
			if (activity == null || isShowingHello)
				return;
			// The username is read on the calling thread. If that read throws, the outer catch
			// skips the overlay, but the hide timer below is still scheduled.
			final String username = GameConfigManager.getInstance()
					.getUserInfo().getUser().getUserName();

			Log.i(TAG, "showHello:" + username);
			activity.runOnUiThread(new Runnable() {

				@SuppressLint("InflateParams")
				@Override
				public void run() {

					try {
						// auto hide loading
						Utils.hideLoading();

						ViewGroup rootView = (ViewGroup) activity
								.findViewById(android.R.id.content);
						LayoutInflater inflater = LayoutInflater
								.from(activity);
						helloView = inflater.inflate(
								R.layout.layout_processing, null);
						ImageView img = (ImageView) helloView
								.findViewById(R.id.imv_loading);
						Drawable imgDrawable = Res.drawable(activity,
								R.drawable.logo_sm);
						img.setImageDrawable(imgDrawable);

						TextView tv = (TextView) helloView
								.findViewById(R.id.txt_status);
						tv.setText(Res.string(activity, R.string.hello) + ", "
								+ username);
						// The coin row shows only for a positive coin count; for example, 5
						// displays the title and "+5". Any failure reading the daily info is
						// ignored, and the row keeps its layout default.
						try {
							UserInfo.UserDaily userDaily = GameConfigManager
									.getInstance().getUserInfo()
									.getUserDaily();
							String title = userDaily.getTitle();
							int coin = userDaily.getCoin();

							if (coin > 0) {
								helloView.findViewById(R.id.layout_mobcoin)
										.setVisibility(View.VISIBLE);
								TextView tvMobCoinActivity = (TextView) helloView
										.findViewById(R.id.txt_mobcoin_activity);
								tvMobCoinActivity.setText(title);
								TextView tvMobCoin = (TextView) helloView
										.findViewById(R.id.txt_mobcoin_value);
								tvMobCoin.setText("+" + coin);
							} else {
								helloView.findViewById(R.id.layout_mobcoin)
										.setVisibility(View.GONE);
							}
						} catch (Exception ex) {
						}
						rootView.addView(helloView);
						if (helloView.getParent() == null)
							rootView.addView(helloView);
						Animation animation = AnimationUtils.loadAnimation(
								activity, R.anim.top_in);
						CaldaZaSDK.helloView.startAnimation(animation);
						// so lan hien thi hello
						isShowingHello = true;
						countShowHello++;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// thoi gian hien thi hello
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					hideHello(activity, true);
					if(afterHideRunnable != null){
						afterHideRunnable.run();
					}
				}
			}, (500 + duration));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int countShowHello = 0;

	/**
	 * Clears the showing flag at once, before the out-animation starts, and adds 1 to
	 * countShowHello, the counter that showPopup's hello check reads.
	 */
	public void hideHello(final Activity activity, boolean isAnimated) {
		isShowingHello = false;
		countShowHello++;
		if (isAnimated) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Animation animation = AnimationUtils.loadAnimation(
							activity, R.anim.top_out);
					helloView.startAnimation(animation);
				}
			});
		}
	}

	private SensorEventListener accelerometerListener = new SensorEventListener() {
		// Previous z reading. It starts at 0, so the first event can never trigger.
		private float oldZ;

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The product test is negative only when z changed sign since the last sample, so this
			// fires once per flip rather than on every face-down sample. For example, 9.8 then
			// -9.7 fires, but a following -9.6 does not.
			float z_value = event.values[2];
			// device flipped face down: reset float button dismissal and show it again
			if(z_value < 0 && oldZ*z_value < 0) {
				Preference.remove(activity, "shared_pref_float_button_dismiss_time");
				Preference.remove(activity, "shared_pref_hide_float_button");

				Intent i = new Intent("com.caldaza.broadcast");
				i.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
			}
			oldZ = z_value;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
}
