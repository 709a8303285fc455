// Stand-in for the SecuGen FDx SDK Pro for Android (device software, not available here).
package SecuGen.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Objects;

/**
 * Stand-in for the SecuGen fingerprint reader library, with only the calls the app makes.
 * Calls return the SDK error codes (0 = none).
 *
 * <p>Test/try hook: {@link #presentFinger(byte[], int, int)} attaches a reader of the given image
 * size and puts a finger on it showing the given 8-bit grey image (row by row, dark ridges on a
 * light background, e.g. stripes or rings); {@link #attachReader(int, int)} attaches one with no
 * finger on it. Running {@link SGAutoOnEventNotifier}s then report the
 * finger and {@link #GetImage(byte[])} hands the image over. {@link #detachReader()} removes the
 * reader again. Without a reader, the device calls fail with DEVICE_NOT_FOUND (55).
 * {@link #GetUsbDevice()} returns the SecuGen device (vendor id 0x1162) from the UsbManager's
 * device list, which tests fill through Robolectric's ShadowUsbManager.
 *
 * <p>Quality, NFIQ and templates are computed from the image's ridge orientation field: the image
 * is split into a grid of cells and each cell gets its ridge direction, how clear that direction
 * is (coherence) and its contrast. A template (SG400 format, 400 bytes) holds the directions of the
 * clear cells; matching compares the directions of the cells clear in both templates.
 */
public class JSGFPLib {

    private static final long ERROR_NONE = 0;
    private static final long ERROR_FUNCTION_FAILED = 2;
    private static final long ERROR_INVALID_PARAM = 3;
    private static final long ERROR_DEVICE_NOT_FOUND = 55;
    private static final long ERROR_INVALID_TEMPLATE_TYPE = 102;
    private static final long ERROR_INVALID_TEMPLATE1 = 103;
    private static final long ERROR_INVALID_TEMPLATE2 = 104;

    private static final int SECUGEN_VENDOR_ID = 0x1162;
    private static final short TEMPLATE_FORMAT_SG400 = 0x0200;
    private static final int TEMPLATE_SIZE = 400;
    private static final int IMAGE_DPI = 500;

    // SG400 template layout: 'S' 'G' format quality, then one byte per cell of a 18x22 grid:
    // ridge direction in degrees 0..179, or NO_RIDGE where the cell shows no clear ridges.
    private static final int HEADER = 4;
    private static final int GRID_COLUMNS = 18;
    private static final int GRID_ROWS = 22;
    private static final int NO_RIDGE = 0xFF;
    private static final double MIN_COHERENCE = 0.3;
    private static final double MIN_CONTRAST = 10;

    /** Guards the simulated reader; notifiers wait on it. */
    static final Object SENSOR = new Object();
    static int placements;
    /** Whether the last placement is still on the reader (a reader attached empty has none). */
    static boolean fingerResting;
    private static byte[] sensorImage;
    private static int sensorWidth;
    private static int sensorHeight;

    private final UsbManager usbManager;
    private boolean initialized;
    private boolean open;

    /**
     * Test/try hook: attaches a reader of width x height pixels (if none is attached) and puts a
     * finger on it showing {@code image} (width * height grey bytes).
     */
    public static void presentFinger(byte[] image, int width, int height) {
        if (image == null || width <= 0 || height <= 0 || image.length != width * height) {
            throw new IllegalArgumentException("image must hold width * height bytes");
        }
        synchronized (SENSOR) {
            sensorImage = image.clone();
            sensorWidth = width;
            sensorHeight = height;
            placements++;
            fingerResting = true;
            SENSOR.notifyAll();
        }
    }

    /**
     * Test/try hook: attaches a reader of width x height pixels with no finger on it (its sensor
     * shows a blank white image), if none is attached.
     */
    public static void attachReader(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        synchronized (SENSOR) {
            if (sensorImage == null) {
                sensorImage = new byte[width * height];
                java.util.Arrays.fill(sensorImage, (byte) 0xFF);
                sensorWidth = width;
                sensorHeight = height;
                fingerResting = false;
            }
        }
    }

    /** Test/try hook: unplugs the reader. */
    public static void detachReader() {
        synchronized (SENSOR) {
            sensorImage = null;
            sensorWidth = 0;
            sensorHeight = 0;
            fingerResting = false;
            SENSOR.notifyAll();
        }
    }

    public JSGFPLib(UsbManager usbManager) {
        this.usbManager = Objects.requireNonNull(usbManager, "usbManager");
    }

    /**
     * deviceName is ignored here, as is deviceId in OpenDevice: this stub has one simulated
     * reader, while the real library uses these arguments to choose the reader.
     */
    public long Init(long deviceName) {
        synchronized (SENSOR) {
            if (sensorImage == null) {
                return ERROR_DEVICE_NOT_FOUND;
            }
        }
        initialized = true;
        return ERROR_NONE;
    }

    /** The SecuGen reader in the UsbManager's device list, or null before Init or when there is none. */
    public UsbDevice GetUsbDevice() {
        if (!initialized || usbManager.getDeviceList() == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == SECUGEN_VENDOR_ID) {
                return device;
            }
        }
        return null;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    public long OpenDevice(long deviceId) {
        long error = deviceError(false);
        if (error == ERROR_NONE) {
            open = true;
        }
        return error;
    }

    public long GetDeviceInfo(SGDeviceInfoParam info) {
        synchronized (SENSOR) {
            long error = deviceError(true);
            if (error != ERROR_NONE) {
                return error;
            }
            info.imageWidth = sensorWidth;
            info.imageHeight = sensorHeight;
            info.imageDPI = IMAGE_DPI;
            return ERROR_NONE;
        }
    }

    /**
     * Only SG400 is accepted here; the real library also takes the ANSI 378 and ISO 19794 template
     * formats.
     */
    public long SetTemplateFormat(short format) {
        return format == TEMPLATE_FORMAT_SG400 ? ERROR_NONE : ERROR_INVALID_TEMPLATE_TYPE;
    }

    public long GetMaxTemplateSize(int[] size) {
        size[0] = TEMPLATE_SIZE;
        return ERROR_NONE;
    }

    /** Sets a device register (5 = smart capture, 100 = 64-byte USB packets); the stand-in only checks the device. */
    public long WriteData(byte register, byte value) {
        return deviceError(true);
    }

    public long GetImage(byte[] buffer) {
        synchronized (SENSOR) {
            long error = deviceError(true);
            if (error != ERROR_NONE) {
                return error;
            }
            if (buffer == null || buffer.length != sensorImage.length) {
                return ERROR_INVALID_PARAM;
            }
            System.arraycopy(sensorImage, 0, buffer, 0, buffer.length);
            return ERROR_NONE;
        }
    }

    /** Quality 0..100: mean over the grid cells of ridge clarity times contrast. */
    public long GetImageQuality(long width, long height, byte[] image, int[] quality) {
        double[][] cells = analyse(image, width, height);
        if (cells == null) {
            return ERROR_INVALID_PARAM;
        }
        double sum = 0;
        for (double[] cell : cells) {
            sum += cell[1] * Math.min(1.0, cell[2] / 40.0);
        }
        quality[0] = (int) Math.round(100.0 * sum / cells.length);
        return ERROR_NONE;
    }

    /** NFIQ 1 (best) .. 5 (worst) from the share of cells showing clear ridges; 0 for a bad parameter. */
    public long ComputeNFIQ(byte[] image, long width, long height) {
        double[][] cells = analyse(image, width, height);
        if (cells == null) {
            return 0;
        }
        int ridgeCells = 0;
        for (double[] cell : cells) {
            if (hasRidges(cell)) {
                ridgeCells++;
            }
        }
        double share = (double) ridgeCells / cells.length;
        return share >= 0.75 ? 1 : share >= 0.5 ? 2 : share >= 0.3 ? 3 : share >= 0.15 ? 4 : 5;
    }

    /** Builds a 400-byte SG400 template from an image of the open device's size. */
    public long CreateTemplate(SGFingerInfo info, byte[] image, byte[] template) {
        int width;
        int height;
        synchronized (SENSOR) {
            long error = deviceError(true);
            if (error != ERROR_NONE) {
                return error;
            }
            width = sensorWidth;
            height = sensorHeight;
        }
        double[][] cells = analyse(image, width, height);
        if (cells == null || template == null || template.length < TEMPLATE_SIZE) {
            return ERROR_INVALID_PARAM;
        }
        template[0] = 'S';
        template[1] = 'G';
        template[2] = (byte) (TEMPLATE_FORMAT_SG400 >> 8);
        template[3] = (byte) Math.max(0, Math.min(100, info == null ? 0 : info.ImageQuality));
        for (int i = 0; i < cells.length; i++) {
            int direction = (int) Math.round(Math.toDegrees(cells[i][0])) % 180;
            template[HEADER + i] = (byte) (hasRidges(cells[i]) ? direction : NO_RIDGE);
        }
        return ERROR_NONE;
    }

    /**
     * Compares two SG400 templates at security level 1 (lowest) .. 9 (highest). The score 0..199 is
     * the agreement of ridge directions over the cells clear in both templates, scaled by how much
     * of the clear area they share; it must reach 100 + 10 * level to match.
     */
    public long MatchTemplate(byte[] template1, byte[] template2, long securityLevel, boolean[] matched) {
        if (!isTemplate(template1)) {
            return ERROR_INVALID_TEMPLATE1;
        }
        if (!isTemplate(template2)) {
            return ERROR_INVALID_TEMPLATE2;
        }
        if (securityLevel < 1 || securityLevel > 9 || matched == null || matched.length == 0) {
            return ERROR_INVALID_PARAM;
        }
        int ridges1 = 0;
        int ridges2 = 0;
        int common = 0;
        double agreement = 0;
        for (int i = HEADER; i < TEMPLATE_SIZE; i++) {
            int direction1 = template1[i] & 0xFF;
            int direction2 = template2[i] & 0xFF;
            if (direction1 != NO_RIDGE) {
                ridges1++;
            }
            if (direction2 != NO_RIDGE) {
                ridges2++;
            }
            if (direction1 != NO_RIDGE && direction2 != NO_RIDGE) {
                common++;
                agreement += Math.cos(Math.toRadians(2.0 * (direction1 - direction2)));
            }
        }
        double similarity = common == 0 ? 0 : Math.max(0, agreement / common) * common / Math.max(ridges1, ridges2);
        long score = Math.round(199 * similarity);
        matched[0] = score >= 100 + 10 * securityLevel;
        return ERROR_NONE;
    }

    public long CloseDevice() {
        open = false;
        return ERROR_NONE;
    }

    public long Close() {
        open = false;
        initialized = false;
        return ERROR_NONE;
    }

    private long deviceError(boolean needsOpen) {
        synchronized (SENSOR) {
            if (sensorImage == null) {
                return ERROR_DEVICE_NOT_FOUND;
            }
        }
        if (!initialized || (needsOpen && !open)) {
            return ERROR_FUNCTION_FAILED;
        }
        return ERROR_NONE;
    }

    private static boolean hasRidges(double[] cell) {
        return cell[1] >= MIN_COHERENCE && cell[2] >= MIN_CONTRAST;
    }

    private static boolean isTemplate(byte[] template) {
        return template != null && template.length >= TEMPLATE_SIZE && template[0] == 'S' && template[1] == 'G'
                && template[2] == (byte) (TEMPLATE_FORMAT_SG400 >> 8);
    }

    /**
     * Per grid cell (row by row): {ridge direction in radians 0..pi, coherence 0..1, grey standard
     * deviation}, from the pixel gradients; null when the image does not hold width * height bytes.
     */
    private static double[][] analyse(byte[] image, long width, long height) {
        if (image == null || width < GRID_COLUMNS || height < GRID_ROWS || image.length < width * height) {
            return null;
        }
        int w = (int) width;
        int h = (int) height;
        double[][] cells = new double[GRID_COLUMNS * GRID_ROWS][];
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                double gxx = 0, gyy = 0, gxy = 0, sum = 0, sumSquares = 0;
                int count = 0;
                for (int y = row * h / GRID_ROWS; y < (row + 1) * h / GRID_ROWS; y++) {
                    for (int x = column * w / GRID_COLUMNS; x < (column + 1) * w / GRID_COLUMNS; x++) {
                        int value = grey(image, w, x, y);
                        double gx = (grey(image, w, Math.min(x + 1, w - 1), y) - grey(image, w, Math.max(x - 1, 0), y)) / 2.0;
                        double gy = (grey(image, w, x, Math.min(y + 1, h - 1)) - grey(image, w, x, Math.max(y - 1, 0))) / 2.0;
                        gxx += gx * gx;
                        gyy += gy * gy;
                        gxy += gx * gy;
                        sum += value;
                        sumSquares += (double) value * value;
                        count++;
                    }
                }
                double energy = gxx + gyy;
                double coherence = energy == 0 ? 0 : Math.sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / energy;
                // Ridges run across the dominant gradient direction.
                double direction = 0.5 * Math.atan2(2 * gxy, gxx - gyy) + Math.PI / 2;
                direction = ((direction % Math.PI) + Math.PI) % Math.PI;
                double mean = sum / count;
                double deviation = Math.sqrt(Math.max(0, sumSquares / count - mean * mean));
                cells[row * GRID_COLUMNS + column] = new double[] {direction, coherence, deviation};
            }
        }
        return cells;
    }

    private static int grey(byte[] image, int width, int x, int y) {
        return image[y * width + x] & 0xFF;
    }
}
