package com.caldaza.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, as the server gives it for the access token.
 */
public class UserInfo {
	private User user;
	private UserDaily userDaily;

	public UserInfo(JSONObject json) throws JSONException {
		user = new User(json.getJSONObject("user"));
		userDaily = new UserDaily(json.getJSONObject("user_daily"));
	}

	public User getUser() {
		return user;
	}

	public UserDaily getUserDaily() {
		return userDaily;
	}

	public static class User {
		private String userId;
		private String accountId;
		private String userName;

		User(JSONObject json) throws JSONException {
			userId = json.getString("user_id");
			accountId = json.getString("account_id");
			userName = json.getString("user_name");
		}

		public String getUserId() {
			return userId;
		}

		public String getAccountId() {
			return accountId;
		}

		public String getUserName() {
			return userName;
		}
	}

	/**
	 * Today's greeting: the coin earned and its title, and the hello type (2 or more asks the user
	 * to complete the account).
	 */
	public static class UserDaily {
		private String title;
		private int coin;
		private int typeHello;

		UserDaily(JSONObject json) {
			title = json.optString("title");
			coin = json.optInt("coin");
			typeHello = json.optInt("type_hello");
		}

		public String getTitle() {
			return title;
		}

		public int getCoin() {
			return coin;
		}

		public int getTypeHello() {
			return typeHello;
		}
	}
}
