package com.cyraria.oneapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device-wide settings kept in the SharedPreferences named after the package: the launcher
 * shortcut flag, the provision token and platform URL, and the printer configuration (JSON).
 */
public class PreferenceStore {

	private static final String SHORTCUT_CREATED = "shortcutCreated";
	private static final String PERMANENT_PROVISION_TOKEN = "permanentProvisionToken";
	private static final String PLATFORM_URL = "platformURL";
	private static final String PRINTER_CONFIG = "printerConfig";

	/**
	 * One private file per package, shared by every PreferenceStore instance of the app.
	 */
	private final SharedPreferences preferences;

	public PreferenceStore(Context context) {
		preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public boolean isShortcutCreated() {
		return preferences.getBoolean(SHORTCUT_CREATED, false);
	}

	public void setShortcutCreated(boolean shortcutCreated) {
		preferences.edit().putBoolean(SHORTCUT_CREATED, shortcutCreated).apply();
	}

	public String getPermanentProvisionToken() {
		// Null until the device has been provisioned.
		return preferences.getString(PERMANENT_PROVISION_TOKEN, null);
	}

	public void setPermanentProvisionToken(String token) {
		// committed at once: the process is killed right after a successful provision
		preferences.edit().putString(PERMANENT_PROVISION_TOKEN, token).commit();
	}

	public String getPlatformURL() {
		return preferences.getString(PLATFORM_URL, null);
	}

	/**
	 * Also points the web service at the new platform, as a restart of the app would.
	 */
	public void setPlatformURL(String platformURL) {
		// commit writes to disk before the base URL changes, so both agree even if the process
		// dies next.
		preferences.edit().putString(PLATFORM_URL, platformURL).commit();
		AppSettings.APPLICATION_WEB_SERVICE_URL = platformURL + AppSettings.getApiRelativePath();
	}

	public String getPrinterConfig() {
		return preferences.getString(PRINTER_CONFIG, null);
	}

	public void setPrinterConfig(String printerConfig) {
		// apply writes in the background; a later read in this process already sees the new value.
		preferences.edit().putString(PRINTER_CONFIG, printerConfig).apply();
	}
}
