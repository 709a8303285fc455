/*
 * Sends sales slips, day reports and a test page to a Bluetooth label printer, and can erase the
 * files stored in the printer's flash. Each print entry point passes a PrintType to printCommon,
 * which reads the client settings for logo, font and font size. It then builds both a TSPL command
 * payload and a plain-text payload for that slip, stores them in shared fields, and hands two
 * stream listeners to BluetoothPrinter.print. In the TSPL listener a reader thread parses printer
 * replies, downloads the font and logo only when the file list lacks them, and then sends the
 * slip. Progress and failures are posted as PrintStatusEvent codes on the default EventBus.
 */
package com.cyraria.oneapp.util;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.models.SmartCardTransactionBarcodeData;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.activity.sales.utils.TSCSalesPrintCreator;
import com.cyraria.oneapp.activity.sales.utils.TextSalesPrintCreator;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.events.PrintStatusEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Every entry point below is synchronized on the helper instance, so two print or reset calls on
 * the same helper never build their payloads at the same time.
 */
public class TSPLPrintHelper {

    /**
     * Used for string resources, for the dialogs shown on build errors, and passed to the print
     * creators and BluetoothPrinter.
     */
    AppCompatActivity context;
    /**
     * Supplies the app database for client settings and the Bluetooth readiness check, and the
     * login info whose member id selects font settings.
     */
    RedRoseApp app;

    public TSPLPrintHelper(AppCompatActivity context, RedRoseApp app) {
        this.context = context;
        this.app = app;
    }

    public synchronized void printTestPage() {
        HashMap<String, String> param = new HashMap<>();
        // The copy label is the localized printer_print_copy string followed by "-1"; no sale,
        // date, list or activity is passed, because the test slip generators need only context,
        // app and param.
        param.put("EX_PARAM_SLIP_COPY_NO", context.getString(R.string.printer_print_copy)+"-1");
        printCommon(null, PrintType.TEST, null, null, null, param);
    }

    public synchronized void resetPrinterSettings() {
        // Deletes every file on the printer's flash. The next TSPL print then finds no font or
        // logo in the file list and downloads them again.
        resetPrinter();
    }

    public synchronized void printPostSalesSlip(SalesDataHolder currentSalesDataHolder, HashMap<String, String> param) {

        // No try/catch is needed here, because printCommon catches its own exceptions and reports
        // them as event 9.
        printCommon(currentSalesDataHolder, PrintType.POST_SALES_SLIP, null, null, null, param);
    }

    public synchronized void printSalesDetailedReportSlip(Sales s, ActivityDesc ac, Date startDate, HashMap<String, String> param) {
        try {
            // The single sale is wrapped in a list because printCommon takes lists; the
            // DETAILED_REPORT case reads only list.get(0).
            List<Sales> list = new ArrayList<>();
            list.add(s);

            printCommon(null, PrintType.DETAILED_REPORT, startDate, list, ac, param);

        } catch (Exception ex) {
            DialogHelper.showFailDialog(context, context.getString(R.string.dialog_title_generic_error), "Printing error. Please exit the page and re-enter");
        }
    }

    public synchronized void printDetailedDayReportSlip(List<Sales> list, ActivityDesc ac, Date startDate, HashMap<String, String> param) {
        try {
            printCommon(null, PrintType.DETAILED_DAY_REPORT, startDate, list, ac, param);

        } catch (Exception ex) {
            DialogHelper.showFailDialog(context, context.getString(R.string.dialog_title_generic_error), "Printing error. Please exit the page and re-enter");
        }
    }

    public synchronized void printDailyReportSlip(List<Sales> list, ActivityDesc ac, Date startDate, HashMap<String, String> param) {
        try {

            printCommon(null, PrintType.DAY_REPORT, startDate, list, ac, param);

        } catch (Exception ex) {
            DialogHelper.showFailDialog(context, context.getString(R.string.dialog_title_generic_error), "Printing error. Please exit the page and re-enter");
        }
    }

    public synchronized void printSummarizedDayReportSlip(List<Sales> list, ActivityDesc ac, Date startDate, HashMap<String, String> param) {
        try {

            printCommon(null, PrintType.SUMMARIZED_DAY_REPORT, startDate, list, ac, param);

        } catch (Exception ex) {
            DialogHelper.showFailDialog(context, context.getString(R.string.dialog_title_generic_error), "Printing error. Please exit the page and re-enter");
        }
    }

    /**
     * Chooses which generator pair printCommon calls; each value maps to one TSPL builder and one
     * text builder.
     */
    private enum PrintType {
        POST_SALES_SLIP,
        DETAILED_DAY_REPORT,
        DAY_REPORT,
        DETAILED_REPORT,
        SUMMARIZED_DAY_REPORT,
        TEST
    }

    /**
     * Written by printCommon for each job and read later by the reader thread in printProcess. It
     * is a field because the reader thread's anonymous class needs it after printCommon has
     * assigned it.
     */
    TSCSalesPrintCreator.TSPLCode salesReportTSPL;
    /**
     * The plain-text form of the same slip, written as ASCII by the second listener; it is skipped
     * when blank.
     */
    String salesReportText;
    /**
     * Starts empty, with statusBytes null, so checkStatus keeps polling until the reader thread
     * stores a parsed 8-byte status reply here.
     */
    PrinterStatus currentPrinterStatus = new PrinterStatus();

    /**
     * Builds both payloads on the calling thread and then lets BluetoothPrinter drive the stream
     * listeners. Any exception while building or printing is turned into event 9 with the
     * exception message. No dialog is shown from here.
     */
    private synchronized void printCommon(final SalesDataHolder currentSalesDataHolder, final PrintType printType, final Date startDate, final List<Sales> list, final ActivityDesc ac, final HashMap<String, String> param) {
        try {

            // Event 7 is posted before the readiness check, so listeners see it even when the
            // printer is not ready. In that case the method ends with no further event.
            EventBus.getDefault().post(new PrintStatusEvent(7));

            BluetoothPrinter printer = new BluetoothPrinter(context);
            boolean isReady = printer.isBluetoothReadyToPrint(app.getAppDb());



            if (isReady) {
                String slipHeaderLogo = ClientSettingRepository.getSlipHeaderLogo(app.getAppDb());
                // Font and font size are per member, keyed by the logged-in member id, while the
                // header logo is read without a member id.
                String slipPrintFont = ClientSettingRepository.getSlipPrintFont(app.getAppDb(), app.getLoginInfo().getMemberId());
                String slipPrintFontSize = ClientSettingRepository.getSlipPrintFontSize(app.getAppDb(), app.getLoginInfo().getMemberId());

                TSCSalesPrintCreator printCreator = new TSCSalesPrintCreator();
                TextSalesPrintCreator printCreatorNormal = new TextSalesPrintCreator();


                // The file checker command asks the printer for its stored files. Its reply, ended
                // by 0x1A, is what triggers printProcess in the reader thread.
                TSCSalesPrintCreator.TSPLCode checkFontFileCmd = printCreator.generateFileCheckerCommand();
                TSCSalesPrintCreator.TSPLCode downloadFontCmd = printCreator.generateDownloadFontCommand(context, slipPrintFont);
                TSCSalesPrintCreator.TSPLCode downloadLogoCmd = printCreator.generateDownloadImageCommand(context, slipHeaderLogo);
                // When a logo is configured but its download command is null or carries no data,
                // the bundled rr.bmp is used instead. With a blank setting, the first result is
                // kept even if it is null.
                if (StringUtils.isNotBlank(slipHeaderLogo) && (downloadLogoCmd == null || downloadLogoCmd.getData() == null)) {
                    downloadLogoCmd = printCreator.generateDownloadImageCommand(context, "rr.bmp");
                }
                // Without a font download command the creator falls back to its default font, and
                // printProcess skips the font step.
                if (downloadFontCmd == null) {
                    printCreator.useDefaultFont(true);
                }

                // The font size is only overridden for a non-empty setting; otherwise the creator
                // keeps its own size.
                if (!TextUtils.isEmpty(slipPrintFontSize)) {
                    printCreator.setCurrentFontSize(slipPrintFontSize);
                }

                // Every case fills both payloads. The hasLogo flag is simply whether a logo
                // download command exists, so the slip refers to the logo only when one can be
                // sent.
                switch (printType) {
                    case POST_SALES_SLIP:
                        salesReportTSPL = generatePostSalesSlipTSPL(printCreator, currentSalesDataHolder, downloadLogoCmd != null, param);
                        salesReportText = generatePostSalesSlipText(printCreatorNormal, currentSalesDataHolder, param);
                        break;
                    case DETAILED_DAY_REPORT:
                        salesReportTSPL = printCreator.generateDetailedDayReportSlipCommand(context, app, startDate, list, ac, downloadLogoCmd != null, param);
                        salesReportText = printCreatorNormal.generateDetailedDayReportSlipText(context, app, startDate, list, ac, param);
                        break;
                    case DAY_REPORT:
                        salesReportTSPL = printCreator.generateNormalDayReportSlipCommand(context, app, startDate, list, ac, downloadLogoCmd != null, param);
                        salesReportText = printCreatorNormal.generateNormalDayReportSlipText(context, app, startDate, list, ac, param);
                        break;
                    case DETAILED_REPORT:
                        // Only the first sale of the list is printed here; the public caller
                        // always passes a one-element list.
                        salesReportTSPL = printSalesDetailedReportSlip2(printCreator, list.get(0), ac, startDate, downloadLogoCmd != null, param);
                        salesReportText = printCreatorNormal.generateDetailedSalesReportSlipText(context, app, startDate, list.get(0), ac, param);
                        break;
                    case SUMMARIZED_DAY_REPORT:
                        salesReportTSPL = printCreator.generateSummarizedDayReportSlipCommand(context, app, startDate, list, ac, downloadLogoCmd != null, param);
                        salesReportText = printCreatorNormal.generateSummarizedDayReportSlipText(context, app, startDate, list, ac, param);
                        break;
                    case TEST:
                        salesReportTSPL = printCreator.generateTestSlipCommand(context, app, downloadLogoCmd != null, param);
                        salesReportText = printCreatorNormal.generateTestSlipText(context, app, param);
                        break;
                    default:
                        salesReportTSPL = null;
                        break;
                }

                // downloadLogoCmd may be reassigned above, so it cannot be captured by the
                // anonymous classes. These copies are effectively final and are read by
                // printProcess.
                TSCSalesPrintCreator.TSPLCode downloadFontCmd2 = downloadFontCmd;
                TSCSalesPrintCreator.TSPLCode downloadLogoCmd2 = downloadLogoCmd;

                // The first listener speaks TSPL with status and file-list replies; the second
                // writes the plain-text slip.
                printer.print(new BluetoothPrinter.PrintStreamListener() {

                    // Starts the reader thread first, then polls status. Only when the message
                    // status and both error statuses are NORMAL does it send the file list query
                    // and wait up to 20 seconds for the reader thread. Otherwise it posts event 9
                    // with the raw status bytes.
                    @Override
                    public void doStream(OutputStream outputStream, InputStream inputStream) throws IOException {
                        // Reads the printer's input one byte at a time into temp. Each reply is
                        // framed by its terminator: 0x1A hands the file list to printProcess, and
                        // 0x0A is parsed as a status frame.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean doBreak = false;
                                    byte[] temp = new byte[1000];
                                    // The outer loop repeats until printProcess reports success. A
                                    // status reply or a failed slip send starts a new frame at
                                    // index 0 instead of ending the thread.
                                    while (!doBreak) {
                                        for (int i = 0; ; i++) {
                                            temp[i] = (byte) inputStream.read();
                                            // 0x1A ends the file list reply, 0x0A ends a status reply
                                            if (i >= 0 && temp[i] == (byte) 0x1A) {
                                                // The index is advanced so the 0x1A terminator is
                                                // inside the copied range; a reply whose 0x1A sits
                                                // at index 12 yields a 13-byte array.
                                                i++;
                                                // printProcess returns 1 after the slip is sent, or
                                                // when there is no slip, and -1 when sending the
                                                // slip throws. On -1 the loop keeps waiting for
                                                // another file list reply.
                                                if (printProcess(Arrays.copyOfRange(temp, 0, i)) > 0) {
                                                    doBreak = true;
                                                }
                                                // Leaving the inner for resets i to 0, so the next
                                                // reply overwrites the buffer from the start.
                                                break;
                                            } else if (i >= 0 && temp[i] == (byte) 0x0A) {
                                                // The copy includes the 0x0A, so a status frame
                                                // occupying indices 0 to 7 gives an 8-byte array.
                                                byte[] readResult = Arrays.copyOfRange(temp, 0, i + 1);
                                                // A 0x0A that does not close a valid 8-byte status
                                                // frame is kept in the buffer, and reading continues
                                                // into the same frame.
                                                if (readResult.length == 8 && PrinterStatus.isValid(readResult)) {
                                                    currentPrinterStatus = new PrinterStatus(readResult);
                                                    {
                                                        // Event 10 carries the raw status bytes with a false
                                                        // flag, so listeners can show the live status while
                                                        // the job runs.
                                                        EventBus.getDefault().post(new PrintStatusEvent(10, currentPrinterStatus.statusBytes, false));;
                                                    }
                                                    // The buffer is cleared and the index reset so that
                                                    // stale bytes cannot be mistaken for part of the
                                                    // next reply.
                                                    Arrays.fill(temp, (byte) 0);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception exception) {

                                }
                            }

                            // Uses the file list reply to decide what to download. The font and
                            // logo are each sent only when a download command exists and the reply
                            // lacks that file. A failed font or logo send posts 43 or 53 but does
                            // not stop the slip from being sent. Events 41/42, 51/52 and 61/62
                            // bracket each send.
                            private int printProcess(byte[] readResult) {
                                if (downloadFontCmd2 != null && !printCreator.hasCurrentFont(readResult)) {
                                    try {
                                        EventBus.getDefault().post(new PrintStatusEvent(41));;
                                        sendRequest(outputStream, downloadFontCmd2.getData());
                                        EventBus.getDefault().post(new PrintStatusEvent(42));;
                                    } catch (Exception exception) {
                                        EventBus.getDefault().post(new PrintStatusEvent(43));;
                                    }
                                }

                                if (downloadLogoCmd2 != null && !printCreator.hasCurrentLogo(readResult)) {
                                    try {
                                        EventBus.getDefault().post(new PrintStatusEvent(51));;
                                        sendRequest(outputStream, downloadLogoCmd2.getData());
                                        EventBus.getDefault().post(new PrintStatusEvent(52));;
                                    } catch (Exception exception) {
                                        EventBus.getDefault().post(new PrintStatusEvent(53));;
                                    }
                                }

                                // The slip is sent after the font and logo, so the files it refers
                                // to are already on the printer when its commands run.
                                try {
                                    if (salesReportTSPL != null) {
                                        EventBus.getDefault().post(new PrintStatusEvent(61));;
                                        sendRequest(outputStream, salesReportTSPL.getData());
                                        EventBus.getDefault().post(new PrintStatusEvent(62));;
                                    }

                                } catch (Exception exception) {
                                    EventBus.getDefault().post(new PrintStatusEvent(63));;
                                    return -1;
                                }

                                return 1;
                            }
                        };
                        // The reader must run before the status query, because checkStatus depends
                        // on the thread parsing the reply into currentPrinterStatus.
                        Thread t = new Thread(r);
                        t.start();

                        try {

                            checkStatus(outputStream);
                            // The warning status is not checked, so a printer reporting for
                            // example PAPER_LOW still prints. A status code that whichStatus
                            // cannot map gives null and blocks printing.
                            if (currentPrinterStatus != null
                                    && currentPrinterStatus.mPrinterMessageStatus == PrinterMessageStatus.NORMAL
                                    && currentPrinterStatus.mPrinterErrorStatus1 == PrinterErrorStatus1.NORMAL
                                    && currentPrinterStatus.mPrinterErrorStatus2 == PrinterErrorStatus2.NORMAL) {
                                // This query's reply is what wakes printProcess; without it the
                                // reader thread never sends the slip.
                                sendRequest(outputStream, checkFontFileCmd.getData());
                                // The wait is bounded at 20 seconds. Event 8 is then posted after
                                // the join returns, whether or not the thread has ended.
                                t.join(20 * 1000);

                                EventBus.getDefault().post(new PrintStatusEvent(8));;

                            } else {
                                // Event 9 carries the status bytes with a true flag; statusBytes
                                // stays null if no valid status frame arrived within checkStatus's
                                // polling.
                                EventBus.getDefault().post(new PrintStatusEvent(9, currentPrinterStatus.statusBytes, true));;
                            }
                        } catch (IOException | InterruptedException exp) {
                            // Write failures and an interrupted wait are reported with the
                            // exception message instead of the status bytes.
                            EventBus.getDefault().post(new PrintStatusEvent(9, exp.getMessage()));;
                        }

                    }

                    // Each write is flushed at once, so commands reach the printer in the order
                    // they are issued.
                    public void sendRequest(OutputStream bluetoothOutputStream, byte[] data) throws IOException {
                        bluetoothOutputStream.write(data);
                        bluetoothOutputStream.flush();
                    }

                    // Sends the status query (ESC ! S) until a status reply has been read
                    public void checkStatus(OutputStream os) throws IOException, InterruptedException {
                        // Up to 10 queries spaced 500 ms apart, about 5 seconds in all. The loop
                        // stops early once the reader thread has stored status bytes.
                        for (int i = 0; i < 10; i++) {
                            sendRequest(os, new byte[]{0x1B, 0x21, 0x53});
                            Thread.sleep(500);
                            if (currentPrinterStatus != null && currentPrinterStatus.statusBytes != null) {
                                break;
                            }
                        }
                    }
                }, new BluetoothPrinter.PrintStreamListener() {

                    // Writes the text slip as ASCII; String.getBytes replaces characters that
                    // cannot be mapped with the charset's replacement byte. Event 9 is posted with
                    // setFail(false), and the IOException is rethrown so BluetoothPrinter sees the
                    // failure.
                    @Override
                    public void doStream(OutputStream outputStream, InputStream inputStream) throws IOException {
                        try {
                            EventBus.getDefault().post(new PrintStatusEvent(7));
                            if (StringUtils.isNotBlank(salesReportText)) {
                                EventBus.getDefault().post(new PrintStatusEvent(61));
                                outputStream.write(salesReportText.getBytes(Charset.forName("ASCII")));
                                outputStream.flush();
                                EventBus.getDefault().post(new PrintStatusEvent(62));
                            }
                        } catch (IOException exp) {
                            EventBus.getDefault().post(new PrintStatusEvent(9).setFail(false));
                            throw exp;
                        }

                        // Event 8 is reached only when no IOException occurred, including when the
                        // text is blank and nothing was written.
                        EventBus.getDefault().post(new PrintStatusEvent(8));;
                    }
                });
            }

        } catch (Exception ex) {
            EventBus.getDefault().post(new PrintStatusEvent(9, ex.getMessage()));;
        }
    }

    /**
     * Uses the same readiness check as printCommon, then sends one command that deletes all files
     * on the printer's flash. No text listener is passed.
     */
    private synchronized void resetPrinter() {
        try {
            EventBus.getDefault().post(new PrintStatusEvent(7));

            BluetoothPrinter printer = new BluetoothPrinter(context);
            boolean isReady = printer.isBluetoothReadyToPrint(app.getAppDb());

            if (isReady) {

                TSCSalesPrintCreator printCreator = new TSCSalesPrintCreator();

                TSCSalesPrintCreator.TSPLCode deleteFontFilesFromFlashCMD = printCreator.generateKillAllFilesOnFlashCommand();

                printer.print(new BluetoothPrinter.PrintStreamListener() {
                    @Override
                    public void doStream(OutputStream outputStream, InputStream inputStream) throws IOException {
                        try {
                            sendRequest(outputStream, deleteFontFilesFromFlashCMD.getData());
                            EventBus.getDefault().post(new PrintStatusEvent(8));;
                        } catch (IOException exp) {
                            EventBus.getDefault().post(new PrintStatusEvent(9, exp.getMessage()));;
                        }
                    }


                    public void sendRequest(OutputStream bluetoothOutputStream, byte[] data) throws IOException {
                        bluetoothOutputStream.write(data);
                        bluetoothOutputStream.flush();
                    }
                }, null);


            }

        } catch (Exception ex) {
            EventBus.getDefault().post(new PrintStatusEvent(9, ex.getMessage()));;
        }
    }

    /**
     * Returns null when there is no holder or current sale, or when any lookup throws, in which
     * case a failure dialog is shown. The wallet is taken from the values read at checkout start,
     * keyed by the selected activity id.
     */
    private synchronized String generatePostSalesSlipText(TextSalesPrintCreator printCreator, SalesDataHolder currentSalesDataHolder, HashMap<String, String> param) {
        String res = null;
        try {
            if (currentSalesDataHolder != null && currentSalesDataHolder.currentSales != null) {
                NFCCardReader2.WalletData wallet = currentSalesDataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(currentSalesDataHolder.selectedActivity.getId());
                String walletType = currentSalesDataHolder.selectedActivity.getDistributedPartUnitType().getUnitType().toString();
                String nameSurname = currentSalesDataHolder.initialCheckoutReadResult.nameSurname;
                // The card serial joins the chip id and its extension with a hyphen, for example
                // A1 and 02 become "A1-02".
                String cardSerial = currentSalesDataHolder.initialCheckoutReadResult.chipIdAtCheckoutStart + "-" + currentSalesDataHolder.initialCheckoutReadResult.chipIdExtensionAtCheckoutStart;

                res = printCreator.generatePostSalesSlipText(context, app, currentSalesDataHolder.currentSales, walletType, wallet, currentSalesDataHolder.selectedActivity, nameSurname, cardSerial, param);
            }
        } catch (Exception ex) {
            DialogHelper.showFailDialog(context, context.getString(R.string.dialog_title_generic_error), "Printing error. Please exit the page and re-enter");
        }

        return res;
    }

    /**
     * Gathers the same slip inputs as the text version and adds QR data identifying the sale,
     * activity, vendor and beneficiary. It returns null on a missing sale or any exception, and in
     * that case printProcess sends no slip.
     */
    private synchronized TSCSalesPrintCreator.TSPLCode generatePostSalesSlipTSPL(TSCSalesPrintCreator printCreator, SalesDataHolder currentSalesDataHolder, boolean hasLogo, HashMap<String, String> param) {
        TSCSalesPrintCreator.TSPLCode res = null;
        try {
            if (currentSalesDataHolder != null && currentSalesDataHolder.currentSales != null) {
                NFCCardReader2.WalletData wallet = currentSalesDataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(currentSalesDataHolder.selectedActivity.getId());
                String walletType = currentSalesDataHolder.selectedActivity.getDistributedPartUnitType().getUnitType().toString();
                String nameSurname = currentSalesDataHolder.initialCheckoutReadResult.nameSurname;
                String cardSerial = currentSalesDataHolder.initialCheckoutReadResult.chipIdAtCheckoutStart + "-" + currentSalesDataHolder.initialCheckoutReadResult.chipIdExtensionAtCheckoutStart;
                SmartCardTransactionBarcodeData qrData = new SmartCardTransactionBarcodeData();
                qrData.setActivityId(currentSalesDataHolder.selectedActivity.getId());
                int decimalPlaces = currentSalesDataHolder.currentSales.getUnitType().getDecimalPlaces();
                // The total is scaled to an integer in the unit's smallest step. With 2 decimal
                // places, 12.50 becomes 1250. For 12.345, the product 1234.5 is rescaled to
                // 1234.50 and intValue truncates it to 1234.
                qrData.setAmount(currentSalesDataHolder.currentSales.getTotalAmount().multiply(new BigDecimal(Math.pow(10, decimalPlaces))).setScale(decimalPlaces, RoundingMode.HALF_UP).intValue());
                qrData.setDate(currentSalesDataHolder.currentSales.getSalesDate());
                qrData.setSalesId(currentSalesDataHolder.currentSales.getId());
                qrData.setVendorId(currentSalesDataHolder.currentSales.getShop_id());
                qrData.setBeneficiaryId(currentSalesDataHolder.currentSales.getBuyer_id());

                res = printCreator.generatePostSalesSlipCommand(context, app, currentSalesDataHolder.currentSales, walletType, wallet, currentSalesDataHolder.selectedActivity, nameSurname, cardSerial, qrData, hasLogo, param);
            }
        } catch (Exception ex) {
            DialogHelper.showFailDialog(context, context.getString(R.string.dialog_title_generic_error), "Printing error. Please exit the page and re-enter");
        }

        return res;
    }

    /**
     * Builds the QR data for a single stored sale from the activity passed in, not from a checkout
     * holder. It returns null for a null sale or when building throws.
     */
    private synchronized TSCSalesPrintCreator.TSPLCode printSalesDetailedReportSlip2(TSCSalesPrintCreator printCreator, Sales s, ActivityDesc ac, Date startDate, boolean hasLogo, HashMap<String, String> param) {
        TSCSalesPrintCreator.TSPLCode res = null;
        if (s != null) {
            try {
                String parttype = "";
                parttype = ac.getDistributedPartUnitType().getUnitType().toString();

                SmartCardTransactionBarcodeData qrData = new SmartCardTransactionBarcodeData();
                qrData.setActivityId(ac.getId());
                int decimalPlaces = s.getUnitType().getDecimalPlaces();
                // Same conversion as the post-sales slip: total times 10 to the unit's decimal
                // places, rescaled HALF_UP, then truncated to int.
                qrData.setAmount(s.getTotalAmount().multiply(new BigDecimal(Math.pow(10, decimalPlaces))).setScale(decimalPlaces, RoundingMode.HALF_UP).intValue());
                qrData.setDate(s.getSalesDate());
                qrData.setSalesId(s.getId());
                qrData.setVendorId(s.getShop_id());
                qrData.setBeneficiaryId(s.getBuyer_id());

                res = printCreator.generateDetailedSalesReportSlipCommand(context, app, startDate, s, ac, qrData, hasLogo, param);

            } catch (Exception ex) {
                DialogHelper.showFailDialog(context, context.getString(R.string.dialog_title_generic_error), "Printing error. Please exit the page and re-enter");
            }
        }
        return res;
    }

    /**
     * One parsed status reply. The default instance has every field null, which checkStatus reads
     * as no status received yet.
     */
    public static class PrinterStatus {
        public byte[] statusBytes;
        public PrinterMessageStatus mPrinterMessageStatus = null;
        public PrinterWarningStatus mPrinterWarningStatus = null;
        public PrinterErrorStatus1 mPrinterErrorStatus1 = null;
        public PrinterErrorStatus2 mPrinterErrorStatus2 = null;

        public PrinterStatus() {
        }

        /**
         * An invalid response leaves every field null, including statusBytes. When valid, the
         * array passed in is kept as statusBytes.
         */
        public PrinterStatus(byte[] response) {
            if (isValid(response)) {
                // Bytes 1 to 4 of the frame carry the message, warning, error 1 and error 2 codes,
                // in that order.
                mPrinterMessageStatus = PrinterMessageStatus.whichStatus(response[1]);
                mPrinterWarningStatus = PrinterWarningStatus.whichStatus(response[2]);
                mPrinterErrorStatus1 = PrinterErrorStatus1.whichStatus(response[3]);
                mPrinterErrorStatus2 = PrinterErrorStatus2.whichStatus(response[4]);
                statusBytes = response;
            }
        }

        /**
         * A reply is accepted only when it is exactly 8 bytes, with 0x02 first, 0x03 at index 5,
         * and 0x0D 0x0A closing it. The reader thread applies this check before building a
         * PrinterStatus.
         */
        public static boolean isValid(byte[] response) {
            boolean res = false;

            if (response != null && response.length == 8 && response[0] == 0x02 && response[5] == 0x03 && response[6] == 0x0D && response[7] == 0x0A)
                res = true;

            return res;
        }

        @Override
        public String toString() {
            String status = "";
            status += "MessageStatus: " + mPrinterMessageStatus + "\n";
            status += "WarningStatus: " + mPrinterWarningStatus + "\n";
            status += "ErrorStatus1: " + mPrinterErrorStatus1 + "\n";
            status += "ErrorStatus2: " + mPrinterErrorStatus2 + "\n";
            return status;
        }
    }

    /**
     * Maps byte 1 of the status frame. whichStatus matches codes with its own switch instead of
     * the stored byte, so a new constant also needs a case there; unknown codes give null.
     */
    public enum PrinterMessageStatus {
        NORMAL((byte) 0x40),
        PAUSE((byte) 0x60),
        BACKING_LABEL((byte) 0x42),
        CUTTING((byte) 0x43),
        PRINTER_ERROR((byte) 0x45),
        FORM_FEED((byte) 0x46),
        WAITING_TO_PRESS_PRINT_KEY((byte) 0x4B),
        WAITING_TO_TAKE_LABEL((byte) 0x4C),
        PRINTING_BATCH((byte) 0x50),
        IMAGING((byte) 0x57);

        final byte status;

        PrinterMessageStatus(byte status) {
            this.status = status;
        }

        public byte getStatus() {
            return status;
        }

        public static PrinterMessageStatus whichStatus(byte status) {
            switch (status) {
                case 0x40:
                    return NORMAL;
                case 0x60:
                    return PAUSE;
                case 0x42:
                    return BACKING_LABEL;
                case 0x43:
                    return CUTTING;
                case 0x45:
                    return PRINTER_ERROR;
                case 0x46:
                    return FORM_FEED;
                case 0x4B:
                    return WAITING_TO_PRESS_PRINT_KEY;
                case 0x4C:
                    return WAITING_TO_TAKE_LABEL;
                case 0x50:
                    return PRINTING_BATCH;
                case 0x57:
                    return IMAGING;
                default:
                    return null;
            }
        }
    }

    /**
     * Maps byte 2 of the status frame. This status is stored and shown by toString, but it is not
     * part of the check that allows printing.
     */
    public enum PrinterWarningStatus {
        NORMAL((byte) 0x40),
        PAPER_LOW((byte) 0x41),
        RIBBON_LOW((byte) 0x42),
        RECEIVE_BUFFER_FULL((byte) 0x48);

        final byte status;

        PrinterWarningStatus(byte status) {
            this.status = status;
        }

        public byte getStatus() {
            return status;
        }

        public static PrinterWarningStatus whichStatus(byte status) {
            switch (status) {
                case 0x40:
                    return NORMAL;
                case 0x41:
                    return PAPER_LOW;
                case 0x42:
                    return RIBBON_LOW;
                case 0x48:
                    return RECEIVE_BUFFER_FULL;
            }
            return null;
        }
    }

    /**
     * Maps byte 3 of the status frame. Only NORMAL lets printCommon go on, and any other or
     * unknown code stops the job with event 9.
     */
    public enum PrinterErrorStatus1 {
        NORMAL((byte) 0x40),
        PRINT_HEAD_OVERHEAT((byte) 0x41),
        STEPPING_MOTOR_OVERHEAT((byte) 0x42),
        PRINT_HEAD_ERROR((byte) 0x44),
        CUTTER_JAM((byte) 0x48),
        INSUFFICIENT_MEMORY((byte) 0x50);

        final byte status;

        PrinterErrorStatus1(byte status) {
            this.status = status;
        }

        public byte getStatus() {
            return status;
        }

        public static PrinterErrorStatus1 whichStatus(byte status) {
            switch (status) {
                case 0x40:
                    return NORMAL;
                case 0x41:
                    return PRINT_HEAD_OVERHEAT;
                case 0x42:
                    return STEPPING_MOTOR_OVERHEAT;
                case 0x44:
                    return PRINT_HEAD_ERROR;
                case 0x48:
                    return CUTTER_JAM;
                case 0x50:
                    return INSUFFICIENT_MEMORY;
            }
            return null;
        }
    }

    /**
     * Maps byte 4 of the status frame. Like error status 1, only NORMAL lets printing proceed, and
     * codes without a case map to null.
     */
    public enum PrinterErrorStatus2 {
        NORMAL((byte) 0x40),
        PAPER_EMPTY((byte) 0x41),
        PAPER_JAM((byte) 0x42),
        RIBBON_EMPTY((byte) 0x44),
        RIBBON_JAM((byte) 0x48),
        PRINT_HEAD_OPEN((byte) 0x60);

        final byte status;

        PrinterErrorStatus2(byte status) {
            this.status = status;
        }

        public byte getStatus() {
            return status;
        }

        public static PrinterErrorStatus2 whichStatus(byte status) {
            switch (status) {
                case 0x40:
                    return NORMAL;
                case 0x41:
                    return PAPER_EMPTY;
                case 0x42:
                    return PAPER_JAM;
                case 0x44:
                    return RIBBON_EMPTY;
                case 0x48:
                    return RIBBON_JAM;
                case 0x60:
                    return PRINT_HEAD_OPEN;
                default:
                    return null;
            }
        }
    }
}
