package com.cyraria.oneapp.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cyraria.oneapp.activity.LoginActivity;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.PinCodeActivity;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneapp.nfc.DesfireEV1Card;
import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;
import com.cyraria.oneapp.activity.EvbefenIrisScanActivity;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.stubs.face.FaceAppStandIn;
import com.evbefen.iddk.android.Iddk2000Apis;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

import java.security.SecureRandom;
import java.util.UUID;
import com.cyraria.oneapp.activity.SecugenFingerprintActivity;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.stubs.usb.UsbStandIn;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import SecuGen.FDxSDKPro.JSGFPLib;

/** Biometric jobs against the reader, camera, card and platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BiometricJobsTest {

	/**
	 * The beneficiary ID of Adamu Bello, used for the PIN screen and written to the card.
	 */
	private static final String ADAMU = "b1f0a001-0000-4000-8000-000000000011";
	/**
	 * The action the USB permission answers are sent with; it must match the one the screens
	 * request.
	 */
	private static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private final AppDriver driver = new AppDriver();

	@Before
	public void touchScreen() {
		// a phone used by touch: no view holds the key focus, so the keypad's key events reach no button
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stop() {
		JSGFPLib.detachReader();
		Iddk2000Apis.removeEye();
		driver.stop();
	}

	private String screen() {
		return driver.screenText();
	}

	/** Plugs the reader in (the size of the finger images), with no finger on it. */
	private UsbDevice plugReader() throws Exception {
		JSGFPLib.attachReader(FingerImages.WIDTH, FingerImages.HEIGHT);
		return UsbStandIn.plug(driver.app, UsbStandIn.SECUGEN_VENDOR_ID, UsbStandIn.SECUGEN_HU20_PRODUCT_ID, "Hamster Pro 20");
	}

	/**
	 * Puts a finger on the reader and waits for the screen; after each scan the screen ignores the
	 * reader for 3 seconds (the finger still resting on it).
	 */
	private void put(byte[] image) throws Exception {
		JSGFPLib.presentFinger(image, FingerImages.WIDTH, FingerImages.HEIGHT);
		// Waits in real time so the screen can read the finger before the main looper is settled.
		Thread.sleep(500);
		driver.settle();
		Thread.sleep(3000);
	}

	/** Asks for the beneficiary's PIN as a screen does through BaseActivity.callPinCodeActivity; the PIN screen started. */
	private PinCodeActivity askPin(BiometricScannerMode mode, String memberId) throws Exception {
		MainActivity main = driver.top(MainActivity.class);
		// A one-element array, because the anonymous callback cannot assign a local variable.
		PinCodeActivity[] started = new PinCodeActivity[1];
		Application.ActivityLifecycleCallbacks watch = new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				if (activity instanceof PinCodeActivity)
					started[0] = (PinCodeActivity) activity;
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		};
		// The callback is registered only around the call, so it catches only the PIN screen this
		// call starts.
		driver.app.registerActivityLifecycleCallbacks(watch);
		main.callPinCodeActivity(main, memberId, 77, mode);
		driver.settle();
		driver.app.unregisterActivityLifecycleCallbacks(watch);
		return started[0];
	}

	private void typePin(String pin) throws Exception {
		for (char c : pin.toCharArray())
			driver.click("_" + c);
		driver.click("ok");
	}

	@Test
	public void pinCodeChecksPinFingerprintAndFace() throws Exception {
		driver.withPlatform().launch();
		driver.provisionAndLogin("admin", "admin123");

		// PIN: a wrong one is refused, the beneficiary's own returns 200 with the PIN
		PinCodeActivity pin = askPin(BiometricScannerMode.optional, ADAMU);
		assertTrue(screen(), screen().contains("Adamu Bello"));
		typePin("9999");
		assertTrue(screen(), screen().contains("Invalid PIN code."));
		driver.clickText("OK");
		typePin("1234");
		driver.top(MainActivity.class);
		assertEquals(PinCodeActivity.RESULT_CODE_PIN_SUCCESS, shadowOf(pin).getResultCode());
		assertEquals("1234", shadowOf(pin).getResultIntent().getStringExtra(PinCodeActivity.RESULT_DATA_PIN));

		// fingerprint through the SecuGen screen: 201 with the matched finger
		UsbDevice reader = plugReader();
		pin = askPin(BiometricScannerMode.required, ADAMU);
		driver.click("btnFingerprint");
		driver.top(SecugenFingerprintActivity.class);
		UsbStandIn.answerPermission(driver.app, reader, USB_PERMISSION, true);
		driver.settle();
		put(FingerImages.finger(90, 120));
		driver.top(MainActivity.class);
		assertEquals(PinCodeActivity.RESULT_CODE_FINGERPRINT_SUCCESS, shadowOf(pin).getResultCode());
		assertEquals("RightThumb", shadowOf(pin).getResultIntent().getStringExtra(PinCodeActivity.RESULT_DATA_BIO_TEMPLATE_ID));
		assertEquals("Adamu Bello", shadowOf(pin).getResultIntent().getStringExtra(PinCodeActivity.RESULT_DATA_FULLNAME));

		// face through the face app: 202 with the face it verified
		FaceAppStandIn.install(driver.app, 1);
		pin = askPin(BiometricScannerMode.optional, ADAMU);
		driver.click("btnFace");
		// The most recent launch of another app's activity is taken off the list, leaving only the
		// launches still unanswered.
		AppDriver.Pending face = driver.external.remove(driver.external.size() - 1);
		assertEquals(FaceAppStandIn.ACTION, face.intent.getAction());
		// Delivers the face app's answer to the screen that asked, as if the face app had
		// returned.
		shadowOf(face.requester).receiveResult(face.intent, Activity.RESULT_OK, FaceAppStandIn.result(face.intent, "captured".getBytes(), 0.9f));
		driver.settle();
		driver.top(MainActivity.class);
		assertEquals(PinCodeActivity.RESULT_CODE_FACE_SUCCESS, shadowOf(pin).getResultCode());
		assertEquals("Face", shadowOf(pin).getResultIntent().getStringExtra(PinCodeActivity.RESULT_DATA_BIO_TEMPLATE_ID));

		// cancel: 300; no beneficiary id: 401
		pin = askPin(BiometricScannerMode.none, ADAMU);
		driver.click("cancel");
		assertEquals(PinCodeActivity.RESULT_CODE_CANCEL, shadowOf(pin).getResultCode());
		// With no mode and no beneficiary ID, the PIN screen returns at once with the invalid-ID
		// code.
		pin = askPin(null, null);
		driver.top(MainActivity.class);
		assertEquals(PinCodeActivity.RESULT_CODE_ERROR_INVALID_ID, shadowOf(pin).getResultCode());
	}

	/** A blank card with biometric slots, personalised for Adamu Bello as CardActivationActivity does. */
	private DesfireEV1CardSimulator adamusCard() throws Exception {
		// A 7-byte card UID; the card keys below are derived from it.
		byte[] uid = {0x04, 0x5A, 0x1B, 0x2C, 0x3D, 0x4E, 0x11};
		DesfireEV1CardSimulator card = new DesfireEV1CardSimulator(uid);
		// The keystore from the synced database must be loaded before getCardKey can derive this
		// card's keys.
		EV1Helper.loadKeys(KeystoreRepository.readKeystore(((RedRoseApp) driver.app).getDb()));
		EV1Helper helper = new EV1Helper();
		// The card is in the field only while it is set up, so a later tap starts with it away.
		card.enterField();
		DesfireEV1CardReader2 reader = new DesfireEV1CardReader2(driver.top(), new DesfireEV1Card(card), helper);
		SecureRandom random = new SecureRandom();
		// Four random 16-byte keys: own[0] to own[2] come before the four derived card keys in the
		// package, own[3] comes last.
		byte[][] own = new byte[4][16];
		for (byte[] key : own)
			random.nextBytes(key);
		EV1Helper.KeyPackage keys = new EV1Helper.KeyPackage(own[0], own[1], own[2],
				helper.getCardKey(uid, EV1Helper.EV1Key.KEY1), helper.getCardKey(uid, EV1Helper.EV1Key.KEY2),
				helper.getCardKey(uid, EV1Helper.EV1Key.KEY3), helper.getCardKey(uid, EV1Helper.EV1Key.KEY4), own[3]);
		OperationParams params = new OperationParams();
		params.cachedCardDetails = reader.getCardDetails();
		params.testType = OperationParams.TestType.NONE;
		params.withBiometrics = true;
		reader.prePersonalizeCard(keys, params);
		reader.personalizeCard("Adamu Bello", "BIOM", UUID.fromString(ADAMU), "1234");
		reader.commit();
		card.removeFromField();
		return card;
	}

	@Test
	public void cardBiometricsListRegisterWriteAndVerify() throws Exception {
		driver.withPlatform().launch();
		driver.provisionAndLogin("admin", "admin123");
		DesfireEV1CardSimulator card = adamusCard();
		UsbDevice reader = plugReader();
		driver.clickText("Biometrics on card");

		// the card's biometric slots: none yet
		driver.tap(card);
		// The card shows the holder's name with the "BIOM" label given when it was personalised.
		assertTrue(screen(), screen().contains("Adamu Bello[BIOM]") && screen().contains("No Biometrics Data On Card"));

		// register the right thumb (register, check, complete), then tap the card again to write it
		driver.click("newFingerPrintEntry");
		assertTrue(screen(), screen().contains("Right thumb") && screen().contains("Himself/herself"));
		driver.click("startCaptureButton");
		driver.top(SecugenFingerprintActivity.class);
		UsbStandIn.answerPermission(driver.app, reader, USB_PERMISSION, true);
		driver.settle();
		put(FingerImages.finger(90, 120));
		driver.click("btnVerify");
		put(FingerImages.finger(90, 120));
		driver.click("btnComplete");
		driver.clickText("OK");
		assertTrue(screen(), screen().contains("Tap the same card again"));
		driver.tap(card);
		// The slot list numbers entries as "1-)", with the finger on the next line.
		assertTrue(screen(), screen().contains("The fingerprint has been saved on the card.") && screen().contains("1-)\nRight thumb"));
		driver.clickText("OK");

		// verify the finger against the card's template
		driver.click("verifyFingerPrint");
		UsbStandIn.answerPermission(driver.app, reader, USB_PERMISSION, true);
		driver.settle();
		put(FingerImages.finger(90, 120));
		assertTrue(screen(), screen().contains("Fingerprint verified for Adamu Bello"));
		driver.clickText("OK");

		// register his face (a 512-byte template) through the face app, asked for by its action,
		// then write it with a tap
		FaceAppStandIn.install(driver.app, 1);
		driver.click("newFaceEntry");
		driver.click("startCaptureButton");
		AppDriver.Pending face = driver.external.remove(driver.external.size() - 1);
		// A 512-byte template of zeros stands as the captured face.
		shadowOf(face.requester).receiveResult(face.intent, Activity.RESULT_OK, FaceAppStandIn.result(face.intent, new byte[512], 0f));
		driver.settle();
		driver.clickText("OK");
		driver.tap(card);
		assertTrue(screen(), screen().contains("The face data has been saved on the card."));
	}

	/** Starts the iris screen by intent from the screen on top, as a caller does, and answers the USB permission prompt. */
	private EvbefenIrisScanActivity startIrisScan(UsbDevice camera, Intent extras) throws Exception {
		Activity caller = driver.top();
		// The request code 1300 only needs to be non-negative for a result to come back to the
		// caller.
		caller.startActivityForResult(new Intent(caller, EvbefenIrisScanActivity.class).putExtras(extras), 1300);
		driver.settle();
		EvbefenIrisScanActivity scan = driver.top(EvbefenIrisScanActivity.class);
		UsbStandIn.answerPermission(driver.app, camera, USB_PERMISSION, true);
		driver.settle();
		return scan;
	}

	@Test
	public void irisScreenRegistersAndChecksAnIris() throws Exception {
		driver.withPlatform().launch();
		UsbDevice camera = UsbStandIn.plug(driver.app, UsbStandIn.IRISHIELD_VENDOR_ID, UsbStandIn.IRISHIELD_PRODUCT_ID, "IriShield-USB MK2120U");

		// registration: the eye in front of the camera is captured, then Complete returns its template
		Iddk2000Apis.presentEye(EyeImages.eye(1), EyeImages.WIDTH, EyeImages.HEIGHT);
		EvbefenIrisScanActivity scan = startIrisScan(camera, new Intent());
		assertTrue(screen(), screen().contains("Capture finished."));
		driver.click("btnComplete");
		// Complete ends the iris screen, leaving the login screen on top.
		driver.top(LoginActivity.class);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("EvbefenIris_UNENCRYPTED", shadowOf(scan).getResultIntent().getStringExtra("registrationTemplateType"));
		assertTrue(shadowOf(scan).getResultIntent().getByteArrayExtra("registrationImage").length > 0);
		byte[] template = shadowOf(scan).getResultIntent().getByteArrayExtra("registrationTemplate");

		// check against the registered template: another eye does not match, the same eye does
		BiometricInfoCompact2 registered = new BiometricInfoCompact2();
		registered.setTemplate(template);
		registered.setBiometricType(BiometricType.EvbefenIris_UNENCRYPTED);
		Intent check = new Intent().putExtra("bioTemplates", new ArrayList<>(Collections.singletonList(registered))).putExtra("memberFullName", "Adamu Bello");
		Iddk2000Apis.presentEye(EyeImages.eye(2), EyeImages.WIDTH, EyeImages.HEIGHT);
		scan = startIrisScan(camera, check);
		assertTrue(screen(), screen().contains("The iris does not match."));
		// Leaving on a mismatch returns RESULT_CANCELED.
		driver.back();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
		Iddk2000Apis.presentEye(EyeImages.eye(1), EyeImages.WIDTH, EyeImages.HEIGHT);
		scan = startIrisScan(camera, check);
		// A matching eye ends the screen on its own, with no Complete click.
		driver.top(LoginActivity.class);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
	}

	@Test
	public void loginTileRegistersAndVerifiesAFinger() throws Exception {
		driver.withPlatform().launch();
		UsbDevice reader = plugReader();
		driver.clickText("Test fingerprint reader");
		SecugenFingerprintActivity screen = driver.top(SecugenFingerprintActivity.class);
		UsbStandIn.answerPermission(driver.app, reader, USB_PERMISSION, true);
		driver.settle();

		// registration needs a quality of 70: a smudge is refused, a clear print is taken
		put(FingerImages.smudge());
		assertTrue(screen(), screen().contains("quality is too low"));
		put(FingerImages.finger(90, 120));
		assertTrue(screen(), screen().contains("captured successfully"));

		// verify: another finger does not match, the same one does, then complete
		driver.click("btnVerify");
		put(FingerImages.finger(40, 60));
		assertTrue(screen(), screen().contains("does not match"));
		put(FingerImages.finger(90, 120));
		assertTrue(screen(), screen().contains("The fingerprint matches."));
		driver.click("btnComplete");

		// the result reaches the login screen that asked for it
		driver.top(LoginActivity.class);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("SecugenFP_SG400", shadowOf(screen).getResultIntent().getStringExtra("registrationTemplateType"));
		// The template is 400 bytes, as its type name SecugenFP_SG400 says.
		assertEquals(400, shadowOf(screen).getResultIntent().getByteArrayExtra("registrationTemplate").length);
	}
}
