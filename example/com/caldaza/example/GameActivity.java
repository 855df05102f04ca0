/*
 * Builds a full-screen frame holding a Login button, then starts the SDK singleton with this
 * activity and APP_KEY, passes it the launch intent, registers a listener that prints each
 * callback, and asks for login once. The later overrides each run the framework's handling first
 * and then pass the same event to that singleton.
 */
package com.caldaza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.caldaza.CaldaZaListener;
import com.caldaza.CaldaZaSDK;

/**
 * An example game's activity: the host's part and no more. It starts the SDK in onCreate and
 * hands it its launch intent, results, focus and new intents; its Login button is the game's,
 * on a plain surface that the SDK's views draw above.
 */
public class GameActivity extends Activity {
	static final String APP_KEY = "demo-app-key";
	/**
	 * Package-visible so StartGame can click it directly under Robolectric.
	 */
	Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginButton = new Button(this);
		loginButton.setText("Login");
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CaldaZaSDK.getInstance().login();
			}
		});
		FrameLayout surface = new FrameLayout(this);
		surface.addView(loginButton);
		setContentView(surface);

		// init gets this activity and the app key before any other SDK call in this method.
		CaldaZaSDK.getInstance().init(this, APP_KEY);
		// onNewIntent fires only for intents that arrive after creation, so the launch intent is
		// passed here.
		CaldaZaSDK.getInstance().onHandleIntent(getIntent());
		// Set before the login() call below, so the listener is already in place when that call
		// starts.
		CaldaZaSDK.getInstance().setCaldaZaListener(new CaldaZaListener() {
			@Override
			public void onLoginSuccessful(String accountID, String accessToken) {
				System.out.println("game: logged in as " + accountID);
			}

			@Override
			public void onPaySuccessful(String userId, String orderId, String orderProduct,
					String orderInfo, String orderTime, String platformPrice,
					String gamePrice, String state, String game_role_id,
					String game_area_id, String is_sandbox) {
				System.out.println("game: paid order " + orderId + " for " + orderProduct);
			}

			@Override
			public void onError(int errorCode, String message) {
				System.out.println("game: error " + errorCode + " " + message);
			}
		});
		// Login is asked for once at creation; the button asks again whenever it is tapped.
		CaldaZaSDK.getInstance().login();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK's own requests come back through here, such as 10001 for payment and 20002 for
		// pages opened by menu commands.
		CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		CaldaZaSDK.getInstance().onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later intents take the same path as the launch intent did in onCreate.
		CaldaZaSDK.getInstance().onHandleIntent(intent);
	}
}
