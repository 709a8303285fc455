/*
 * Scans QR codes, or every ZXing barcode format when asked, and posts each result on the default
 * EventBus as a QR_READ_COMPLETE event with the decoded text and this page's type. getInstance
 * packs the cancel flag, format choice, status message and text size into the arguments, and
 * onCreate copies them into fields. onCreateView then uses them to show or hide the cancel button
 * and to configure the scanner, which starts the first decode. After each result a rescan button
 * appears, and tapping it starts a new single decode. The cancel button posts a QR_READ_CANCEL
 * event, the camera follows onResume and onPause, and NFC card reads are ignored.
 */
package com.cyraria.oneapp.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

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
import com.cyraria.oneapp.activity.sales.fragments.BaseSalesFragment;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class SimpleQRReadWithControlsFragment extends BaseSalesFragment implements IPage {

    public static final String PARAM_CANCEL = "PARAM_CANCEL";
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    public static final String PARAM_SIZE = "PARAM_SIZE";

    /**
     * When true, the decoder accepts every BarcodeFormat value instead of only QR_CODE.
     */
    public static final String PARAM_SET_TO_ALL_CODE_TYPES = "PARAM_SET_TO_ALL_CODE_TYPES";

    BeepManager beepManager;
    DecoratedBarcodeView qrScanner;
    Button cancelQRReadButton;
    Button rescanButton;

    /**
     * Defaults that hold only when the fragment has no arguments; with arguments onCreate
     * overwrites each of them.
     */
    boolean showCancel = true;
    boolean setToAllCodeTypes = false;
    String message;
    float messageSize;

    public SimpleQRReadWithControlsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInstance always writes all four keys, so these reads return the values it was
            // given.
            this.showCancel = getArguments().getBoolean(PARAM_CANCEL);
            this.setToAllCodeTypes = getArguments().getBoolean(PARAM_SET_TO_ALL_CODE_TYPES);
            this.message = getArguments().getString(PARAM_MESSAGE);
            this.messageSize = getArguments().getFloat(PARAM_SIZE);
        }
    }

    public static SimpleQRReadWithControlsFragment getInstance(boolean showCancel,
                                                               boolean setToAllCodeTypes,
                                                               String message,
                                                               float size) {
        SimpleQRReadWithControlsFragment fragment = new SimpleQRReadWithControlsFragment();
        fragment.showCancel = showCancel;
        fragment.setToAllCodeTypes = setToAllCodeTypes;
        Bundle args = new Bundle();
        args.putBoolean(PARAM_CANCEL, showCancel);
        // A null or blank message becomes an empty string, so the status line shows nothing.
        args.putString(PARAM_MESSAGE,
                StringUtils.isNotBlank(message) ? message : "");
        // The text size is kept at 16 or above: a request of 12 is stored as 16, while the default
        // 18 stays 18.
        args.putFloat(PARAM_SIZE,
                (size > 16) ? size : 16);
        args.putBoolean(PARAM_SET_TO_ALL_CODE_TYPES, setToAllCodeTypes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shortcut with QR-only decoding, no message and text size 18.
     */
    public static SimpleQRReadWithControlsFragment getInstance(boolean showCancel) {
        return getInstance(showCancel, false, "", 18);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_simple_qr_read_with_controls,
                container, false);
        qrScanner = (DecoratedBarcodeView) rootView.findViewById(R.id.qrScanner);
        cancelQRReadButton = (Button) rootView.findViewById(R.id.cancelQRReadButton);
        rescanButton = (Button) rootView.findViewById(R.id.rescanButton);

        // GONE rather than INVISIBLE, so a hidden cancel button takes no space in the layout.
        cancelQRReadButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);

        setListeners();

        configureInternalBarcodeScanner();

        return rootView;
    }

    private void setListeners() {

        cancelQRReadButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                EventBus.getDefault().post(new QRReadEvent(QRReadEvent.QR_READ_CANCEL, getType()));
            }
        });

        rescanButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // doScan hides this button and starts a new single decode, and resume then makes
                // sure the camera preview is running.
                doScan();
                qrScanner.resume();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        qrScanner.resume();

    }

    @Override
    public void onPause() {
        qrScanner.pause();
        super.onPause();
    }

    protected void configureInternalBarcodeScanner() {

        beepManager = new BeepManager(this.getActivity());
        beepManager.setVibrateEnabled(true);
        beepManager.setBeepEnabled(true);

        // Runs from onCreateView, after onCreate has loaded message and messageSize from the
        // arguments.
        qrScanner.setStatusText(message);
        qrScanner.getStatusView().setTextSize(this.messageSize);
        EnumSet<BarcodeFormat> formats;
        if (this.setToAllCodeTypes) {
            formats = EnumSet.allOf(BarcodeFormat.class);
        } else {
            formats = EnumSet.of(BarcodeFormat.QR_CODE);
        }
        DefaultDecoderFactory defaultDecoderFactory = new DefaultDecoderFactory(formats);
        qrScanner.getBarcodeView().setDecoderFactory(defaultDecoderFactory);
        doScan();
    }

    private void doScan() {

        // Hidden while a decode is pending, so rescan is offered only after a result has arrived.
        rescanButton.setVisibility(View.INVISIBLE);
        qrScanner.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                beepManager.playBeepSoundAndVibrate();
                // Unlike the request-code variant, this event carries only the decoded text and
                // the page type.
                EventBus.getDefault().post(new QRReadEvent(QRReadEvent.QR_READ_COMPLETE, result.getText(), getType()));
                // The scanner has stopped after this single result, so rescan becomes the way to
                // read another code.
                rescanButton.setVisibility(View.VISIBLE);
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
        return FragmentType.SALES_COMMODITY_QR_READ_PAGE;
    }
}
