package com.caldaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.js.CaldaZaJSInterface;
import com.caldaza.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.SdkServer;

/**
 * Starts the stand-in server once, points the SDK at it, and gives each test a fresh process: the
 * SDK's static state is cleared and a game activity is started that calls init as a game does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected static SdkServer server;

	static {
		try {
			server = SdkServer.start(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("caldaza.server", "http://localhost:" + server.getPort() + "/");
	}

	public static class GameActivity extends Activity {
		static String appKey = "demo-app-key";

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			CaldaZaSDK.getInstance().init(this, appKey);
		}
	}

	/** What the game's listener heard, one line a call. */
	protected final List<String> heard = new ArrayList<String>();
	protected ActivityController<GameActivity> game;

	@Before
	public void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { CaldaZaSDK.class, GameConfigManager.class,
				CaldaZaHelper.class, CaldaZaActivity.class, Utils.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
		// A new process has an application without the old SDK's lifecycle callbacks.
		Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
		callbacks.setAccessible(true);
		((List<?>) callbacks.get(RuntimeEnvironment.getApplication())).clear();
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		GameActivity.appKey = "demo-app-key";
	}

	protected Activity startGame() {
		game = Robolectric.buildActivity(GameActivity.class).setup();
		CaldaZaSDK.getInstance().setCaldaZaListener(new CaldaZaListener() {
			@Override
			public void onLoginSuccessful(String accountID, String accessToken) {
				heard.add("login " + accountID + " " + accessToken);
			}

			@Override
			public void onPaySuccessful(String userId, String orderId, String orderProduct,
					String orderInfo, String orderTime, String platformPrice,
					String gamePrice, String state, String game_role_id,
					String game_area_id, String is_sandbox) {
				heard.add("pay|" + String.join("|", userId, orderId, orderProduct, orderInfo,
						orderTime, platformPrice, gamePrice, state, game_role_id,
						game_area_id, is_sandbox));
			}

			@Override
			public void onError(int errorCode, String message) {
				heard.add("error " + errorCode + " " + message);
			}
		});
		return game.get();
	}

	protected Activity startGameWithConfig() throws Exception {
		Activity activity = startGame();
		waitFor(() -> GameConfigManager.getInstance().getGameConfig() != null);
		return activity;
	}

	/** Idles the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Fetches a page of the server as the WebView would, with the user's cookie. */
	protected static String page(String path, String accessToken) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort()
				+ "/" + path).openConnection();
		if (accessToken != null) {
			c.setRequestProperty("Cookie", "access_token=" + accessToken);
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		return body.toString("UTF-8");
	}

	/** The message that a page sends to the SDK when it loads. */
	protected static String message(String page) {
		int start = page.indexOf("JSON.stringify(") + "JSON.stringify(".length();
		return page.substring(start, page.indexOf("));</script>"));
	}

	/** Opens the SDK screen that the game activity started last. */
	protected ActivityController<CaldaZaActivity> openScreen() {
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		return Robolectric.buildActivity(CaldaZaActivity.class, intent).setup();
	}

	protected static CaldaZaJSInterface pageBridge(Activity screen) {
		WebView webView = (WebView) screen.findViewById(R.id.webview);
		return (CaldaZaJSInterface) shadowOf(webView).getJavascriptInterface(
				CaldaZaJSInterface.NAME);
	}

	/** Logs a user in through the login page, as a player does, until the game hears it. */
	protected ActivityController<CaldaZaActivity> login(String query) throws Exception {
		heard.clear();
		CaldaZaSDK.getInstance().login();
		ActivityController<CaldaZaActivity> screen = openScreen();
		pageBridge(screen.get()).postMessage(message(page("user?" + query, null)));
		waitFor(() -> !heard.isEmpty());
		return screen;
	}

	/** A game whose user has logged in and whose hello has gone: the float button step has run. */
	protected Activity loggedInGame(String userName) throws Exception {
		Activity activity = startGameWithConfig();
		login("user_name=" + userName);
		idleFor(4500);
		return activity;
	}

	protected void broadcast(String category, String data) {
		Intent i = new Intent("com.caldaza.broadcast");
		i.putExtra("category", category);
		i.putExtra("data", data);
		LocalBroadcastManager.getInstance(game.get()).sendBroadcast(i);
		idle();
	}

	protected static boolean floatShown(Activity activity) {
		View button = activity.findViewById(R.id.img_float);
		return button != null && button.isShown();
	}
}
