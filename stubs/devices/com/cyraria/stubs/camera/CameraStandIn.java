// Stands in for the phone's camera hardware under Robolectric: declares a back-facing camera to the
// package manager and to android.hardware.Camera, and keeps the frame the next picture delivers.
// Not part of the app; needs ShadowFrameCamera registered as a Robolectric shadow.
package com.cyraria.stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * A device with one back camera. {@link #install} makes it present (FEATURE_CAMERA and camera 0
 * facing back); {@link #handIn} sets the JPEG the next pictures deliver, by default a 640x480
 * grey frame.
 */
public final class CameraStandIn {
	private static volatile byte[] frame;

	private CameraStandIn() {
	}

	public static void install(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		frame = null;
	}

	/**
	 * The JPEG bytes the camera delivers for the next pictures.
	 */
	public static void handIn(byte[] jpeg) {
		frame = jpeg == null ? null : jpeg.clone();
	}

	/**
	 * A frame of one colour as the camera's JPEG.
	 */
	public static byte[] jpegOf(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static byte[] frame() {
		byte[] f = frame;
		if (f == null)
			f = frame = jpegOf(640, 480, Color.GRAY);
		return f.clone();
	}
}
