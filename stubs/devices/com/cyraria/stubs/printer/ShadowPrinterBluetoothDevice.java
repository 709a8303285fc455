// Stands in for Android's Bluetooth stack for the paired slip printer: every RFCOMM socket the app
// opens to a paired PrinterStandIn is a new simulated socket whose streams lead to the stand-in
// (Robolectric's own ShadowBluetoothDevice hands out one shared socket, which stays closed once a
// print job has closed it). Not part of the app; register it as a Robolectric shadow.
package com.cyraria.stubs.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPrinterBluetoothDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		PrinterStandIn printer = PrinterStandIn.at(device.getAddress());
		if (printer == null)
			return super.createRfcommSocketToServiceRecord(uuid);
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		printer.serve(socket);
		return socket;
	}
}
