package com.cyraria.oneapp.util;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyraria.oneapp.activity.sales.utils.PrinterUtils;
import com.cyraria.oneapp.activity.sales.utils.TSCSalesPrintCreator;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.events.PrintStatusEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The slip printer: a printer paired with the device over Bluetooth and reached through an
 * RFCOMM serial port (SPP) socket.
 *
 * The printer is the first bonded device of the imaging (printer) class, or, failing that, the
 * first bonded device whose name shows it is a printer. A print job runs on a background thread,
 * one job after the other: it connects, finds out whether the printer speaks TSPL (it answers
 * the TSPL status query ESC ! S with an 8 byte status frame) or takes plain text, hands the
 * socket streams to the matching listener, and closes the socket. Progress goes out as
 * {@link PrintStatusEvent}: 3 when no printer is there, 1 when a job takes long, 9 when the
 * connection fails; the listeners post their own codes.
 */
public class BluetoothPrinter {

    private static Logger logger = LoggerFactory.getLogger(BluetoothPrinter.class);

    /**
     * Standard serial port profile service id
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * After this long a running job posts PRINTING_TAKING_LONGER.
     */
    private static final long SLOW_PRINT_NOTICE_MS = 15 * 1000;

    /**
     * How long one TSPL status query waits for its answer, and how many queries are sent.
     */
    private static final long TSPL_PROBE_WAIT_MS = 1500;
    /**
     * Worst case 2 × 1500 = 3000 ms before falling back to plain text, paid only on the first job
     * for an address.
     */
    private static final int TSPL_PROBE_TRIES = 2;

    /**
     * How long the text slip job waits for the printer's file list.
     */
    private static final long FILE_LIST_WAIT_MS = 5000;

    private static final byte[] TSPL_STATUS_QUERY = new byte[]{0x1B, 0x21, 0x53};
    private static final byte[] ESC_POS_INITIALIZE = new byte[]{0x1B, 0x40};

    /**
     * Print jobs run one at a time, in the order they were given.
     */
    private static final ExecutorService printQueue = Executors.newSingleThreadExecutor(r -> {
        // Static: jobs from every BluetoothPrinter share this thread and wait behind each other.
        Thread t = new Thread(r, "BluetoothPrinter");
        // A daemon thread does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    /**
     * Whether a printer speaks TSPL, by Bluetooth address, so a plain text printer is probed only
     * once.
     */
    private static final Map<String, Boolean> tsplByAddress = new HashMap<>();

    /**
     * Talks to the printer over the connected socket's streams. The call runs on the print thread
     * and may block; the socket is closed when it returns.
     */
    public interface PrintStreamListener {
        void doStream(OutputStream outputStream, InputStream inputStream) throws IOException;
    }

    private final Context context;
    /**
     * Dialogs, the slow-print notice and the after-print callbacks all run on the main thread
     * through this.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BluetoothPrinter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Same as {@link #isBluetoothReadyToPrint(boolean)}, with the client setting
     * slip_print_no_error_dialogs deciding whether problems are shown as dialogs.
     */
    public boolean isBluetoothReadyToPrint(SQLiteAppDatabaseWrapper appDb) {
        // Without a database, errors are shown as dialogs.
        boolean noErrorDialogs = appDb != null && ClientSettingRepository.getSlipPrintNoErrorDialogs(appDb);
        return isBluetoothReadyToPrint(noErrorDialogs);
    }

    /**
     * True when Bluetooth is on and a paired printer is there. Otherwise NO_DEVICE_FOUND (3) is
     * posted with the reason as its message, and the reason is shown in an error dialog unless
     * noErrorDialogs is set.
     */
    public boolean isBluetoothReadyToPrint(boolean noErrorDialogs) {
        String problem = null;
        try {
            BluetoothAdapter adapter = getAdapter();
            if (adapter == null) {
                problem = context.getString(R.string.sales_printer_bluetooth_not_available);
            } else if (!adapter.isEnabled()) {
                problem = context.getString(R.string.sales_printer_bluetooth_disabled);
            } else if (findPrinter(adapter) == null) {
                problem = context.getString(R.string.sales_printer_no_paired_printer);
            }
        } catch (SecurityException e) {
            // Android 12 and later need the BLUETOOTH_CONNECT permission to list bonded devices.
            logger.warn("Bluetooth permission missing", e);
            problem = context.getString(R.string.sales_printer_bluetooth_permission_missing);
        }

        if (problem == null) {
            return true;
        }

        logger.info("Printer not ready: {}", problem);
        EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.NO_DEVICE_FOUND, problem));
        if (!noErrorDialogs) {
            showError(problem);
        }
        return false;
    }

    /**
     * Prints through the listener that fits the printer: tsplListener for a TSPL printer,
     * textListener for a plain text one. Either may be null when the job has nothing for that
     * kind of printer; the job then fails with MAIN_OPERATION_FAILED. Failures inside doStream are
     * the listener's to report.
     */
    public void print(final PrintStreamListener tsplListener, final PrintStreamListener textListener) {
        submit(new Job() {
            @Override
            public void run(OutputStream out, InputStream in, boolean tspl) throws IOException {
                PrintStreamListener listener = tspl ? tsplListener : textListener;
                if (listener == null) {
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_FAILED,
                            context.getString(tspl ? R.string.sales_printer_no_tspl_job : R.string.sales_printer_not_tspl)));
                    return;
                }
                listener.doStream(out, in);
            }
        });
    }

    /**
     * Prints 1-bit pages made by {@link PrinterUtils#rgbaToMonochrome(List)} (a 0 bit is a black
     * dot, rows of resultWidthInBytes bytes): as TSPL BITMAP labels on a TSPL printer, as ESC/POS
     * raster images otherwise.
     */
    public void print(final List<PrinterUtils.ResultData> pages) {
        // Posted when the job is queued, before it waits behind earlier jobs.
        EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_STARTED));
        submit(new Job() {
            @Override
            public void run(OutputStream out, InputStream in, boolean tspl) throws IOException {
                try {
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.PRINTING_STARTED));
                    for (PrinterUtils.ResultData page : pages) {
                        out.write(tspl ? tsplBitmapPage(page) : escPosRasterPage(page));
                        out.flush();
                    }
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.PRINTING_FINISHED));
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_FINISHED));
                } catch (IOException e) {
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.PRINTING_FAILED));
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_FAILED, e.getMessage()));
                }
            }
        });
    }

    /**
     * Prints a slip laid out as plain text lines, copies times with delay ms between the copies.
     * A plain text printer gets the text itself (ASCII). A TSPL printer gets one label per copy
     * with the logo on top and each line in the slip font; the logo (asset logo/&lt;logo&gt;) and
     * the font (asset fonts/&lt;font&gt;) are downloaded to the printer when it lacks them, and
     * without a font the printer's ROMAN.TTF is used.
     *
     * When the job ends, dialog (if any) is shown and afterPrint (if any) runs, both on the main
     * thread; a failure is also shown as an error dialog unless noErrorDialogs is set.
     *
     * @throws IOException when the slip cannot be encoded for the printer
     */
    public void print(String text, int copies, long delay, String logo, String font, String fontSize,
                      final boolean noErrorDialogs, final AlertDialog dialog, final Runnable afterPrint) throws IOException {
        // A null text prints an empty slip; copies below 1 print once and a negative delay means
        // no wait.
        final String slip = text == null ? "" : text;
        final int copyCount = Math.max(1, copies);
        final long copyDelay = Math.max(0L, delay);
        // Built on the caller's thread: an IOException from building it leaves print() before
        // anything is posted or queued.
        final TextSlipTsplWriter tsplWriter = new TextSlipTsplWriter(slip, logo, font, fontSize);

        EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_STARTED));
        submit(new Job() {
            @Override
            public void run(OutputStream out, InputStream in, boolean tspl) throws IOException {
                String failure = null;
                try {
                    if (tspl) {
                        tsplWriter.prepareFiles(out, in);
                    }
                    for (int copy = 0; copy < copyCount; copy++) {
                        // Waits only between copies: 3 copies with a 2000 ms delay wait twice,
                        // 4000 ms in all.
                        if (copy > 0 && copyDelay > 0) {
                            sleep(copyDelay);
                        }
                        EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.PRINTING_STARTED));
                        // Characters outside ASCII are sent as '?'.
                        out.write(tspl ? tsplWriter.label() : slip.getBytes(Charset.forName("ASCII")));
                        // ESC/POS printers print a buffered line on LF, so the last line needs one
                        // too.
                        if (!tspl && !slip.endsWith("\n")) {
                            out.write('\n');
                        }
                        out.flush();
                        EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.PRINTING_FINISHED));
                    }
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_FINISHED));
                } catch (IOException e) {
                    failure = e.getMessage();
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.PRINTING_FAILED));
                    EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_FAILED, failure));
                }
                // Runs on success too; a null failure means the job printed.
                finish(failure);
            }

            @Override
            public void onConnectionFailed(String message) {
                // So the dialog and afterPrint also follow a job that never connected.
                finish(message);
            }

            private void finish(final String failure) {
                // Dialogs can only be shown from the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null && !noErrorDialogs) {
                            showErrorNow(context.getString(R.string.printer_error_printing_failed_retry_manually) + "\n" + failure);
                        }
                        if (dialog != null) {
                            try {
                                dialog.show();
                            } catch (RuntimeException e) {
                                // the screen that owned the dialog is gone
                                logger.warn("Could not show the dialog after printing", e);
                            }
                        }
                        if (afterPrint != null) {
                            afterPrint.run();
                        }
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Job running

    /**
     * One print job, run on the print thread with the connected socket's streams.
     */
    private abstract static class Job {
        abstract void run(OutputStream out, InputStream in, boolean tspl) throws IOException;

        /**
         * Called instead of run when no connection could be made; NO_DEVICE_FOUND or
         * MAIN_OPERATION_FAILED has been posted already.
         */
        void onConnectionFailed(String message) {
        }
    }

    private void submit(final Job job) {
        printQueue.execute(new Runnable() {
            @Override
            public void run() {
                runJob(job);
            }
        });
    }

    private void runJob(Job job) {
        final Runnable slowNotice = new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.PRINTING_TAKING_LONGER));
            }
        };
        // Counted from when the job leaves the queue; removed in finally, so a job done within 15
        // s posts nothing.
        mainHandler.postDelayed(slowNotice, SLOW_PRINT_NOTICE_MS);

        BluetoothSocket socket = null;
        try {
            BluetoothDevice printer = null;
            String problem = null;
            try {
                BluetoothAdapter adapter = getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    problem = context.getString(R.string.sales_printer_bluetooth_disabled);
                } else {
                    printer = findPrinter(adapter);
                    if (printer == null) {
                        problem = context.getString(R.string.sales_printer_no_paired_printer);
                    } else {
                        cancelDiscovery(adapter);
                    }
                }
            } catch (SecurityException e) {
                problem = context.getString(R.string.sales_printer_bluetooth_permission_missing);
            }
            // Every path that leaves printer null has set problem.
            if (printer == null) {
                EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.NO_DEVICE_FOUND, problem));
                job.onConnectionFailed(problem);
                return;
            }

            OutputStream out;
            InputStream in;
            boolean tspl;
            try {
                // Assigned before connect so finally closes the socket when connect fails.
                socket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                out = socket.getOutputStream();
                in = socket.getInputStream();
                // The probe shares this try, so an I/O error while probing is reported as a
                // connection failure.
                tspl = speaksTspl(printer.getAddress(), out, in);
            } catch (IOException | SecurityException e) {
                logger.warn("Could not connect to the printer", e);
                String message = context.getString(R.string.sales_printer_connection_failed, deviceLabel(printer), String.valueOf(e.getMessage()));
                EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_FAILED, message));
                job.onConnectionFailed(message);
                return;
            }

            try {
                job.run(out, in, tspl);
            } catch (IOException e) {
                // The listener reports its own failures; this is only logged.
                logger.warn("Print job failed", e);
            }
        } catch (RuntimeException e) {
            // Also reached by a runtime failure inside job.run; the job's onConnectionFailed then
            // still runs.
            logger.error("Print job failed", e);
            EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.MAIN_OPERATION_FAILED, e.getMessage()));
            job.onConnectionFailed(e.getMessage());
        } finally {
            mainHandler.removeCallbacks(slowNotice);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Finding the printer and its language

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * The first bonded device of the imaging major class (printers), else the first bonded device
     * named like a printer ("print" in the name, or "BT-SPP", the name a TSPL printer gets from
     * TSCSalesPrintCreator.generateResetPrinterBluetoothName). Barcode scanners, which the app
     * also pairs, have other classes and names.
     */
    private BluetoothDevice findPrinter(BluetoothAdapter adapter) {
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null) {
            return null;
        }
        BluetoothDevice namedLikePrinter = null;
        for (BluetoothDevice device : bonded) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            // An imaging-class device wins even when a printer-named one came earlier; the set's
            // order is not defined, so among several imaging devices any one may be picked.
            if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                return device;
            }
            String name = device.getName();
            if (namedLikePrinter == null && name != null) {
                // Locale.US keeps the match independent of the device language; under a Turkish
                // locale "print" would upper-case to "PRİNT".
                String upper = name.toUpperCase(Locale.US);
                if (upper.contains("PRINT") || upper.contains("BT-SPP")) {
                    namedLikePrinter = device;
                }
            }
        }
        return namedLikePrinter;
    }

    private void cancelDiscovery(BluetoothAdapter adapter) {
        try {
            // a running discovery slows the connection down
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            logger.debug("Discovery could not be cancelled", e);
        }
    }

    private String deviceLabel(BluetoothDevice device) {
        try {
            // getName needs BLUETOOTH_CONNECT on Android 12 and later; the address is the
            // fallback.
            String name = device.getName();
            return TextUtils.isEmpty(name) ? device.getAddress() : name;
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    /**
     * Sends the TSPL status query and waits for a status frame (02 s1 s2 s3 s4 03 0D 0A). A
     * printer that answers speaks TSPL. A printer that does not is sent ESC @, which resets an
     * ESC/POS printer's print mode changed by the query's bytes. The answer is remembered by
     * address.
     */
    private boolean speaksTspl(String address, OutputStream out, InputStream in) throws IOException {
        // The cache lock is never held across the probe's socket I/O. Entries are never removed,
        // so a printer is probed again only after the process restarts.
        synchronized (tsplByAddress) {
            Boolean known = tsplByAddress.get(address);
            if (known != null) {
                return known;
            }
        }

        boolean tspl = false;
        for (int i = 0; i < TSPL_PROBE_TRIES && !tspl; i++) {
            out.write(TSPL_STATUS_QUERY);
            out.flush();
            byte[] answer = readUntil(in, (byte) 0x0A, TSPL_PROBE_WAIT_MS);
            // Only the last 8 bytes are checked, so stray bytes before the frame are tolerated:
            // with 11 bytes read, bytes 3 to 10 form the frame.
            if (answer != null && answer.length >= 8) {
                tspl = TSPLPrintHelper.PrinterStatus.isValid(Arrays.copyOfRange(answer, answer.length - 8, answer.length));
            }
        }
        if (!tspl) {
            // Sent once, after every try went unanswered.
            out.write(ESC_POS_INITIALIZE);
            out.flush();
        }
        logger.info("Printer {} speaks {}", address, tspl ? "TSPL" : "plain text");

        synchronized (tsplByAddress) {
            tsplByAddress.put(address, tspl);
        }
        return tspl;
    }

    /**
     * Reads what the printer sends until the terminator byte or until waitMs pass. Returns the
     * bytes read including the terminator, or null when the terminator did not come.
     */
    private static byte[] readUntil(InputStream in, byte terminator, long waitMs) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + waitMs;
        // Polls available() because a Bluetooth socket read blocks with no timeout; 20 ms between
        // polls.
        while (System.currentTimeMillis() < deadline) {
            if (in.available() > 0) {
                int b = in.read();
                // End of stream: the printer closed the connection.
                if (b < 0) {
                    return null;
                }
                read.write(b);
                // Compared as bytes so a terminator of 0x80 or above still matches the 0..255
                // value read.
                if ((byte) b == terminator) {
                    return read.toByteArray();
                }
            } else {
                sleep(20);
            }
        }
        return null;
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the print thread before turning it into an
            // IOException the job handlers already catch.
            Thread.currentThread().interrupt();
            throw new IOException("Printing interrupted", e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Page and slip encodings

    private static byte[] tsplBitmapPage(PrinterUtils.ResultData page) throws IOException {
        ByteArrayOutputStream label = new ByteArrayOutputStream();
        // The label is 410 dots wide and as tall as the page. BITMAP data follows the last comma
        // raw and must be exactly width in bytes × height bytes long.
        String header = "SIZE 410 dot," + page.resultHeigthInPixel + " dot\r\n"
                + "GAP 0,0\r\n"
                + "DIRECTION 0\r\n"
                + "CLS\r\n"
                + "BITMAP 0,0," + page.resultWidthInBytes + "," + page.resultHeigthInPixel + ",0,";
        label.write(header.getBytes(StandardCharsets.US_ASCII));
        label.write(page.result);
        // The CRLF ends the BITMAP command after the raw data.
        label.write("\r\nPRINT 1\r\n".getBytes(StandardCharsets.US_ASCII));
        return label.toByteArray();
    }

    /**
     * GS v 0 raster image. ESC/POS prints a 1 bit, so the page bits are inverted.
     */
    private static byte[] escPosRasterPage(PrinterUtils.ResultData page) {
        int widthBytes = page.resultWidthInBytes;
        int height = page.resultHeigthInPixel;
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        raster.write(0x1D);
        raster.write(0x76);
        raster.write(0x30);
        // m = 0: normal size.
        raster.write(0x00);
        // Width and height go low byte first: 51 bytes by 600 rows gives 33 00 58 02.
        raster.write(widthBytes & 0xFF);
        raster.write((widthBytes >> 8) & 0xFF);
        raster.write(height & 0xFF);
        raster.write((height >> 8) & 0xFF);
        int size = widthBytes * height;
        for (int i = 0; i < size; i++) {
            // ~ inverts the promoted int and & 0xFF keeps one byte, e.g. 0x0F becomes 0xF0. A
            // short page is padded with 0x00 (white) so the byte count matches the header; extra
            // bytes are dropped.
            raster.write(i < page.result.length ? ~page.result[i] & 0xFF : 0x00);
        }
        raster.write('\n');
        return raster.toByteArray();
    }

    /**
     * Turns a plain text slip into a TSPL label: the logo on top, then one line of text per slip
     * line, in FONT.TTF when the slip font was downloaded and ROMAN.TTF otherwise.
     */
    private class TextSlipTsplWriter {
        /**
         * Sizes in printer dots.
         */
        private static final int LABEL_WIDTH = 410;
        private static final int LINE_HEIGHT = 25;
        private static final int LOGO_HEIGHT = 110;

        private final String text;
        private final TSCSalesPrintCreator creator = new TSCSalesPrintCreator();
        private final TSCSalesPrintCreator.TSPLCode fontCommand;
        private final TSCSalesPrintCreator.TSPLCode logoCommand;
        private final String fontSize;

        TextSlipTsplWriter(String text, String logo, String font, String fontSize) throws IOException {
            this.text = text;
            this.fontCommand = creator.generateDownloadFontCommand(context, font);
            this.logoCommand = creator.generateDownloadImageCommand(context, logo);
            if (fontCommand == null) {
                creator.useDefaultFont(true);
            }
            // A null, blank or non-numeric size falls back to the creator's default; " 12 "
            // becomes "12".
            this.fontSize = sizeOrDefault(fontSize);
        }

        private String sizeOrDefault(String size) {
            try {
                return Integer.toString(Integer.parseInt(size.trim()));
            } catch (RuntimeException e) {
                return creator.DEFAULT_FONT_SIZE;
            }
        }

        /**
         * Asks for the printer's file list and downloads the font and logo it lacks.
         */
        void prepareFiles(OutputStream out, InputStream in) throws IOException {
            // With nothing to download the file list is not requested, saving up to 5 s.
            if (fontCommand == null && logoCommand == null) {
                return;
            }
            out.write(creator.generateFileCheckerCommand().getData());
            out.flush();
            // Null when the list does not end within 5 s; it is passed on as it is.
            byte[] files = readUntil(in, (byte) 0x1A, FILE_LIST_WAIT_MS);
            if (fontCommand != null && !creator.hasCurrentFont(files)) {
                EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.FONT_UPLOAD_STARTED));
                out.write(fontCommand.getData());
                out.flush();
                EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.FONT_UPLOAD_FINISHED));
            }
            if (logoCommand != null && !creator.hasCurrentLogo(files)) {
                EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.LOGO_UPLOAD_STARTED));
                out.write(logoCommand.getData());
                out.flush();
                EventBus.getDefault().post(new PrintStatusEvent(PrintStatusEvent.LOGO_UPLOAD_FINISHED));
            }
        }

        byte[] label() {
            String fontName = fontCommand != null ? "FONT.TTF" : "ROMAN.TTF";
            StringBuilder body = new StringBuilder();
            body.append("GAP 0,0\r\n");
            body.append("DIRECTION 0\r\n");
            body.append("CLS\r\n");
            // The first line starts one line height down, as a top margin.
            int y = LINE_HEIGHT;
            if (logoCommand != null) {
                body.append("PUTBMP 150,").append(y).append(",\"LOGO.BMP\"\r\n");
                y += LOGO_HEIGHT;
            }
            // The -1 limit keeps trailing empty lines, so "A\n\n" gives three lines and a taller
            // label.
            for (String line : text.split("\n", -1)) {
                // a double quote would end the TSPL string argument
                String printable = line.replace("\r", "").replace("\"", "'");
                // A blank line prints nothing but still takes its line height.
                if (!printable.trim().isEmpty()) {
                    body.append("TEXT 0,").append(y).append(",\"").append(fontName).append("\",0,")
                            .append(fontSize).append(",").append(fontSize).append(",\"")
                            .append(printable).append("\"\r\n");
                }
                y += LINE_HEIGHT;
            }
            body.append("PRINT 1\r\n");
            // SIZE comes first on the label but is built last, because the height depends on the
            // line count: logo and 3 lines give 25 + 110 + 75 + 25 = 235 dots.
            y += LINE_HEIGHT;
            String size = "SIZE " + LABEL_WIDTH + " dot," + y + " dot\r\n";
            // Encoded as UTF-8, unlike the ASCII text of the plain text path.
            return creator.mergeByteArrays(size.getBytes(StandardCharsets.UTF_8), body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Dialogs

    private void showError(final String message) {
        // May be called off the main thread, so the dialog is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showErrorNow(message);
            }
        });
    }

    private void showErrorNow(String message) {
        try {
            Utils.displayErrorMessage(context, R.string.dialog_title_generic_error, message);
        } catch (RuntimeException e) {
            // the screen is gone or cannot show dialogs
            logger.warn("Could not show the printer error: " + message, e);
        }
    }
}
