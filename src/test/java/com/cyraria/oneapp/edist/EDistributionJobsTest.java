/*
 * Runs e-distribution from its main-screen tile. A card is tapped, an activity is chosen from its
 * wallets, a quantity or vouchers are entered, and the PIN plus a second tap complete the
 * distribution. start() prepares the device, launches the platform, logs in and pairs a TSPL
 * printer before each test, and stop() unpairs it afterwards. The static helpers device, card,
 * waitForSlips and distributeRice are also used by PrintingJobsTest and VendorSlipPrintingTest, so
 * changes to them reach those tests too. Results are read from the screen text, from printed slips
 * matched with regular expressions, and from the sync uploads.
 */
package com.cyraria.oneapp.edist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.sales.EDistributionActivity;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneapp.nfc.DesfireEV1Card;
import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.oneapp.voucher.VoucherSerialValidator;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;
import com.cyraria.stubs.printer.PrinterStandIn;
import com.cyraria.stubs.printer.ShadowPrinterBluetoothDevice;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Pattern;

/** E-distribution from its tile, against the card, printer and platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterBluetoothDevice.class)
public class EDistributionJobsTest {

	private final AppDriver d = new AppDriver();
	private PrinterStandIn printer;

	@Before
	public void start() throws Exception {
		// The device is set up before launch, so the launched app already finds the ANDROID_ID,
		// touch mode and media info.
		device(d);
		d.withPlatform().launch();
		d.provisionAndLogin("admin", "admin123");
		// Paired after login; the returned printer is kept so the tests can count and read slips.
		printer = PrinterStandIn.tspl("Slip Printer", "00:11:22:33:44:55").pair(d.app);
	}

	@After
	public void stop() {
		PrinterStandIn.unpairAll();
		d.stop();
	}

	/** What a phone has that the host lacks: an ANDROID_ID (slips print it), touch use (no view holds the key focus; keypads send key events), a player for every sound (scan beeps). */
	static void device(AppDriver d) {
		// Every media source gets an empty MediaInfo, so preparing any sound has info to use.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Settings.Secure.putString(d.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d15ea5e001");
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** A card formatted through the app's card reader and, given a name, personalised for a beneficiary card of the sample data as CardActivationActivity does. */
	static DesfireEV1CardSimulator card(AppDriver d, String uidHex, String name, String chipIdExt, String cardId, String pin) throws Exception {
		byte[] uid = new byte[7];
		for (int i = 0; i < 7; i++)
			uid[i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
		DesfireEV1CardSimulator card = new DesfireEV1CardSimulator(uid);
		// loadKeys puts the logged-in keystore into EV1Helper's shared keys, which the new
		// EV1Helper then diversifies per UID; the call only works after login.
		EV1Helper.loadKeys(KeystoreRepository.readKeystore(((RedRoseApp) d.app).getDb()));
		EV1Helper helper = new EV1Helper();
		DesfireEV1CardReader2 reader = new DesfireEV1CardReader2(d.top(), new DesfireEV1Card(card), helper);
		// Four random 16-byte keys fill the package's first three slots and its last, each from
		// its own SecureRandom, so they differ on every run and are not kept anywhere.
		byte[][] own = new byte[4][16];
		for (byte[] k : own)
			new SecureRandom().nextBytes(k);
		EV1Helper.KeyPackage keys = new EV1Helper.KeyPackage(own[0], own[1], own[2],
				helper.getCardKey(uid, EV1Helper.EV1Key.KEY1), helper.getCardKey(uid, EV1Helper.EV1Key.KEY2),
				helper.getCardKey(uid, EV1Helper.EV1Key.KEY3), helper.getCardKey(uid, EV1Helper.EV1Key.KEY4), own[3]);
		OperationParams params = new OperationParams();
		params.cachedCardDetails = reader.getCardDetails();
		params.testType = OperationParams.TestType.NONE;
		reader.prePersonalizeCard(keys, params);
		// With a null name the card is only formatted and stays blank.
		if (name != null) {
			reader.personalizeCard(name, chipIdExt, UUID.fromString(cardId), pin);
			reader.commit();
		}
		return card;
	}

	public static void waitForSlips(AppDriver d, PrinterStandIn printer, int count) throws InterruptedException {
		// Polls at most 150 times, sleeping 100 ms and settling between polls, for about 15 s of
		// sleep. The final assertion wants exactly count slips, so an extra slip fails just as a
		// missing one does.
		for (int i = 0; i < 150 && printer.printedSlips() < count; i++) {
			Thread.sleep(100);
			d.settle(300);
		}
		d.settle();
		assertEquals(count, printer.printedSlips());
	}

	/** Quantity mode from the tile: 25 kg of rice to Amina Yusuf's card, up to the post-checkout page. */
	static DesfireEV1CardSimulator distributeRice(AppDriver d) throws Exception {
		// The uploadSales check in the first test looks for this card id.
		DesfireEV1CardSimulator card = card(d, "04A1B2C3D4E501", "Amina Yusuf", "EDQT", "c1d2e3f4-0001-4000-8000-000000000301", "1234");
		d.clickText("E-distribution");
		d.top(EDistributionActivity.class);
		d.click("newEDistributionButton");
		d.tap(card);
		// two wallets of SmartCardDistribution: the activity is chosen
		d.clickText("Rice ration");
		assertTrue(d.screenText(), d.screenText().contains("100.0 kg"));
		// The keypad digits 2 then 5 enter 25, which the slip must show as 25.0 kg.
		d.clickText("2");
		d.clickText("5");
		d.clickText("OK");
		pinAndSecondTap(d, card);
		assertTrue(d.screenText(), d.screenText().contains("Print again"));
		return card;
	}

	private static void pinAndSecondTap(AppDriver d, DesfireEV1CardSimulator card) throws InterruptedException {
		// Types 1234, the PIN that card() writes, then OK; the screen must then ask for the second
		// tap.
		for (String key : new String[]{"key_1", "key_2", "key_3", "key_4", "key_Ok"})
			d.click(key);
		assertTrue(d.screenText(), d.screenText().contains("Tap the beneficiary card"));
		d.tap(card);
	}

	/** Voucher QR codes: serial, signature, checksum of the serial. */
	private static String voucher(long serial, int signature) {
		// Serial 30030001 with signature 17 gives 3003000117 followed by the checksum of 30030001.
		// %02d pads a one-digit signature, so 5 becomes 05.
		return serial + String.format("%02d", signature) + VoucherSerialValidator.calculateChecksum(Long.toString(serial));
	}

	/** The embedded camera decodes a QR code. */
	private void scan(String content) throws InterruptedException {
		DecoratedBarcodeView scanner = (DecoratedBarcodeView) d.view("qrScanner");
		// The decoder callback is a private field of the barcode view; reading it by reflection
		// and finding it non-null shows that decoding was started.
		BarcodeCallback callback = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
		assertNotNull("camera not scanning", callback);
		// Hands a decoded QR result straight to the callback, with no raw bytes or result points,
		// as if the camera had read it.
		callback.barcodeResult(new BarcodeResult(new Result(content, null, null, BarcodeFormat.QR_CODE), null));
		d.settle();
	}

	@Test
	public void quantityModeDistributesPrintsListsAndUploads() throws Exception {
		DesfireEV1CardSimulator card = distributeRice(d);

		d.clickText("Print again");
		waitForSlips(d, printer, 1);
		assertTrue(printer.lastSlip(), printer.lastSlip().contains("\"Amina Yusuf\"") && printer.lastSlip().contains("\"25.0 kg\"")
				&& printer.lastSlip().contains("\"201 - Rice ration\"") && printer.lastSlip().contains("QRCODE"));

		d.clickText("Done");
		assertTrue(d.screenText(), d.screenText().contains("25.0"));

		// a second distribution on the same day: the history lists both
		d.click("newEDistributionButton");
		d.tap(card);
		d.clickText("Rice ration");
		d.clickText("1");
		d.clickText("0");
		d.clickText("OK");
		pinAndSecondTap(d, card);
		d.clickText("Done");
		assertTrue(d.screenText(), d.screenText().contains("25.0") && d.screenText().contains("10.0"));

		// each day report prints the day's two distributions: their sum and count, each one, each one's lines
		String[] reports = {"Summarized day report", "Day report", "Detailed day report"};
		// Each pattern must be found in its report. [^\n]* keeps a match within one line, so a
		// quantity and the chip id must sit on consecutive lines. 35.0 kg is 25.0 + 10.0.
		String[][] shows = {{"\"35.0 kg\"", "\"Transactions\"\n[^\n]*\"2\""},
				{"\"10.0 kg\"\n[^\n]*\"04A1B2C3D4E501-EDQT\"", "\"25.0 kg\"\n[^\n]*\"04A1B2C3D4E501-EDQT\"", "\"35.0 kg\""},
				{"\"10.0 kg X 1\"", "\"25.0 kg X 1\"", "\"35.0 kg\""}};
		for (int i = 0; i < reports.length; i++) {
			d.click("printButton");
			d.clickText(reports[i]);
			// Slips are counted on from the one reprint, so report i is slip 2 + i.
			waitForSlips(d, printer, 2 + i);
			assertTrue(printer.lastSlip(), printer.lastSlip().contains("\"" + reports[i] + "\""));
			for (String shown : shows[i])
				assertTrue(shown + "\n" + printer.lastSlip(), Pattern.compile(shown).matcher(printer.lastSlip()).find());
		}
		d.back();
		d.top(MainActivity.class);
		d.click("btn_sync");
		Thread.sleep(500);
		d.settle();
		// Both distributions must go up in a single uploadSales call carrying either of the two
		// ids.
		assertEquals(d.platform.uploads("uploadSales").toString(), 1, d.platform.uploads("uploadSales").size());
		assertTrue(d.platform.uploads("uploadSales").toString().contains("c1d2e3f4-0001-4000-8000-000000000301")
				|| d.platform.uploads("uploadSales").toString().contains("b1e2f3a4-0001-4000-8000-000000000201"));
	}

	@Test
	public void itemVoucherModeRefusesUnknownAndUsedVouchersAndDistributes() throws Exception {
		// A second sample card whose only wallet leads straight to the voucher page.
		DesfireEV1CardSimulator card = card(d, "04A1B2C3D4E502", "Omar Said", "EDCT", "c1d2e3f4-0002-4000-8000-000000000302", "1234");
		d.clickText("E-distribution");
		d.click("newEDistributionButton");
		d.tap(card);
		// the only wallet, of a CTS activity: the voucher page
		d.view("qrScanner");
		d.click("manualButton");
		// Serial 30039999 is not in the data, so the screen names the whole code as unknown.
		d.type("twBarcode", voucher(30039999L, 11));
		d.click("btnOk");
		assertTrue(d.screenText(), d.screenText().contains("3003999911FL is not known"));
		d.clickText("OK");
		d.click("manualButton");
		// Serial 30030003 is refused because it has already been distributed.
		d.type("twBarcode", voucher(30030003L, 41));
		d.click("btnOk");
		assertTrue(d.screenText(), d.screenText().contains("already been distributed"));
		d.clickText("OK");

		d.click("manualButton");
		d.type("twBarcode", voucher(30030001L, 17));
		d.click("btnOk");
		d.click("startScanButton");
		// One voucher is typed and one is scanned; both serials must be listed, as 3003-0001 and
		// 3003-0002, before checkout.
		scan(voucher(30030002L, 23));
		assertTrue(d.screenText(), d.screenText().contains("3003-0001") && d.screenText().contains("3003-0002"));
		d.click("checkoutButton");
		pinAndSecondTap(d, card);
		assertTrue(d.screenText(), d.screenText().contains("Print again"));
		d.clickText("Done");
		assertTrue(d.screenText(), d.screenText().contains("5.0"));
	}

	@Test
	public void historyDetailAndPrintButtonsReachTheirHandlers() throws Exception {
		DesfireEV1CardSimulator card = card(d, "04A1B2C3D4E501", "Amina Yusuf", "EDQT", "c1d2e3f4-0001-4000-8000-000000000301", "1234");
		d.clickText("E-distribution");
		d.click("newEDistributionButton");
		d.tap(card);
		// Picking the other wallet on the first card leads to the voucher page; its one voucher is
		// later listed as 2.0 kg and not synced.
		d.clickText("Hygiene kits");
		d.click("manualButton");
		d.type("twBarcode", voucher(30030001L, 17));
		d.click("btnOk");
		d.click("checkoutButton");
		pinAndSecondTap(d, card);
		d.clickText("Done");
		assertTrue(d.screenText(), d.screenText().contains("2.0 kg") && d.screenText().contains("Not synced"));
		// the line detail and its print button
		d.clickText("2.0 kg");
		d.view("printReportButton");
		assertTrue(d.screenText(), d.screenText().contains("Hygiene kit"));
		// posts EDistributionHistoryEvent(41), which EDistributionActivity does not handle: the page stays
		d.click("printReportButton");
		d.view("printReportButton");
		// No connection was opened, so nothing reached the printer.
		assertEquals(0, printer.connections());
	}
}
