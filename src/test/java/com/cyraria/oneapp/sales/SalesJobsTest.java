package com.cyraria.oneapp.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.sales.SalesActivity2;
import com.cyraria.oneapp.activity.sales.SalesListActivity;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.entities.ClientSetting;
import com.cyraria.oneapp.nfc.DesfireEV1Card;
import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.SmartCardTransactionLog2;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.oneapp.edist.EDistributionJobsTest;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.stubs.printer.PrinterStandIn;
import com.cyraria.stubs.printer.ShadowPrinterBluetoothDevice;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Smart-card sale and sales history and day lists, from the "Sales" tile, with the
 * vendor of stubs/platform/sample-data-sales.json and its beneficiary card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterBluetoothDevice.class)
public class SalesJobsTest {

	/** The card of the beneficiary card row in sample-data-sales.json: wallet 0 holds 100.00 USD. */
	private static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
	private static final String CARD_ID = "7f3a9c2e-51d8-4b07-a6e4-2c9b8d1f0e35", PIN = "4321";
	private static final String DEVICE_ID = "5ab3c0de12f4e789";
	private static final int WALLET_START = 1000000000;

	private final AppDriver d = new AppDriver();
	private DesfireEV1CardSimulator card;

	@Before
	public void start() throws Exception {
		// a field device: it has an Android id, and the vendor has touched the screen
		Settings.Secure.putString(d.app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		d.withPlatform().launch();
		d.provisionAndLogin("vendor", "vendor123");
		d.clickText("Sales");
		card = personalisedCard();
	}

	@After
	public void stop() {
		PrinterStandIn.unpairAll();
		d.stop();
	}

	@Test
	public void smartCardSaleOfTwoCommoditiesRunsFromTheTileToTheUpload() throws Exception {
		sellRiceAndOil();

		// the post-checkout slip goes to the paired printer
		PrinterStandIn printer = PrinterStandIn.tspl("Slip Printer", "00:11:22:33:44:62").pair(d.app);
		d.clickText("Print again");
		EDistributionJobsTest.waitForSlips(d, printer, 1);
		assertTrue(printer.lastSlip(), printer.lastSlip().contains("\"Amina Sule\"") && printer.lastSlip().contains("10.00"));

		// New sale goes on from the card as it now is: 1 kg of rice at 2.00 from the 90.00 left
		d.clickText("New sale");
		d.clickText("Food Assistance 2026");
		assertTrue(d.screenText(), d.screenText().contains("Balance\n90.00 USD"));
		assertTrue(d.screenText(), d.screenText().contains("Sub total\n0 USD\n0 item(s)"));
		d.clickText("Rice");
		d.click("ok");
		d.click("summaryButton");
		d.clickText("Checkout");
		enterPin(PIN);
		d.tap(card);
		assertTrue(d.screenText(), d.screenText().contains("Total\n2.00 USD\nRemaining\n88.00 USD"));

		// the second taps debited 10.00 and 2.00 USD from wallet 0 and wrote the on-card log
		DesfireEV1CardReader2 reader = reader();
		assertEquals(WALLET_START - 1200, reader.readWalletValue(0));
		List<SmartCardTransactionLog2> log = reader.readTransactionHistory();
		assertEquals(2, log.size());
		assertEquals(1000, log.get(0).getAmount());
		assertEquals(200, log.get(1).getAmount());
		assertEquals(101, log.get(0).getActivityNumericId());
		assertEquals(DEVICE_ID, log.get(0).getDeviceUID());
		card.removeFromField();

		// both sales are in the history, not yet synced; the day report names the buyer's card
		d.clickText("Done");
		assertTrue(d.screenText(), d.screenText().contains("10.00 USD\nNOT-SYNCHED"));
		assertTrue(d.screenText(), d.screenText().contains("2.00 USD\nNOT-SYNCHED"));
		d.click("printButton");
		d.clickText("Day report");
		EDistributionJobsTest.waitForSlips(d, printer, 2);
		assertTrue(printer.lastSlip(), printer.lastSlip().contains("04A1B2C3D4E5F6-SALE"));

		// the next sync uploads both
		d.back();
		d.top(MainActivity.class);
		d.click("btn_sync");
		assertEquals(1, d.platform.uploads("uploadSales").size());
		JsonArray sales = (JsonArray) d.platform.uploads("uploadSales").get(0);
		assertEquals(2, sales.size());
		for (int i = 0; i < 2; i++) {
			JsonObject sale = sales.get(i).getAsJsonObject();
			boolean first = sale.get("totalAmount").getAsString().equals("10.00");
			assertEquals("Approved", sale.get("salesStatus").getAsString());
			assertEquals(first ? 2 : 1, sale.getAsJsonArray("salesLines").size());
			JsonObject payment = sale.getAsJsonArray("salesPayments").get(0).getAsJsonObject();
			assertEquals(CARD_ID, payment.get("beneficiaryCard_id").getAsString());
			assertEquals(WALLET_START - (first ? 1000 : 1200), payment.get("rawSlotDataAP").getAsInt());
		}
		assertEquals(1, d.platform.uploads("uploadTransactionsOnChip2").size());
	}

	@Test
	public void basketAboveTheBalanceAndAWrongPinAreRefused() throws Exception {
		readCardAndOpenTheCatalogue();

		// 60 kg of rice at 2.00 is 120.00 USD, above the 100.00 on the card
		d.clickText("Rice");
		touch("amount");
		d.clickText("C");
		d.click("_6");
		d.click("_0");
		d.click("ok");
		assertTrue(d.screenText(), d.screenText().contains("Not enough credits"));
		d.clickText("OK");
		d.click("cancel");
		assertTrue(d.screenText(), d.screenText().contains("0 item(s)"));

		// a wrong PIN keeps the sale on the PIN page
		d.clickText("Rice");
		d.click("ok");
		d.click("summaryButton");
		d.clickText("Checkout");
		enterPin("1111");
		assertTrue(d.screenText(), d.screenText().contains("Wrong PIN code"));
		d.clickText("OK");
		assertTrue(d.screenText(), d.screenText().contains("Enter the PIN"));
		assertEquals(WALLET_START, reader().readWalletValue(0));
		card.removeFromField();
	}

	@Test
	public void theSalesTimeWindowIsInTheDevicesOwnTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
		try {
			// the half day of local time that holds now, which UTC time, twelve hours off, misses
			ClientSetting window = new ClientSetting();
			window.setId(UUID.randomUUID().toString());
			window.setVersion(new Timestamp(System.currentTimeMillis()));
			window.setName("allowed_sales_time_interval");
			window.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "00:00-11:59" : "12:00-23:59");
			ClientSettingRepository.saveClientSettings(((RedRoseApp) d.app).getAppDb(), new ClientSetting[]{window});
			readCardAndOpenTheCatalogue();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void historyListsTheDaySalesWithSubTotalsStepsDaysAndOpensADetail() throws Exception {
		sellRiceAndOil();
		d.clickText("Done");

		String history = d.screenText();
		assertTrue(history, history.contains("10.00 USD\nNOT-SYNCHED"));
		assertTrue(history, history.contains("[10.00 USD]"));

		// the day before has no sale, the next day brings it back
		d.click("previousDateButton");
		assertTrue(d.screenText(), !d.screenText().contains("NOT-SYNCHED"));
		d.click("nextDateButton");
		assertTrue(d.screenText(), d.screenText().contains("NOT-SYNCHED"));

		// the day report reaches the printer, which is not there
		d.click("printButton");
		d.clickText("Day report");
		assertTrue(d.screenText(), d.screenText().contains("Bluetooth is off"));
		d.clickText("OK");
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.GONE, d.view("printProgressFrame").getVisibility());

		// a line opens the sale's detail
		d.clickText("1");
		String detail = d.screenText();
		assertTrue(detail, detail.contains("Rice\n2.00 kg\nx\n2.50 USD\n5.00 USD"));
		assertTrue(detail, detail.contains("Cooking oil\n1.00 L\nx\n5.00 USD\n5.00 USD"));
		assertTrue(detail, detail.contains("Sub total\n10.00\nUSD"));
		d.click("printReportButton");
		assertTrue(d.screenText(), d.screenText().contains("Bluetooth is off"));
		d.clickText("OK");
		// a printer in error fails the print; leaving before its delayed message is shown is fine
		PrinterStandIn printer = PrinterStandIn.tspl("Slip Printer", "00:11:22:33:44:62").pair(d.app);
		printer.setStatus(0x40, 0x40, 0x41, 0x40);
		d.click("printReportButton");
		for (int i = 0; i < 100 && printer.connections() == 0; i++)
			d.settle(100);
		Thread.sleep(500);
		d.settle();
		d.back();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		d.top(SalesActivity2.class);
		assertTrue(d.screenText(), d.screenText().contains("New sale"));
	}

	@Test
	public void salesListActivityListsTheDaySales() throws Exception {
		sellRiceAndOil();
		d.clickText("Done");

		d.top().startActivity(new Intent(d.top(), SalesListActivity.class));
		d.settle();
		d.top(SalesListActivity.class);
		String list = d.screenText();
		assertTrue(list, list.contains("10.00 USD"));
		assertTrue(list, list.contains("Food Assistance"));
		d.click("previousDay");
		assertTrue(d.screenText(), !d.screenText().contains("10.00 USD"));
		d.click("nextDay");
		assertTrue(d.screenText(), d.screenText().contains("10.00 USD"));
		d.click("btnNewSales");
		d.top(SalesActivity2.class);
	}

	/**
	 * History page, new sale, first tap, the wallet, then the catalogue with the card's balance.
	 */
	private void readCardAndOpenTheCatalogue() throws Exception {
		d.clickText("New sale");
		assertTrue(d.screenText(), d.screenText().contains("Tap the beneficiary card"));
		d.tap(card);
		assertTrue(d.screenText(), d.screenText().contains("Select a wallet"));
		d.clickText("Food Assistance 2026");
		String catalogue = d.screenText();
		assertTrue(catalogue, catalogue.contains("Grains\nOil"));
		assertTrue(catalogue, catalogue.contains("Balance\n100.00 USD"));
	}

	/**
	 * 2 kg of rice at 2.50 (range 1.00-3.00) from the Grains tab and 1 L of cooking oil at the
	 * recommended 5.00 found by text search, PIN, second tap: a 10.00 USD sale.
	 */
	private void sellRiceAndOil() throws Exception {
		readCardAndOpenTheCatalogue();

		d.clickText("Grains");
		d.clickText("Rice");
		assertTrue(d.screenText(), d.screenText().contains("Lowest price\n1.00 USD\nHighest price\n3.00 USD"));
		touch("amount");
		d.clickText("C");
		d.click("_2");
		touch("unitPrice");
		d.clickText("C");
		d.click("_2");
		d.click("dot");
		d.click("_5");
		d.click("ok");

		d.click("commoditiySearchButton");
		EditText search = (EditText) d.view("searchText");
		search.setText("oil");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		d.settle();
		d.clickText("Cooking oil");
		d.click("ok");
		assertTrue(d.screenText(), d.screenText().contains("10.00 USD\n2 item(s)"));

		d.click("summaryButton");
		d.clickText("Checkout");
		enterPin(PIN);
		assertTrue(d.screenText(), d.screenText().contains("Tap the beneficiary card"));
		d.tap(card);
		String post = d.screenText();
		assertTrue(post, post.contains("Total\n10.00 USD\nRemaining\n90.00 USD"));
	}

	private void enterPin(String pin) throws InterruptedException {
		for (char digit : pin.toCharArray())
			d.click("key_" + digit);
		d.click("key_Ok");
	}

	/** A finger on a field of the amount page (it takes the keypad's input). */
	private void touch(String id) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		d.view(id).dispatchTouchEvent(down);
		down.recycle();
		d.settle();
	}

	/** The card as the app reads it, held to the phone. */
	private DesfireEV1CardReader2 reader() throws Exception {
		card.enterField();
		return new DesfireEV1CardReader2(d.top(), new DesfireEV1Card(card), new EV1Helper());
	}

	/**
	 * A blank card formatted with the RedRose layout (card keys derived from the keystore that the
	 * sales screen loaded), then personalised for the beneficiary as CardActivationActivity does.
	 */
	private DesfireEV1CardSimulator personalisedCard() throws Exception {
		card = new DesfireEV1CardSimulator(UID);
		EV1Helper helper = new EV1Helper();
		DesfireEV1CardReader2 reader = reader();
		byte[] picc = new byte[16], rr0 = new byte[16], rr1 = new byte[16];
		picc[0] = 1;
		rr0[0] = 2;
		rr1[0] = 3;
		EV1Helper.KeyPackage keys = new EV1Helper.KeyPackage(picc, rr0, rr1, helper.getCardKey(UID, EV1Helper.EV1Key.KEY1),
				helper.getCardKey(UID, EV1Helper.EV1Key.KEY2), helper.getCardKey(UID, EV1Helper.EV1Key.KEY3),
				helper.getCardKey(UID, EV1Helper.EV1Key.KEY4), helper.getCardKey(UID, EV1Helper.EV1Key.KEY3));
		OperationParams params = new OperationParams();
		params.cachedCardDetails = reader.getCardDetails();
		params.testType = OperationParams.TestType.NONE;
		reader.prePersonalizeCard(keys, params);
		reader.personalizeCard("Amina Sule", "SALE", UUID.fromString(CARD_ID), PIN);
		reader.commit();
		card.removeFromField();
		return card;
	}
}
