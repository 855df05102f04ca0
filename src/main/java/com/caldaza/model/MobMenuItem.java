package com.caldaza.model;

import org.json.JSONObject;

/**
 * One entry of the game's menu: its command is a category of the com.caldaza.broadcast that the
 * SDK handles, and its params go with it as the data extra.
 */
public class MobMenuItem {
	private int id;
	private String title;
	private String command;
	private String params;
	private int priority;

	public MobMenuItem(JSONObject json) {
		id = json.optInt("id");
		title = json.optString("title");
		command = json.optString("command");
		params = json.optString("params");
		priority = json.optInt("priority");
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCommand() {
		return command;
	}

	public String getParams() {
		return params;
	}

	public int getPriority() {
		return priority;
	}
}
