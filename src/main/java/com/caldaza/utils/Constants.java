package com.caldaza.utils;

/**
 * Every address of the SDK's server starts with one base address, read once from the
 * caldaza.server system property.
 */
public class Constants {
	private static final String URL_BASE = System.getProperty("caldaza.server",
			"http://localhost:8080/");

	public static final String URL_USER = URL_BASE + "user";
	public static final String URL_PAYMENT = URL_BASE + "payment";
	public static final String URL_DASHBOARD = URL_BASE + "dashboard";
	public static final String URL_ACCOUNT = URL_BASE + "account";

	public static final String URL_GAME_INFO = URL_BASE + "api/game";
	public static final String URL_USER_INFO = URL_BASE + "api/user";
	public static final String URL_LOGOUT = URL_BASE + "api/logout";
	public static final String URL_SAVE_CHARACTER = URL_BASE + "api/character";
}
