package com.cyraria.oneapp;

/**
 * Static configuration of the app. The web service base URL is the provisioned platform URL
 * followed by the API path; GET and POST both read it, so they always reach the same server.
 */
public class AppSettings {

	/**
	 * Base URL of the platform's API. Empty until the device is provisioned (RedRoseApp.init sets
	 * it from the stored platform URL); ProvisionTask points it at a scanned platform for one call.
	 */
	public static String APPLICATION_WEB_SERVICE_URL = "";

	/**
	 * Minimum version code of the external face-recognition app (com.cyraria.onebiometrics).
	 */
	public static long BIOMETRICS_APP_VERSION = 1;

	private static final String API_RELATIVE_PATH = "/api";

	public static String getApplicationWebServiceUrl() {
		return APPLICATION_WEB_SERVICE_URL;
	}

	public static String getApiRelativePath() {
		return API_RELATIVE_PATH;
	}

	/**
	 * Every device needs a provision token from the platform before it logs in.
	 */
	public static boolean isProvisionRequired() {
		// Always true, so login always waits for a stored provision token.
		return true;
	}
}
