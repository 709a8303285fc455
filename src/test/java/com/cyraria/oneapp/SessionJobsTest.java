/*
 * Robolectric tests that drive the app through one AppDriver per test, as a user would, against
 * the test platform. They cover provisioning by scan, online login with the first sync, logout,
 * offline login, the re-key prompt after a password change, a failing badge scan, the login-screen
 * tiles, manual and automatic sync, silent re-login and the support request. Each test must call
 * withPlatform().launch() before anything else. The static helpers provisionAndLogin and login
 * take the driver as a parameter, so they do not depend on this class's field.
 */
package com.cyraria.oneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.cyraria.oneapp.activity.LoginActivity;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.security.LoginInfo;
import com.cyraria.oneapp.start.AppDriver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Session jobs against the platform stand-in, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so every test starts with its own driver
	 * and app.
	 */
	private final AppDriver driver = new AppDriver();

	@After
	public void stop() {
		// Runs after every test, including failed ones, so one test's driver does not carry over
		// into the next.
		driver.stop();
	}

	/** Provisions the device from the prompt's scanner and logs in (first login: first sync). */
	static void provisionAndLogin(AppDriver driver, String username, String password) throws Exception {
		// Provisioning starts from the prompt shown at launch. The scanned code is built by the
		// platform from a temporary token, and the confirmation dialog is dismissed with OK before
		// the login fields are used.
		driver.clickText("Provision");
		driver.scan(driver.platform.provisioningCode("TEMP-TOKEN-1"));
		assertTrue(driver.screenText(), driver.screenText().contains("has been provisioned"));
		driver.clickText("OK");
		login(driver, username, password);
	}

	/**
	 * Only types the credentials and presses the button; it neither waits for nor checks the
	 * outcome, so each caller asserts what should follow.
	 */
	static void login(AppDriver driver, String username, String password) throws Exception {
		driver.type("username", username);
		driver.type("password", password);
		driver.click("btn_login");
	}

	private RedRoseApp app() {
		// The driver's app is cast to reach the preference store, the login info and the database.
		return (RedRoseApp) driver.app;
	}

	@Test
	public void provisionLoginFirstSyncLogoutAndOfflineLogin() throws Exception {
		driver.withPlatform().launch();
		provisionAndLogin(driver, "admin", "admin123");

		// token and platform URL kept; GET and POST share the base URL
		assertNotNull(app().getPreferenceStore().getPermanentProvisionToken());
		// GET and POST both use the platform's API URL as the stored web-service URL.
		assertEquals(driver.platform.getApiUrl(), AppSettings.getApplicationWebServiceUrl());
		// online login, first sync, then the main menu with the connectivity icon
		driver.top(MainActivity.class);
		assertEquals(LoginInfo.LoginMode.online, app().getLoginInfo().getLoginMode());
		// The first login triggers exactly one trace-data upload; the manual-sync test later
		// expects a second one.
		assertEquals(1, driver.platform.uploads("uploadTraceData").size());
		assertTrue(app().getDb().uisOpen());
		// The sleep and settle give work posted after login time to finish before the connectivity
		// icon's visibility is read.
		Thread.sleep(300);
		driver.settle();
		assertEquals(android.view.View.VISIBLE, driver.view("connectivityStatus").getVisibility());

		// Back asks, then logs out
		driver.back();
		driver.clickText("OK");
		driver.top(LoginActivity.class);
		// Logout clears the login info but leaves the username on the login screen.
		assertNull(app().getLoginInfo());
		assertTrue(driver.screenText().contains("admin"));
		// a sync that fails on an unreachable host after the logout is only reported
		driver.app.sendBroadcast(new Intent("db_sync_failed").setPackage(driver.app.getPackageName()).putExtra("error_exception_class", java.net.UnknownHostException.class));
		driver.settle();
		driver.top(LoginActivity.class);

		// offline: the platform is away, the synced user DB checks the password
		driver.platform.stop();
		login(driver, "admin", "wrong");
		assertTrue(driver.screenText().contains("Login failed"));
		driver.clickText("OK");
		login(driver, "admin", "admin123");
		driver.top(MainActivity.class);
		assertEquals(LoginInfo.LoginMode.offline, app().getLoginInfo().getLoginMode());
	}

	@Test
	public void rekeyPromptOpensTheDataWithTheOldPasswordAfterAPlatformPasswordChange() throws Exception {
		driver.withPlatform().launch();
		provisionAndLogin(driver, "vendor", "vendor123");
		driver.back();
		driver.clickText("OK");

		// After the platform's password changes, login with the new password asks for the old one
		// to open the local data, and the login info then holds the new password.
		driver.platform.changePassword("vendor", "newSecret9");
		login(driver, "vendor", "newSecret9");
		((EditText) driver.view("passwordInput")).setText("vendor123");
		driver.clickText("OK");

		driver.top(MainActivity.class);
		assertEquals("newSecret9", app().getLoginInfo().getRawPassword());
	}

	@Test
	public void badgeScanEndsInTheBadgeError() throws Exception {
		driver.withPlatform().launch();
		// "Later" skips provisioning, so the badge is scanned on a device that has not been
		// provisioned, and the login screen must show InvalidKeyException.
		driver.clickText("Later");
		driver.click("btn_scan");
		driver.scan("x|946f5b16-026e-4cd2-83a8-f9ebf6d9f605|1|AAAA|Region|Platform Administrator");

		driver.top(LoginActivity.class);
		assertTrue(driver.screenText(), driver.screenText().contains("InvalidKeyException"));
	}

	@Test
	public void loginTilesChooseLanguageShowPasswordCheckConnectionBackUpAndExit() throws Exception {
		driver.withPlatform().launch();
		driver.clickText("Later");

		driver.clickText("Language");
		assertTrue(driver.screenText(), driver.screenText().contains("Choose a language"));
		driver.clickText("English");
		// The language tile stores its choice under the key "language" in the shared preferences
		// named after the package.
		assertEquals("en", driver.app.getSharedPreferences(driver.app.getPackageName(), 0).getString("language", null));

		EditText password = (EditText) driver.view("password");
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		driver.click("show_password");
		// Clicking show_password removes the password masking.
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		provisionAndLogin(driver, "admin", "admin123");
		driver.back();
		driver.clickText("OK");

		driver.clickText("Connectivity");
		assertTrue(driver.screenText(), driver.screenText().contains("connected to the platform"));
		driver.clickText("OK");

		driver.clickText("Backup to storage");
		assertTrue(driver.screenText(), driver.screenText().contains("backed up to"));
		File backups = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "RedroseBackups");
		// The backup directory in Downloads must hold at least two entries after one backup.
		assertTrue(backups.list().length >= 2);
		driver.clickText("OK");

		driver.back();
		driver.clickText("OK");
		// Back followed by OK on the login screen closes the app: either no activity is left or
		// the top one is finishing.
		assertTrue(driver.top() == null || driver.top().isFinishing());
	}

	@Test
	public void manualSyncUploadsAgainAndLoginRequiredLogsInSilently() throws Exception {
		driver.withPlatform().launch();
		provisionAndLogin(driver, "admin", "admin123");
		// The CSRF token is saved before the login_required broadcast so the assertion can show
		// that a new session was opened without user input.
		String csrf = app().getLoginInfo().getCsrfToken();

		driver.click("btn_sync");
		driver.top(MainActivity.class);
		assertEquals(2, driver.platform.uploads("uploadTraceData").size());

		driver.app.sendBroadcast(new Intent("login_required").setPackage(driver.app.getPackageName()).putExtra("login_required", "session expired"));
		driver.settle();
		driver.top(MainActivity.class);
		assertFalse(csrf.equals(app().getLoginInfo().getCsrfToken()));
	}

	@Test
	public void autoSyncStartsOnConnectivityChangeWhenThePeriodIsSet() throws Exception {
		// A copy of the sample data is written with auto_sync_period set, and the platform is
		// launched from that file instead of the default data.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/platform/sample-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		for (com.google.gson.JsonElement setting : data.getAsJsonArray("clientSettings"))
			if ("auto_sync_period".equals(setting.getAsJsonObject().get("name").getAsString()))
				setting.getAsJsonObject().addProperty("value", "600000");
		File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("auto").toFile(), "data.json");
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		driver.withPlatform(file).launch();
		provisionAndLogin(driver, "admin", "admin123");

		driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A connectivity change with the period set starts a sync within the settle time, giving
		// the second trace upload. cancel_sync then stops further syncs before the test ends.
		driver.settle(3000);
		assertEquals(2, driver.platform.uploads("uploadTraceData").size());
		driver.app.sendBroadcast(new Intent("cancel_sync").setPackage(driver.app.getPackageName()));
		driver.settle();
	}

	@Test
	public void supportRequestTextReachesTheReport() throws Exception {
		driver.withPlatform().launch();
		provisionAndLogin(driver, "admin", "admin123");

		driver.click("btn_redrose");
		driver.type("supportRequest", "The printer does not print");
		driver.clickText("OK");

		assertTrue(driver.screenText(), driver.screenText().contains("support request has been received"));
		// the ACRA report, with the text and a screenshot, went to the platform
		assertEquals(1, driver.platform.uploads("acraReport").size());
		String report = driver.platform.uploads("acraReport").get(0).toString();
		// The assertion message is cut to 3000 characters so a failure does not print the whole
		// report.
		assertTrue(report.length() > 3000 ? report.substring(0, 3000) : report, report.contains("The printer does not print"));
		assertTrue(report.contains("screenshot"));
	}
}
