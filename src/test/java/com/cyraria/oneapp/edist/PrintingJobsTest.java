/*
 * Checks the printer settings screen and the sales history reports against printers paired through
 * PrinterStandIn, reusing device, waitForSlips and distributeRice from EDistributionJobsTest.
 * start() prepares the device and launches the platform without logging in. Each test therefore
 * logs in itself and pairs the printer it needs under its own address, and stop() unpairs every
 * printer after each test.
 */
package com.cyraria.oneapp.edist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.cyraria.oneapp.activity.PrinterSettingsActivity;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.stubs.printer.PrinterStandIn;
import com.cyraria.stubs.printer.ShadowPrinterBluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Printing jobs against the Bluetooth printer stand-in: printer settings (test page, reset) on a TSPL and a text printer, and no printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterBluetoothDevice.class)
public class PrintingJobsTest {

	private final AppDriver d = new AppDriver();

	@Before
	public void start() throws Exception {
		EDistributionJobsTest.device(d);
		d.withPlatform().launch();
	}

	@After
	public void stop() {
		PrinterStandIn.unpairAll();
		d.stop();
	}

	@Test
	public void printerSettingsTestPageAndReset() throws Exception {
		d.provisionAndLogin("admin", "admin123");
		PrinterStandIn printer = PrinterStandIn.tspl("Slip Printer", "00:11:22:33:44:56").pair(d.app);
		// A file is stored first, so an empty file store after the reset shows the delete reached
		// it.
		printer.storeFile("LOGO.BMP", new byte[]{0x42, 0x4D});
		d.clickText("Printer settings");
		d.top(PrinterSettingsActivity.class);

		d.click("printTestPageButton");
		EDistributionJobsTest.waitForSlips(d, printer, 1);
		// A TSPL printer gets a slip that starts with its size command and holds PRINT 1.
		assertTrue(printer.lastSlip(), printer.lastSlip().startsWith("SIZE 410 dot") && printer.lastSlip().contains("PRINT 1"));

		d.click("resetPrinterButton");
		// Polls up to 100 times, sleeping 100 ms and settling each time, until the confirmation
		// appears.
		for (int i = 0; i < 100 && !d.screenText().contains("were deleted"); i++) {
			Thread.sleep(100);
			d.settle(300);
		}
		assertTrue(d.screenText(), d.screenText().contains("The files stored on the printer were deleted."));
		assertTrue(printer.commands().contains("KILL F,\"*\""));
		assertTrue(printer.storedFiles().isEmpty());
	}

	@Test
	public void textPrinterGetsTheTextSlip() throws Exception {
		d.provisionAndLogin("admin", "admin123");
		PrinterStandIn printer = PrinterStandIn.text("Text Printer", "00:11:22:33:44:57").pair(d.app);
		d.clickText("Printer settings");
		d.click("printTestPageButton");
		EDistributionJobsTest.waitForSlips(d, printer, 1);
		// The text printer must receive non-empty text that has no TSPL size command in it.
		assertFalse(printer.text().trim().isEmpty());
		assertFalse(printer.text(), printer.text().contains("SIZE 410"));
	}

	@Test
	public void noPairedPrinterEndsInTheNoPrinterMessage() throws Exception {
		d.provisionAndLogin("admin", "admin123");
		// Bluetooth on, nothing paired
		shadowOf(((BluetoothManager) d.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		d.clickText("Printer settings");
		d.click("printTestPageButton");
		assertTrue(d.screenText(), d.screenText().contains("No paired Bluetooth printer found."));
	}

	@Test
	public void salesHistoryDayReportsAndOneSaleReport() throws Exception {
		d.provisionAndLogin("admin", "admin123");
		PrinterStandIn printer = PrinterStandIn.tspl("Slip Printer", "00:11:22:33:44:59").pair(d.app);
		EDistributionJobsTest.distributeRice(d);
		d.clickText("Done");
		d.back();
		d.clickText("Sales");
		assertTrue(d.screenText(), d.screenText().contains("25.0"));
		String[] reports = {"Summarized day report", "Day report", "Detailed day report"};
		for (int i = 0; i < reports.length; i++) {
			d.click("printButton");
			d.clickText(reports[i]);
			// Slips are counted from 1, one per report, so the single sale's report below is the
			// fourth.
			EDistributionJobsTest.waitForSlips(d, printer, i + 1);
			assertTrue(printer.lastSlip(), printer.lastSlip().contains("25.0"));
		}
		d.clickText("25.0 kg");
		d.click("printReportButton");
		EDistributionJobsTest.waitForSlips(d, printer, 4);
		assertTrue(printer.lastSlip(), printer.lastSlip().contains("Rice"));
	}
}
