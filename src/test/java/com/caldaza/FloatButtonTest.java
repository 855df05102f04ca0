/*
 * Robolectric tests of the floating button the SDK puts over the game and of what it triggers:
 * hide and show messages, a 24-hour dismissal and the sensor gesture that undoes it, the menu,
 * pushed notification badges, deep links, pages opened for a result, routing of activity results
 * by request code, and immersive flags. Each test starts from the fresh process the base class
 * prepares, mostly through loggedInGame, which logs a user in and waits past the hello so the
 * button is already up. The push, openedPage and returnFromPage helpers replay a delivered push,
 * read the page a command opened and play the player's return from it.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The float button and its menu, pushes, deep links, menu commands and activity results.
 */
public class FloatButtonTest extends SdkTestBase {
	/**
	 * The preference key under which the SDK stores when the button was dismissed; the tests read
	 * it and rewind it to fake elapsed time.
	 */
	private static final String DISMISS_TIME = "shared_pref_float_button_dismiss_time";
	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	/**
	 * Runs the push service once with a menu id extra, as a delivered push would, then idles so
	 * its work on the main looper completes.
	 */
	private void push(String menuId) {
		Robolectric.buildIntentService(CaldaZaGCMIntentService.class,
				new Intent().putExtra("menu_id", menuId)).create().handleIntent();
		idle();
	}

	/** The page that a menu command opened for its result, or null. */
	private Uri openedPage() {
		// getNextStartedActivityForResult consumes the record, so each call sees only the page
		// opened since the last one.
		ShadowActivity.IntentForResult page = shadowOf(game.get())
				.getNextStartedActivityForResult();
		// Every page a menu command opens is expected to use request code 20002.
		assertTrue(page == null || page.requestCode == 20002);
		return page == null ? null : page.intent.getData();
	}

	/** The player comes back from a page: the game is paused until its result is in. */
	private void returnFromPage() {
		// Android hands a result to an activity before it resumes, so the result goes between
		// pause and resume; the resume then lets the SDK bring the button back.
		game.pause();
		CaldaZaSDK.getInstance().onActivityResult(20002, Activity.RESULT_CANCELED, null);
		game.resume();
		idle();
	}

	@Test
	public void floatButtonHidesOnTheHideMessageAndWhenTheGamePauses() throws Exception {
		Activity activity = loggedInGame("olga");
		assertTrue(floatShown(activity));
		Intent hide = new Intent("com.caldaza.broadcast").putExtra("category", "float_button")
				.putExtra("message", "hide");
		// Sent directly rather than through broadcast(), because that helper sets only category
		// and data, and hiding needs the message extra.
		android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(hide);
		idle();
		assertFalse(floatShown(activity));
		// A float_button broadcast without data shows the button again.
		broadcast("float_button", null);
		assertTrue(floatShown(activity));
		// Pausing the game hides the button with no message at all.
		game.pause();
		assertFalse(floatShown(activity));
	}

	@Test
	public void gameWithoutDashboardGetsNoFloatButtonAndNoDashboard() throws Exception {
		// This app key is expected to give a config with the dashboard off, so
		// Utils.isDashboardEnabled is false.
		GameActivity.appKey = "no-dashboard-app-key";
		Activity activity = loggedInGame("otto");
		broadcast("float_button", null);
		assertFalse(floatShown(activity));
		CaldaZaSDK.getInstance().dashboard();
		// With the dashboard off, dashboard() starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void dismissedButtonStaysHiddenFor24Hours() throws Exception {
		Activity activity = loggedInGame("pia");
		activity.findViewById(R.id.txt_dismiss).performClick();
		assertFalse(floatShown(activity));
		long now = System.currentTimeMillis();
		// Clicking dismiss stores the current time, so the stored value lies within the last
		// minute.
		assertTrue(now - Preference.getLong(activity, DISMISS_TIME, 0) < 60000);

		// Ten hours back is still inside the 24-hour window, so the show broadcast is ignored.
		Preference.putLong(activity, DISMISS_TIME, now - 10 * HOUR);
		broadcast("float_button", null);
		assertFalse(floatShown(activity));
		// At a full 24 hours back the button shows again, and the stored time is removed, so the
		// -1 default comes back.
		Preference.putLong(activity, DISMISS_TIME, now - 24 * HOUR);
		broadcast("float_button", null);
		assertTrue(floatShown(activity));
		assertEquals(-1, Preference.getLong(activity, DISMISS_TIME, -1));
	}

	@Test
	public void turningTheDeviceFaceDownBringsADismissedButtonBack() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the game starts, so it is already there when the SDK
		// registers for sensor events.
		sensors.addSensor(accelerometer);
		Activity activity = loggedInGame("quin");
		activity.findViewById(R.id.txt_dismiss).performClick();
		// Two face-down readings and then a face-up one do not bring the button back; only the
		// fourth reading, face down again after face up, does.
		for (float z : new float[] { -9.8f, -9.8f, 9.8f }) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, z }).build());
			idle();
			assertFalse(floatShown(activity));
		}
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, -9.8f }).build());
		idle();
		assertTrue(floatShown(activity));
	}

	@Test
	public void configurationChangeRecreatesTheButton() throws Exception {
		Activity activity = loggedInGame("rae");
		View before = activity.findViewById(R.id.img_float);
		// Copies the current configuration and changes only its orientation.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The change goes to the application rather than the activity, and the button is still
		// expected to be rebuilt.
		activity.getApplication().onConfigurationChanged(landscape);
		idle();
		// A different view object shows that the button was created anew, not just kept.
		assertNotSame(before, activity.findViewById(R.id.img_float));
		assertTrue(floatShown(activity));
	}

	@Test
	public void floatMenuListsTheConfigsItemsAndSendsTheTappedCommand() throws Exception {
		Activity activity = loggedInGame("sam");
		activity.findViewById(R.id.img_float).performClick();
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.float_menu);
		assertTrue(menu.isShown());
		// The test config gives four menu entries, the first labelled Dashboard.
		assertEquals(4, menu.getChildCount());
		assertEquals("Dashboard", ((TextView) menu.getChildAt(0)).getText().toString());
		menu.getChildAt(0).performClick();
		idle();
		assertFalse(menu.isShown());
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaldaZaActivity.class.getName(), screen.getComponent().getClassName());
		// The dashboard entry opens the SDK screen without a KEY_DATA extra.
		assertNull(screen.getStringExtra(CaldaZaActivity.KEY_DATA));
	}

	@Test
	public void pushBadgesTheButtonAndTheNextLoginOpensTheHighestPriorityItem()
			throws Exception {
		Activity activity = loggedInGame("tom");
		for (String id : new String[] { "2", "4", "3" }) {
			push(id);
		}
		// Pushed ids are kept in arrival order: 2, 4, 3.
		assertEquals(Arrays.asList(2, 4, 3), Utils.getNtfs(activity));
		assertTrue(activity.findViewById(R.id.img_float_ntf).isShown());

		CaldaZaSDK.getInstance().logout();
		login("user_name=tom");
		// Opening the pushed item after the next login waits on a timer, so idleFor(5000) lets it
		// run.
		idleFor(5000);
		// From the ids 2, 4 and 3, item 4 wins, and its page is opened.
		assertEquals("https://example.com/news", openedPage().toString());
		returnFromPage();
		assertTrue(floatShown(activity));
		CaldaZaSDK.getInstance().showDialogSocial();
		// Opening the social dialog clears the unread flag.
		assertFalse(GameConfigManager.getInstance().isHasUnreadNotifications());
	}

	@Test
	public void pushedItemsPickTheEarliestOnATieAndTheDashboardWhenNoneMatches()
			throws Exception {
		Activity activity = loggedInGame("uma");
		push("3");
		push("2");
		CaldaZaSDK.getInstance().logout();
		login("user_name=uma");
		idleFor(5000);
		// Items 3 and 2 tie, so the earlier-pushed 3 wins and its group page opens.
		assertEquals("https://example.com/group", openedPage().toString());

		CaldaZaSDK.getInstance().showDialogSocial();
		push("99");
		CaldaZaSDK.getInstance().logout();
		login("user_name=uma");
		idleFor(5000);
		// Id 99 matches no item, so the SDK screen opens instead of a page.
		assertEquals(CaldaZaActivity.class.getName(), shadowOf(activity)
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deepLinkSendsTheMenuItemsCommandAndIgnoresABadId() throws Exception {
		startGameWithConfig();
		// A non-numeric menu-id and a link with no menu-id each open nothing.
		for (String link : new String[] { "game://open?menu-id=x", "game://open" }) {
			CaldaZaSDK.getInstance().onHandleIntent(new Intent(Intent.ACTION_VIEW,
					Uri.parse(link)));
			idle();
			assertNull(openedPage());
		}
		CaldaZaSDK.getInstance().onHandleIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("game://open?menu-id=2")));
		idle();
		assertEquals("https://example.com/fanpage", openedPage().toString());

		// An unknown id opens nothing and does not get in the way of the next login, which still
		// greets the user.
		CaldaZaSDK.getInstance().onHandleIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("game://open?menu-id=99")));
		login("user_name=wes");
		assertEquals("Hello, wes", ((TextView) game.get().findViewById(R.id.txt_status))
				.getText().toString());
	}

	@Test
	public void linkThatStartsTheGameBeforeItsConfigOpensItsItemOnceTheUserIsIn()
			throws Exception {
		loggedInGame("iris");
		// The game is finished and the SDK's static state is cleared, so the next activity starts
		// as a cold launch.
		game.pause().stop().destroy();
		freshProcess();
		// A link intent starts the game before any config exists, so its menu-id has to wait until
		// the config and the user are in; the earlier user is expected back without a login.
		ActivityController<com.caldaza.example.GameActivity> linked = Robolectric.buildActivity(
				com.caldaza.example.GameActivity.class, new Intent(Intent.ACTION_VIEW,
						Uri.parse("mygame://play?menu-id=3"))).setup();
		Activity activity = linked.get();
		waitFor(() -> GameConfigManager.getInstance().getUserInfo() != null);
		idle();
		ShadowActivity.IntentForResult page = shadowOf(activity)
				.getNextStartedActivityForResult();
		assertEquals("https://example.com/group", page.intent.getData().toString());
		// A dialog stays up over the game while the linked page is open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		linked.pause();
		// This time the result is delivered through the activity's shadow, not by calling the SDK
		// directly.
		shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
		linked.resume();
		idle();
		assertEquals("Hello, iris", ((TextView) activity.findViewById(R.id.txt_status))
				.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Right after the hello the button is still hidden; it appears once 4500 ms have passed.
		assertFalse(floatShown(activity));
		idleFor(4500);
		assertTrue(floatShown(activity));
	}

	@Test
	public void menuCommandsOpenTheirPageAndTheButtonComesBackOnReturn() throws Exception {
		Activity activity = loggedInGame("vic");
		// Each of the three commands opens its data URL as a page for a result.
		for (String command : new String[] { "mobOpenBrowser", "mobOpenFanPage",
				"mobOpenGroup" }) {
			broadcast(command, "https://example.com/" + command);
			assertEquals("https://example.com/" + command, openedPage().toString());
		}
		returnFromPage();
		assertTrue(floatShown(activity));
	}

	@Test
	public void activityResultsGoToTheirHandlerByRequestCode() throws Exception {
		startGameWithConfig();
		CaldaZaSDK sdk = CaldaZaSDK.getInstance();
		sdk.onActivityResult(0, Activity.RESULT_OK, null);
		// These five calls are expected to give four log lines: one under the sign-in tag and
		// three under the other tag.
		for (int facebook : new int[] { 64206, 64207, 64213, 12345 }) {
			sdk.onActivityResult(facebook, Activity.RESULT_OK, null);
		}
		assertEquals(1, ShadowLog.getLogsForTag("GoogleSignIn").size());
		assertEquals(3, ShadowLog.getLogsForTag("Facebook").size());

		// A payment result with an order id reaches the listener as a pay line, and after
		// splitting on "|", index 2 is the order id.
		sdk.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("order_id", "o7")
				.putExtra("platform_price", "500"));
		// A cancelled result carries result code 0 (RESULT_CANCELED), which shows up in the error
		// 10002 message.
		sdk.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("o7", heard.get(0).split("\\|")[2]);
		assertEquals("error 10002 Payment not completed (result 0)", heard.get(1));
	}

	@Test
	public void windowFocusSetsImmersiveFlags() {
		Activity activity = startGame();
		CaldaZaSDK.getInstance().onWindowFocusChanged(true);
		// The four flags of sticky immersive full screen; masking with them ignores any other
		// visibility bits.
		int immersive = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility()
				& immersive);
	}
}
