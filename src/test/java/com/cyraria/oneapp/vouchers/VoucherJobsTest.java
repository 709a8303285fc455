package com.cyraria.oneapp.vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.VoucherDistributionActivity;
import com.cyraria.oneapp.activity.VoucherSalesActivity;
import com.cyraria.oneapp.activity.VoucherSalesListActivity;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.stubs.camera.EmbeddedScannerStandIn;
import com.cyraria.stubs.sound.SpeakerStandIn;
import com.cyraria.stubs.sppscanner.SppBarcodeScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Paper voucher jobs against the platform stand-in, driven from the main menu tile. */
@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest {

	private final AppDriver d = new AppDriver();

	@After
	public void stop() {
		d.stop();
	}

	private void openVoucherSales() throws Exception {
		d.withPlatform().launch();
		d.provisionAndLogin("admin", "admin123");
		d.clickText("Voucher sales");
		d.top(VoucherSalesListActivity.class);
	}

	private void assertShows(String text) {
		assertTrue(d.screenText(), d.screenText().contains(text));
	}

	/** Every column of the screen's grid shows at its full width (the grid scrolls sideways). */
	static void assertEveryColumnShows(AppDriver d) {
		ViewGroup header = (ViewGroup) d.view("header");
		for (int i = 0; i < header.getChildCount(); i++) {
			TextView cell = (TextView) header.getChildAt(i);
			assertTrue(cell.getText() + ": " + cell.getWidth(), cell.getWidth() > 0 && cell.getWidth() >= cell.getMinWidth());
		}
	}

	private void typeSerial(String serial) throws Exception {
		d.click("btnManualEntry");
		d.type("editTextSingleLine", serial);
		d.clickText("OK");
	}

	/**
	 * A tap while the Bluetooth scanner service runs: the driver's settle would wait its whole
	 * time box for the service, so this waits a short while instead.
	 */
	private void press(String id) throws Exception {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		d.view(id).performClick();
		d.settle(1500);
	}

	private void pressDialogOk() throws Exception {
		List<Dialog> dialogs = d.showingDialogs();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		((AlertDialog) dialogs.get(dialogs.size() - 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle(1500);
	}

	@Test
	public void voucherSalesListShowsTheDayAndOpensRedemptionAndDistribution() throws Exception {
		openVoucherSales();
		assertShows("Last beneficiary: no sales yet");
		assertShows("Sales today: 0");
		String today = ((TextView) d.view("currentDate")).getText().toString();

		d.click("previousDay");
		String yesterday = ((TextView) d.view("currentDate")).getText().toString();
		assertTrue(!yesterday.equals(today));
		assertShows("on " + yesterday);
		d.click("nextDay");
		assertShows("Sales today: 0");

		d.click("btnNewSales");
		d.top(VoucherSalesActivity.class);
		d.back();
		d.clickText("OK");
		d.top(VoucherSalesListActivity.class);
		d.click("btnNewDistribution");
		d.top(VoucherDistributionActivity.class);
	}

	@Test
	public void distributesItemVouchersReadByTheBluetoothScannerAndTypedIn() throws Exception {
		SppBarcodeScanner scanner = SppBarcodeScanner.pair(d.app, "00:1A:7D:DA:71:13", "Barcode scanner");
		SpeakerStandIn.install();
		openVoucherSales();
		d.click("btnNewDistribution");
		d.top(VoucherDistributionActivity.class);

		// page 1: the beneficiary's short code
		d.type("textBox", "BEN404");
		d.click("btn_next");
		assertShows("BEN404");
		d.clickText("OK");
		d.type("textBox", "BEN001");
		press("btn_next");
		assertShows("Amina Yusuf");

		// page 2: item vouchers from the Bluetooth scanner, the camera and typed in
		scanner.scan("2002-0001-11-ZV");
		d.settle(2500);
		EmbeddedScannerStandIn.showQrCode(d.top().getWindow().getDecorView(), "2002-0003-13-NC");
		d.settle(1500);
		press("btnManualEntry");
		d.type("editTextSingleLine", "2002-0002-12-IU");
		pressDialogOk();
		String counter = ((TextView) d.view("textViewCounter")).getText().toString();
		assertTrue(counter, counter.contains("Total: 3") && counter.contains("Rice: 2") && counter.contains("Oil: 1"));

		// page 3: review, then finish saves the distribution
		press("btn_next");
		assertShows("Rice");
		d.click("btn_finish");
		d.top(VoucherSalesListActivity.class);
		assertShows("Last beneficiary: Amina Yusuf");
		assertShows("Items today: 3");
		assertEveryColumnShows(d);

		d.back();
		d.click("btn_sync");
		String upload = d.platform.uploads("uploadSales").get(0).toString();
		assertTrue(upload, upload.contains("20020001") && upload.contains("20020002") && upload.contains("20020003"));
	}

	@Test
	public void redeemsPaperVouchersWithThePinAndUploadsTheSale() throws Exception {
		openVoucherSales();
		d.click("btnNewSales");
		d.top(VoucherSalesActivity.class);

		// an unknown serial is refused
		typeSerial("1001-0009-31-GG");
		assertShows("not known");
		d.clickText("OK");
		// the camera scanner, and a Bluetooth scanner that types like a keyboard
		d.click("btnScanVoucher");
		d.scan("1001-0001-42-QV");
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("1001-0002-17-FP\n".toCharArray()))
			d.top().dispatchKeyEvent(key);
		d.settle();
		assertShows("Beneficiary: Amina Yusuf");
		assertShows("1001-0002");

		// PIN page: a wrong PIN is refused, the beneficiary's PIN passes to the review
		d.click("btn_next");
		for (String key : new String[]{"_4", "_3", "_2", "_1", "ok"})
			d.click(key);
		assertShows("Invalid PIN");
		d.clickText("OK");
		for (String key : new String[]{"_1", "_2", "_3", "_4", "ok"})
			d.click(key);
		assertShows("15.00 USD");
		d.click("btnCompleteSales");

		d.top(VoucherSalesListActivity.class);
		assertShows("Amina Yusuf");

		// a voucher used in a saved sale is refused
		d.click("btnNewSales");
		d.click("btnScanVoucher");
		d.scan("1001-0001-42-QV");
		assertShows("already used");
		d.clickText("OK");
		d.back();
		d.clickText("OK");

		// the next sync uploads the sale with its voucher payment
		d.back();
		d.top(MainActivity.class);
		d.click("btn_sync");
		assertEquals(1, d.platform.uploads("uploadSales").size());
		String upload = d.platform.uploads("uploadSales").get(0).toString();
		assertTrue(upload, upload.contains("10010001") && upload.contains("10010002"));
	}
}
