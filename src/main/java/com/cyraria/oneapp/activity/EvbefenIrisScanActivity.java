/*
 * Drives a USB iris camera through the Iddk2000Apis SDK to register one iris template or to check
 * a fresh capture against stored templates, and hands the outcome back to the calling screen.
 * onResume looks for an accepted USB device and asks for permission. The permission broadcast then
 * opens and configures the device, starts the camera and runs a CaptureTask. That task streams
 * preview frames, fetches the result image, quality and template and, in check mode, the smallest
 * 1:1 distance. onPostExecute stops the camera and applies the quality and distance thresholds to
 * store a registration, report a match or ask for another try. SDK results pass through
 * checkError, which turns non-zero codes into an EvbefenException shown in a dialog.
 */
package com.cyraria.oneapp.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngWriter;

import com.evbefen.iddk.android.HIRICAMM;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkCaptureMode;
import com.evbefen.iddk.android.IddkCaptureOperationMode;
import com.evbefen.iddk.android.IddkCaptureStatus;
import com.evbefen.iddk.android.IddkConfig;
import com.evbefen.iddk.android.IddkDataBuffer;
import com.evbefen.iddk.android.IddkDeviceConfig;
import com.evbefen.iddk.android.IddkDeviceInfo;
import com.evbefen.iddk.android.IddkErrorDesc;
import com.evbefen.iddk.android.IddkEyeSubType;
import com.evbefen.iddk.android.IddkFloat;
import com.evbefen.iddk.android.IddkImage;
import com.evbefen.iddk.android.IddkImageFormat;
import com.evbefen.iddk.android.IddkImageKind;
import com.evbefen.iddk.android.IddkInteger;
import com.evbefen.iddk.android.IddkIrisQuality;
import com.evbefen.iddk.android.IddkQualityMode;
import com.evbefen.iddk.android.IddkResult;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

public class EvbefenIrisScanActivity extends BiometricsActivity {

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Registration captures are kept only when both the total score and the usable area reach 70.
     * Check captures need only the MATCH values of 50 before their distance is looked at.
     */
    public static final int REGISTER_TOTALSCORE = 70;
    public static final int REGISTER_USABLEAREA = 70;
    public static final int MATCH_TOTALSCORE = 50;
    public static final int MATCH_USABLEAREA = 50;

    /**
     * A smallest distance of at most 1 is a match. A distance above 1 and up to 1.05 is reported
     * as low quality rather than as a mismatch, and anything higher does not match. Example: 1.03
     * gives the low-quality warning, while 1.2 gives "does not match".
     */
    public static final float ACCURATE_MATCH_DISTANCE = 1f;
    public static final float LOOK_ALIKE_MATCH_DISTANCE = 1f * 1.05f;

    private static final String TAG = "IriShield-USB";
    /**
     * Created with the activity on the main thread, so its posts run there. The capture thread
     * reaches the views through it in updateInstructions, updateProgress and
     * displayUnhandledErrorMessage.
     */
    private Handler handler = new Handler();
    private Button btnVerify;
    private Button btnRegisterAgain;
    private Button btnComplete;
    private Iddk2000Apis mApis = null;
    /**
     * Holds the capture mode, count, quality mode and operation mode that CaptureTask passes to
     * startCapture.
     */
    private IddkCaptureInfo mCaptureInfo = new IddkCaptureInfo();
    /**
     * Set once openDevice succeeds in onDevicePostInit and cleared by onDevicePostShutdown. While
     * it is null, both shutdown methods return at once.
     */
    private HIRICAMM mDeviceHandle = null;
    /**
     * Blank image shown by sampleDrawable for a sample that has no PNG yet. The same instance
     * serves both sample views.
     */
    private BitmapDrawable defaultDrawable;
    /**
     * OK handler for every error dialog. Its onClick does nothing, so the dialog simply closes and
     * the screen stays open.
     */
    private DialogInterface.OnClickListener finishOnOkClicked;

    private TextView registrationSample;
    private TextView checkSample;
    private ImageView irisPreview;
    private TextView textViewInstructions;
    private ProgressBar progressBarQuality;
    private ProgressBar progressUsableArea;

    /**
     * State that must survive recreation. It is written in onSaveInstanceState and read back first
     * thing in onCreate, where it takes precedence over the intent extras.
     */
    private ModelData m = new ModelData();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putSerializable("modelData", m);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evbefen_irisscan);

        // Built before the first updateUI, which needs it for samples that have no image yet.
        defaultDrawable = createDefaultDrawable();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        registrationSample = (TextView) findViewById(R.id.registrationSample);
        checkSample = (TextView) findViewById(R.id.checkSample);
        irisPreview = (ImageView) findViewById(R.id.irisPreview);
        textViewInstructions = (TextView) findViewById(R.id.textViewInstructions);
        progressBarQuality = (ProgressBar) findViewById(R.id.progressBarQuality);
        progressUsableArea = (ProgressBar) findViewById(R.id.progressUsableArea);

        btnVerify = (Button) findViewById(R.id.btnVerify);
        btnRegisterAgain = (Button) findViewById(R.id.btnRegisterAgain);
        btnComplete = (Button) findViewById(R.id.btnComplete);
        // All SDK calls go through this instance. It is also passed to CaptureTask as its only
        // parameter.
        mApis = Iddk2000Apis.getInstance(this);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // After a registration the mode is already CHECK and a registration image
                    // exists. setMode therefore hides this button and shows "register again".
                    m.setMode(Mode.CHECK);
                    String message = getString(R.string.evbefen_irisscan_please_move_iris_scanner_towards_the_eye);
                    // Example: with the name "A B", the text ends in " (A B)". Without a name,
                    // only the base instruction is shown.
                    if (m.beneficiaryName != null) message += " "+"("+m.beneficiaryName+")";
                    updateInstructions(message, MessageType.INFO);
                    updateUI();
            }
        });

        btnRegisterAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // reset already sets REGISTER, so the setMode call after it matches neither
                    // branch and leaves the button visibilities as they are.
                    m.reset();
                    m.setMode(Mode.REGISTER);
                    updateInstructions(getString(R.string.evbefen_irisscan_please_move_iris_scanner_towards_the_eye), MessageType.INFO);
                    updateUI();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the registered template and image without any further capture.
                finishSuccessfully(null);
            }
        });

        finishOnOkClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // On attach of an accepted device, permission is requested again, which reopens the camera
        // through usbPermissionReceiver. On detach, a running capture is stopped. A device list
        // with no accepted device on attach ends in the not-attached dialog.
        usbStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                        if (isInterested(device))
                            onDevicePreInit();
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                        if (isInterested(device))
                        onDevicePreShutdown();
                    }
                } catch (EvbefenException e){
                    displayUnhandledErrorMessage(e.getErrorCode(), finishOnOkClicked, e.getOverridenMessage());
                }
            }
        };

        // Receives the answer to the request made in onDevicePreInit. A grant opens the device,
        // while a refusal is logged and closes the screen.
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    onDevicePostInit(device);

                } else {
                    log(Level.SEVERE, "usbPermissionReceiver.onReceive() permission denied for device " + device);
                    finish();
                }
            }
        };

        // The intent extras are read only on first creation. Given "bioTemplates", the screen
        // starts in CHECK mode against those templates and setMode hides the registration sample,
        // because no registration image exists. Without them it registers. With no extras at all,
        // the default REGISTER model stays.
        if (savedInstanceState != null) {
            m = (ModelData) savedInstanceState.getSerializable("modelData");
        }
        else if (getIntent().getExtras() != null){
            ArrayList<BiometricInfoCompact2> templates = (ArrayList<BiometricInfoCompact2>) getIntent().getExtras().getSerializable("bioTemplates");
            m.additionalData = getIntent().getExtras().getSerializable("additionalData");
            m.beneficiaryName = getIntent().getExtras().getString("memberFullName");
            if (templates != null) {
                m.setMode(Mode.CHECK);
                m.registrationTemplates.clear();
                m.registrationTemplates.addAll(templates);
            }
            else{
                m.setMode(Mode.REGISTER);
            }
        }

        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both receivers are registered before onDevicePreInit asks for permission, so the granted
        // broadcast is received. If no accepted device is attached, the thrown exception ends in
        // the not-attached dialog.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbStateChangeReceiver, filter);
            registerReceiver(usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            onDevicePreInit();
        } catch (EvbefenException e){
            displayUnhandledErrorMessage(e.getErrorCode(), finishOnOkClicked, e.getOverridenMessage());
        }
    }

    @Override
    protected void onPause() {
        // Once these calls return, no USB broadcast reaches this screen until onResume registers
        // again. The camera is then stopped, but the device stays open until onDestroy.
        unregisterReceiver(usbPermissionReceiver);
        unregisterReceiver(usbStateChangeReceiver);
        onDevicePreShutdown();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        onDevicePostShutdown();
        super.onDestroy();
    }

    /**
     * Accepts exactly one vendor id with three product ids. It is used both when searching the
     * attached device list and when filtering attach and detach broadcasts.
     */
    private boolean isInterested(UsbDevice device) {
        return device.getVendorId() == 8035 &&
                (device.getProductId() == 61441 ||
                        device.getProductId() == 61442 ||
                        device.getProductId() == 61445
                );
    }

    /**
     * Takes the first accepted device in the system list and asks the user for permission; the
     * answer arrives later as an ACTION_USB_PERMISSION broadcast. With no match it throws result
     * code 2 with the not-attached message. displayUnhandledErrorMessage also maps that code to
     * the same text.
     */
    private void onDevicePreInit() throws EvbefenException {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        UsbDevice device = null;
        for (UsbDevice d: deviceList.values()){
            if (isInterested(d)) {
                device = d;
                break;
            }
        }
        if (device == null){
            EvbefenException e = new EvbefenException(new IddkResult(2));
            e.setOverridenMessage(getString(R.string.evbefen_irisscan_device_not_attached));
            throw e;
        }

        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        manager.requestPermission(device, mPermissionIntent);
    }

    /**
     * Runs on the permission grant. It applies the SDK configuration, scans, opens the first
     * device found, rejects old kernels, turns deduplication off and starts the camera. Any SDK
     * failure along the way stops the sequence and shows the error dialog.
     */
    private void onDevicePostInit(UsbDevice device) {
        if (device != null) {
            log(Level.FINE, "Vendor ID : " + device.getVendorId() + "\n");
            log(Level.FINE, "Product ID: " + device.getProductId() + "\n");

        } else {
            log(Level.SEVERE, "mUsbReceiver.onReceive() Device is null");
        }
        device.getDeviceId();

        try {
            IddkConfig mConfig = new IddkConfig();
            // The SDK configuration is applied before the scan and open calls that follow.
            mConfig.setCommStd(1);
            mConfig.setEnableLog(false);
            checkError(Iddk2000Apis.setSdkConfig(mConfig));

            ArrayList<String> devList = new ArrayList<>();
            checkError(mApis.scanDevices(devList));
            if (devList.size() == 0){
                EvbefenException e = new EvbefenException(new IddkResult(2));
                e.setOverridenMessage(getString(R.string.evbefen_irisscan_device_not_attached));
                throw e;
            }

            HIRICAMM device1 = new HIRICAMM();
                // Result 5 from openDevice is let through as well as 0, so the handle is stored in
                // that case too.
                checkError(mApis.openDevice(devList.get(0), device1), 5);
                mDeviceHandle = device1;
                IddkDeviceInfo info = new IddkDeviceInfo();
                checkError(mApis.getDeviceInfo(mDeviceHandle, info));

                int kmajor = info.getKernelVersion();
                int kminor = info.getKernelRevision();

                // Rejected only when both parts are small. Example: 2.24 is rejected, while 2.25
                // and 3.0 pass.
                if (kmajor <= 2 && kminor <= 24) {
                    EvbefenException e = new EvbefenException(new IddkResult(1));
                    e.setOverridenMessage(getResources().getString(R.string.evbefen_irisscan_device_version_incompatible));
                    throw e;
                }


                IddkDeviceConfig deviceConfig = new IddkDeviceConfig();
                checkError(mApis.getDeviceConfig(mDeviceHandle, deviceConfig));
                // The configuration is written back only when deduplication was on. An already
                // disabled device costs no extra call.
                if (deviceConfig.isEnableDeduplication()) {
                    deviceConfig.setEnableDeduplication(false);
                    checkError(mApis.setDeviceConfig(mDeviceHandle, deviceConfig));
                }

                startCamera();

        } catch (EvbefenException e){
            displayUnhandledErrorMessage(e.getErrorCode(), finishOnOkClicked, e.getOverridenMessage());
        }
    }

    private void startCamera() throws EvbefenException {
        IddkInteger pnCameraWidth = new IddkInteger();
        IddkInteger pnCameraHeight = new IddkInteger();
        // The width and height filled in here are not read afterwards. Preview frames carry their
        // own size.
        checkError(mApis.initCamera(mDeviceHandle, pnCameraWidth, pnCameraHeight));

        // Started from the main thread, as AsyncTask requires. The task needs mDeviceHandle to be
        // set already.
        new CaptureTask().execute( mApis);
    }

    /**
     * Order matters: the capture is stopped, the camera deinitialised, and then the stored capture
     * cleared. The stop call tolerates codes 12289 and 12291, and deinit tolerates 12289, so a
     * camera that is already stopped does not raise an error.
     */
    private void stopCamera() throws EvbefenException {
        checkError(mApis.stopCapture(mDeviceHandle), 12289, 12291);
        checkError(mApis.deinitCamera(mDeviceHandle), 12289);
        IddkEyeSubType eyeSubType = new IddkEyeSubType(3);
        checkError(mApis.clearCapture(mDeviceHandle, eyeSubType));
    }

    /**
     * Safe to call from any thread. On the main thread it updates at once, elsewhere it posts to
     * handler. INFO, like any type not listed, uses the black background.
     */
    private void updateInstructions(final String text, final MessageType messageType) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                textViewInstructions.setText(text);
                switch (messageType){
                    case FAILURE:
                        textViewInstructions.setBackground(getResources().getDrawable(R.color.red_semi_transparent));
                        break;
                    case SUCCESS:
                        textViewInstructions.setBackground(getResources().getDrawable(R.color.green_semi_transparent));
                        break;
                    case WARNING:
                        textViewInstructions.setBackground(getResources().getDrawable(R.color.orange_semi_transparent));
                        break;
                    default:
                        textViewInstructions.setBackground(getResources().getDrawable(R.color.black_semi_transparent));
                }
            }
        };
        if (Thread.currentThread().equals(handler.getLooper().getThread()))
            runnable.run();
        else handler.post(runnable);
    }

    /**
     * Always posted, even from the main thread, because it is called from the capture thread.
     */
    private void updateProgress(final byte totalScore, final byte usableArea){
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBarQuality.setProgress(totalScore);
                progressUsableArea.setProgress(usableArea);
            }
        });
    }

    /**
     * Shows the model: the registration and check samples (the stored PNGs, or a blank image) and
     * the buttons and registration sample as the model's visibilities say. Runs on the main
     * thread.
     */
    private void updateUI(){
        // setCompoundDrawables draws with the bounds already set in sampleDrawable. The fourth
        // position puts each image below its text.
        registrationSample.setCompoundDrawables(null, null, null, sampleDrawable(m.registrationImageBytes));
        checkSample.setCompoundDrawables(null, null, null, sampleDrawable(m.checkImageBytes));
        registrationSample.setVisibility(m.registerFingerprintVisibility);
        btnVerify.setVisibility(m.btnVerifyVisibility);
        btnRegisterAgain.setVisibility(m.btnRegisterAgainVisibility);
        btnComplete.setVisibility(m.btnCompleteVisibility);
    }

    /**
     * Either decodes the stored PNG or falls back to the shared blank drawable. The bounds are set
     * to the bitmap size because setCompoundDrawables does not measure the drawable itself.
     */
    private BitmapDrawable sampleDrawable(byte[] pngBytes){
        BitmapDrawable drawable = pngBytes == null ? defaultDrawable
                : new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length));
        drawable.setBounds(new Rect(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight()));
        return drawable;
    }

    /**
     * Returns to the caller with the keys of BiometricsActivity: the registered template (the
     * first one, as an unencrypted IriShield template, the type convertToPng writes) and its image
     * when there is one, and the additional data it passed in. A matching check capture counts as
     * success; which stored template it matched is not known, so no matched id is returned.
     */
    private void finishSuccessfully(CaptureResult captureResult){
        Intent returnIntent = new Intent();
        if (m.registrationImageBytes != null) {
            returnIntent.putExtra(RESULT_PARAM_REGISTRATION_IMAGE, m.registrationImageBytes);
        }
        if (m.additionalData != null) {
            returnIntent.putExtra(RESULT_PARAM_ADDITIONAL_DATA, m.additionalData);
        }
        if (m.registrationTemplates.size() > 0 && m.registrationTemplates.get(0).getTemplate() != null) {
            returnIntent.putExtra(RESULT_PARAM_REGISTRATION_TEMPLATE, m.registrationTemplates.get(0).getTemplate());
            returnIntent.putExtra(RESULT_PARAM_REGISTRATION_TEMPLATE_TYPE, BiometricType.EvbefenIris_UNENCRYPTED.name());
        }
        // RESULT_OK is returned even when neither the image nor the template extra was added.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The screen leaves the front or the camera is unplugged: a running capture is stopped and the
     * camera turned off (onResume turns it on again). Codes of a camera already off are
     * tolerated by stopCamera; any other failure is only logged, the camera is going away.
     */
    private  void onDevicePreShutdown() {
        if (mDeviceHandle == null) return;
        try {
            stopCamera();
        } catch (EvbefenException e) {
            log(Level.WARNING, "onDevicePreShutdown() " + IddkErrorDesc.getIddkResultSpecificDesc(e.getErrorCode()));
        }
    }

    /**
     * The screen is destroyed: the camera is closed.
     */
    private void onDevicePostShutdown(){
        if (mDeviceHandle == null) return;
        mApis.closeDevice(mDeviceHandle);
        // Clearing the handle makes a repeated call, and a later onDevicePreShutdown, do nothing.
        mDeviceHandle = null;
    }

    /**
     * Serializable so that the whole object can go into the saved Bundle. Saving therefore also
     * depends on the list's BiometricInfoCompact2 elements and on additionalData being
     * serializable.
     */
    private static class ModelData implements Serializable{
        private Mode mode = Mode.REGISTER;

        private byte[] registrationImageBytes;
        private byte[] checkImageBytes;
        private ArrayList<BiometricInfoCompact2> registrationTemplates = new ArrayList<>();

        /**
         * These fields start at 0, which is View.VISIBLE, so every button and the registration
         * sample are shown until setMode or onPostExecute changes them.
         */
        private int registerFingerprintVisibility;
        private int btnCompleteVisibility;
        private int btnRegisterAgainVisibility;
        private int btnVerifyVisibility;

        private String beneficiaryName;
        private Serializable additionalData;

        /**
         * The visibilities are decided from the old mode before it is replaced. Going from CHECK
         * with a registration image to CHECK hides verify and shows "register again". Entering
         * CHECK with no registration image, which happens when the caller passed templates, hides
         * the registration sample.
         */
        public void setMode(Mode mode) {
            if (this.mode == Mode.CHECK && registrationImageBytes != null){
                btnVerifyVisibility = View.GONE;
                btnRegisterAgainVisibility = View.VISIBLE;

            }
            else if (mode == Mode.CHECK && registrationImageBytes == null){
                registerFingerprintVisibility = View.GONE;
            }

            this.mode = mode;
        }

        /**
         * Leaves the visibilities, the beneficiary name and the additional data unchanged.
         */
        public void reset() {
            mode = Mode.REGISTER;
            registrationTemplates.clear();
            registrationImageBytes = null;
            checkImageBytes = null;
        }
    }

    private enum Mode {REGISTER, CHECK}

    private enum MessageType {SUCCESS, INFO, WARNING, FAILURE};

    /**
     * Filled on the capture thread and read in onPostExecute. When exception is set, the other
     * fields may be left unset. matchDistance stays null outside check mode or when there are no
     * stored templates.
     */
    private static class CaptureResult {
        byte[] template;
        byte[] capturedImage;
        Float matchDistance = null;
        byte totalScore;
        byte usableArea;
        EvbefenException exception;
    }


    /**
     * One capture run per instance. The constructor runs on the main thread, since startCamera is
     * reached from the permission receiver, so it may touch the preview view.
     */
    private class CaptureTask extends AsyncTask<Object, Bitmap, CaptureResult> {

        public CaptureTask(){

            // Gives the preview a 4:3 shape using integer division. Example: a width of 640 gives
            // 160 × 3 = 480, and a width of 322 gives 80 × 3 = 240.
            irisPreview.getLayoutParams().height= (irisPreview.getLayoutParams().width/4) * 3;
        }

        @Override
        protected CaptureResult doInBackground(Object... params) {
            ArrayList<IddkImage> images = new ArrayList<>();
            boolean displayAcquiring = true, isProcessing = true;
            IddkCaptureStatus pnCaptureStatusCode = new IddkCaptureStatus(0);
            Iddk2000Apis mApis = (Iddk2000Apis) params[0];

            IddkResult ret;
            CaptureResult result = new CaptureResult();
            try {
                IddkEyeSubType neSubType = new IddkEyeSubType(0);
                IddkInteger imageResolution = new IddkInteger();

                // The subtype 0 and the flag true are passed straight to the SDK. The capture
                // settings come from mCaptureInfo.
                checkError(mApis.startCapture(mDeviceHandle, mCaptureInfo.getCaptureMode(), mCaptureInfo.getCount(),
                        mCaptureInfo.getQualitymode(), mCaptureInfo.getCaptureOperationMode(), neSubType, true, null));
                // Polls until the status becomes 3 (finished) or 5 (aborted). Any other status
                // keeps the loop running. Status 2 shows its message only once, because of
                // displayAcquiring.
                while (isProcessing) {
                    // Code 12293 is tolerated here and then returned, so the check below can tell
                    // it apart from 0.
                    ret = checkError(mApis.getStreamImage(mDeviceHandle, images,
                            imageResolution, pnCaptureStatusCode), 12293);

                    if (ret.getValue() == 12293) {
                        // No stream image available yet: poll the capture status instead
                        checkError(mApis.getCaptureStatus(mDeviceHandle, pnCaptureStatusCode));
                    }
                    else {

                        // Shows the first streamed frame. convertBitmap turns its one byte per
                        // pixel into a displayable bitmap.
                        Bitmap bitmap = convertBitmap(images.get(0).getImageData(), images.get(0).getImageWidth(), images.get(0).getImageHeight());
                        publishProgress(bitmap);
                    }

                    if (pnCaptureStatusCode.intValue() == 2) {
                        if (displayAcquiring) {
                            updateInstructions(getString(R.string.evbefen_irisscan_quality_eye_detected), MessageType.INFO);
                            pnCaptureStatusCode.setValue(2);
                            displayAcquiring = false;
                        }
                    }
                    else if (pnCaptureStatusCode.intValue() == 3) {

                        updateInstructions(getString(R.string.evbefen_irisscan_quality_capture_finished), MessageType.SUCCESS);
                        pnCaptureStatusCode.setValue(3);
                        isProcessing = false;
                    }
                    else if (pnCaptureStatusCode.intValue() == 5) {
                        updateInstructions(getString(R.string.evbefen_irisscan_quality_capture_aborted), MessageType.FAILURE);
                        pnCaptureStatusCode.setValue(5);
                        isProcessing = false;
                    }
                }
                // Only a finished capture fetches results. After an abort the result keeps zero
                // scores and no template. onPostExecute then sees 0 < 50 (or 70) and shows the
                // low-quality warning.
                if (pnCaptureStatusCode.getValue() == 3) {
                    ArrayList<IddkImage> imgs = new ArrayList<IddkImage>();
                     // The kind, format and byte arguments are passed straight to the SDK. The
                     // resulting image data is then read as one byte per pixel by both
                     // convertBitmap and convertToPng.
                     checkError(mApis.getResultImage(mDeviceHandle, new IddkImageKind(1),
                             new IddkImageFormat(2), (byte) 1, imgs, imageResolution));
                    Bitmap bitmap = convertBitmap(imgs.get(0).getImageData(), imgs.get(0).getImageWidth(), imgs.get(0).getImageHeight());
                    publishProgress(bitmap);

                    ArrayList<IddkIrisQuality> qualities = new ArrayList<IddkIrisQuality>();
                    checkError(mApis.getResultQuality(mDeviceHandle, qualities, imageResolution));
                    // The preview bars show the same scores that onPostExecute later compares with
                    // the thresholds.
                    updateProgress(qualities.get(0).getTotalScore(), qualities.get(0).getUsableArea());

                    IddkDataBuffer templ = new IddkDataBuffer();
                    checkError(mApis.getResultTemplate(mDeviceHandle, templ));

                    // The PNG is written at 96 dpi and carries the new template, so the stored
                    // image holds its own template.
                    result.capturedImage = convertToPng(imgs.get(0).getImageData(), new SecugenFingerprintActivity.Size(imgs.get(0).getImageWidth(), imgs.get(0).getImageHeight()), 96, templ.getData());
                    result.template = templ.getData();
                    result.totalScore = qualities.get(0).getTotalScore();
                    result.usableArea = qualities.get(0).getUsableArea();

                    // Each stored template is compared with the current capture through
                    // compare11WithTemplate, and the smallest distance is kept. Example: distances
                    // 1.4, 0.8 and 1.1 give 0.8. An empty list leaves null, which onPostExecute
                    // treats as no match once quality passes.
                    if (m.mode == Mode.CHECK){
                        Float minDistance = null;
                        BiometricInfoCompact2 storedTemplate;
                        IddkDataBuffer capturedTemplate;
                        for (int i = 0; i < m.registrationTemplates.size(); i++){
                            storedTemplate = m.registrationTemplates.get(i);
                            capturedTemplate = new IddkDataBuffer(storedTemplate.getTemplate());
                            IddkFloat value = new IddkFloat();
                            checkError(mApis.compare11WithTemplate(mDeviceHandle, capturedTemplate, value));
                            if (minDistance == null || minDistance > value.getValue())
                                minDistance = value.getValue();
                        }

                        result.matchDistance = minDistance;
                    }
                }

            } catch (EvbefenException e){
                result.exception = e;

            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Runs on the main thread for each frame passed to publishProgress.
            irisPreview.setImageBitmap(values[0]);
        }

        @Override
        protected void onPostExecute(CaptureResult result) {
            super.onPostExecute(result);
            try {
                // The camera is stopped after every capture, whatever the outcome. A stop failure
                // shows a dialog, but the result below is still handled.
                stopCamera();
            } catch (EvbefenException e){

                displayUnhandledErrorMessage(e.getErrorCode(), finishOnOkClicked, e.getOverridenMessage());
            }
            // A capture failure shows its dialog, and the model is left unchanged.
            if (result.exception != null) {
                displayUnhandledErrorMessage(result.exception.getErrorCode(), finishOnOkClicked, result.exception.getOverridenMessage());
                return;
            }
            switch (m.mode){
                case CHECK:
                    // Quality is checked before distance. Example: scores 60/55 with distance 0.9
                    // match. If the caller supplied the templates, there is no registration image,
                    // so the screen finishes at once. Otherwise the complete button is shown.
                    if (result.totalScore < MATCH_TOTALSCORE || result.usableArea < MATCH_USABLEAREA) {
                        updateInstructions(getString(R.string.evbefen_irisscan_low_iris_quality), MessageType.WARNING);
                    }
                    else if (result.matchDistance != null && result.matchDistance <= ACCURATE_MATCH_DISTANCE) {
                        updateInstructions(getString(R.string.evbefen_irisscan_iris_matched), MessageType.SUCCESS);
                        if (m.registrationImageBytes == null) finishSuccessfully(result);
                        else {
                            m.btnCompleteVisibility = View.VISIBLE;
                        }
                        updateUI();
                    }
                    else if (result.matchDistance != null && result.matchDistance > ACCURATE_MATCH_DISTANCE && result.matchDistance <= LOOK_ALIKE_MATCH_DISTANCE) {
                        updateInstructions(getString(R.string.evbefen_irisscan_low_iris_quality), MessageType.WARNING);
                    }
                    else {
                        updateInstructions(getString(R.string.evbefen_irisscan_iris_does_not_match), MessageType.FAILURE);
                    }
                    break;
                default:
                    // Both scores must reach 70. Example: 72 and 68 give the warning, and nothing
                    // is stored. A passing capture replaces any earlier template with this single
                    // one and switches to CHECK, so the next capture is compared with it.
                    if (result.totalScore < REGISTER_TOTALSCORE || result.usableArea < REGISTER_USABLEAREA) {
                        updateInstructions(getString(R.string.evbefen_irisscan_low_iris_quality), MessageType.WARNING);
                    }
                    else {
                        BiometricInfoCompact2 b = new BiometricInfoCompact2();
                        b.setTemplate(result.template);
                        m.registrationImageBytes = result.capturedImage;
                        m.registrationTemplates.clear();
                        m.registrationTemplates.add(b);
                        m.setMode(Mode.CHECK);
                        updateUI();
                    }
                    break;
            }


        }
    }

    /**
     * Carries the SDK result code and an optional text. When set, that text replaces the SDK's
     * description in the error dialog.
     */
    public static class EvbefenException extends Exception{
        private IddkResult errorCode;
        private String overridenMessage;

        public IddkResult getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(IddkResult errorCode) {
            this.errorCode = errorCode;
        }

        public EvbefenException(IddkResult error){
            errorCode = error;
        }

        public String getOverridenMessage() {
            return overridenMessage;
        }

        public void setOverridenMessage(String overridenMessage) {
            this.overridenMessage = overridenMessage;
        }
    }

    /**
     * Writes an 8-bit grayscale PNG without alpha. It reads width × height bytes row by row, so
     * the input must hold at least that many. Example: 640 × 480 reads 307200 bytes. A dpi of zero
     * or below falls back to 96. The template goes into a text chunk in Base64 with flag 2
     * (Base64.NO_WRAP), so it has no line breaks, next to its type name.
     */
    public byte[] convertToPng(byte[] bitmap, SecugenFingerprintActivity.Size size, int dpi, byte[] template){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageInfo imgInfo = new ImageInfo(size.getWidth(),size.getHeight(),
                8,
                false,
                true,
                false
        );
        PngWriter pngw = new PngWriter(out, imgInfo);
        pngw.getMetadata().setDpi(dpi > 0 ? dpi : 96);
        pngw.getMetadata().setTimeNow(0);
        pngw.getMetadata().setText("template", Base64.encodeToString(template, 2));
        pngw.getMetadata().setText("type", BiometricType.EvbefenIris_UNENCRYPTED.name());

        int idx = 0;
        for (int row = 0; row < imgInfo.rows; row++) {
            // A fresh line buffer is filled for each row and handed to writeRow.
            ImageLineByte line = new ImageLineByte(imgInfo);
            for (int col = 0; col < imgInfo.cols; col++) {
                line.getScanlineByte()[col] = bitmap[idx++];
            }
            pngw.writeRow(line);
        }
        pngw.end();// It is required for confirming all lines have been written

        return out.toByteArray();
    }

    /**
     * Produces a 160 × 120 opaque white bitmap, used for samples that have no image.
     */
    public BitmapDrawable createDefaultDrawable(){
        SecugenFingerprintActivity.Size size = new SecugenFingerprintActivity.Size(160, 120);
        int[] array = new int[size.getWidth() * size.getHeight()];
        Arrays.fill(array, Color.argb(255, 255, 255, 255));

        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(array, 0, size.getWidth(), 0, 0, size.getWidth(), size.getHeight());
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Expands each gray byte into R, G, B equal to it and alpha 0xFF, which is the in-memory byte
     * order copyPixelsFromBuffer expects for ARGB_8888. The buffer must cover width × height × 4
     * bytes, so imageData needs at least width × height entries. Example: 640 × 480 gives 1228800
     * bytes.
     */
    private Bitmap convertBitmap(byte[] imageData, int width, int height) {
        byte[] newimage = new byte[imageData.length * 4];
        for (int i = 0; i < imageData.length; i++) {
            newimage[(i * 4) + 0] = (byte) imageData[i];
            newimage[(i * 4) + 1] = (byte) imageData[i];
            newimage[(i * 4) + 2] = (byte) imageData[i];
            newimage[(i * 4) + 3] = (byte) 0xFF;
        }
        ByteBuffer myBuf = ByteBuffer.wrap(newimage);
        Bitmap bmpScaled = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bmpScaled.copyPixelsFromBuffer(myBuf);
        return bmpScaled;
    }

    /**
     * 0 is the only accepted code here. The null passed on is handled by the null check in the
     * overload.
     */
    private static IddkResult checkError(IddkResult result) throws EvbefenException {
        return checkError(result, null);
    }

    /**
     * Returns listed codes unchanged so that callers can branch on them, and throws for any other
     * non-zero code. Example: getStreamImage returning 12293 with 12293 listed is returned, while
     * a return of 1 throws.
     */
    private static IddkResult checkError(IddkResult result, int... ignorableResults) throws EvbefenException {
        if (ignorableResults != null){
            for (int i = 0; i < ignorableResults.length; i++){
                if (result.getValue() == ignorableResults[i]) return result;
            }
        }
        if (result.getValue() != 0)
            throw new EvbefenException(result);
        return result;
    }

    /**
     * Maps java.util.logging levels to Android log calls. Example: FINE (500) goes to debug,
     * CONFIG (700) to info, WARNING to warn and SEVERE to error. Levels above SEVERE are not
     * logged at all.
     */
    private void log(Level level, String msg) {
        if (level.intValue() <= Level.FINE.intValue()) Log.d(TAG, msg);
        else if (level.intValue() <= Level.INFO.intValue()) Log.i(TAG, msg);
        else if (level.intValue() <= Level.WARNING.intValue()) Log.w(TAG, msg);
        else if (level.intValue() <= Level.SEVERE.intValue()) Log.e(TAG, msg);
    }

    /**
     * The defaults set here are what every capture uses, since no setter is called in this class.
     */
    private static class IddkCaptureInfo {

        private IddkCaptureOperationMode captureOperationMode;
        private IddkCaptureMode captureMode;
        private int count;
        private int compressionQuality;
        private IddkQualityMode qualitymode;

        public IddkCaptureInfo() {
            captureOperationMode = new IddkCaptureOperationMode(1);
            captureMode = new IddkCaptureMode(2);
            count = 5;
            compressionQuality = 100;
            qualitymode = new IddkQualityMode(1);
        }

        public IddkCaptureOperationMode getCaptureOperationMode() {
            return captureOperationMode;
        }

        public void setCaptureOperationMode(IddkCaptureOperationMode captureOperationMode) {
            this.captureOperationMode = captureOperationMode;
        }

        public int getCompressionQuality() {
            return compressionQuality;
        }

        public void setCompressionQuality(int compressionQuality) {
            this.compressionQuality = compressionQuality;
        }

        public IddkCaptureMode getCaptureMode() {
            return captureMode;
        }

        public void setCaptureMode(IddkCaptureMode captureMode) {
            this.captureMode = captureMode;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public IddkQualityMode getQualitymode() {
            return qualitymode;
        }

        public void setQualitymode(IddkQualityMode qualitymode) {
            this.qualitymode = qualitymode;
        }
    }

    /**
     * Callable from any thread. Off the main thread it reposts itself through handler and returns.
     * An explicit message takes precedence, then code 2 maps to the not-attached text, and
     * otherwise the SDK description is used. The dialog can be closed only through OK.
     */
    public void displayUnhandledErrorMessage(IddkResult result, final DialogInterface.OnClickListener onOkClicked, String overridenExceptionMessage) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()){
            final String overridenMessage = overridenExceptionMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    displayUnhandledErrorMessage(result, onOkClicked, overridenMessage);
                }
            });
            return;
        }

        String message = overridenExceptionMessage;
        if (message == null) {
            if (result.getValue() == 2)
                message = getString(R.string.evbefen_irisscan_device_not_attached);
            else
                message = IddkErrorDesc.getIddkResultSpecificDesc(result);
        }
        log(Level.SEVERE, message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.evbefen_irisscan_device_failure).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onOkClicked);
        AlertDialog err = builder.create();
        err.show();

    }

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so each one is
     * registered at most once at a time.
     */
    private BroadcastReceiver usbStateChangeReceiver;
    private BroadcastReceiver usbPermissionReceiver;
}
