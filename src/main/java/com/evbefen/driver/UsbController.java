/*
 * Drives supported USB devices through Android's USB host API behind a handle-based interface.
 * scanDevice lists supported devices into parallel name, path and product-id lists. openDevice
 * matches a listed name, asks for permission when needed, opens the device and records its bulk
 * endpoints in one of 16 slots, and the connection's file descriptor then serves as the handle.
 * read, write and ioclt resolve that handle back to a slot and run handleCommand, which chunks
 * bulk transfers through one shared 16 KB buffer or issues control transfers. Results are 0 or a
 * byte count on success and negative codes otherwise.
 */
package com.evbefen.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evbefen.iddk.android.IddkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UsbController {
    /**
     * Action of the permission broadcast; openDevice and PermissionReceiver spell the same text as
     * literals, so all three must change together.
     */
    private static final String ACTION_USB_PERMISSION = "com.evbefen.driver.USB_PERMISSION";
    private static final int USB_CONTROL_GET_TIMEOUT = 5000;
    private static final int USB_DEFAULT_READ_TIMEOUT = 10000;
    private static final int USB_DEFAULT_WRITE_TIMEOUT = 10000;
    /**
     * Slot count; the constructor and getDeviceDescriptor use the literal 16, which must match
     * this value.
     */
    private static final int USB_MAX_DEVICES = 16;
    /**
     * Size of mIOData and the largest single bulk read; write chunks are bounded by the OUT
     * endpoint's max packet size instead.
     */
    private static final int USB_MAX_TRANSFER_SIZE = 16384;
    private Context mApplicationContext;
    /**
     * Staging buffer shared by all slots: each bulk chunk passes through it, so its contents are
     * only meaningful within one handleCommand call.
     */
    private byte[] mIOData;
    private UsbNotification mNotification;
    /**
     * Bulk read timeout in milliseconds, shared by all devices; ioctl code 16 sets it in whole
     * seconds.
     */
    private int mReadTimeout;
    private UsbManager mUsbManager;
    /**
     * mEpIN, mEpOUT and conn are parallel arrays indexed by slot; handleCommand accepts a slot
     * only when all three entries are non-null.
     */
    private UsbEndpoint[] mEpIN = null;
    private UsbEndpoint[] mEpOUT = null;
    private UsbDeviceConnection[] conn = null;
    /**
     * Parallel lists filled by scanDevice in the same order: entry i of deviceNames names the
     * device at devicePaths entry i, and i is also the slot openDevice fills.
     */
    private ArrayList<String> devicePaths = null;
    private ArrayList<String> deviceNames = null;
    private ArrayList<Integer> deviceProductIds = null;
    /**
     * When false, openDevice reports a missing permission with -7 without showing the system
     * prompt.
     */
    private boolean requestPermission = true;
    /**
     * Registered before each permission request; its own listener only logs denials that arrive in
     * the broadcast.
     */
    private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {
        @Override
        public void onPermissionDenied(UsbDevice d) {
            UsbLog.writeToFile("Permission denied on " + d.getDeviceId(), 1);
        }
    });

    /**
     * request sets requestPermission; the log file is cleared on each construction and all 16
     * slots start empty.
     */
    public UsbController(Context context, boolean request) {
        this.mApplicationContext = null;
        this.mNotification = null;
        this.mUsbManager = null;
        this.mReadTimeout = 10000;
        this.mIOData = null;
        this.mApplicationContext = context;
        this.mUsbManager = (UsbManager) context.getSystemService("usb");
        UsbLog.clearFile();
        this.devicePaths = new ArrayList<>();
        this.deviceNames = new ArrayList<>();
        this.deviceProductIds = new ArrayList<>();
        this.requestPermission = request;
        this.mNotification = UsbNotification.getInstance(this.mApplicationContext);
        this.conn = new UsbDeviceConnection[16];
        this.mEpIN = new UsbEndpoint[16];
        this.mEpOUT = new UsbEndpoint[16];
        for (int i = 0; i < 16; i++) {
            this.conn[i] = null;
            this.mEpIN[i] = null;
            this.mEpOUT[i] = null;
        }
        this.mReadTimeout = 10000;
        this.mIOData = new byte[USB_MAX_TRANSFER_SIZE];
    }

    /**
     * Reports the read timeout in whole seconds, truncated to a byte: the default 10000 ms gives
     * 10.
     */
    public byte getReadTimeout() {
        byte b = (byte) (this.mReadTimeout / 1000);
        return b;
    }

    /**
     * Returns the byte count sent, -1 for a null object, null buffer or unknown handle, or -3 when
     * a bulk transfer fails; deviceHandle is the file descriptor from getDeviceDescriptor.
     */
    public int write(UsbDataObject data, int deviceHandle) {
        if (data == null || data.data == null || getDeviceIndex(deviceHandle) < 0) {
            return -1;
        }
        return handleCommand(data, 34, -1, getDeviceIndex(deviceHandle));
    }

    /**
     * Fills in.data with in.length bytes from the IN endpoint; data must already hold at least
     * length bytes, and a failed transfer returns -2.
     */
    public int read(UsbDataObject in, int deviceHandle) {
        if (in == null || getDeviceIndex(deviceHandle) < 0) {
            return -1;
        }
        return handleCommand(in, 33, -1, getDeviceIndex(deviceHandle));
    }

    /**
     * Runs control request code on the handle's slot; any result of zero or below is logged
     * together with its IddkResult text.
     */
    public int ioclt(int code, UsbDataObject data, int deviceHandle) {
        if (data == null || getDeviceIndex(deviceHandle) < 0) {
            return -1;
        }
        int ret = handleCommand(data, 32, code, getDeviceIndex(deviceHandle));
        if (ret <= 0) {
            UsbLog.writeToFile(String.format("ioctl(code = %d) failed. %s", Integer.valueOf(code), new IddkResult(ret).toString()), 1);
        }
        return ret;
    }

    /**
     * Clears devices, then refills it and the internal lists with one name per supported device;
     * these names are the keys openDevice and getDeviceDescriptor accept.
     */
    public int scanDevice(ArrayList<String> devices) {
        if (devices == null) {
            UsbLog.writeToFile("ScanDevice: invalid parameter !", 1);
            return -1;
        }
        devices.clear();
        return enumerate(devices);
    }

    /**
     * Opens a device by a name from the last scanDevice call. Returns 0 when it is opened with
     * both bulk endpoints, -7 when permission is missing or setup fails, -8 when no attached
     * supported device has the listed path, and -1 for a null name or no UsbManager.
     */
    public int openDevice(final String deviceName) {
        UsbLog.writeToFile("UsbController.openDevice", 4);
        if (deviceName == null) {
            UsbLog.writeToFile(String.format("OpenDevice: invalid parameter. '%s'", deviceName), 1);
            return -1;
        }
        return enumerate(new IPermissionListener() {
            // Permission requests are asynchronous: this registers the receiver and shows the
            // system prompt, but openDevice still returns -7, so the caller must call it again
            // once access is granted.
            @Override
            public void onPermissionDenied(UsbDevice device) {
                UsbLog.writeToFile("-->onPermissionDenied", 1);
                UsbManager usbManager = (UsbManager) UsbController.this.mApplicationContext.getSystemService("usb");
                PendingIntent permissionIntent = PendingIntent.getBroadcast(UsbController.this.mApplicationContext, 0, new Intent("com.evbefen.driver.USB_PERMISSION"), 0);
                // The receiver unregisters itself on its first broadcast, so it has to be
                // registered again before every request.
                UsbController.this.mApplicationContext.registerReceiver(UsbController.this.mPermissionReceiver, new IntentFilter("com.evbefen.driver.USB_PERMISSION"));
                usbManager.requestPermission(device, permissionIntent);
                UsbLog.writeToFile("<--onPermissionDenied", 1);
            }
        }, deviceName);
    }

    /**
     * fd is the handle from getDeviceDescriptor. Unregistering the receiver first means a pending
     * permission reply is no longer delivered; the IllegalArgumentException for an unregistered
     * receiver is ignored. Clearing the endpoints makes handleCommand reject the slot with -1
     * afterwards.
     */
    public int closeDevice(int fd) {
        int deviceIndex = getDeviceIndex(fd);
        int retVal = -1;
        if (deviceIndex < 0) {
            return -1;
        }
        try {
            if (this.mApplicationContext != null) {
                try {
                    this.mApplicationContext.unregisterReceiver(this.mPermissionReceiver);
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
            }
            if (this.conn != null && this.conn[deviceIndex] != null) {
                this.conn[deviceIndex].close();
                this.conn[deviceIndex] = null;
                this.mEpOUT[deviceIndex] = null;
                this.mEpIN[deviceIndex] = null;
            }
            retVal = 0;
            return 0;
        } catch (IllegalArgumentException e) {
            return retVal;
        }
    }

    /**
     * Closes every open slot and unregisters the receiver; returns 0 even when no slot was open.
     */
    public int closeDevices() {
        int retVal;
        try {
            retVal = 0;
            if (this.mApplicationContext != null) {
                try {
                    this.mApplicationContext.unregisterReceiver(this.mPermissionReceiver);
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
            }
            if (this.conn != null) {
                for (int i = 0; i < this.conn.length; i++) {
                    if (this.conn[i] != null) {
                        this.conn[i].close();
                        this.conn[i] = null;
                        this.mEpOUT[i] = null;
                        this.mEpIN[i] = null;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            retVal = -1;
        }
        return retVal;
    }

    public boolean checkIfDeviceOpened() {
        return this.conn != null;
    }

    /**
     * Turns a listed name into the handle used by read, write, ioclt and closeDevice: the open
     * connection's file descriptor, or 0 when the name is unknown, beyond the 16 slots or not yet
     * opened.
     */
    public int getDeviceDescriptor(String deviceName) {
        int index = getDeviceIndex(deviceName);
        if (index < 0 || index >= 16) {
            return 0;
        }
        if (this.conn[index] == null) {
            return 0;
        }
        return this.conn[index].getFileDescriptor();
    }

    /**
     * Finds the slot whose open connection has this file descriptor, or -1; closed slots are null
     * and are skipped.
     */
    private int getDeviceIndex(int deviceHandle) {
        for (int i = 0; i < this.conn.length; i++) {
            if (this.conn[i] != null && this.conn[i].getFileDescriptor() == deviceHandle) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Product id recorded by scanDevice for the handle's slot; the handle must belong to an open
     * device.
     */
    public int getDeviceProductId(int deviceHandle) {
        int index = getDeviceIndex(deviceHandle);
        return this.deviceProductIds.get(index).intValue();
    }

    private int getDeviceIndex(String deviceName) {
        for (int i = 0; i < this.deviceNames.size(); i++) {
            if (deviceName.equals(this.deviceNames.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns an empty string when the name and path lists differ in size or the name is absent;
     * enumerate compares this result with each device's name.
     */
    private String getDevicePath(String deviceName) {
        if (this.deviceNames.size() != this.devicePaths.size()) {
            return "";
        }
        for (int i = 0; i < this.deviceNames.size(); i++) {
            if (deviceName.equals(this.deviceNames.get(i))) {
                return this.devicePaths.get(i);
            }
        }
        return "";
    }

    /**
     * Walks the attached devices and acts on the supported one whose device name equals the path
     * listed for this name: it checks permission, then opens that device into the slot at the
     * name's list position.
     */
    private int enumerate(IPermissionListener permissionListener, String path) {
        if (this.mUsbManager == null) {
            return -1;
        }
        Iterator<UsbDevice> deviceIterator = this.mUsbManager.getDeviceList().values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            UsbLog.writeToFile("Found device: " + String.format("%04X:%04X", Integer.valueOf(device.getVendorId()), Integer.valueOf(device.getProductId())), 1);
            if (UsbProductId.isDeviceSupported(device.getVendorId(), device.getProductId())) {
                UsbLog.writeToFile("Device under: " + device.getDeviceName(), 1);
                if (getDevicePath(path).equals(device.getDeviceName())) {
                    UsbLog.writeToFile("Specified device matched with: " + path, 1);
                    if (!this.mUsbManager.hasPermission(device)) {
                        UsbLog.writeToFile("Permission denied!", 1);
                        if (this.requestPermission) {
                            permissionListener.onPermissionDenied(device);
                        }
                        // Returned whether or not a request was made; a permission granted later
                        // only takes effect on a later openDevice call.
                        return -7;
                    }
                    UsbLog.writeToFile("Have permission to access to device!", 1);
                    int ret2 = analyzeDevice(device, getDeviceIndex(path));
                    if (ret2 == 0) {
                        this.mNotification.createNotification("Connected to IriShield.");
                    }
                    UsbLog.writeToFile("<--enumerate: " + ret2, 1);
                    return ret2;
                }
            }
        }
        return -8;
    }

    /**
     * Rebuilds the three lists from scratch. deviceIndex counts every attached device, supported
     * or not, so each name carries a 1-based position in UsbManager's map: a supported device seen
     * third gets the suffix " #3". HashMap order is not fixed, so names can change between scans.
     */
    private int enumerate(ArrayList<String> devices) {
        UsbLog.writeToLogCat("enumerating");
        if (this.mUsbManager == null) {
            return -1;
        }
        HashMap<String, UsbDevice> deviceList = this.mUsbManager.getDeviceList();
        this.devicePaths.clear();
        this.deviceNames.clear();
        this.deviceProductIds.clear();
        // A null map leaves all lists empty and still counts as success.
        if (deviceList == null) {
            return 0;
        }
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int deviceIndex = 0;
        while (deviceIterator.hasNext()) {
            deviceIndex++;
            UsbDevice device = deviceIterator.next();
            UsbLog.writeToFile("Found device: " + String.format("%04X:%04X", Integer.valueOf(device.getVendorId()), Integer.valueOf(device.getProductId())), 1);
            UsbLog.writeToLogCat("Found device: " + String.format("%04X:%04X", Integer.valueOf(device.getVendorId()), Integer.valueOf(device.getProductId())));
            if (UsbProductId.isDeviceSupported(device.getVendorId(), device.getProductId())) {
                UsbLog.writeToFile("Device under: " + device.getDeviceName(), 1);
                this.devicePaths.add(device.getDeviceName());
                devices.add(UsbProductId.nameOfDevice(device.getProductId()) + " #" + deviceIndex);
                this.deviceNames.add(UsbProductId.nameOfDevice(device.getProductId()) + " #" + deviceIndex);
                this.deviceProductIds.add(Integer.valueOf(device.getProductId()));
            }
        }
        return 0;
    }

    /**
     * Opens the connection into the slot and force-claims interface 0, then keeps that interface's
     * bulk endpoints: type 2 is UsbConstants.USB_ENDPOINT_XFER_BULK and direction 128 is
     * USB_DIR_IN. If several bulk endpoints share a direction, the last one wins. Returns 0 only
     * when both an IN and an OUT endpoint were found.
     */
    private int analyzeDevice(UsbDevice device, int index) {
        UsbLog.writeToFile("-->analyzeDevice", 1);
        this.conn[index] = this.mUsbManager.openDevice(device);
        if (device.getInterfaceCount() <= 0) {
            UsbLog.writeToFile("There is no interface in usb !", 1);
            return -7;
        }
        if (!this.conn[index].claimInterface(device.getInterface(0), true)) {
            UsbLog.writeToFile("Claim interface failed !", 1);
            return -7;
        }
        UsbInterface usbInterface = device.getInterface(0);
        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
            if (usbInterface.getEndpoint(j).getType() == 2) {
                if (usbInterface.getEndpoint(j).getDirection() == 128) {
                    UsbLog.writeToFile("Endpoint IN found !", 1);
                    this.mEpIN[index] = usbInterface.getEndpoint(j);
                } else {
                    UsbLog.writeToFile("Endpoint OUT found!", 1);
                    this.mEpOUT[index] = usbInterface.getEndpoint(j);
                }
            }
        }
        int retVal = -7;
        if (this.mEpIN[index] != null && this.mEpOUT[index] != null) {
            retVal = 0;
        } else {
            UsbLog.writeToFile("No endpoint found !", 1);
        }
        UsbLog.writeToFile("<--analyzeDevice: " + retVal, 1);
        return retVal;
    }

    /**
     * cmd 34 writes, 33 reads and 32 runs control code; any other cmd returns 0. Every path first
     * needs the slot open with both endpoints, otherwise it returns -1.
     */
    private int handleCommand(UsbDataObject dataObject, int cmd, int code, int index) {
        if (this.conn[index] == null || this.mEpOUT[index] == null || this.mEpIN[index] == null) {
            return -1;
        }
        int retVal = -1;
        if (cmd == 34) {
            // Sends chunks of at most the OUT endpoint's max packet size, advancing by the bytes
            // actually sent: with length 150 and packet size 64 the chunks start at offsets 0, 64
            // and 128, the last being 22 bytes. Returns length once everything is sent, or -3 on
            // the first failed transfer.
            int toBeSent = dataObject.length;
            int maxPacketSize = this.mEpOUT[index].getMaxPacketSize();
            while (toBeSent > 0) {
                int size;
                if (maxPacketSize > toBeSent) {
                    size = toBeSent;
                } else {
                    size = maxPacketSize;
                }
                System.arraycopy(dataObject.data, dataObject.length - toBeSent, this.mIOData, 0, size);
                int numBytesWrote = this.conn[index].bulkTransfer(this.mEpOUT[index], this.mIOData, size, 10000);
                if (numBytesWrote < 0) {
                    return -3;
                }
                toBeSent -= numBytesWrote;
            }
            return dataObject.length;
        } else if (cmd == 33) {
            // Reads up to 16384 bytes per transfer with the current read timeout and appends each
            // result at offset length - toBeRead. A length of 40000 asks for 16384, 16384, then
            // 7232 when each transfer returns in full; a short transfer leaves more for the next
            // pass.
            int toBeRead = dataObject.length;
            while (toBeRead > 0) {
                int bytesRead;
                if (toBeRead > USB_MAX_TRANSFER_SIZE) {
                    bytesRead = USB_MAX_TRANSFER_SIZE;
                } else {
                    bytesRead = toBeRead;
                }
                int numBytesRead = this.conn[index].bulkTransfer(this.mEpIN[index], this.mIOData, bytesRead, this.mReadTimeout);
                if (numBytesRead < 0) {
                    return -2;
                }
                System.arraycopy(this.mIOData, 0, dataObject.data, dataObject.length - toBeRead, numBytesRead);
                toBeRead -= numBytesRead;
            }
            return dataObject.length;
        } else if (cmd != 32) {
            retVal = 0;
        } else {
            // Codes 16, 17 and 21 act locally; 18, 20, 22, 224 and 225 talk to the device; 19, 23
            // and 24 return -6, and unknown codes keep -1.
            switch (code) {
                case 16:
                    // a zero timeout means the default of 16 seconds
                    if (dataObject.data[0] == 0) {
                        dataObject.data[0] = 16;
                    }
                    // data[0] is a signed byte, so timeouts of 1 to 127 seconds become 1000 to
                    // 127000 ms; for example, 5 gives 5000.
                    this.mReadTimeout = dataObject.data[0] * 1000;
                    retVal = 0;
                    break;
                case 17:
                    // Replaces the caller's buffer with the fixed bytes 0, 0, 0, 1 and sets length
                    // to 4.
                    dataObject.data = new byte[4];
                    dataObject.data[0] = 0;
                    dataObject.data[1] = 0;
                    dataObject.data[2] = 0;
                    dataObject.data[3] = 1;
                    dataObject.length = 4;
                    retVal = 0;
                    break;
                case 18:
                    // Request with no data stage; a negative result becomes -4, otherwise the
                    // transfer's return value is passed back.
                    retVal = this.conn[index].controlTransfer(65, 1, 0, 0, null, 0, USB_CONTROL_GET_TIMEOUT);
                    UsbLog.writeToFile("Data control return: " + retVal, 1);
                    if (retVal < 0) {
                        UsbLog.writeToFile(String.format("controlTransfer(USB_REQUEST_TYPE_HOST_TO_DEVICE) failed: %d", Integer.valueOf(retVal)), 1);
                        retVal = -4;
                    }
                    break;
                case 19:
                case 23:
                case 24:
                    retVal = -6;
                    break;
                case 20:
                    // Fills the first 4 bytes of data, so data must hold at least 4 bytes; length
                    // becomes 4 even when the transfer fails, and a negative result is returned
                    // unchanged.
                    retVal = this.conn[index].controlTransfer(193, 2, 0, 0, dataObject.data, 4, USB_CONTROL_GET_TIMEOUT);
                    UsbLog.writeToFile(String.format("USB_DEVICE_GET_VERSION controlTransfer return %d", Integer.valueOf(retVal)), 1);
                    if (retVal < 0) {
                        UsbLog.writeToFile("Data control return: " + retVal, 1);
                    }
                    dataObject.length = 4;
                    break;
                case 21:
                    retVal = 0;
                    break;
                case 22:
                    // clear halt on the IN endpoint, then on the OUT endpoint
                    if (this.conn[index].controlTransfer(2, 1, 0, this.mEpIN[index].getAddress(), null, 0, USB_CONTROL_GET_TIMEOUT) < 0) {
                        retVal = -4;
                        break;
                    }
                    // Runs only after the IN request succeeded; a failure on either endpoint
                    // yields -4.
                    retVal = this.conn[index].controlTransfer(2, 1, 0, this.mEpOUT[index].getAddress(), null, 0, USB_CONTROL_GET_TIMEOUT);
                    if (retVal < 0) {
                        retVal = -4;
                    }
                    break;
                case 224:
                    // Same shape as code 20 with request 224: 4 bytes into data, length set to 4,
                    // and a negative result returned as is.
                    retVal = this.conn[index].controlTransfer(193, 224, 0, 0, dataObject.data, 4, 5000);
                    UsbLog.writeToFile(String.format("USB_GET_SLEEPING_STATUS controlTransfer return %d", Integer.valueOf(retVal)), 1);
                    if (retVal < 0) {
                        UsbLog.writeToFile("Data control return: " + retVal, 1);
                    }
                    dataObject.length = 4;
                    break;
                case 225:
                    // Same shape as code 20 with request 225.
                    retVal = this.conn[index].controlTransfer(193, 225, 0, 0, dataObject.data, 4, 5000);
                    UsbLog.writeToFile(String.format("USB_GET_REAL_VERSION controlTransfer return %d", Integer.valueOf(retVal)), 1);
                    if (retVal < 0) {
                        UsbLog.writeToFile("Data control return: " + retVal, 1);
                    }
                    dataObject.length = 4;
                    break;
                default:
                    break;
            }
        }
        // Written only when UsbLog.enableLog is set; the read and write paths return earlier and
        // never reach it.
        if (UsbLog.enableLog) {
            UsbLog.writeToFile("-->handleCommand: " + retVal, 1);
        }
        return retVal;
    }

    /**
     * Callback for a device whose permission is missing or was refused.
     */
    private interface IPermissionListener {
        void onPermissionDenied(UsbDevice usbDevice);
    }

    /**
     * Handles the permission reply broadcast and unregisters itself before anything else, so each
     * registration serves exactly one reply.
     */
    private class PermissionReceiver extends BroadcastReceiver {
        private final IPermissionListener mPermissionListener;

        public PermissionReceiver(IPermissionListener permissionListener) {
            this.mPermissionListener = permissionListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UsbLog.writeToFile("-->onReceive", 1);
            UsbController.this.mApplicationContext.unregisterReceiver(this);
            // On a denial it hands the device to its listener; on a grant it only logs, and the
            // device stays closed until openDevice runs again.
            if (intent.getAction().equals("com.evbefen.driver.USB_PERMISSION")) {
                if (!intent.getBooleanExtra("permission", false)) {
                    this.mPermissionListener.onPermissionDenied((UsbDevice) intent.getParcelableExtra("device"));
                } else {
                    UsbLog.writeToFile("Permission granted", 1);
                    UsbDevice dev = (UsbDevice) intent.getParcelableExtra("device");
                    if (dev != null) {
                        UsbProductId.isDeviceSupported(dev.getVendorId(), dev.getProductId());
                    } else {
                        UsbLog.writeToFile("device not present!", 1);
                    }
                }
            }
            UsbLog.writeToFile("<--onReceive", 1);
        }
    }
}
