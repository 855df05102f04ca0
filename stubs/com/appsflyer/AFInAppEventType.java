package com.appsflyer;

/**
 * Stand-in for the AppsFlyer attribution SDK: the event names the SDK sends.
 */
public class AFInAppEventType {
	public static final String PURCHASE = "purchase";
}
