/*
 * Checks that vendor card activation prints a vendor slip when the print_slip_on_card_activation
 * client setting is true. The platform's sample data is read, the setting is added, and the result
 * is written to a temporary file that the platform is launched with, so login loads the setting. A
 * blank card is then formatted with the keys login loaded and tapped on the activation screen. The
 * paired TSPL printer must receive one slip naming the vendor and the card's UID.
 */
package com.cyraria.oneapp.edist;

import static org.junit.Assert.assertTrue;

import com.cyraria.oneapp.activity.card.CardActivationActivity;
import com.cyraria.oneapp.nfc.DesfireEV1Card;
import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;
import com.cyraria.stubs.printer.PrinterStandIn;
import com.cyraria.stubs.printer.ShadowPrinterBluetoothDevice;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Vendor card activation prints the vendor slip when the setting asks for it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterBluetoothDevice.class)
public class VendorSlipPrintingTest {

	private final AppDriver d = new AppDriver();

	@After
	public void stop() {
		PrinterStandIn.unpairAll();
		d.stop();
	}

	@Test
	public void vendorCardActivationPrintsTheVendorSlip() throws Exception {
		// The path is resolved against the working directory the tests run in.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/platform/sample-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject setting = new JsonObject();
		setting.addProperty("id", "9b6f2c1e-0d3a-4e5f-8a7b-1c2d3e4f5a6b");
		setting.addProperty("version", 1700000000000L);
		setting.addProperty("deleted", false);
		setting.addProperty("name", "print_slip_on_card_activation");
		setting.addProperty("value", "true");
		// The setting is appended to the clientSettings array, so every other setting in the data
		// is kept.
		data.getAsJsonArray("clientSettings").add(setting);
		File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("slip").toFile(), "data.json");
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// The device is set up before launch, as in the other printing tests.
		EDistributionJobsTest.device(d);
		d.withPlatform(file).launch();
		d.provisionAndLogin("admin", "admin123");
		PrinterStandIn printer = PrinterStandIn.tspl("Slip Printer", "00:11:22:33:44:61").pair(d.app);

		d.clickText("Vendor card activation");
		d.type("vendorUsername", "vendor");
		d.type("vendorPassword", "vendor123");
		d.click("nextButton");
		d.top(CardActivationActivity.class);
		// The UID bytes 04 C0 CA 4D 00 06 01 are what the slip must print as Card ID
		// 04C0CA4D000601.
		d.tap(formattedCard(new byte[]{4, (byte) 0xC0, (byte) 0xCA, 0x4D, 0, 6, 1}));
		// Lets the activation screen's delayed work run, as CardJobsTest.tap does.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			d.settle();
		}

		EDistributionJobsTest.waitForSlips(d, printer, 1);
		assertTrue(printer.lastSlip(), printer.lastSlip().contains("Username: vendor") && printer.lastSlip().contains("Card ID: 04C0CA4D000601"));
	}

	/** A blank card formatted by the app's own reader with the card keys the login loaded. */
	private DesfireEV1CardSimulator formattedCard(byte[] uid) throws Exception {
		DesfireEV1CardSimulator sim = new DesfireEV1CardSimulator(uid);
		// A new EV1Helper derives keys from what login loaded into its shared state, so this must
		// run after provisionAndLogin.
		EV1Helper keys = new EV1Helper();
		byte[] zero = EV1Helper.DESFIRE_EV1_DEFAULT_MASTER_KEY;
		EV1Helper.KeyPackage pkg = new EV1Helper.KeyPackage(zero, zero, zero, keys.getCardKey(uid, EV1Helper.EV1Key.KEY1),
				keys.getCardKey(uid, EV1Helper.EV1Key.KEY2), keys.getCardKey(uid, EV1Helper.EV1Key.KEY3), keys.getCardKey(uid, EV1Helper.EV1Key.KEY4), zero);
		DesfireEV1CardReader2 reader = new DesfireEV1CardReader2(d.top(), new DesfireEV1Card(sim), keys);
		OperationParams params = new OperationParams();
		params.testType = OperationParams.TestType.NONE;
		params.cachedCardDetails = reader.getCardDetails();
		reader.prePersonalizeCard(pkg, params);
		sim.enterField();
		return sim;
	}
}
