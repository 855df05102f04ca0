package com.appsflyer;

/**
 * Stand-in for the AppsFlyer attribution SDK: the event values the SDK sends.
 */
public class AFInAppEventParameterName {
	public static final String REVENUE = "revenue";
	public static final String CONTENT_TYPE = "content_type";
	public static final String CONTENT_ID = "content_id";
	public static final String CURRENCY = "currency";
}
