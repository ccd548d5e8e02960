/*
 * Holds the endpoint URL, the key names shared by request parameters and SharedPreferences, and
 * fixed values used across the SDK.
 */
package com.ralteza.free4u.sdk;

public class Config
{
	/**
	 * Evaluated once, when Config is first loaded; the free4u.base_url system property wins, and a
	 * later Free4u.setDebug call no longer changes it.
	 */
	private static final String BASE_URL = System.getProperty("free4u.base_url", Free4u.DEBUG? "https://devel.sdk-vendor.example/api/" : "https://sdk-vendor.example/api/");
	
	public static final String URL_CALLBACK_APP = BASE_URL + "callback/app";
		
	public static final String DEVICE_ID = "device_id";
	public static final String APP_ID = "app_id";
	public static final String PLATFORM = "platform";
	public static final String USER_ID = "user_id";	
	public static final String TASK_ID = "task_id";
	public static final String TIME = "time";
	public static final String SIG = "sig";
	public static final String SEND_TO_SERVER = "send_to_server";
		
	public static final String DEFAULT_PLATFORM = "android";
	public static final String FROM = "ralteza";
	public static final String PREF_NAME = "com.ralteza.free4u.sdk";
}
