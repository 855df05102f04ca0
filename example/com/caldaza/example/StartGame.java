/*
 * Runs the example game end to end under Robolectric. It starts SdkServer, points the
 * caldaza.server system property at its port, and builds GameActivity through its lifecycle. It
 * then waits for the game config to appear, taps Login, and prints which activity was started.
 */
package com.caldaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.model.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.SdkServer;

/**
 * The start: the example game under Robolectric, against the stand-in server on loopback, with
 * what the SDK logs printed. Run: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// getPort gives the port the server actually listens on, which the address below needs.
		SdkServer server = SdkServer.start(0);
		// Set after the server starts, because the address needs its port, and before the activity
		// is built.
		System.setProperty("caldaza.server", "http://localhost:" + server.getPort() + "/");
		System.out.println("stand-in server: " + System.getProperty("caldaza.server"));

		// setup runs create, start and resume, so GameActivity.onCreate has already called init
		// and login when this returns.
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		System.out.println("app key: " + GameConfigManager.getInstance().getAppKey());
		// Polls at most 500 times, 10 ms apart (about 5 s), idling the main looper so that
		// main-thread callbacks can run. It stops early once a config is set.
		for (int i = 0; i < 500 && GameConfigManager.getInstance().getGameConfig() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Game config = GameConfigManager.getInstance().getGameConfig();
		System.out.println("game config: " + (config == null ? "none"
				: "dashboard " + config.isDashboardEnabled() + ", "
						+ config.getMobMenu().getMobMenuItems().size() + " menu items"));

		System.out.println("player taps Login");
		game.loginButton.performClick();
		// Gives the last intent the game started, or null if none; after the click it shows what
		// login opened.
		Intent screen = shadowOf(game).getNextStartedActivity();
		System.out.println("opened: " + (screen == null ? "nothing" : screen.getComponent()
				.getShortClassName() + " " + screen.getStringExtra(CaldaZaActivity.KEY_DATA)));
		server.stop();
	}
}
