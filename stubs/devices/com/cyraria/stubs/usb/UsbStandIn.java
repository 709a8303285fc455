// Stands in for a USB device plugged into the phone (the SecuGen fingerprint reader, the IriShield
// iris camera) and for the user's answer to Android's USB permission prompt. Not part of the app;
// used under Robolectric, whose UsbManager keeps the device list (ShadowUsbManager).
package com.cyraria.stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plugs devices with one configuration, one vendor-specific interface and a bulk IN and OUT
 * endpoint of 64-byte packets, as the readers have.
 */
public final class UsbStandIn {

	public static final int SECUGEN_VENDOR_ID = 0x1162, SECUGEN_HU20_PRODUCT_ID = 0x2200;
	public static final int IRISHIELD_VENDOR_ID = 0x1F63, IRISHIELD_PRODUCT_ID = 0xF001;

	private static int nextAddress = 2;

	private UsbStandIn() {
	}

	/** Plugs a device in; the app finds it in UsbManager's device list, without permission yet. */
	public static UsbDevice plug(Context context, int vendorId, int productId, String productName) {
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {intf});
		UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/" + String.format("%03d", nextAddress++)),
				ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "Stand-in"), ClassParameter.from(String.class, productName),
				ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
				serialReader(),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false));
		// No ACTION_USB_DEVICE_ATTACHED broadcast goes out here, unlike on Android when a device
		// is plugged in. unplug likewise sends no detach broadcast.
		shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, false);
		return device;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static ClassParameter<?> serialReader() {
		try {
			// the serial number is read through this binder interface; the stand-in has "0001"
			Class<?> type = Class.forName("android.hardware.usb.IUsbSerialReader");
			Object reader = java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
					(proxy, method, args) -> method.getName().equals("getSerial") ? "0001" : null);
			return new ClassParameter(type, reader);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void unplug(Context context, UsbDevice device) {
		shadowOf(usbManager(context)).removeUsbDevice(device);
	}

	/**
	 * The user's answer to the permission prompt the app asked for: grants the permission (when
	 * granted) and sends the app's own permission broadcast with the device, as the system does
	 * through the app's PendingIntent.
	 */
	public static void answerPermission(Context context, UsbDevice device, String action, boolean granted) {
		if (granted)
			shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
		context.sendBroadcast(new Intent(action)
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	private static UsbManager usbManager(Context context) {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}
}
