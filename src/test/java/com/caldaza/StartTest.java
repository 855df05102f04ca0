/*
 * Drives the SDK against the loopback server in the server field, checking what the game heard,
 * what GameConfigManager holds and what the server's dashboard shows. Each test starts the game,
 * then logs in or out through the server's pages and calls. The last test stops the server to
 * reach the connection dialog, then restarts it on the same port.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.caldaza.component.GameConfigManager;
import com.caldaza.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import server.SdkServer;

/**
 * init, the game config, the login result, staying logged in, logout and the character.
 */
public class StartTest extends SdkTestBase {

	@Test
	public void initRegistersTheLoginReceiverAndTheGameHearsTheServersUser() throws Exception {
		startGameWithConfig();
		// The server's user page logs alice in, creating her on first use, and embeds a login
		// message with a fresh access token; the token is read from that message and handed to the
		// SDK.
		String token = new JSONObject(message(page("user?user_name=alice", null)))
				.getString("access_token");
		GameConfigManager.getInstance().setAccessToken(token);
		broadcast("login", null);
		waitFor(() -> !heard.isEmpty());
		UserInfo.User user = GameConfigManager.getInstance().getUserInfo().getUser();
		assertEquals("alice", user.getUserName());
		// The server builds the account id as CZ plus the user id (user 1001 gives CZ1001), and
		// the game hears it followed by the token.
		assertEquals("login CZ" + user.getUserId() + " " + token, heard.get(0));
	}

	@Test
	public void refusedTokenLogsOutAndTheGameHearsError10000() throws Exception {
		startGameWithConfig();
		// The server has no session for this token, so its api calls answer 401 with access token
		// refused; the game hears that as error 10000 and the SDK stays logged out.
		GameConfigManager.getInstance().setAccessToken("not-a-token");
		broadcast("login", null);
		waitFor(() -> !heard.isEmpty());
		assertEquals("error 10000 Unable to login to CaldaZa server", heard.get(0));
		assertFalse(CaldaZaSDK.getInstance().isLoggedIn());
	}

	@Test
	public void tokenIsKeptAcrossStartsAndTheUserFollowsTheConfig() throws Exception {
		startGameWithConfig();
		login("user_name=carol");
		idleFor(4500);
		game.pause().stop().destroy();
		freshProcess();
		startGame();
		// isLoggedIn is true right after the new start, and carol's name comes back from the
		// server's user call, so the token kept from the first start is still accepted.
		assertTrue(CaldaZaSDK.getInstance().isLoggedIn());
		waitFor(() -> !heard.isEmpty());
		assertEquals("carol", GameConfigManager.getInstance().getUserInfo().getUser()
				.getUserName());
	}

	@Test
	public void logoutClearsTheUserHereAndEndsTheTokenOnTheServer() throws Exception {
		startGameWithConfig();
		login("user_name=dave");
		String token = GameConfigManager.getInstance().getAccessToken();
		CaldaZaSDK.getInstance().logout();
		assertFalse(CaldaZaSDK.getInstance().isLoggedIn());
		assertNull(GameConfigManager.getInstance().getUserInfo());
		// The server's logout call removed the session, so the dashboard asked with the old token
		// gives its 401 page; waitFor lets that call land after logout() returns.
		waitFor(() -> page("dashboard", token).contains("Please log in first"));
	}

	@Test
	public void setUserConfigSendsTheCharacterWithTheToken() throws Exception {
		startGameWithConfig();
		login("user_name=erin");
		String token = GameConfigManager.getInstance().getAccessToken();
		CaldaZaSDK.getInstance().setUserConfig("a1", "Area One", "r9", "Hero");
		// The server's character call stores the four values, and the dashboard prints them as
		// role name (role id) in area name (area id).
		waitFor(() -> page("dashboard", token).contains("Hero (r9) in Area One (a1)"));
	}

	@Test
	public void unreachableServerOffersExitAndRetry() throws Exception {
		// The port is kept so the server comes back on the same address the game was pointed at.
		int port = server.getPort();
		server.stop();
		try {
			startGame();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(game.get().getString(R.string.unable_to_connect),
					shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			// The negative button leaves the game, so the next started activity is the home
			// screen.
			assertTrue(shadowOf(game.get()).getNextStartedActivity()
					.hasCategory(Intent.CATEGORY_HOME));

			// Logging in again while the server is still down must raise a second, different
			// dialog, which gives the retry below a button to press.
			CaldaZaSDK.getInstance().login();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		} finally {
			// Restarting in finally brings the server back on the old port even if an assertion
			// above fails.
			server = SdkServer.start(port);
		}
		// The positive button retries with the server up; the game config then loads along with
		// its mob menu.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		waitFor(() -> GameConfigManager.getInstance().getGameConfig() != null);
		assertNotNull(GameConfigManager.getInstance().getMobMenu().getMobMenuItemById(1));
	}
}
