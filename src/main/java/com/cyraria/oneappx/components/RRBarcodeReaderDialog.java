/*
 * Dialog that runs a single camera barcode scan and reports the decoded text to an optional
 * listener. It then beeps and vibrates, shows the captured frame with its result points, and
 * closes itself one second later. The view is built and the scanner configured in onCreateView.
 * onResume starts the camera and enables the flash button, while onPause stops it and dismisses
 * the dialog, so leaving the screen ends the scan. The decode formats are read once during
 * onCreateView, so setDecodeFormats has effect only before the view is created.
 */
package com.cyraria.oneappx.components;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.cyraria.oneapp.core.R;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class RRBarcodeReaderDialog extends DialogFragment {

    public interface RRBarcodeReaderListener {
        void onBarcodeScanned(RRBarcodeReaderDialog dlg, String barcode);
    }

    protected BeepManager beepManager;

    private View barcodeScannerMask;
    private ImageView btnFlash, qrPreviewImageView;
    private DecoratedBarcodeView barcodeScanner;

    private String lastScannedBarcode = null;
    private RRBarcodeReaderListener listener = null;
    /**
     * QR codes only, unless replaced before the view is created.
     */
    private Set<BarcodeFormat> decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the dialog.
     */
    private Handler handler = new Handler();
    /**
     * Local record of the torch state, assumed off at start; it is not read back from the camera.
     */
    private boolean isTorchOn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.rrcomp_barcode_reader_dialog,container,false);
        this.btnFlash = (ImageView) dialogView.findViewById(R.id.btnFlash);
        this.barcodeScanner = (DecoratedBarcodeView) dialogView.findViewById(R.id.barcodeScanner);
        this.barcodeScannerMask = (View) dialogView.findViewById(R.id.barcodeScannerMask);
        this.qrPreviewImageView = (ImageView) dialogView.findViewById(R.id.qrPreviewImageView);

        this.configureInternalBarcodeScanner();
        return dialogView;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.deactivateInternalBarcodeScanner();
        // Dismissing here means the scan is not resumed when the host returns.
        this.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.activateBarcodeScanner();
    }

    private void configureInternalBarcodeScanner(){
        FragmentActivity activity = getActivity();
        this.beepManager = new BeepManager(activity);
        this.beepManager.setVibrateEnabled(true);
        this.beepManager.setBeepEnabled(true);
        // Clears the status line shown over the preview.
        this.barcodeScanner.setStatusText("");
        // Built from the formats current at this moment; later setDecodeFormats calls do not reach
        // this factory.
        DefaultDecoderFactory factory = new DefaultDecoderFactory(decodeFormats);
        this.barcodeScanner.getBarcodeView().setDecoderFactory(factory);

        this.btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTorchOn){
                    barcodeScanner.setTorchOff();
                }
                else{
                    barcodeScanner.setTorchOn();
                }

                isTorchOn = !isTorchOn;
            }
        });

        // decodeSingle delivers at most one result, so this callback runs once per dialog.
        this.barcodeScanner.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // The listener runs first in the callback, before the beep and the preview update.
                RRBarcodeReaderDialog.this.fireBarcodeScanned(result.getText());
                if(beepManager != null){
                    beepManager.playBeepSoundAndVibrate();
                }
                qrPreviewImageView.setVisibility(View.VISIBLE);
                qrPreviewImageView.setImageBitmap(result.getBitmapWithResultPoints(Color.GREEN));

                // Keep the preview visible briefly before closing
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 1000);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    public RRBarcodeReaderListener getListener() {
        return listener;
    }

    public void setListener(RRBarcodeReaderListener listener) {
        this.listener = listener;
    }

    public Set<BarcodeFormat> getDecodeFormats() {
        return decodeFormats;
    }

    public void setDecodeFormats(Set<BarcodeFormat> decodeFormats) {
        this.decodeFormats = decodeFormats;
    }

    public String getLastScannedBarcode() {
        return lastScannedBarcode;
    }

    /**
     * Does nothing when no listener was set, so a scan without one only beeps and closes.
     */
    private void fireBarcodeScanned(String barcode){
        if(this.listener != null){
            this.listener.onBarcodeScanned(this, barcode);
        }
    }

    /**
     * Hiding the mask reveals the live preview, and the flash button is usable only while the
     * camera runs.
     */
    private void activateBarcodeScanner(){
        this.barcodeScanner.resume();
        this.barcodeScannerMask.setVisibility(View.INVISIBLE);
        this.btnFlash.setEnabled(true);
    }

    /**
     * Mirror of activateBarcodeScanner, used on pause.
     */
    private void deactivateInternalBarcodeScanner() {
        this.barcodeScanner.pause();
        this.barcodeScannerMask.setVisibility(View.VISIBLE);
        this.btnFlash.setEnabled(false);
    }

}
