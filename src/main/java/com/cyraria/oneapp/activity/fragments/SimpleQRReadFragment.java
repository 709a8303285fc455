/*
 * Shows a camera view that scans QR codes only and posts the decoded text on the default EventBus
 * as a QR_READ_COMPLETE event tagged with this page's type and the request code given at creation.
 * The request code is kept both in a field and in the fragment arguments, and onCreate restores it
 * from the arguments. onCreateView inflates the layout, configures the scanner, which starts a
 * single decode, and wires a label that pauses or resumes the camera. onResume and onPause keep
 * the camera in step with the fragment lifecycle, and NFC card reads are ignored.
 */
package com.cyraria.oneapp.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.QRReadEvent;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SimpleQRReadFragment extends Fragment implements IPage {

    /**
     * Argument key under which getInstance stores the request code and onCreate reads it back.
     */
    public static final String REQUEST_CODE = "REQUEST_CODE";

    BeepManager beepManager;
    DecoratedBarcodeView qrScanner;
    int requestCode;

    TextView paused;

    public SimpleQRReadFragment() {
        super();
    }

    /**
     * Puts the request code into the arguments bundle, so a fragment the system recreates through
     * the no-argument constructor still gets it in onCreate.
     */
    public static SimpleQRReadFragment getInstance(int requestCode) {
        SimpleQRReadFragment fragment = new SimpleQRReadFragment();
        fragment.requestCode = requestCode;
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.requestCode = this.getArguments().getInt(REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_qr_read_simple,
                container, false);
        qrScanner = (DecoratedBarcodeView) rootView.findViewById(R.id.qrScanner);

        paused = rootView.findViewById(R.id.paused);

        // Must run after qrScanner is looked up, since it configures that view and starts
        // decoding.
        configureInternalBarcodeScanner();

        paused.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View paramView) {
                // The tag holds whether the camera counts as running. It starts null, so the first
                // tap takes the else branch, resumes and sets true. The next tap pauses, sets
                // false and shows the paused text, and later taps keep alternating.
                Boolean paused = (Boolean) SimpleQRReadFragment.this.paused.getTag();
                if (paused != null && paused) {
                    qrScanner.pause();
                    SimpleQRReadFragment.this.paused.setTag(new Boolean(false));
                    SimpleQRReadFragment.this.paused.setText(R.string.paused);
                } else {
                    qrScanner.resume();
                    SimpleQRReadFragment.this.paused.setTag(new Boolean(true));
                    SimpleQRReadFragment.this.paused.setText("");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        qrScanner.resume();

    }

    @Override
    public void onPause() {
        // Releases the camera before the base class pauses.
        qrScanner.pause();
        super.onPause();
    }

    protected void configureInternalBarcodeScanner() {

        beepManager = new BeepManager(this.getActivity());
        beepManager.setVibrateEnabled(true);
        beepManager.setBeepEnabled(true);
        qrScanner.setStatusText("");
        // With only QR_CODE in the set, other barcode types in view are not reported.
        EnumSet<BarcodeFormat> formats = EnumSet.of(BarcodeFormat.QR_CODE);
        DefaultDecoderFactory defaultDecoderFactory = new DefaultDecoderFactory(formats);
        qrScanner.getBarcodeView().setDecoderFactory(defaultDecoderFactory);
        doScan();
    }

    private void doScan() {

        // decodeSingle delivers one result and then stops decoding, so this fragment reports only
        // the first code read per created view.
        qrScanner.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                beepManager.playBeepSoundAndVibrate();
                // Carries the decoded text, the page type and the request code, so a subscriber
                // can match the scan to the request that opened this page.
                EventBus.getDefault().post(new QRReadEvent(QRReadEvent.QR_READ_COMPLETE, result.getText(), getType(), requestCode));
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    /**
     * Empty, so card reads are ignored on this page.
     */
    @Override
    public void onCardRead(NFCCardReader2 cardReader)
            throws NotVendorCardException,
            IOException,
            NegativeValueException,
            UIException, DesfireProtocol.NFCCardException {
    }

    @Override
    public FragmentType getType() {
        return FragmentType.QR_CODE_READER_SIMPLE;
    }
}
