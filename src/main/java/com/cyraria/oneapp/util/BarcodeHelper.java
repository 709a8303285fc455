/*
 * Launches the ZXing scanner for QR and Code 128 barcodes from an activity or a fragment, with the
 * same settings either way: camera 0, no beep, barcode image enabled and orientation unlocked. The
 * result comes back through the caller's onActivityResult with the given request code.
 */
package com.cyraria.oneapp.util;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

public class BarcodeHelper {
    synchronized public static void callQRScanner(Activity activity, int requestCode) {
        // A single space is used as the prompt when the caller gives none.
        callQRScanner(activity, requestCode, " ");
    }

    synchronized public static void callQRScanner(Activity activity, int requestCode, String prompt) {

        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE, IntentIntegrator.CODE_128);
        integrator.setPrompt(prompt);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.setRequestCode(requestCode);
        Intent intent = integrator.createScanIntent();
        // Removes the clear-top and clear-when-task-reset flags the integrator may set and adds
        // single-top, so launching the scanner doesn't clear activities from the task, and an
        // instance already on top is reused.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP & ~Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    synchronized public static void callQRScanner(Fragment f, int requestCode, String prompt) {

        IntentIntegrator integrator = new IntentIntegrator(f.getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE, IntentIntegrator.CODE_128);
        integrator.setPrompt(prompt);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.setRequestCode(requestCode);
        Intent intent = integrator.createScanIntent();

        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP & ~Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Starting from the fragment, not its activity, routes the result to the fragment's
        // onActivityResult.
        f.startActivityForResult(intent, requestCode);
    }
}
