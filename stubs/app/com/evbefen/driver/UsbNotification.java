// Stand-in for UsbNotification of the IriShield (EvbeFen) iris camera SDK for Android (device
// software, not available here). Only the members UsbController calls.
package com.evbefen.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Tells the user about the state of the USB iris camera through a status bar notification. One
 * instance per process; each new message replaces the previous notification.
 */
public class UsbNotification {

	private static final String CHANNEL_ID = "evbefen_usb";
	private static final int NOTIFICATION_ID = 0x1F63;

	private static UsbNotification instance;

	private final Context mContext;

	private UsbNotification(Context context) {
		this.mContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized UsbNotification getInstance(Context context) {
		if (instance == null) {
			instance = new UsbNotification(context);
		}
		return instance;
	}

	/**
	 * Shows {@code message} as the camera's notification (and writes it to the USB log).
	 */
	public synchronized void createNotification(String message) {
		UsbLog.writeToFile("Notification: " + message, UsbLog.LEVEL_DRIVER);
		if (mContext == null) {
			return;
		}
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "IriShield", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle("IriShield")
				.setContentText(message)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
