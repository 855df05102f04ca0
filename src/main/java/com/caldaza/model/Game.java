package com.caldaza.model;

import org.json.JSONObject;

/**
 * The game's config, as the server gives it for the app key.
 */
public class Game {
	private boolean dashboardEnabled;
	private MobMenu mobMenu;

	public Game(JSONObject json) {
		dashboardEnabled = json.optBoolean("dashboard_enabled");
		mobMenu = new MobMenu(json.optJSONArray("menu"));
	}

	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}

	public MobMenu getMobMenu() {
		return mobMenu;
	}
}
