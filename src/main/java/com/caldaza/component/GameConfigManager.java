package com.caldaza.component;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.Game;
import com.caldaza.model.MobMenu;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

/**
 * What the SDK knows of the game and the user. The access token is kept in preferences, so a
 * user stays logged in across starts; the rest lives as long as the process.
 */
public class GameConfigManager {
	private static final String KEY_ACCESS_TOKEN = "shared_pref_access_token";
	private static final MobMenu EMPTY_MENU = new MobMenu(null);
	private static GameConfigManager INSTANCE;

	private String appKey;
	private Game gameConfig;
	private UserInfo userInfo;

	private GameConfigManager() {
	}

	public static GameConfigManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GameConfigManager();
		}
		return INSTANCE;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public Game getGameConfig() {
		return gameConfig;
	}

	public void setGameConfig(Game gameConfig) {
		this.gameConfig = gameConfig;
	}

	/**
	 * The menu of the game config, empty until it has arrived: a deep link handled before then
	 * finds no item, and its id is kept for showPopup.
	 */
	public MobMenu getMobMenu() {
		return gameConfig == null ? EMPTY_MENU : gameConfig.getMobMenu();
	}

	public String getAccessToken() {
		return Preference.getString(CaldaZaSDK.getApplicationContext(), KEY_ACCESS_TOKEN, null);
	}

	/**
	 * A null token logs the user out.
	 */
	public void setAccessToken(String accessToken) {
		if (accessToken == null) {
			Preference.remove(CaldaZaSDK.getApplicationContext(), KEY_ACCESS_TOKEN);
		} else {
			Preference.putString(CaldaZaSDK.getApplicationContext(), KEY_ACCESS_TOKEN,
					accessToken);
		}
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * A notification is unread while the menu id that the push service stored for it is kept.
	 */
	public boolean isHasUnreadNotifications() {
		return Utils.hasNtf(CaldaZaSDK.getApplicationContext());
	}

	public void clearUnreadNotifications() {
		Preference.remove(CaldaZaSDK.getApplicationContext(), Utils.KEY_NTFS);
	}
}
