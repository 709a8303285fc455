package com.cyraria.oneapp.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyraria.oneapp.activity.LoginActivity;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.PinCodeActivity;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.stubs.face.FaceAppStandIn;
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

/** Biometric jobs B1, B2, C5 and P8 against the reader, camera, card and platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BiometricJobsTest {

	private static final String ADAMU = "b1f0a001-0000-4000-8000-000000000011";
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
		Thread.sleep(500);
		driver.settle();
		Thread.sleep(3000);
	}

	private PinCodeActivity askPin(BiometricScannerMode mode, String memberId) throws Exception {
		MainActivity main = driver.top(MainActivity.class);
		main.callPinCodeActivity(main, memberId, 77, mode);
		driver.settle();
		return memberId == null ? null : driver.top(PinCodeActivity.class);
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
		System.out.println(screen());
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
		System.out.println(screen());
		assertEquals(PinCodeActivity.RESULT_CODE_FINGERPRINT_SUCCESS, shadowOf(pin).getResultCode());
		assertEquals("RightThumb", shadowOf(pin).getResultIntent().getStringExtra(PinCodeActivity.RESULT_DATA_BIO_TEMPLATE_ID));
		assertEquals("Adamu Bello", shadowOf(pin).getResultIntent().getStringExtra(PinCodeActivity.RESULT_DATA_FULLNAME));

		// face through the face app: 202 with the face it verified
		FaceAppStandIn.install(driver.app, 1);
		pin = askPin(BiometricScannerMode.optional, ADAMU);
		driver.click("btnFace");
		AppDriver.Pending face = driver.external.remove(driver.external.size() - 1);
		assertEquals(FaceAppStandIn.ACTION, face.intent.getAction());
		shadowOf(face.requester).receiveResult(face.intent, Activity.RESULT_OK, FaceAppStandIn.result(face.intent, "captured".getBytes(), 0.9f));
		driver.settle();
		System.out.println(screen());
		assertEquals(PinCodeActivity.RESULT_CODE_FACE_SUCCESS, shadowOf(pin).getResultCode());
		assertEquals("Face", shadowOf(pin).getResultIntent().getStringExtra(PinCodeActivity.RESULT_DATA_BIO_TEMPLATE_ID));

		// cancel: 300; no beneficiary id: 401
		pin = askPin(BiometricScannerMode.none, ADAMU);
		driver.click("cancel");
		assertEquals(PinCodeActivity.RESULT_CODE_CANCEL, shadowOf(pin).getResultCode());
		askPin(null, null);
		driver.top(MainActivity.class);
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
		assertEquals(400, shadowOf(screen).getResultIntent().getByteArrayExtra("registrationTemplate").length);
	}
}
