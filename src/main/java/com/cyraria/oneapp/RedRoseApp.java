package com.cyraria.oneapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;

import com.cyraria.oneapp.db.DatabaseHelper;
import com.cyraria.oneapp.db.DefaultTableManager;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TableManager;
import com.cyraria.oneapp.entities.pseudo.SyncProgress;
import com.cyraria.oneapp.extpoints.ExtensionPointManager;
import com.cyraria.oneapp.extpoints.MainMenuExtPoint;
import com.cyraria.oneapp.network.WebServiceUtils;
import com.cyraria.oneapp.network.WebServiceUtilsFactory;
import com.cyraria.oneapp.security.LoginInfo;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application: holds the session (login info, databases, web service clients) and does the
 * start-up work once, on the first init call from an activity or a service.
 */
public class RedRoseApp extends Application {

	private static Logger logger = LoggerFactory.getLogger(RedRoseApp.class);

	private boolean initialized = false;
	private LoginInfo loginInfo;
	private DatabaseHelper databaseHelper;
	private PreferenceStore preferenceStore;
	private ExtensionPointManager<MainMenuExtPoint> extensionPointManager;
	private WebServiceUtils onlineWebServiceUtils;
	private WebServiceUtils p2pWebServiceUtils;
	/**
	 * Volatile because it is set and read without the lock that guards the other fields.
	 */
	private volatile SyncProgress syncProgress;

	/**
	 * Runs the start-up work on the first call and returns whether the app services are up.
	 */
	public synchronized boolean init(Context context) {
		// The flag is set only after every step below succeeds, so a failed start-up runs again on
		// the next call.
		if (initialized)
			return true;
		try {
			// SQLCipher's native libraries must be loaded before any database is opened, so this
			// stays ahead of getDatabaseHelper.
			SQLiteDatabase.loadLibs(this);
			// one table manager per application instance: a new instance replaces an earlier one's
			TableManager.getTableManagers().removeIf(manager -> manager instanceof DefaultTableManager);
			TableManager.registerTableManager(new DefaultTableManager(this));

			String platformURL = getPreferenceStore().getPlatformURL();
			// A blank stored URL leaves the base URL empty until provisioning calls
			// setPlatformURL.
			AppSettings.APPLICATION_WEB_SERVICE_URL = StringUtils.isNotBlank(platformURL) ? platformURL + AppSettings.getApiRelativePath() : "";

			// crash and support reports go to the platform (PlatformReportSenderFactory); a crash is
			// handed on to Android's own handler after the report
			ACRA.init(this, new CoreConfigurationBuilder(this).setAlsoReportToAndroidFramework(true));

			// Created here, not at first use, so a failure is caught by this try and init reports
			// false.
			getDatabaseHelper();
			getExtensionPointManager();
			initialized = true;
		} catch (RuntimeException e) {
			logger.error("Could not initialize the application services", e);
		}
		return initialized;
	}

	public synchronized PreferenceStore getPreferenceStore() {
		if (preferenceStore == null)
			preferenceStore = new PreferenceStore(this);
		return preferenceStore;
	}

	public synchronized DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null)
			databaseHelper = new DatabaseHelper(this);
		return databaseHelper;
	}

	/**
	 * The app database, or null before init or when it cannot be opened.
	 */
	public SQLiteAppDatabaseWrapper getAppDb() {
		// Does not create the helper, unlike getDb, so before init this is null rather than a new
		// helper.
		if (databaseHelper == null)
			return null;
		try {
			return databaseHelper.getAppDb();
		} catch (RuntimeException e) {
			logger.error("App database is not available", e);
			return null;
		}
	}

	/**
	 * The logged-in member's database; throws when nobody is logged in.
	 */
	public SQLiteUserDatabaseWrapper getDb() {
		// Creates the helper when missing, then fails inside it when no user database is open.
		return getDatabaseHelper().getUserDb();
	}

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	/**
	 * Cookies of both clients are dropped, so the next login starts a new server session in either
	 * mode.
	 */
	public synchronized void logout() {
		loginInfo = null;
		syncProgress = null;
		if (databaseHelper != null)
			databaseHelper.closeUserDb();
		if (onlineWebServiceUtils != null)
			onlineWebServiceUtils.clearCookies();
		if (p2pWebServiceUtils != null)
			p2pWebServiceUtils.clearCookies();
	}

	/**
	 * One client per mode: the cookies and CSRF token that login sets are needed by later calls.
	 */
	public synchronized WebServiceUtils getWebServiceUtils(boolean p2p) {
		// Each mode keeps its own client and its own cookies; logging in on one does not log in
		// the other.
		if (p2p) {
			if (p2pWebServiceUtils == null)
				p2pWebServiceUtils = WebServiceUtilsFactory.createInstance(this, true);
			return p2pWebServiceUtils;
		}
		if (onlineWebServiceUtils == null)
			onlineWebServiceUtils = WebServiceUtilsFactory.createInstance(this, false);
		return onlineWebServiceUtils;
	}

	/**
	 * Address of the P2P sync server device; none while P2P sync is not available.
	 */
	public String getP2PSyncServerAddress() {
		// Always null here, so P2P sync has no server to reach.
		return null;
	}

	public String getVersionText() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For versionName 2.3 and versionCode 45 this gives "v2.3 (45)".
			return "v" + info.versionName + " (" + info.versionCode + ")";
		} catch (Exception e) {
			return "v?";
		}
	}

	/**
	 * Host of the provisioned platform, the prefix of the database file names.
	 */
	public String getHostName() {
		String platformURL = getPreferenceStore().getPlatformURL();
		// A URL without a scheme, such as "host.org", parses with no host and falls to "local", as
		// does a blank URL.
		String host = StringUtils.isBlank(platformURL) ? null : Uri.parse(platformURL).getHost();
		return StringUtils.isBlank(host) ? "local" : host;
	}

	public synchronized ExtensionPointManager<MainMenuExtPoint> getExtensionPointManager() {
		if (extensionPointManager == null) {
			extensionPointManager = new ExtensionPointManager<>();
			extensionPointManager.loadExtensions(this);
		}
		return extensionPointManager;
	}

	public void playNegativeBeep() {
		try {
			// Notification stream at volume 100 (the maximum); the tone lasts 300 ms.
			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 300);
		} catch (RuntimeException e) {
			// Creating the tone generator throws when the audio system cannot supply one; the beep
			// is skipped.
			logger.warn("Could not play the beep: " + e.getMessage());
		}
	}

	public SyncProgress getSyncProgress() {
		return syncProgress;
	}

	public void setSyncProgress(SyncProgress syncProgress) {
		this.syncProgress = syncProgress;
	}
}
