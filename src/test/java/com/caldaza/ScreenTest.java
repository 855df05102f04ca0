/*
 * Robolectric tests of the SDK's web screen and what follows a login: the server address each page
 * loads, the hello with its daily coin, the guest account dialog, the delay before the float
 * button appears, dashboard items, payment addresses and the payment messages a page posts,
 * closing the screen, and reloading on resume. Tests drive the real login flow from the base class
 * and post each page's own message through the JavaScript bridge. The helpers read the last URL
 * loaded into the screen's WebView and find the newest hello view added over the game's content.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaUpgradeDialog;
import com.caldaza.utils.Constants;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The SDK's screen and its pages, the account dialog, the hello and the popup queue.
 */
public class ScreenTest extends SdkTestBase {

	/**
	 * The last URL the shadow WebView was asked to load.
	 */
	private static String loadedUrl(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** The newest hello over the game (a played hello stays, slid out of sight). */
	private static View hello(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Searches from the last child backwards, since a newer view is added after older ones; a
		// hello is recognised by its txt_status.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i).findViewById(R.id.txt_status) != null) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void loginPageLogsInThenHelloWithDailyCoinThenFloatButton() throws Exception {
		Activity activity = startGameWithConfig();
		ActivityController<CaldaZaActivity> screen = login("user_name=hana");
		assertEquals(Constants.URL_USER, loadedUrl(screen.get()));
		// The login page has no side menu.
		assertEquals(View.GONE, screen.get().findViewById(R.id.left_drawer_lv).getVisibility());
		// The listener hears "CZ" followed by the user id, then the access token.
		assertEquals("login CZ" + GameConfigManager.getInstance().getUserInfo().getUser()
				.getUserId() + " " + GameConfigManager.getInstance().getAccessToken(),
				heard.get(0));
		idle();
		assertTrue(screen.get().isFinishing());
		assertEquals("Hello, hana", text(hello(activity), R.id.txt_status));
		assertEquals("+100", text(hello(activity), R.id.txt_mobcoin_value));
		assertTrue(hello(activity).findViewById(R.id.layout_mobcoin).isShown());
		// The button stays hidden while the hello shows; after 4500 ms the dialog is gone and the
		// button is up.
		assertFalse(floatShown(activity));
		idleFor(4500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(floatShown(activity));
	}

	@Test
	public void helloHasNoCoinOnTheDaysSecondLoginAndShowsOnceForTwoLogins()
			throws Exception {
		Activity activity = startGameWithConfig();
		login("user_name=ines");
		idleFor(4500);
		CaldaZaSDK.getInstance().logout();
		login("user_name=ines");
		View second = hello(activity);
		// A second login on the same day hides the coin block.
		assertEquals(View.GONE, second.findViewById(R.id.layout_mobcoin).getVisibility());

		// A login broadcast makes the listener hear a second login, yet 9 s later the newest hello
		// is still the same view, so both logins share one hello.
		broadcast("login", null);
		waitFor(() -> heard.size() == 2);
		idleFor(9000);
		assertEquals(second, hello(activity));
	}

	@Test
	public void guestsAccountDialogCancelMovesTheQueueOnAfterItsDelay() throws Exception {
		Activity activity = startGameWithConfig();
		login("guest=1");
		idleFor(4500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A guest gets the upgrade dialog once the hello is done.
		assertTrue(dialog instanceof CaldaZaUpgradeDialog && dialog.isShowing());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		// After cancel, the queue waits 1000 ms: at 900 ms there is still no button, and at 1000
		// ms it shows.
		idleFor(900);
		assertFalse(floatShown(activity));
		idleFor(100);
		assertTrue(floatShown(activity));
	}

	@Test
	public void upgradeInfoOpensTheAccountPageAndTheQueueGoesOnAtResume() throws Exception {
		Activity activity = startGameWithConfig();
		login("guest=1");
		idleFor(4500);
		// Upgrade info opens the account page, and the queue then waits for the game's next resume
		// rather than a timer, so 2000 ms later there is still no button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_upgrade_info).performClick();
		idle();
		assertEquals(Constants.URL_ACCOUNT, loadedUrl(openScreen().get()));
		idleFor(2000);
		assertFalse(floatShown(activity));
		game.pause().resume();
		idle();
		assertTrue(floatShown(activity));
	}

	@Test
	public void dashboardOpensTheDashboardPageOnlyForALoggedInUser() throws Exception {
		Activity activity = startGameWithConfig();
		CaldaZaSDK.getInstance().dashboard();
		// Without a login, the dashboard only shows a toast.
		assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		login("user_name=jon");
		CaldaZaSDK.getInstance().dashboard();
		assertEquals(Constants.URL_DASHBOARD, loadedUrl(openScreen().get()));
	}

	@Test
	public void dashboardBroadcastOpensItemsOfAnObjectOrARawArray() throws Exception {
		startGameWithConfig();
		login("user_name=kai");
		// The single quotes are accepted by org.json. An object takes its pages from items, and
		// autohide_header_bar false keeps the header after 3 s.
		broadcast("dashboard", "{'items':[{'action':'http://a.test/1'},"
				+ "{'action':'http://a.test/2'}],'autohide_header_bar':false}");
		CaldaZaActivity screen = openScreen().get();
		assertEquals("http://a.test/1", loadedUrl(screen));
		ListView sideMenu = (ListView) screen.findViewById(R.id.left_drawer_lv);
		// Clicking side-menu position 1 loads the second item.
		sideMenu.performItemClick(null, 1, 1);
		assertEquals("http://a.test/2", loadedUrl(screen));
		idleFor(3000);
		assertTrue(screen.findViewById(R.id.layout_header).isShown());

		// A raw array also opens its first item and shows the side menu, but the header hides
		// after 3 s.
		broadcast("dashboard", "[{'action':'http://a.test/3'}]");
		screen = openScreen().get();
		assertEquals("http://a.test/3", loadedUrl(screen));
		assertTrue(screen.findViewById(R.id.left_drawer_lv).isShown());
		idleFor(3000);
		assertFalse(screen.findViewById(R.id.layout_header).isShown());
	}

	@Test
	public void paymentAddressCarriesTheStateOnlyWhenItIsNotEmpty() throws Exception {
		startGameWithConfig();
		login("user_name=lea");
		CaldaZaSDK.getInstance().payment("s1");
		// The state is appended as a query; an empty state or none leaves the bare payment
		// address.
		assertEquals(Constants.URL_PAYMENT + "?state=s1", loadedUrl(openScreen().get()));
		CaldaZaSDK.getInstance().payment("");
		assertEquals(Constants.URL_PAYMENT, loadedUrl(openScreen().get()));
		CaldaZaSDK.getInstance().payment();
		assertEquals(Constants.URL_PAYMENT, loadedUrl(openScreen().get()));
	}

	@Test
	public void paymentPageReachesTheGameAndAppsFlyerOrFailsWith10002() throws Exception {
		startGameWithConfig();
		login("user_name=max");
		String token = GameConfigManager.getInstance().getAccessToken();
		String userId = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();
		CaldaZaSDK.getInstance().setUserConfig("a2", "Area", "r2", "Mage");
		// Waits until the server has the role, so the payment below carries r2 and a2.
		waitFor(() -> page("dashboard", token).contains("(r2)"));
		// A game that starts the SDK again still hears each payment once.
		CaldaZaSDK.getInstance().init(game.get(), GameActivity.appKey);
		CaldaZaSDK.getInstance().payment("s9");
		CaldaZaActivity screen = openScreen().get();
		heard.clear();
		// The pay line's fields from index 6 to 11 are platform price, game price, state, role,
		// area and sandbox: "199 100 s9 r2 a2 1".
		pageBridge(screen).postMessage(message(page(
				"payment?state=s9&product=gems_100&price=199&game_price=100", token)));
		waitFor(() -> !heard.isEmpty());
		assertEquals(1, heard.size());
		String[] pay = heard.get(0).split("\\|");
		assertEquals(userId, pay[1]);
		assertEquals("gems_100", pay[3]);
		assertEquals("gems_100 for max", pay[4]);
		assertEquals("199 100 s9 r2 a2 1", String.join(" ", pay[6], pay[7], pay[8], pay[9],
				pay[10], pay[11]));
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppsFlyer");
		assertEquals(Log.INFO, events.get(0).type);
		// The event is logged at info level, and the price of 199 becomes revenue 1.99 USD.
		assertTrue(events.get(0).msg.startsWith("purchase {content_id=123456, "
				+ "content_type=category_rev, currency=USD, revenue=1.99}"));

		heard.clear();
		pageBridge(screen).postMessage(message(page("payment?state=s9&cancel=1", token)));
		waitFor(() -> !heard.isEmpty());
		// A cancelled payment page reports error 10002.
		assertEquals("error 10002 Payment cancelled", heard.get(0));
	}

	@Test
	public void closeButtonFinishesTheScreenAndBringsTheFloatButton() throws Exception {
		Activity activity = loggedInGame("ned");
		CaldaZaSDK.getInstance().dashboard();
		CaldaZaActivity screen = openScreen().get();
		assertFalse(floatShown(activity));
		screen.findViewById(R.id.btn_close).performClick();
		idle();
		// Closing finishes the screen and brings the button back over the game.
		assertTrue(screen.isFinishing());
		assertTrue(floatShown(activity));
	}

	@Test
	public void reloadBroadcastReloadsThePageAtTheNextResumeOnly() throws Exception {
		startGameWithConfig();
		CaldaZaSDK.getInstance().login();
		ActivityController<CaldaZaActivity> screen = openScreen();
		broadcast("reload", null);
		// Two pause and resume cycles after one reload broadcast give a single reload, so the
		// request is used up by the first resume.
		screen.pause().resume();
		screen.pause().resume();
		assertEquals(1, shadowOf((WebView) screen.get().findViewById(R.id.webview))
				.getReloadInvocations());
	}
}
