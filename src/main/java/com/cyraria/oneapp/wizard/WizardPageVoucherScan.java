/*
 * Collects voucher barcodes on a wizard page from four sources and passes each one to
 * onVoucherScanned: the camera (QR codes only), a Bluetooth scanner service that reports through
 * broadcasts, the Enter key in editTextBarcode, and a manual-entry dialog. onVoucherScanned
 * rejects duplicates, builds a Voucher from the barcode, looks up its stock record and runs the
 * beforeVoucherAddedToList checks. It then either appends a BarcodeEntry to the list adapter and
 * flashes the background green, or flashes it red and shows an error on a UIException. The
 * adapter's list is the page's model data: postConstruct seeds it from the incoming model data and
 * saveModelData copies it out. currentActivityId is set by the first accepted voucher, and every
 * later voucher is checked against it. Page selection and the activity lifecycle start and stop
 * the Bluetooth service and the camera.
 */
package com.cyraria.oneapp.wizard;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.cyraria.oneapp.activity.VoucherValidator;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.EditTextHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.VoucherStockRepository;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.events.SoundEvent;
import com.cyraria.oneapp.service.BluetoothSPPConnectorService;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneapp.voucher.Voucher;
import com.cyraria.oneapp.voucher.VoucherBuilder;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Shared state sits in the fields below. postConstruct relies on the views that inflateComponents
 * looked up, and attachListeners relies on the adapter that postConstruct installed.
 */
@Deprecated
public class WizardPageVoucherScan extends WizardPage {

    /**
     * Read once from client settings in postConstruct; onPageSelected uses it to show or hide the
     * manual-entry button.
     */
    private boolean allowManualEntry;

    /**
     * Created lazily in the first onResume and reused after that; one instance handles all four
     * BTSPP actions.
     */
    private BTSPPDataReceiver btsppDataReceiver;

    protected VoucherBuilder voucherBuilder;
    protected VoucherValidator mVoucherValidator;
    /**
     * Holds the last camera result. Continuous decoding reports the same code again and again
     * while it stays in view, so an equal result is ignored until the preview timeout,
     * activateBarcodeScanner or deactivateInternalBarcodeScanner resets this to null.
     */
    private String lastScannedBarcode = null;
    /**
     * Created on the first camera hit and then reused, so that each new hit can cancel the pending
     * hide and restart the 2000 ms timer.
     */
    private Runnable hideQRPreviewAction;
    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs the page;
     * the delayed preview hide and the scan posted from onActivityResult both run there.
     */
    private Handler handler = new Handler();
    /**
     * Saved to and restored from the instance-state bundle, so a rebuilt page keeps checking
     * against the same activity; null means no voucher has been accepted yet.
     */
    private String currentActivityId = null; // selected activity is determined in the first scanned barcode
    /**
     * Flipped only by the flash button handler; the scanner is never asked for its real torch
     * state.
     */
    private boolean isTorchOn = false;

    public WizardPageVoucherScan(WizardActivity activity, String pageName) {
        super(activity, pageName);
    }

    @Override
    public String getTitle() {
        // Reads straight from the title view, so it works only after inflateComponents has run.
        return title.getText().toString();
    }

    @Override
    public void setTitle(String title) {
        this.title.setText(title);
    }

    @Override
    public String getHint() {
        return hint.getText().toString();
    }
    @Override
    public void setHint(String hint) {
        this.hint.setText(hint);
    }

    /**
     * Delegates to the adapter, so it needs postConstruct to have installed one. The adapter reads
     * the flag only when it inflates a new row, so rows already built keep their old delete-button
     * state.
     */
    public void setShowDeleteButtonOnBarcodeLines(boolean show) {
        getAdapter().setShowDeleteButtonOnBarcodeLines(show);
    }

    public boolean isShowDeleteButtonOnBarcodeLines() {
        return getAdapter().isShowDeleteButtonOnBarcodeLines();
    }

    /**
     * Bound by id in inflateComponents; a subclass layout supplied through doInflate must contain
     * the same ids.
     */
    protected TextView title, hint;
    protected ImageView qrPreviewImageView;
    protected AutofitTextView textViewCounter;
    protected EditText editTextBarcode;
    protected Button btnManualEntry;
    protected Button btnFlash;
    protected Button btnScanVoucher;
    protected LinearLayout backFrame;
    protected View cameraContainer;
    protected ProgressBar progressBar;
    protected ListView scannedVouchers;
    protected DecoratedBarcodeView barcodeScanner;
    protected View barcodeScannerMask;
    /**
     * Created in configureInternalBarcodeScanner with both beep and vibration on.
     */
    protected BeepManager beepManager;

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent's state under "superState" so that onRestoreInstanceState can unwrap it
        // before passing it back to the parent.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putString("currentActivityId", currentActivityId);
        bundle.putBoolean("isTorchOn", isTorchOn);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle written by onSaveInstanceState is unwrapped; any other Parcelable goes to
        // the parent unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            currentActivityId = bundle.getString("currentActivityId");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void inflateComponents() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before the lookups below, because findViewById searches the children that
        // doInflate attaches to this page.
        doInflate(inflater);

        backFrame = findViewById(R.id.backFrame);
        title = findViewById(R.id.title);
        hint = findViewById(R.id.hint);
        scannedVouchers = findViewById(R.id.scannedVouchers);
        btnScanVoucher = findViewById(R.id.btnScanVoucher);
        btnManualEntry = findViewById(R.id.btnManualEntry);
        editTextBarcode = findViewById(R.id.editTextBarcode);
        textViewCounter = findViewById(R.id.textViewCounter);
        progressBar = findViewById(R.id.progressBar);
        barcodeScanner = findViewById(R.id.barcodeScanner);
        cameraContainer = findViewById(R.id.cameraContainer);
        barcodeScannerMask = findViewById(R.id.barcodeScannerMask);
        qrPreviewImageView = findViewById(R.id.qr_preview_image_view);
        btnFlash = findViewById(R.id.btnFlash);
    }

    /**
     * Subclass hook for a different layout; the layout has to be attached to this view (root this)
     * for the lookups in inflateComponents to find it.
     */
    protected void doInflate(LayoutInflater inflater) {
        inflater.inflate(R.layout.wizardpage_voucherscan, this);
    }

    /**
     * Animates backFrame's background through the given colors over duration ms. For example,
     * onVoucherScanned passes 1000 with white, green, white, green, white, which gives two green
     * flashes within one second. Any exception from the animator is caught here and does not reach
     * the caller.
     */
    public void showBackframeAnimation(int duration, Integer...colors){
        try {
            if (backFrame != null) {
                ObjectAnimator anim = ObjectAnimator.ofObject(backFrame, "backgroundColor",
                        new ArgbEvaluator(),
                        colors);
                anim.setDuration(duration);
                anim.start();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Subclass hook; ArrayAdapter works on the list it is given, so the adapter, getVoucherList
     * and the incoming model data all share one list.
     */
    protected ScannedVouchersItemAdapter createAdapter(List<BarcodeEntry> list) {
        return new ScannedVouchersItemAdapter(getActivity(), list);
    }

    /**
     * Runs through the DataSetObserver from attachListeners on each adapter change, such as an add
     * or a row removal, and shows the new total.
     */
    protected void onScannedVouchersListChanged(ScannedVouchersItemAdapter adapter) {
        textViewCounter.setText(getString(R.string.wizard_voucherscan_barcodes_total_count, adapter.getCount()));
    }

    @Override
    public void postConstruct(Serializable modelData) {
        super.postConstruct(modelData);

        List<BarcodeEntry> list = new ArrayList<>();
        // Any other model data, null included, leaves the empty list; the cast does not check that
        // the elements are BarcodeEntry.
        if (modelData instanceof List) {
            list = (List<BarcodeEntry>) (modelData);
        }
        textViewCounter.setMovementMethod(new ScrollingMovementMethod());
        textViewCounter.setText(""); // init.

        ScannedVouchersItemAdapter adapter = createAdapter(list);

        scannedVouchers.setAdapter(adapter);

        SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
        String memberId = getApp().getLoginInfo().getMemberId();

        // This client-setting serial format tells VoucherBuilder how to split a barcode into
        // voucher fields.
        String barcodeFields = ClientSettingRepository.getVoucher2SerialFormat(appDb);
        allowManualEntry = FusedClientSettingRepository.isAllowManualVoucherSerialEntry(appDb, memberId);
        voucherBuilder = new VoucherBuilder(getActivity(), barcodeFields);
        mVoucherValidator = new VoucherValidator(getActivity());
        // With the soft keyboard disabled, the field receives input only as key events, which the
        // OnKeyListener in attachListeners handles.
        new EditTextHelper(getActivity()).disableSoftKeyboard(editTextBarcode);

        // set bluetooth scanner status to hidden.
        getActivity().setStatusBluetoothScanner(WizardActivity.BluetoothScannerStates.HIDDEN);

        // Must come after setAdapter, because attachListeners registers its observer on
        // getAdapter().
        configureInternalBarcodeScanner();
        attachListeners();
   }

    /**
     * Clearing lastScannedBarcode lets the first code seen after resuming be accepted even if it
     * equals the one read before the pause.
     */
    protected void activateBarcodeScanner() {
        barcodeScanner.resume();
        btnScanVoucher.setText(R.string.wizard_voucherscan_pause_scanning);
        lastScannedBarcode = null;
        barcodeScannerMask.setVisibility(View.INVISIBLE);
        btnFlash.setEnabled(true);
    }

    /**
     * The mask becomes visible over the paused preview, and the flash button is disabled while the
     * camera is off.
     */
    protected void deactivateInternalBarcodeScanner() {
        barcodeScanner.pause();
        btnScanVoucher.setText(R.string.wizard_voucherscan_scan_voucher);
        lastScannedBarcode = null;
        barcodeScannerMask.setVisibility(View.VISIBLE);
        btnFlash.setEnabled(false);
    }

    protected void configureInternalBarcodeScanner() {
        beepManager = new BeepManager(getActivity());
        beepManager.setVibrateEnabled(true);
        beepManager.setBeepEnabled(true);

        barcodeScanner.setStatusText("");
        // Only QR codes are decoded; codes in other formats never reach barcodeResult.
        EnumSet<BarcodeFormat> setFormats = EnumSet.of(BarcodeFormat.QR_CODE);
        DefaultDecoderFactory decodeFactory = new DefaultDecoderFactory(setFormats);
        BarcodeView barcodeView = barcodeScanner.getBarcodeView();
        barcodeView.setDecoderFactory(decodeFactory);

        btnScanVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BarcodeView barcodeView = barcodeScanner.getBarcodeView();
                // The toggle uses the camera's open state rather than a flag. No view, no camera
                // instance or a closed camera counts as "off", so the tap starts scanning;
                // otherwise the tap pauses it.
                if (barcodeView == null || (barcodeView.getCameraInstance() == null) || !barcodeView.getCameraInstance().isOpen()) {
                    activateBarcodeScanner();
                } else {
                    deactivateInternalBarcodeScanner();
                }
            }
        });

        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTorchOn){
                    barcodeScanner.setTorchOff();
                } else {
                    barcodeScanner.setTorchOn();
                }
                isTorchOn = !isTorchOn;
            }
        });

        // decodeContinuous keeps calling barcodeResult for every decode while the preview runs,
        // not just for the first one.
        barcodeScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // StringUtils.equals treats a null lastScannedBarcode as different from any text,
                // so the first code always passes.
                if (StringUtils.equals(lastScannedBarcode, result.getText())) {
                    return;
                }
                lastScannedBarcode = result.getText();

                // The beep and preview below follow even when onVoucherScanned rejects the code,
                // because that method handles its own UIException.
                onVoucherScanned(result.getText(), false);

                beepManager.playBeepSoundAndVibrate();
                // preview of scanned barcode
                qrPreviewImageView.setVisibility(View.VISIBLE);
                qrPreviewImageView.setImageBitmap(result.getBitmapWithResultPoints(Color.GREEN));

                // Example: code A at t=0 posts the hide for t=2000, and code B at t=1500 cancels
                // it and reposts for t=3500. Once the hide runs, a code still in view is decoded
                // again and reaches onVoucherScanned, where adapter.contains rejects it as a
                // duplicate if it was accepted.
                if(hideQRPreviewAction == null) {
                    hideQRPreviewAction = new Runnable() {
                        @Override
                        public void run() {
                            qrPreviewImageView.setVisibility(View.INVISIBLE);
                            lastScannedBarcode = null;
                        }
                    };
                    handler.postDelayed(hideQRPreviewAction, 2000);
                } else {
                    handler.removeCallbacks(hideQRPreviewAction);
                    handler.postDelayed(hideQRPreviewAction, 2000);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    protected void attachListeners() {
        // add onclick listeners
        btnManualEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowManualEntryPopup();
            }
        });
        editTextBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down submits the field text and clears the field. Enter on key-up
                // is consumed too, so neither half of the key press reaches another handler.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    onVoucherScanned(editTextBarcode.getText().toString(), false);
                    editTextBarcode.setText("");
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        // ArrayAdapter notifies its observers on add and remove, which keeps the counter in step
        // with the list.
        getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                onScannedVouchersListChanged(getAdapter());
            }
        });
    }

    public ScannedVouchersItemAdapter getAdapter() {
        // Casts whatever adapter the list view holds; this is null until postConstruct sets it.
        return  (ScannedVouchersItemAdapter) scannedVouchers.getAdapter();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with request code 1100 and RESULT_OK is handled; the barcode comes from
        // the SCAN_RESULT extra.
        if (requestCode == 1100) {
            if (resultCode == Activity.RESULT_OK) {
                String voucherBarcode = data.getStringExtra("SCAN_RESULT");
                // Posting defers the scan until after onActivityResult returns, and runs it on the
                // handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVoucherScanned(voucherBarcode, false);
                    }
                });
            }
        }
    }

    /**
     * Shared entry point for every input source. The duplicate check compares raw barcode strings
     * before any parsing, and a UIException from any step stops the add and takes the red error
     * path.
     */
    protected void onVoucherScanned(String barcode, boolean isManualEntry) {
        ScannedVouchersItemAdapter adapter = getAdapter();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        try {
            if (adapter.contains(barcode)) {
                throw new UIException(getString(R.string.wizard_voucherscan_you_ve_already_scanned_this_barcode, barcode));
            }

            Voucher voucher = voucherBuilder.buildFromBarcode(barcode);
            VoucherStockCompact4 vsc4 = VoucherStockRepository.findVoucherStockBySerial(db, voucher.getSerial());

            beforeVoucherAddedToList(vsc4, voucher, barcode, isManualEntry);

            // The list shows the dashed serial but keeps the raw barcode, which contains, equals
            // and the saved model data all use.
            adapter.add(new BarcodeEntry(voucher.toDashedSerial(), barcode, isManualEntry));

            // Posts SoundEvent 2 on success and SoundEvent 1 on failure through the default
            // EventBus.
            EventBus.getDefault().post(new SoundEvent(2));
            showBackframeAnimation(1000, Color.WHITE, Color.GREEN, Color.WHITE, Color.GREEN, Color.WHITE);
        } catch (UIException e) {
            EventBus.getDefault().post(new SoundEvent(1));
            showBackframeAnimation(1000, Color.WHITE, Color.RED, Color.WHITE, Color.RED, Color.WHITE);
            Utils.displayErrorMessage(getActivity(), e.getMessage());
        }
    }

    /**
     * Subclass hook; throwing UIException vetoes the add. The first voucher that passes stock
     * validation fixes currentActivityId, and every later voucher is checked against that value by
     * validateVoucherActivity. Removing entries from the list does not clear it.
     */
    protected void beforeVoucherAddedToList(VoucherStockCompact4 vsc4, Voucher voucher, String barcode, boolean isManualEntry) throws UIException {
        mVoucherValidator.validateVoucherStock(vsc4, voucher, barcode);
        String activityId = vsc4.getActivityId();
        // check activity id conformance
        SQLiteUserDatabaseWrapper db = getApp().getDb();

        if (currentActivityId == null) { // first time
            currentActivityId = activityId; // set the current activity
        } else {
            // next times: should be equal to current activity id
            mVoucherValidator.validateVoucherActivity(db, currentActivityId, activityId, barcode);
        }
    }

    /**
     * The page adds no check of its own on leaving, so an empty list passes here.
     */
    @Override
    public void validatePage() throws UIException {
    }

    @Override
    public ArrayList<BarcodeEntry> saveModelData() {
        // Returns a new list, so later adapter changes do not alter the data already handed out.
        return new ArrayList<BarcodeEntry>(getAdapter().getVoucherList());
    }

    @Override
    public void restoreModelData(Serializable modelData) {

    }

    @Override
    public void onPageSelected() {
        // The camera is not started here; the user starts it with the scan button.
        btnManualEntry.setVisibility(allowManualEntry ? VISIBLE : GONE);
        editTextBarcode.setText("");
        editTextBarcode.requestFocus();
        // Keeps the screen on while this page is shown; onPageUnselected clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startBtSppConnectorService();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Scanner
        if (btsppDataReceiver == null) {
            btsppDataReceiver = new BTSPPDataReceiver();
        }
        // The one receiver is registered for each of the four actions; as not-exported, it
        // receives only broadcasts from this app.
        ContextCompat.registerReceiver(getActivity(), btsppDataReceiver, new IntentFilter(BluetoothSPPConnectorService.BTSPP_CONNECTING), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), btsppDataReceiver, new IntentFilter(BluetoothSPPConnectorService.BTSPP_CONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), btsppDataReceiver, new IntentFilter(BluetoothSPPConnectorService.BTSPP_BARCODE_READ), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), btsppDataReceiver, new IntentFilter(BluetoothSPPConnectorService.BTSPP_CONNECTION_FAILED), ContextCompat.RECEIVER_NOT_EXPORTED);

        // onResume also runs while another page is current, so the service starts only for the
        // page that is showing.
        if (getActivity().getCurrentPage() == this) {
            startBtSppConnectorService();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(btsppDataReceiver != null) {
            // One unregister call removes all four registrations of the receiver.
            getActivity().unregisterReceiver(btsppDataReceiver);
        }
        // After a pause the camera stays off until the scan button is tapped again, even if
        // onResume restarts the service.
        deactivateInternalBarcodeScanner();
        stopBtSppConnectorService();
    }

    @Override
    public void onPageUnselected() {
        super.onPageUnselected();
        deactivateInternalBarcodeScanner();
        stopBtSppConnectorService();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void startBtSppConnectorService() {
        // Starts the service and shows CONNECTING only when the service is not already running, so
        // repeated calls do not restart it.
        if (!Utils.isServiceRunning(getActivity(), BluetoothSPPConnectorService.class)) {
            Intent btSppConnIntent = new Intent(getActivity(), BluetoothSPPConnectorService.class);
            getActivity().startService(btSppConnIntent);
            getActivity().setStatusBluetoothScanner(WizardActivity.BluetoothScannerStates.CONNECTING);
        }
    }

    protected void stopBtSppConnectorService() {
        // Stops the service by sending a broadcast with this action rather than calling
        // stopService. The status switches to HIDDEN at once, without waiting for any reply.
        Intent stopIntent = new Intent("com.cyraria.oneapp.StopBluetoothSppService");
        getActivity().sendBroadcast(stopIntent);
        getActivity().setStatusBluetoothScanner(WizardActivity.BluetoothScannerStates.HIDDEN);
    }

    private class BTSPPDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connection actions only update the scanner status shown by the activity; only
            // BTSPP_BARCODE_READ adds a voucher.
            if(intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_CONNECTED)) {
                getActivity().setStatusBluetoothScanner(WizardActivity.BluetoothScannerStates.CONNECTED);
            } else if(intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_CONNECTING)) {
                getActivity().setStatusBluetoothScanner(WizardActivity.BluetoothScannerStates.CONNECTING);
            } else if(intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_CONNECTION_FAILED)) {
                getActivity().setStatusBluetoothScanner(WizardActivity.BluetoothScannerStates.CONNECTION_FAILED);
            } else if(intent.getAction().equals(BluetoothSPPConnectorService.BTSPP_BARCODE_READ)) {
                // The barcode arrives in the BTSPP_MESSAGE extra and skips the camera's
                // lastScannedBarcode filter; repeats are caught only by adapter.contains.
                String message = intent.getStringExtra(BluetoothSPPConnectorService.BTSPP_MESSAGE);
                onVoucherScanned(message, false);
            }
        }
    }

    /**
     * When set on the adapter, this replaces the default removal that runs after the user confirms
     * a delete.
     */
    public interface IBarcodeRemoveHandler {
        void handleBarcodeEntryRemoval(ArrayAdapter<BarcodeEntry> adapter,
                                       BarcodeEntry entry);
    }

    public static class ScannedVouchersItemAdapter extends ArrayAdapter<BarcodeEntry> {
        /**
         * The same list object the adapter was built with, so contains and getVoucherList see
         * every add and remove made through the adapter.
         */
        private List<BarcodeEntry> voucherList;

        private boolean showDeleteButtonOnBarcodeLines = false;

        private IBarcodeRemoveHandler removeHandler;

        public ScannedVouchersItemAdapter(Context context, List<BarcodeEntry> list) {
            super(context, 0, list);
            this.voucherList = list;
        }

        /**
         * A linear scan with exact string equality on the raw barcode; an empty list returns
         * false.
         */
        public boolean contains(String barcode) {
            for(BarcodeEntry entry : voucherList) {
                if (entry.getBarcode().equals(barcode)) {
                    return true;
                }
            }
            return false;
        }

        public List<BarcodeEntry> getVoucherList() {
            // Returns the live list, not a copy; saveModelData makes its own copy.
            return this.voucherList;
        }

        public IBarcodeRemoveHandler getRemoveHandler() {
            return removeHandler;
        }

        public void setRemoveHandler(IBarcodeRemoveHandler barcodeDeleteHander) {
            this.removeHandler = barcodeDeleteHander;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The delete listener is attached once per inflated row. It reads the entry from the
            // button's tag, which is set again on every bind below, so a recycled row deletes the
            // entry it is showing now.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_scanned_vouchers, parent, false);
                ImageButton btnRemove = convertView.findViewById(R.id.btnDelete);
                if(isShowDeleteButtonOnBarcodeLines()) {
                    btnRemove.setVisibility(VISIBLE);
                    btnRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Showing a confirmation popup
                            final BarcodeEntry barcodeEntry = (BarcodeEntry) v.getTag();
                            // Asks for confirmation first. On confirm, the custom remove handler
                            // runs if one is set; otherwise ArrayAdapter.remove runs, which finds
                            // the entry through BarcodeEntry.equals and notifies observers, so the
                            // counter updates.
                            DialogHelper.showMessageDialog((AppCompatActivity) getContext(), getContext().getString(R.string.utility_dialog_title_are_you_sure),
                                    getContext().getString(R.string.wizard_voucherscan_do_you_approve_deletion_of_voucher_from_this_list, barcodeEntry.getDisplayText()),
                                    new DialogHelper.OnDialogButtonClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(removeHandler != null ) {
                                                removeHandler.handleBarcodeEntryRemoval(ScannedVouchersItemAdapter.this, barcodeEntry);
                                            } else {
                                                ScannedVouchersItemAdapter.this.remove(barcodeEntry);
                                            }
                                        }
                                    },
                                    new DialogHelper.OnDialogButtonClickListener());
                        }
                    });
                } else {
                    btnRemove.setVisibility(GONE);
                }
            }
            // Looked up again because the button found above is scoped to the inflate branch;
            // recycled rows also need their tag refreshed.
            ImageButton btnRemove = convertView.findViewById(R.id.btnDelete);
            TextView text = convertView.findViewById(R.id.text);
            String displayText = super.getItem(position).getDisplayText();

            BarcodeEntry entry = super.getItem(position);
            text.setText(displayText);
            btnRemove.setTag(entry);
            return convertView;
        }

        public boolean isShowDeleteButtonOnBarcodeLines() {
            return this.showDeleteButtonOnBarcodeLines;
        }
        public void setShowDeleteButtonOnBarcodeLines(boolean showDeleteButtonOnBarcodeLines) {
            this.showDeleteButtonOnBarcodeLines = showDeleteButtonOnBarcodeLines;
        }
    }


    /**
     * Equality and hashing use only the barcode, while ordering uses the display text. Two entries
     * with the same barcode but different display texts are equal, yet compareTo can rank them
     * apart.
     */
    public static class BarcodeEntry implements Serializable, Comparable<BarcodeEntry> {

        public enum State {
            DONE, PROCESSING, STARTED
        }

        private Serializable tag;
        private String barcode;
        private boolean manualEntry = false;
        private String displayText;
        /**
         * Stamped with the current time when the object is constructed.
         */
        public long creationTime = System.currentTimeMillis();
        /**
         * Defaults to DONE.
         */
        public State state = State.DONE;

        public BarcodeEntry() {

        }

        public BarcodeEntry(String displayText, String barcode, boolean manualEntry) {
            this.barcode = barcode;
            // A null display text falls back to the barcode; for example, new BarcodeEntry(null,
            // "X", false) shows "X".
            if (displayText == null) {
                this.displayText = barcode;
            } else {
                this.displayText = displayText;
            }
            this.manualEntry = manualEntry;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof BarcodeEntry) {
                return this.barcode.equals(((BarcodeEntry)o).barcode);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.barcode.hashCode();
        }

        @Override
        public int compareTo(BarcodeEntry barcodeEntry) {
            // StringUtils.compare sorts a null display text before any non-null one.
            return StringUtils.compare(this.getDisplayText(), barcodeEntry.getDisplayText());
        }

        @Override
        public String toString() {
            // Returns the raw barcode, not the display text.
            return this.barcode;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        public boolean isManualEntry() {
            return manualEntry;
        }

        public void setManualEntry(boolean manualEntry) {
            this.manualEntry = manualEntry;
        }

        public String getDisplayText() {
            return displayText;
        }

        public void setDisplayText(String displayText) {
            this.displayText = displayText;
        }

        public Serializable getTag() {
            return tag;
        }

        public void setTag(Serializable tag) {
            this.tag = tag;
        }
    }

    /**
     * Builds and shows the manual-entry dialog. The OK button stays disabled until the text field
     * holds non-blank text, and OK passes the text to onVoucherScanned with isManualEntry true.
     */
    private void onShowManualEntryPopup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The local listener holds the dialog's text field, which is only looked up in onShow,
        // once the dialog's views exist.
        class MyListener implements DialogInterface.OnClickListener {
            EditText editTextSingleLine;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed as typed, without trimming; only an all-blank value is
                // prevented, by the disabled OK button.
                onVoucherScanned(editTextSingleLine.getText().toString(), true);
            }
        };

        final MyListener myListener = new MyListener();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.voucher_sales_voucherscan_dialog_manual_entry_title);
        builder.setMessage (R.string.voucher_sales_voucherscan_dialog_manual_entry_message);
        View view = inflater.inflate(R.layout.dialog_manual_voucher_entry, null);
        builder.setView(view);

        builder.setPositiveButton(R.string.ok, myListener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog supportDialog = builder.create();

        supportDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button okButton = supportDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Disabled at first because the field starts empty, and the watcher reacts only to
                // later text changes.
                okButton.setEnabled(false);
                myListener.editTextSingleLine = supportDialog.findViewById(R.id.editTextSingleLine);
                myListener.editTextSingleLine.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {}

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        okButton.setEnabled(!StringUtils.isBlank(s));
                    }
                });
            }
        });

        // Places the dialog at the top centre, 10 dp below the top edge, by editing its window
        // attributes before show.
        WindowManager.LayoutParams lp = supportDialog.getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.x = 0;
        lp.y = (int) ComponentHelper.pxFromDp(getContext(), 10);

        // The following makes sure the supportDialog is displayed at a fixed position, when the soft keyboard is in placed
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // SOFT_INPUT_STATE_VISIBLE opens the soft keyboard when the dialog gets focus, even though
        // the page's own barcode field has its keyboard disabled.
        supportDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        supportDialog.show();
    }

}
