/*
 * Runs the cash-for-work screens (site progress and attendance) from their tiles, with
 * CameraStandIn and SpeakerStandIn installed before each test and worker cards built by
 * FieldCards.workerCard. Login is left to each test, so one test can launch the platform with
 * changed data. Each saved entry is then checked through sync: the uploaded rows must name the
 * site, the member and the chip, and carry the photo.
 */
package com.cyraria.oneapp.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;

import com.cyraria.oneapp.activity.cfw.CFWAttendanceActivity;
import com.cyraria.oneapp.activity.cfw.CFWSiteProgressActivity;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.stubs.camera.CameraStandIn;
import com.cyraria.stubs.camera.EmbeddedScannerStandIn;
import com.cyraria.stubs.camera.ShadowFrameCamera;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;
import com.cyraria.stubs.sound.SpeakerStandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Cash-for-work jobs (site progress, clock in/out) from their tiles, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFrameCamera.class)
public class CashForWorkJobsTest {

	/**
	 * The member id expected in the uploaded clock-in row for the worker card whose last UID byte
	 * is 0xB5.
	 */
	private static final String MUSA = "5e7a0cb5-9096-4978-8ed6-2bca3ec6a5d9";

	private final AppDriver driver = new AppDriver();

	@Before
	public void devices() {
		// Installed before login, so the camera and speaker are in place before any screen that
		// uses them opens.
		CameraStandIn.install(driver.app);
		SpeakerStandIn.install();
	}

	private void login() throws Exception {
		driver.withPlatform().launch();
		driver.provisionAndLogin("admin", "admin123");
	}

	@After
	public void stop() {
		driver.stop();
	}

	@Test
	public void siteProgressIsSavedWithThePhotoAndUploadedBySync() throws Exception {
		login();
		driver.clickText("Site progress");
		driver.top(CFWSiteProgressActivity.class);
		assertTrue(driver.screenText().contains("Road repair"));
		driver.clickText("Canal rehabilitation");

		// A 1280 x 960 frame scaled into the 640 x 640 box keeps its 4:3 ratio as 640 x 480, which
		// gives the width of 640 checked below.
		CameraStandIn.handIn(CameraStandIn.jpegOf(1280, 960, Color.GREEN));
		driver.click("capture");
		assertTrue(driver.screenText(), driver.screenText().contains("Ready"));
		((Spinner) driver.view("progressSpinner")).setSelection(40);
		driver.click("save");
		assertTrue(driver.screenText(), driver.screenText().contains("Site Progress Saved"));
		driver.clickText("OK");
		driver.back();

		driver.click("btn_sync");
		List<JsonElement> uploads = driver.platform.uploads("cfw2/uploadCFW2SiteProgress");
		assertEquals(1, uploads.size());
		JsonObject report = uploads.get(0).getAsJsonArray().get(0).getAsJsonObject();
		// Site id 1 is the Canal rehabilitation site chosen above; the clock-in test expects the
		// same id for it.
		assertEquals(1, report.get("cfwSite_id").getAsLong());
		assertEquals(40, report.get("progress").getAsInt());
		assertEquals("946f5b16-026e-4cd2-83a8-f9ebf6d9f605", report.get("loggedBy_id").getAsString());
		// the frame, scaled into the 640x640 box of the setting; no location, as GPS is off by setting
		byte[] photo = Base64.getDecoder().decode(report.getAsJsonObject("image").get("image").getAsString());
		assertEquals(640, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		assertTrue(!report.has("location"));
	}

	@Test
	public void clockInByCardIsSavedInTheDayHistoryAndUploadedBySync() throws Exception {
		login();
		driver.clickText("Cash for work attendance");
		// The last UID byte 0xB5 shows up in the chip id 04C0F1E2D3A4B5, which is checked on
		// screen and in the upload.
		DesfireEV1CardSimulator card = FieldCards.workerCard(driver.top(), (byte) 0xB5, "Musa Bello", "CFWA", "95da4266-421c-49d4-8485-693380e50f5a");
		driver.click("newEntry");
		driver.clickText("Canal rehabilitation");
		driver.tap(card);
		assertTrue(driver.screenText(), driver.screenText().contains("04C0F1E2D3A4B5-CFWA"));

		driver.click("capture");
		// the biometric setting is off: Next leads straight to the result page
		driver.click("next");
		assertTrue(driver.screenText(), driver.screenText().contains("Musa Bello"));
		driver.click("save");
		assertTrue(driver.screenText(), driver.screenText().contains("Entry saved"));
		driver.clickText("OK");
		driver.top(CFWAttendanceActivity.class);
		assertTrue(driver.screenText(), driver.screenText().contains("Not synced"));
		driver.back();

		driver.click("btn_sync");
		List<JsonElement> uploads = driver.platform.uploads("cfw2/uploadClockInOutActivities");
		JsonObject row = uploads.get(0).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("CFW2ClockInOutSmartCard", row.get("identificationType").getAsString());
		assertEquals(MUSA, row.get("member_id").getAsString());
		assertEquals("04C0F1E2D3A4B5", row.get("chipId").getAsString());
		assertEquals(1, row.get("associatedCFWSite_id").getAsLong());
		// the photo follows the row
		assertTrue(uploads.get(uploads.size() - 1).toString().contains("\"photo\""));
	}

	@Test
	public void workerNotOnTheSiteWhitelistIsRefusedAndABadgeEndsInTheBadgeError() throws Exception {
		login();
		driver.clickText("Cash for work attendance");
		DesfireEV1CardSimulator card = FieldCards.workerCard(driver.top(), (byte) 0xB6, "Halima Yusuf", "CFWB", "e2bd7090-1279-484f-947e-8a2ad4489b7e");
		driver.click("newEntry");
		driver.clickText("Canal rehabilitation");
		driver.tap(card);
		// This card's member is not on the chosen site's whitelist, so the tap is refused.
		assertTrue(driver.screenText(), driver.screenText().contains("Beneficiary is not whitelisted"));
		driver.clickText("OK");

		// her badge, seen by the embedded scanner: BadgeUtils (placeholder key) fails, its error is
		// shown and the scanner is started again, so the next badge is read
		for (int scan = 0; scan < 2; scan++) {
			EmbeddedScannerStandIn.showQrCode(driver.top().getWindow().getDecorView(), "CFW002");
			driver.settle();
			assertTrue(driver.screenText(), driver.screenText().contains("InvalidKeyException"));
			driver.clickText("OK");
		}
		assertTrue(driver.screenText().contains("Tap the worker's card or scan the badge"));
	}

	@Test
	public void withBiometricValidationOptionalTheBiometricStepComesBeforeTheResult() throws Exception {
		// the platform's data with the client setting added
		File dir = new File("stubs/platform");
		// The platform data is rebuilt with use_biometric_validation_for_cwf2 set to optional.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "sample-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject setting = new JsonObject();
		setting.addProperty("id", "8c1d3f52-6a0e-4b7e-9d21-5f4a7c3e2b90");
		setting.addProperty("version", 1700000000400L);
		setting.addProperty("deleted", false);
		setting.addProperty("name", "use_biometric_validation_for_cwf2");
		setting.addProperty("value", "optional");
		data.getAsJsonArray("clientSettings").add(setting);
		List<File> files = new ArrayList<>();
		files.add(new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("biometric").toFile(), "data.json"));
		Files.write(files.get(0).toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// The filter matches the sample-data-*.json files but not sample-data.json itself, whose
		// changed copy is already first in the list. The lambda's d is the directory, not the
		// driver.
		files.addAll(Arrays.asList(dir.listFiles((d, name) -> name.startsWith("sample-data-") && name.endsWith(".json"))));
		driver.withPlatform(files.toArray(new File[0])).launch();
		driver.provisionAndLogin("admin", "admin123");
		driver.clickText("Cash for work attendance");
		DesfireEV1CardSimulator card = FieldCards.workerCard(driver.top(), (byte) 0xB5, "Musa Bello", "CFWA", "95da4266-421c-49d4-8485-693380e50f5a");
		driver.click("newEntry");
		driver.clickText("Road repair");
		driver.tap(card);
		driver.click("capture");
		driver.click("next");

		// no fingerprint or face template is registered for him: only skipping is offered
		assertEquals(View.VISIBLE, driver.view("ignoreButton").getVisibility());
		assertEquals(View.GONE, driver.view("fingerprintButton").getVisibility());
		driver.click("ignoreButton");
		driver.click("save");
		assertTrue(driver.screenText(), driver.screenText().contains("Entry saved"));
	}
}
