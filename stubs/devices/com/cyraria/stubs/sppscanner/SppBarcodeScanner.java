// Stands in for a Bluetooth barcode scanner paired with the phone that talks the Serial Port
// Profile: it reads a barcode and sends its text over the RFCOMM link, ended by CR LF. Not part of
// the app; used under Robolectric, whose Bluetooth shadows play the phone's Bluetooth stack.
package com.cyraria.stubs.sppscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Parcel;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A scanner paired with the device (Bluetooth on, bonded, device class "barcode scanner"). Each
 * {@link #scan} sends one barcode down the SPP socket the app opens to it, as the scanner does when
 * its trigger reads a code.
 */
public final class SppBarcodeScanner {
	/** Major class peripheral with the minor class the scanner announces (0x1F00). */
	public static final int DEVICE_CLASS = 0x1F00;
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private final Link link;

	private SppBarcodeScanner(BluetoothDevice device, Link link) {
		this.device = device;
		this.link = link;
	}

	/**
	 * Switches Bluetooth on and pairs a scanner with this address and name.
	 */
	public static SppBarcodeScanner pair(Application app, String address, String name) {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setBluetoothClass(bluetoothClass(DEVICE_CLASS));
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		try {
			// Robolectric hands out one socket per process; its input becomes this scanner's link
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			Link link = new Link(socket);
			Field input = shadowOf(socket).getClass().getDeclaredField("inputStream");
			input.setAccessible(true);
			input.set(shadowOf(socket), link);
			return new SppBarcodeScanner(device, link);
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** BluetoothClass has no public constructor: it is built from its parcel form, an int. */
	private static BluetoothClass bluetoothClass(int value) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInt(value);
			parcel.setDataPosition(0);
			return BluetoothClass.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Sends a read barcode to the app over the SPP link: its ASCII text, then CR LF.
	 */
	public void scan(String barcode) {
		link.send((barcode + "\r\n").getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * What the phone reads from the RFCOMM socket: the bytes the scanner sent. As on a device, a
	 * read fails once the socket is closed, and a read interrupted by the reading thread's stop
	 * fails with the thread still marked interrupted.
	 */
	private static final class Link extends InputStream {
		private final BlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
		private final BluetoothSocket socket;

		Link(BluetoothSocket socket) {
			this.socket = socket;
		}

		void send(byte[] data) {
			for (byte b : data)
				bytes.add(b & 0xFF);
		}

		/**
		 * Only read() is overridden here. InputStream's read(byte[], int, int) therefore keeps
		 * reading until the buffer is full or a later read fails, and available() stays 0. A real
		 * RFCOMM socket returns whatever bytes have arrived.
		 */
		@Override
		public int read() throws IOException {
			try {
				while (true) {
					Integer b = bytes.poll(100, TimeUnit.MILLISECONDS);
					if (b != null)
						return b;
					if (!socket.isConnected())
						throw new IOException("bt socket closed, read return: -1");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("bt socket closed");
			}
		}
	}
}
