/*
 * Repeatedly connects to paired Bluetooth barcode scanners over the serial port profile and turns
 * their output into barcode strings. BaseService calls run on its worker thread and sleeps ten
 * seconds between calls. Each run finds bonded devices of the scanner classes, connects to each in
 * turn, and reads until the stream ends or fails. Progress and each barcode are sent both as
 * EventBus BluetoothEvent posts and as broadcast intents. A stop broadcast or onDestroy closes the
 * active socket, which makes the blocked read fail, and the thread interrupt ends the loop.
 */
package com.cyraria.oneapp.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import com.cyraria.oneapp.events.BluetoothEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simply periodically SPP Bluetooth Connection attempts executor
 */
public class BluetoothSPPConnectorService extends BaseService {

    private static Logger logger = LoggerFactory.getLogger(BluetoothSPPConnectorService.class);

    // BT class code for Barcode scanner
    private static final int DEVICE_CLASS_BLUETOOTH_BARCODE_SCANNER = 0x1F00;

    // Standard SerialPortService ID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Intent action names for the broadcasts sent below; BTSPP_MESSAGE is the extra key that holds
     * the barcode text in a BTSPP_BARCODE_READ intent.
     */
    public static String BTSPP_CONNECTING = "btspp_connecting";
    public static String BTSPP_CONNECTED = "btspp_connected";
    public static String BTSPP_BARCODE_READ = "btspp_barcode_read";
    public static String BTSPP_CONNECTION_FAILED = "btspp_connection_failed";
    public static String BTSPP_MESSAGE = "btspp_message";

    private BluetoothAdapter adapter;
    /**
     * Holds the socket being read so that the stop receiver or onDestroy can close it from another
     * thread and unblock the read.
     */
    private BluetoothSocket activeSocket = null;

    public BluetoothSPPConnectorService(){
        // The second argument is the broadcast action that BaseService registers in onCreate;
        // receiving it interrupts the worker thread and calls onStopReceived.
        super("BluetoothSPPConnectorService", "com.cyraria.oneapp.StopBluetoothSppService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Null on hardware without Bluetooth, in which case findPairedBluetoothBarcodeScanners
        // returns an empty list.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onStopReceived() {
        super.onStopReceived();
        closeActiveSocket();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeActiveSocket();
    }

    private void closeActiveSocket() {
        // Only a connected socket is closed and cleared; otherwise the field keeps its value.
        if(activeSocket != null && activeSocket.isConnected()) {
            try {
                activeSocket.close();
            } catch (IOException ignored) {
            }
            activeSocket = null;
        }
    }

    /**
     * Called once per processor cycle. All periodic
     * repetition is made automatically by BaseService
     *
     * Connection strategy.
     * 1) Find all Bluetooth paired barcode scanners.
     * 2) Iterate and try to connect to EACH of them.
     *    2.1) If device becomes Out-of-range -> it helps
     *         to switch to the next one
     */
    @Override
    protected void run() {

        EventBus.getDefault().post(new BluetoothEvent(10));
        sendBroadcast(new Intent(BTSPP_CONNECTING));

        // Close previous open connections
        closeActiveSocket();

        List<BluetoothDevice> availableBarcodeScanners = findPairedBluetoothBarcodeScanners();

        for(BluetoothDevice device : availableBarcodeScanners)
        {
            // The flag is set by BaseService's stop receiver and checked before each device, so a
            // stop skips the remaining scanners.
            if(Thread.currentThread().isInterrupted())
                break;

            // Try-with-resources closes the socket when reading ends or connect fails, and the
            // catch below moves on to the next device.
            try(BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID))
            {
                socket.connect();
                activeSocket = socket;

                InputStream in = socket.getInputStream();

                ArrayList<Byte> buff = new ArrayList<>();

                EventBus.getDefault().post(new BluetoothEvent(11));
                sendBroadcast(new Intent(BTSPP_CONNECTED));

               // Blocks until the scanner sends a byte; only end of stream or an IOException, such
               // as one from a socket closed elsewhere, leaves the loop.
               while(true) {

                    int read = in.read();
                    if(read == -1)
                        break;

                    byte b = (byte) read;

                    // LF is dropped and CR ends a code, so "123\r\n" yields the single barcode
                    // "123", while a lone CR yields an empty string.
                    if(b == (byte) 0x0A)
                        continue;

                    if(b == (byte) 0x0D){
                        byte[] byteArray = new byte[buff.size()];
                        for(int i = 0; i < buff.size(); i++){
                            byteArray[i] = buff.get(i);
                        }

                        String data_s = new String(byteArray, StandardCharsets.US_ASCII);
                        Intent in_1 = new Intent(BTSPP_BARCODE_READ);
                        in_1.putExtra(BTSPP_MESSAGE, data_s);
                        // The event carries the scanner's address together with the decoded text.
                        Pair<String, String> params = new Pair<>(device.getAddress(), data_s);
                        EventBus.getDefault().post(new BluetoothEvent(12,"SOURCE_DATA" , params));

                        sendBroadcast(in_1);
                        buff.clear();
                    }
                    else {
                        buff.add(b);
                    }
                }
            }
            catch (IOException e){
                     logger.warn(e.getMessage(), e);
            }
        }

    }

    private List<BluetoothDevice> findPairedBluetoothBarcodeScanners() {

        BluetoothEvent event = new BluetoothEvent(20);
        List<String> devicesName = new ArrayList<>();
        List<BluetoothDevice> devices = new ArrayList<>();
        if(adapter != null && isBtOpen()){
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            for (BluetoothDevice d : pairedDevices){
                BluetoothClass dClass = d.getBluetoothClass();
                // dClass can be null for some devices; those are not treated as scanners.
                System.out.println(dClass);
                // Only bonded devices whose class matches one of the two codes are kept.
                boolean isDeviceBarcodeScanner = dClass != null && (dClass.getDeviceClass() == DEVICE_CLASS_BLUETOOTH_BARCODE_SCANNER ||
                                                 dClass.getDeviceClass() == 1796);
                if(isDeviceBarcodeScanner) {
                    if(d.getBondState() == BluetoothDevice.BOND_BONDED){
                        devicesName.add(d.getName());
                        devices.add(d);
                    }
                }
            }

        }
        // Finding no scanner, including when the adapter is missing or disabled, reports a
        // failure; the names event after it is posted even when the list is empty.
        if(devices.size() == 0) {
            EventBus.getDefault().post(new BluetoothEvent(13));
            sendBroadcast(new Intent(BTSPP_CONNECTION_FAILED));
        }
        event.setParams("PAIRED_DEVICES_NAMES", devicesName);
        EventBus.getDefault().post(event);
        return devices;
    }

    /**
     * Возвращает состояние Bluetooth адаптера
     */
    public boolean isBtOpen(){
        // Requires a non-null adapter, which the caller above checks first.
        return adapter.isEnabled();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public long getSleepInterval() {
        // Ten seconds between the end of one run and the start of the next.
        return 10*1000;
    }
}
