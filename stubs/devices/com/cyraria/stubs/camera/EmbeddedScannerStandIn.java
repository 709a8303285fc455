// Stands in for the embedded QR scanner seeing a code (zxing-android-embedded's decoder thread
// reading the camera preview) under Robolectric, where no preview frames arrive. Not part of the
// app; used by tests.
package com.cyraria.stubs.camera;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import org.robolectric.util.ReflectionHelpers;

/**
 * Delivers a decoded QR code to the first BarcodeView under a view, the way its decoder thread
 * does: a "decode succeeded" message, with the camera frame, to the view's result handler, which
 * hands it to the callback the app gave to decodeSingle or decodeContinuous (and ignores it when
 * the view is not decoding).
 */
public final class EmbeddedScannerStandIn {

	private EmbeddedScannerStandIn() {
	}

	public static void showQrCode(View root, String text) {
		BarcodeView view = find(root);
		if (view == null)
			throw new AssertionError("No embedded barcode scanner on screen");
		Handler resultHandler = ReflectionHelpers.getField(view, "resultHandler");
		// the preview frame the code was read from: a blank NV21 frame of the decoder's size
		int width = 640, height = 480;
		// This frame is blank, unlike the decoder's preview frame, and the Result has no raw bytes
		// or result points.
		SourceData frame = new SourceData(new byte[width * height * 3 / 2], width, height, ImageFormat.NV21, 0);
		BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), frame);
		Message.obtain(resultHandler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
	}

	private static BarcodeView find(View view) {
		if (view instanceof BarcodeView)
			return (BarcodeView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				BarcodeView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
