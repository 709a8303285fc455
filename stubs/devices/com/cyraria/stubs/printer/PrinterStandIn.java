// Stands in for a slip printer paired with the phone over Bluetooth (the device): a plain TSPL
// label printer, or a plain text printer, reached through Robolectric's Bluetooth shadows. Not part
// of the app; used under Robolectric with ShadowPrinterBluetoothDevice registered.
package com.cyraria.stubs.printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Bluetooth slip printer. {@link #pair} makes it a bonded device of the phone's adapter; every
 * RFCOMM connection the app opens to it gets a socket of its own whose streams lead here.
 * <p>
 * A TSPL printer answers the status query ESC ! S with {@code 02 s1 s2 s3 s4 03 0D 0A} (0x40 =
 * normal, or the status set with {@link #setStatus}) and the file list query {@code ~!F} with its
 * stored file names, each ended by CR, then 0x1A. It stores {@code DOWNLOAD F,"NAME",n,} followed by
 * n raw bytes, forgets its files on {@code KILL F,"*"}, takes the label commands (SIZE, GAP,
 * DIRECTION, CLS, BLOCK, TEXT, PUTBMP, QRCODE, BITMAP with its raw data, ...) and prints a slip on
 * {@code PRINT n} (n copies). Each printed slip is kept as the label commands that made it.
 * <p>
 * A text printer answers nothing and prints what it receives as text (escape sequences dropped);
 * the text is kept.
 */
public class PrinterStandIn {

	private static final Map<String, PrinterStandIn> byAddress = new ConcurrentHashMap<>();

	private static final Pattern DOWNLOAD = Pattern.compile("DOWNLOAD\\s+F?,?\"([^\"]+)\",(\\d+),");
	private static final Pattern BITMAP = Pattern.compile("BITMAP\\s+\\d+,\\d+,(\\d+),(\\d+),\\d+,");
	private static final Pattern PRINT = Pattern.compile("PRINT\\s+(\\d+)(,\\d+)?");

	private final String name;
	private final String address;
	private final boolean tspl;
	private volatile byte[] status = {0x40, 0x40, 0x40, 0x40};

	private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final List<String> slips = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final StringBuffer text = new StringBuffer();
	private volatile int connections;

	private PrinterStandIn(String name, String address, boolean tspl) {
		this.name = name;
		this.address = address;
		this.tspl = tspl;
	}

	public static PrinterStandIn tspl(String name, String address) {
		return new PrinterStandIn(name, address, true);
	}

	public static PrinterStandIn text(String name, String address) {
		return new PrinterStandIn(name, address, false);
	}

	/**
	 * Turns the phone's Bluetooth on and pairs this printer (a bonded device of the imaging class),
	 * with the permission to reach it granted to the app.
	 */
	public PrinterStandIn pair(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING | 0x80)));
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		byAddress.put(address, this);
		return this;
	}

	/** Unpairs every printer stand-in (between tests). */
	public static void unpairAll() {
		byAddress.clear();
	}

	static PrinterStandIn at(String address) {
		return byAddress.get(address);
	}

	/** The status bytes s1..s4 answered to ESC ! S (0x40 each = normal). */
	public void setStatus(int message, int warning, int error1, int error2) {
		status = new byte[]{(byte) message, (byte) warning, (byte) error1, (byte) error2};
	}

	/** A file already in the printer's memory (as downloaded earlier). */
	public void storeFile(String name, byte[] content) {
		files.put(name, content.clone());
	}

	public int printedSlips() {
		return slips.size();
	}

	/** The label commands of each printed slip (text lines; raw data left out). */
	public List<String> slips() {
		synchronized (slips) {
			return new ArrayList<>(slips);
		}
	}

	public String lastSlip() {
		synchronized (slips) {
			return slips.isEmpty() ? null : slips.get(slips.size() - 1);
		}
	}

	public Set<String> storedFiles() {
		synchronized (files) {
			return new HashSet<>(files.keySet());
		}
	}

	/** Every command line received, in order. */
	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	/** What a text printer has printed. */
	public String text() {
		return text.toString();
	}

	public int connections() {
		return connections;
	}

	/**
	 * Serves one RFCOMM connection the app opened: reads what the app writes until the app has
	 * closed the socket and everything sent has been read (the simulated link buffers 1 KB, so the
	 * printer keeps reading).
	 */
	void serve(final BluetoothSocket socket) {
		connections++;
		final ShadowBluetoothSocket shadow = shadowOf(socket);
		final InputStream fromApp = shadow.getOutputStreamSink();
		final OutputStream toApp = shadow.getInputStreamFeeder();
		Thread thread = new Thread(() -> {
			Session session = new Session(toApp);
			try {
				while (true) {
					if (fromApp.available() > 0) {
						int b = fromApp.read();
						if (b < 0)
							break;
						session.take((byte) b);
					} else if (isClosed(socket)) {
						break;
					} else {
						// a writer waiting for room in the 1 KB link wakes up only when told
						synchronized (fromApp) {
							fromApp.notifyAll();
						}
						Thread.sleep(1);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the link is gone
			}
			session.end();
		}, "PrinterStandIn-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	private static boolean isClosed(BluetoothSocket socket) {
		Object state = ReflectionHelpers.getField(shadowOf(socket), "state");
		return String.valueOf(state).equals("CLOSED");
	}

	/**
	 * What the printer does with the bytes of one connection.
	 */
	private class Session {
		private final OutputStream toApp;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private final StringBuilder label = new StringBuilder();
		private String rawName;
		private ByteArrayOutputStream raw;
		private int rawLeft;
		private final ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
		private int escape;

		Session(OutputStream toApp) {
			this.toApp = toApp;
		}

		void take(byte b) throws IOException {
			if (!tspl) {
				takeText(b);
				return;
			}
			if (rawLeft > 0) {
				raw.write(b);
				if (--rawLeft == 0 && rawName != null)
					files.put(rawName, raw.toByteArray());
				return;
			}
			line.write(b);
			byte[] bytes = line.toByteArray();
			int n = bytes.length;
			if (n >= 3 && bytes[n - 3] == 0x1B && bytes[n - 2] == '!' && bytes[n - 1] == 'S') {
				line.reset();
				line.write(bytes, 0, n - 3);
				answer(new byte[]{0x02, status[0], status[1], status[2], status[3], 0x03, 0x0D, 0x0A});
				return;
			}
			String sofar = new String(bytes, StandardCharsets.UTF_8);
			Matcher download = DOWNLOAD.matcher(sofar);
			if (download.matches()) {
				commands.add(sofar);
				rawName = download.group(1);
				rawLeft = Integer.parseInt(download.group(2));
				raw = new ByteArrayOutputStream();
				line.reset();
				if (rawLeft == 0)
					files.put(rawName, new byte[0]);
				return;
			}
			Matcher bitmap = BITMAP.matcher(sofar);
			if (bitmap.matches()) {
				commands.add(sofar);
				label.append(sofar).append("<").append(Integer.parseInt(bitmap.group(1)) * Integer.parseInt(bitmap.group(2))).append(" bytes>\n");
				rawName = null;
				rawLeft = Integer.parseInt(bitmap.group(1)) * Integer.parseInt(bitmap.group(2));
				raw = new ByteArrayOutputStream();
				line.reset();
				return;
			}
			if (b == '\n') {
				String command = sofar.trim();
				line.reset();
				if (!command.isEmpty())
					command(command);
			}
		}

		private void command(String command) throws IOException {
			commands.add(command);
			if (command.equals("~!F")) {
				StringBuilder list = new StringBuilder();
				for (String file : storedFiles())
					list.append(file).append('\r');
				byte[] names = list.toString().getBytes(StandardCharsets.US_ASCII);
				byte[] reply = new byte[names.length + 1];
				System.arraycopy(names, 0, reply, 0, names.length);
				reply[names.length] = 0x1A;
				answer(reply);
			} else if (command.startsWith("KILL")) {
				Matcher m = Pattern.compile("KILL\\s+F?,?\"([^\"]+)\"").matcher(command);
				if (m.find() && !m.group(1).equals("*"))
					files.remove(m.group(1));
				else
					files.clear();
			} else if (command.startsWith("SIZE")) {
				label.setLength(0);
				label.append(command).append('\n');
			} else {
				Matcher print = PRINT.matcher(command);
				if (print.matches()) {
					label.append(command).append('\n');
					int copies = Integer.parseInt(print.group(1));
					for (int i = 0; i < copies; i++)
						slips.add(label.toString());
					label.setLength(0);
				} else
					label.append(command).append('\n');
			}
		}

		private void takeText(byte b) {
			// ESC and GS sequences (ESC @, ESC ! S, ...) set modes; they are not printed
			if (b == 0x1B || b == 0x1D) {
				escape = 2;
				return;
			}
			if (escape > 0) {
				escape--;
				return;
			}
			textBytes.write(b);
		}

		private void answer(byte[] reply) throws IOException {
			toApp.write(reply);
			toApp.flush();
		}

		void end() {
			if (!tspl && textBytes.size() > 0) {
				String printed = new String(textBytes.toByteArray(), StandardCharsets.US_ASCII);
				text.append(printed);
				slips.add(printed);
			}
		}
	}
}
