/*
 * Runs a paging wizard that sells paper vouchers to one beneficiary from the logged-in member's
 * shop. Leaflet vouchers are collected by camera scan, by keystrokes from a keyboard-style reader
 * or by manual entry, and each is checked against local stock, sales and geography data. An
 * optional PIN or fingerprint page follows, then a review page whose button saves an approved sale
 * and closes the activity. The three page views are inflated once and served by MyPagerAdapter;
 * the buttons, the numpad and activity results move between them through the ViewPager. The
 * scanned list's adapter, currentBuyerId, currentActivityId and the shared loc object carry state
 * between pages, and onCreate must read the client settings before it builds the pager adapter,
 * whose page count depends on them.
 */
package com.cyraria.oneapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.sales.NumericKeyboardController;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.BiometricInfoRepository;
import com.cyraria.oneapp.db.repository.user.BiometricRegistrationRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.db.repository.user.VoucherStockRepository;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesPaymentVoucher;
import com.cyraria.oneapp.entities.SalesStatus;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.entities.pseudo.BiometricRegistrationCompact;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.util.BarcodeHelper;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.TimeUtil;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneapp.voucher.Voucher;
import com.cyraria.oneapp.voucher.VoucherBuilder;
import com.cyraria.oneapp.voucher.VoucherSerialValidator;
import com.cyraria.oneapp.wizard.WizardPageVoucherScan;
import com.cyraria.oneappx.components.ComponentHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen for one voucher sale; the scanned list lives only in the list adapter, so recreating the
 * activity starts with an empty list.
 */
public class VoucherSalesActivity extends BaseActivity {
    /**
     * Handed to LocationHelper in onCreate, together with loc.
     */
    private ImageView btnGPSFix;
    private ImageView btn_redrose;
    /**
     * Shows the views chosen by pagerAdapter; its current item decides what updateView shows and
     * what validateCurrentPage checks.
     */
    private ViewPager viewPager;

    private Button btn_previous;
    private Button btn_next;

    /**
     * Built in onCreate only after checkAuthentication is known, because its page count is read
     * from that flag.
     */
    private MyPagerAdapter pagerAdapter;

    /**
     * Page views are compared by identity against pagerAdapter.getItemAt to tell which page is
     * showing, so each must stay the single instance inflated in initializeView.
     */
    private View viewVoucherScan;
    private View viewReview;

    /**
     * Used as page 1 only when checkAuthentication is true; otherwise it is never added to the
     * pager.
     */
    private View viewUserAuthentication;
    /**
     * The four PIN digit cells, filled left to right by setPinCellValue and read together by
     * isPinSuccessful.
     */
    private TextView pinCell_0;
    private TextView pinCell_1;
    private TextView pinCell_2;
    private TextView pinCell_3;
    /**
     * Wraps the numeric pad on the authentication page; its callbacks drive the PIN cells and page
     * moves.
     */
    private NumericKeyboardController numericKeyboardController;

    //region voucherScan controls
    private TextView viewVoucherScan_reviewData;
    /**
     * Opens the camera scanner with request code 1102; the result comes back through
     * onActivityResult.
     */
    private Button viewVoucherScan_btnScanVoucher;
    /**
     * Visible only when allowManualEntry is true; onVoucherScanViewSelected sets this each time
     * the scan page is shown.
     */
    private Button viewVoucherScan_btnManualEntry;
    /**
     * Its ScannedVouchersItemAdapter holds the only copy of the accepted vouchers; the other
     * methods read it by casting getAdapter().
     */
    private ListView viewVoucherScan_scannedVouchers;
    /**
     * Shows the error text returned by validateVoucherScanView, and is invisible when there is no
     * error.
     */
    private TextView viewVoucherScan_infoLabel;
    //endregion

    //region Review
    private TextView viewReview_reviewData;
    /**
     * Saves the sale with whatever PIN or fingerprint id was stored during authentication.
     */
    private Button viewReview_btnCompleteSales;
    //endregion

    private TableRow tableRow;

    /**
     * Index of the next PIN cell to fill, from 0 to 4; 4 means all four cells are full and further
     * digits are ignored.
     */
    private int currentCellIndx = 0;
    /**
     * Collects characters from key-up events until Enter arrives, at which point the whole string
     * is treated as one scanned barcode.
     */
    private String bluetoothBarcodeReaderDataHolder;

    /**
     * Created in onCreate, attached in onResume and detached in onPause; it also reports the
     * location capture mode used by validateVoucherScanView.
     */
    private LocationHelper locationHelper;

    private Button backButton;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; used to
     * defer camera scan results.
     */
    private Handler handler = new Handler();

    private BeneficiaryRepository beneficiaryRepository;
    /**
     * Activity that every voucher in the list must belong to; the first accepted voucher sets it,
     * and it is kept in the saved instance state.
     */
    private String currentActivityId;
    /**
     * Owner of the first accepted voucher; later vouchers must have the same owner, and the list
     * observer resets it to null when the list becomes empty.
     */
    private String currentBuyerId;

    /**
     * Parses barcode strings into Voucher objects using the serial format read from the app
     * database.
     */
    private VoucherBuilder voucherBuilder;

    /**
     * Client setting read in onCreate that decides whether the manual entry button is shown.
     */
    private boolean allowManualEntry;
    /**
     * Decides whether the fingerprint button is shown and whether the numpad rejects taps in
     * favour of a fingerprint.
     */
    private BiometricScannerMode biometricScannerMode;
    /**
     * Set only by a successful PIN check and stored on the sale as its PIN; null when no PIN was
     * accepted.
     */
    private String currentPin = null;
    /**
     * Set from the fingerprint validator's matched id and stored on the sale as its biometric;
     * null on failure or when no fingerprint was used.
     */
    private String currentFingerPrintID = null;

    /**
     * Starts the fingerprint flow for the current buyer; hidden when the biometric mode is none.
     */
    private ImageButton viewVoucherAuthentication_btnFingerprint;

    /**
     * When true, the authentication page sits between the scan and review pages and the pager has
     * three pages instead of two.
     */
    boolean checkAuthentication;

    /**
     * One Location instance shared with LocationHelper, saved across recreation, filled with a
     * last known position when the capture mode is optional, and attached to the sale's trace
     * data.
     */
    private Location loc = new Location();

    @Override
    protected void onResume() {
        // Reattaching the location helper here pairs with the detach in onPause.
        super.onResume();
        locationHelper.attach();
        // Drops any partial reader input, so characters typed before the pause cannot prefix the
        // next barcode.
        bluetoothBarcodeReaderDataHolder = "";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the buffer on pause as well keeps a half-read barcode from being completed
        // after the user returns.
        locationHelper.detach();
        bluetoothBarcodeReaderDataHolder = "";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the activity id and location survive recreation; the scanned list and
        // currentBuyerId are rebuilt from scratch.
        super.onSaveInstanceState(outState);
        outState.putString("currentActivityId", currentActivityId);
        outState.putSerializable("loc", loc);
    }

    @Override
    public void onBackPressed() {
        // there is always unsaved data on this activity
        DialogHelper.showMessageDialog(this, getString(R.string.utility_dialog_title_are_you_sure),
                getString(R.string.utility_dialog_there_is_unsaved_data),
                new DialogHelper.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Qualified super call, because a plain onBackPressed() from this
                        // anonymous class would reach this override and show the dialog again.
                        VoucherSalesActivity.super.onBackPressed();
                    }
                },
                new DialogHelper.OnDialogButtonClickListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps below depend on each other: views before listeners, settings before the pager
        // adapter, saved state before the location helper.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voucher_sales);

        // Must run before anything touches the view fields; the fingerprint button visibility and
        // resetNumpadState below rely on them.
        initializeView();
        attachListeners();

        beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();

        SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
        String memberId = getApp().getLoginInfo().getMemberId();
        String voucher2SerialFormat = ClientSettingRepository.getVoucher2SerialFormat(appDb);

        // Read before pagerAdapter is created, since MyPagerAdapter.getCount returns 3 when this
        // is true and 2 otherwise.
        checkAuthentication = FusedClientSettingRepository.checkAuthenticationForPaperVoucherSales
                (getApp().getAppDb(), getApp().getLoginInfo().getMemberId());

        // A new instance starts with no authentication result, so a sale saved without the
        // authentication page records null for both.
        currentPin = null;
        currentFingerPrintID = null;

        // Must be set before resetNumpadState, which checks it for the required mode.
        biometricScannerMode = FusedClientSettingRepository.getBiometricScannerMode(appDb, getApp().getLoginInfo().getMemberId());

        if (biometricScannerMode != BiometricScannerMode.none){
            viewVoucherAuthentication_btnFingerprint.setVisibility(View.VISIBLE);
        }else {
            viewVoucherAuthentication_btnFingerprint.setVisibility(View.GONE);
        }

        // In required biometric mode this makes numpad taps show an error, so only the fingerprint
        // path can authenticate.
        resetNumpadState();

        // Applied to the manual entry button each time the scan page is selected.
        allowManualEntry = FusedClientSettingRepository.isAllowManualVoucherSerialEntry(appDb, memberId);
        bluetoothBarcodeReaderDataHolder = "";

        // The serial format from client settings decides how barcodes are parsed by this builder.
        voucherBuilder = new VoucherBuilder(this, voucher2SerialFormat);

        // Restored before the location helper is created, so locationHelper is given the restored
        // loc instance.
        if (savedInstanceState != null) {
            // Only the activity id is restored; the list it belongs to is empty again, so the next
            // scan must match this activity.
            currentActivityId = savedInstanceState.getString("currentActivityId");
            loc = (Location) savedInstanceState.getSerializable("loc");
        }

        // Receives the restored loc, so location data already captured before recreation is kept.
        locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.sales, btnGPSFix, loc);

        pagerAdapter = new MyPagerAdapter();
        // Setting the adapter here uses the checkAuthentication value read above to fix the page
        // count.
        viewPager.setAdapter(pagerAdapter);

        // The scanned list starts empty on every creation and is not saved in onSaveInstanceState,
        // so the buyer binding is not restored above; the activity id is, as it also outlives an
        // emptied list.
        ArrayList<WizardPageVoucherScan.BarcodeEntry> barcodeList = new ArrayList<>();
        // The list starts empty, so the first accepted scan on this instance binds the buyer.
        final WizardPageVoucherScan.ScannedVouchersItemAdapter adapter = new WizardPageVoucherScan.ScannedVouchersItemAdapter(this, barcodeList);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // When the last voucher is removed the buyer binding is dropped, so the next scan
                // may belong to any beneficiary; currentActivityId is not reset.
                if (adapter.getCount() == 0) {
                    currentBuyerId = null;
                }
                // Recomputes and shows the scan page error each time the list changes.
                validateVoucherScanView();
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled like a change, so both paths clear the buyer and refresh
                // the label.
                onChanged();
            }
        });
        viewVoucherScan_scannedVouchers.setAdapter(adapter);

        // Puts the buttons into their page-0 state (start over text, red background) and applies
        // manual entry visibility.
        updateView();

        // Without the beneficiary basic data access right the screen cannot show buyer names, so
        // it shows an error and closes on OK.
        if (!getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf(Right.ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS))) {
            DialogHelper.displayErrorMessageWithOkButtonHandler(this, getString(R.string.utility_dialog_title_generic_error), getString(R.string.voucher_sales_beneficiary_data_access_right_required),
                    new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Skips finish() when the activity is already finishing or destroyed.
                            if (!isFinishing() && !isDestroyed()) {
                                thiz().finish();
                            }
                        }
                    });
        }

    }

    /**
     * Every key-down is reported as handled; characters are collected only on key up, so each key
     * adds one character to the barcode buffer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // key events are consumed here and handled in onKeyUp
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Passes a null view; internalOnKeyUp reads only the key code and event.
        return internalOnKeyUp(null, keyCode, event);
    }

    /**
     * Assembles barcodes from keyboard-style reader input: e.g. key-ups for '4', '2', '7' then
     * Enter call onVoucherScanned("427", false). Cancelled events are ignored, and every event is
     * reported as handled.
     */
    private boolean internalOnKeyUp(View v, int keyCode, KeyEvent event) {
        if (!event.isCanceled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // complete barcode has been read in
                    String scannedBarcodeValue = new String(bluetoothBarcodeReaderDataHolder);
                    bluetoothBarcodeReaderDataHolder = "";
                    onVoucherScanned(scannedBarcodeValue, false);
                    break;
                default:
                    // Keys without a character, such as modifiers, give 0 and add nothing to the
                    // buffer.
                    int unicode = event.getUnicodeChar();
                    if (unicode != 0) {
                        // Takes the first UTF-16 char of the code point and appends it.
                        char c = Character.toChars(unicode)[0];
                        bluetoothBarcodeReaderDataHolder += c;
                    }
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are passed to super without touching the wizard state.
        if (resultCode == RESULT_OK) {
            final String contents = intent.getStringExtra("SCAN_RESULT");
            switch (requestCode) {
                // Result of the camera scanner started with request code 1102; SCAN_RESULT holds
                // the decoded text.
                case 1102:
                    // Scan processing runs in a later main-thread message, after onActivityResult
                    // has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onVoucherScanned(contents, false);
                        }
                    });

                    break;
                // Result of the fingerprint validator started by launchFingerprintValidator with
                // request code 1201.
                case 1201:
                    {
                        // The additionalData extra is the text sent in launchFingerprintValidator,
                        // used here only for the failure message.
                        String additionalData = intent.getExtras().getString("additionalData");
                        // A matchedBioId means a match: it is stored and a next click leaves the
                        // authentication page; otherwise the id is cleared and an error is shown.
                        if (intent.getExtras().getString("matchedBioId") != null) {
                            currentFingerPrintID = intent.getExtras().getString("matchedBioId");
                            // performClick runs the next listener even though updateView hides
                            // this button on the authentication page.
                            btn_next.performClick();
                        } else {
                            currentFingerPrintID = null;
                            onFingerprintMatchFailed(additionalData);
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void initializeView() {
        // Looks up the activity-level controls, then inflates the page layouts with no parent; the
        // pager attaches them later in instantiateItem.
        backButton = findViewById(R.id.backButton);

        btn_redrose = findViewById(R.id.btn_redrose);

        viewPager = findViewById(R.id.viewPager);

        btn_previous = findViewById(R.id.btn_previous);
        btn_next = findViewById(R.id.btn_next);

        btnGPSFix = findViewById(R.id.btnGPSFix);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Scan page: the list, the buyer name line, the scan and manual entry buttons and the
        // error label.
        viewVoucherScan = inflater.inflate(R.layout.voucher_sales_voucherscan, null);
        viewVoucherScan_scannedVouchers = viewVoucherScan.findViewById(R.id.scannedVouchers);
        viewVoucherScan_reviewData = viewVoucherScan.findViewById(R.id.reviewData);
        viewVoucherScan_btnScanVoucher = viewVoucherScan.findViewById(R.id.btnScanVoucher);
        viewVoucherScan_btnManualEntry = viewVoucherScan.findViewById(R.id.btnManualEntry);
        viewVoucherScan_infoLabel = viewVoucherScan.findViewById(R.id.infoLabel);

        // Review page: the HTML summary and the complete sales button.
        viewReview = inflater.inflate(R.layout.voucher_sales_review, null);
        viewReview_reviewData = viewReview.findViewById(R.id.reviewData);
        viewReview_btnCompleteSales = viewReview.findViewById(R.id.btnCompleteSales);

        // Authentication page: the four PIN cells, the fingerprint button and the numeric pad.
        viewUserAuthentication = inflater.inflate(R.layout.voucher_sales_authentication, null);
        viewVoucherAuthentication_btnFingerprint = viewUserAuthentication.findViewById(R.id.btnFingerprint);
        pinCell_0 = viewUserAuthentication.findViewById(R.id.pin_0);
        pinCell_1 = viewUserAuthentication.findViewById(R.id.pin_1);
        pinCell_2 = viewUserAuthentication.findViewById(R.id.pin_2);
        pinCell_3 = viewUserAuthentication.findViewById(R.id.pin_3);

        tableRow = viewUserAuthentication.findViewById(R.id.pinFrame);

        View numpadPanel = viewUserAuthentication.findViewById(R.id.vKeysNumeric);
        // The controller is given the numpad panel of the authentication page, not the activity
        // layout.
        numericKeyboardController = new NumericKeyboardController(this, numpadPanel);
    }

    private void attachListeners() {

        // Forwards key-up events on focused buttons to the barcode buffer, so a reader's
        // keystrokes are still collected when a button holds focus; key-down events are consumed.
        final View.OnKeyListener keyUpListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return internalOnKeyUp(v, keyCode, event);
                }

                return true;
            }
        };

        // The listeners below put their action in internalOnClick; the next and previous buttons
        // pass 500L to their listener.
        backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onBackPressed();
            }
        });
        backButton.setOnKeyListener(keyUpListener);

        btn_redrose.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                displaySupportRequestDialog();
            }
        });
        btn_redrose.setOnKeyListener(keyUpListener);

        btn_previous.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500L) {
            @Override
            public void internalOnClick(View v) {
                // On the scan page this button means start over, with a confirmation; on any later
                // page it moves back one page.
                int currentPage = viewPager.getCurrentItem();
                if (pagerAdapter.getItemAt(currentPage) == viewVoucherScan) {
                    onStartOverClicked();
                } else {
                    viewPager.setCurrentItem(currentPage - 1);
                }
            }
        });
        btn_previous.setOnKeyListener(keyUpListener);

        btn_next.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener(500L) {
            @Override
            public void internalOnClick(View v) {
                // Only the scan page can fail validation; the other pages always pass and advance
                // at once.
                if (validateCurrentPage()) {
                    gotoNextPage();
                }
            }
        });
        btn_next.setOnKeyListener(keyUpListener);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // The soft keyboard is hidden when the page changes, if something has focus with a
                // window token.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if ((inputManager != null) && (getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Refreshes button state and runs the per-page hooks for the page just shown.
                updateView();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        // page 0

        viewVoucherScan_btnScanVoucher.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Request code 1102 is matched in onActivityResult, which feeds SCAN_RESULT to
                // onVoucherScanned.
                BarcodeHelper.callQRScanner(
                        VoucherSalesActivity.this,
                        1102,
                        getString(R.string.wizard_voucherscan_scan_voucher));
            }
        });

        viewVoucherScan_btnManualEntry.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Manual entries go through the same checks as scans, with the manual entry flag
                // set.
                onShowManualEntryPopup();
            }
        });

        // page 1
        viewReview_btnCompleteSales.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Both values stay null when the authentication page is not used, and the sale
                // records them as null.
                onCompleteSales(currentPin, currentFingerPrintID);
            }
        });

        // pin pad
        numericKeyboardController.getDotButton().setEnabled(false);
        // Digits fill the PIN cells, backspace removes the last one, erase clears all, cancel
        // clears and goes back a page, and OK checks the PIN.
        numericKeyboardController.setNumberButtonClickListener(new NumericKeyboardController.NumberButtonClickListener() {
            @Override
            public void onNumber(int i) {
                setPinCellValue(i);
            }

            @Override
            public void onBackspace() {
                clearPinCell(false);
            }

            @Override
            public void onOk() {
                // A correct PIN is stored by isPinSuccessful and the click on next moves to the
                // review page; a wrong one shows an error and clears all cells.
                if (isPinSuccessful()) {
                    btn_next.performClick();
                } else {
                    Utils.displayErrorMessage(VoucherSalesActivity.this, getString(R.string.voucher_sales_authentication_dialog_invalid_pin));
                    clearPinCell(true);
                }
            }

            @Override
            public void onCancel() {
                clearPinCell(true);
                // On the authentication page the previous button moves back to the scan page.
                btn_previous.performClick();
            }

            @Override
            public void onDot() {
            }

            @Override
            public void onErase() {
                clearPinCell(true);
            }
        });

        viewVoucherAuthentication_btnFingerprint.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Gathers the buyer's fingerprint templates and launches the validator, or shows
                // an error if there are none.
                onFingerprintScanScreenDisplayed();
            }
        });

    }

    private void resetNumpadState() {
        // In required biometric mode a pad listener shows an error on taps; in other modes the pad
        // listener is removed with null.
        if (biometricScannerMode == BiometricScannerMode.required){
            numericKeyboardController.setOnPadClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.displayErrorMessage(VoucherSalesActivity.this, getString(R.string.fingerprint_verification_required));
                }
            });
        }else {
            numericKeyboardController.setOnPadClickListener(null);
        }
    }

    private void gotoNextPage() {
        // Advances by one; updateView hides next on the last page, so this is not reached from
        // there by the button.
        int currentPage = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentPage + 1);
    }

    // checks the entered pin against the current buyer's pins
    private boolean isPinSuccessful() {
        // Joins the four cells in order, so three entered digits "1", "2", "3" and an empty fourth
        // cell give "123".
        final String pin_0, pin_1, pin_2, pin_3;
        pin_0 = pinCell_0.getText().toString();
        pin_1 = pinCell_1.getText().toString();
        pin_2 = pinCell_2.getText().toString();
        pin_3 = pinCell_3.getText().toString();
        String strPin = pin_0 + pin_1 + pin_2 + pin_3;
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        // Looks up the buyer bound by the first accepted voucher; the PIN is valid if it matches
        // any PIN the repository accepts for that beneficiary.
        BeneficiaryCompact4 beneficiary = beneficiaryRepository.findBeneficiaryById(db, currentBuyerId);
        if (BeneficiaryRepository.validateAnyPinNumber(beneficiary, strPin)) {
            // The accepted PIN is kept for the sale; a failed check resets it to null so an
            // earlier success is not reused.
            currentPin = strPin;
            return true;
        }
        currentPin = null;
        return false;
    }

    // set pin values represented in the display
    private void setPinCellValue(int num) {
        // Digits outside 0 to 9 are ignored.
        if (num < 0 || num > 9) {
            return;
        }
        // Writes to the cell at currentCellIndx and moves the index on; once it reaches 4 no case
        // matches and extra digits are dropped.
        switch (currentCellIndx) {
            case 0:
                pinCell_0.setText(Integer.toString(num));
                currentCellIndx = 1;
                break;
            case 1:
                pinCell_1.setText(Integer.toString(num));
                currentCellIndx = 2;
                break;
            case 2:
                pinCell_2.setText(Integer.toString(num));
                currentCellIndx = 3;
                break;
            case 3:
                pinCell_3.setText(Integer.toString(num));
                currentCellIndx = 4;
                break;
        }
    }

    private void clearPinCell(boolean erase) {
        // With erase every cell is cleared and input restarts at cell 0; without it only the last
        // filled cell is cleared.
        if (erase) {
            pinCell_0.setText("");
            pinCell_1.setText("");
            pinCell_2.setText("");
            pinCell_3.setText("");
            currentCellIndx = 0;
        } else {
            if (currentCellIndx > -1) {
                // Index 1 to 4 clears the cell before it and steps back one; at 0 nothing is
                // entered, so the default case does nothing.
                switch (currentCellIndx) {
                    case 1:
                        pinCell_0.setText("");
                        currentCellIndx = 0;
                        break;
                    case 2:
                        pinCell_1.setText("");
                        currentCellIndx = 1;
                        break;
                    case 3:
                        pinCell_2.setText("");
                        currentCellIndx = 2;
                        break;
                    case 4:
                        pinCell_3.setText("");
                        currentCellIndx = 3;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a new Planned sale with a random id, version and sales date taken from the same
     * millisecond, zero total, empty payment and line lists, no buyer, and the logged-in member as
     * shop and creator, not yet uploaded; callers fill in the rest.
     */
    public static Sales createInitialSales(RedRoseApp m, UnitType unitType) {
        Sales sales = new Sales();
        sales.setTraceData(TransactionTraceData.createTraceData(m));
        sales.setId(UUID.randomUUID().toString());
        // One timestamp keeps the version and the sales date identical.
        Long currentTimestamp = System.currentTimeMillis();
        sales.setVersion(new Timestamp(currentTimestamp));

        sales.setSalesDate(new Date(currentTimestamp));

        sales.setTotalAmount(BigDecimal.ZERO);
        sales.setUnitType(unitType);

        sales.setSalesStatus(SalesStatus.Planned);

        sales.setSalesPayments(new ArrayList<>());
        sales.setSalesLines(new ArrayList<>());

        sales.setBuyer_id(null);
        sales.setShop_id(m.getLoginInfo().getMemberId());
        sales.setCreatedBy_id(m.getLoginInfo().getMemberId());
        sales.setUploaded(false);
        return sales;
    }

    private boolean validateCurrentPage() {
        // Only the scan page has rules; the review and authentication pages always pass, and any
        // other view throws IllegalStateException.
        View currentView = pagerAdapter.getItemAt(viewPager.getCurrentItem());
        String error;
        boolean valid;
        if (currentView == viewVoucherScan) {
            // validateVoucherScanView also updates the error label, so a failed next click shows
            // why.
            error = validateVoucherScanView();
        } else if (currentView == viewReview || currentView == viewUserAuthentication) {
            return true; // no validation need for 'review page'
        } else {
            throw new IllegalStateException("Unexpected state!");
        }

        // An empty or null error string means the page is valid.
        valid = StringUtils.isEmpty(error);

        return valid;
    }

    /**
     * updates buttons related to navigation. back/next buttons will be displayed/hidden depending on the position
     */
    private void updateView() {
        // Look and visibility depend on which view is showing, not on the index alone, because
        // index 1 is either authentication or review.
        View currentView = pagerAdapter.getItemAt(viewPager.getCurrentItem());
        if (currentView == viewVoucherScan) {
            btn_previous.setBackground(getResources().getDrawable(R.color.red_600));
            btn_previous.setText(getString(R.string.voucher_sales_voucherscan_start_over));
        } else {
            btn_previous.setBackground(getResources().getDrawable(R.color.flat_PETERRIVER));
            btn_previous.setText(getString(R.string.button_previous));
        }

        // On the last page both buttons are hidden, so the review page is left by completing the
        // sale or by the back handling.
        if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
            btn_next.setVisibility(View.GONE);
            btn_previous.setVisibility(View.GONE);
        } else {
            // On the authentication page next is hidden, and the numpad OK or a fingerprint match
            // moves forward instead.
            if (currentView == viewUserAuthentication) {
                btn_next.setVisibility(View.GONE);
                btn_previous.setVisibility(View.VISIBLE);
            } else {

                btn_next.setVisibility(View.VISIBLE);
                btn_previous.setVisibility(View.VISIBLE);
            }
        }

        // Runs page hooks: the scan page resets its label and manual entry button, the review page
        // rebuilds its summary.
        if (currentView == viewVoucherScan) {
            onVoucherScanViewSelected();
        } else if (currentView == viewReview) {
            onReviewViewSelected();
        }
    }

    /**
     * A null start counts as 0 and a null end as Long.MAX_VALUE, and both bounds are inclusive.
     * E.g. start null and end one hour ago gives false; with testMode false an expired message
     * naming the activity and both dates is also shown.
     */
    public static boolean isWalletTimelineValid(Context context, ActivityDesc walletDesc, boolean testMode) {
        long validityStart = 0;
        if (walletDesc.getValidityStart() != null) {
            validityStart = walletDesc.getValidityStart().getTime();
        }
        long validityEnd = Long.MAX_VALUE;
        if (walletDesc.getValidityEnd() != null) {
            validityEnd = walletDesc.getValidityEnd().getTime();
        }

        // Compared against the device clock at the time of the call.
        long now = System.currentTimeMillis();

        if (now >= validityStart && now <= validityEnd) {
            return true; // timeline ok
        }

        // In test mode the result is returned without any message.
        if (!testMode) {
            // validation is failing. the voucher does not have a good time line.
            TimeUtil tu = new TimeUtil(context);
            String fromDateString = tu.mediumDateTime(new Date(validityStart));
            String toDateString = tu.mediumDateTime(new Date(validityEnd));
            Utils.displayErrorMessage(context, context.getString(R.string.wizard_voucherscan_activity_expired, walletDesc.resolveName(), fromDateString, toDateString));
        }

        return false; // validation failed
    }

    /**
     * Checks one barcode or serial and, if it passes, adds it to the list. The checks run in order
     * and each is skipped once success is false, so only the first failing check shows its
     * message. The list changes only at the end, and validateVoucherScanView runs on every path.
     */
    private void onVoucherScanned(String serialOrBarcode, boolean manualEntry) {
        WizardPageVoucherScan.BarcodeEntry barcodeEntry = null;
        WizardPageVoucherScan.ScannedVouchersItemAdapter adapter = (WizardPageVoucherScan.ScannedVouchersItemAdapter) viewVoucherScan_scannedVouchers.getAdapter();
        Voucher voucher;

        SQLiteUserDatabaseWrapper db = getApp().getDb();

        try {
            String processedBarcode = serialOrBarcode;

            try {
                //region Pre-process barcode
                voucher = voucherBuilder.buildFromBarcode(processedBarcode);
                //endregion
            } catch (UIException e) {
                boolean ignoreSignatureAndChecksum;
                // With this client setting on, a bare serial is also accepted: non-matching
                // characters are stripped, the rest parsed as a long, the stock signature looked
                // up and the checksum computed, giving "serial-signature-checksum", which is
                // parsed again.
                ignoreSignatureAndChecksum = ClientSettingRepository.getClientSettingAsBoolean(db.getAppDB(), "ignore_signature_and_checksum_on_voucher_barcode", false);
                if (ignoreSignatureAndChecksum) {
                    try {
                        // A non-numeric remainder throws NumberFormatException, and an unknown
                        // serial fails on the null stock record; either becomes the original
                        // exception via the RuntimeException catch.
                        long barcode = Long.parseLong(VoucherBuilder.CLEANUP_PATTERN.matcher(processedBarcode).replaceAll("").trim());
                        VoucherStockCompact4 voucherStock = VoucherStockRepository.findVoucherStockBySerial(db, barcode);
                        String processedSerial = Long.toString(barcode);
                        String checksum = VoucherSerialValidator.calculateChecksum(processedSerial);
                        // processedBarcode now holds the rebuilt form, so the duplicate check,
                        // messages and stored entry all use it.
                        processedBarcode = processedSerial + "-" + (int) voucherStock.getSignature() + "-" + checksum;
                        voucher = voucherBuilder.buildFromBarcode(processedBarcode);
                    } catch (RuntimeException re) {
                        // ignore this time. just rethrow original exception.
                        throw e;
                    }
                } else {
                    // With the setting off the parse error is passed to the outer catch, which
                    // shows its message.
                    throw e;
                }
            }

            boolean success = true;

            //region Check if the scanned voucher has already been added to list
            if (adapter.contains(processedBarcode)) {
                Utils.displayErrorMessage(this, getString(R.string.wizard_voucherscan_you_ve_already_scanned_this_barcode, processedBarcode));
                success = false;
            }
            //endregion

            String dashedSerial = voucher.toDashedSerial();

            //region Make sure we are dealing with a leaflet
            if (success && !voucher.isLeaflet()) {
                // Package barcodes are rejected; only single leaflets can be sold here.
                Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_this_barcode_belongs_to_a_package_please_scan_a_leaflet, processedBarcode));
                success = false;
            }
            //endregion

            VoucherStockCompact4 voucherStock = VoucherStockRepository.findVoucherStockBySerial(db, voucher.getSerial());

            //region Make sure voucher is known
            if (success && voucherStock == null) {
                // The serial must exist in the local voucher stock table.
                Utils.displayErrorMessage(this, getString(R.string.wizard_voucherscan_voucher_is_not_known, processedBarcode));
                success = false;
            }
            //endregion

            //region Make sure voucher is not suspended
            if (success && voucherStock.getValue().compareTo(BigDecimal.ZERO) == 0) {
                // value = zero
                Utils.displayErrorMessage(this, getString(R.string.wizard_voucherscan_voucher_is_suspended, processedBarcode));
                // A stock value equal to zero is treated as suspended; compareTo ignores scale, so
                // 0.00 counts too.
                success = false;
            }
            //endregion

            //region Make sure voucher has an activity
            if (success && voucherStock.getActivityId() == null) {
                // Without an activity the sale cannot get its unit type or inventory part later,
                // so such vouchers are refused.
                Utils.displayErrorMessage(this, getString(R.string.wizard_voucherscan_voucher_is_not_assigned_to_an_activity, processedBarcode));
                success = false;
            }
            //endregion

            //region Make sure voucher is in a good timeline
            if (success && ClientSettingRepository.getValidateWalletTimeline(getApp().getAppDb())) {
                // Runs only when the client setting asks for it; the activity's validity window
                // comes from its description.
                ActivityDesc walletDesc = ActivityDescRepository.readActivityDescByActivityId(getApp().getDb(), voucherStock.getActivityId(), true);
                success = isWalletTimelineValid(this, walletDesc, false);
            }
            //endregion

            //region Make sure the member is allowed to use this voucher
            String userId = getApp().getLoginInfo().getMemberId();
            // Vouchers restricted to other vendors are refused, naming the logged-in member in the
            // message.
            if (success && voucherStock.isVendorRestricted(userId)) {
                User user = UserRepository.findUserById(db, getApp().getLoginInfo().getMemberId());
                Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_you_are_not_allowed_to_use_this_voucher, processedBarcode, user.getFullName()));
                success = false;
            }
            //endregion

            //region Make sure the scanned serial is active
            if (success) {
                // The holder's member type decides: Organization, Program, SystemUser and
                // Warehouse holders mean not yet active, ShopKeeper means already redeemed, and
                // any other type passes.
                VoucherStockCompact4.MemberTypes memberType = VoucherStockCompact4.MemberTypes.valueOf(voucherStock.getMemberType());
                switch (memberType) {
                    case Organization:
                    case Program:
                    case SystemUser:
                    case Warehouse:
                        Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_voucher_is_not_active_yet, processedBarcode));
                        success = false;
                        break;
                    case ShopKeeper:
                        Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_voucher_is_already_redeemed, processedBarcode));
                        success = false;
                        break;
                    default:
                        break;
                }
            }
            //endregion

            //region Make sure the signature is valid
            if (success && !Objects.equals(voucher.getSignature(), Integer.valueOf(voucherStock.getSignature()))) {
                // Objects.equals compares the parsed signature with the stock signature boxed as
                // Integer, so a null parsed signature fails instead of throwing.
                Utils.displayErrorMessage(this, getString(R.string.wizard_voucherscan_voucher_signature_invalid, processedBarcode));
                success = false;
            }
            //endregion

            //region Check whether already added to a different sale & present a warning
            if (success) {
                // A serial already present in a saved sale is refused with that sale's total and
                // unit, plus the buyer name when the buyer is found.
                String salesId = SalesRepository.findSalesIdBySalesPaymentVoucherSerial(db, voucher.getSerial());
                if (salesId != null) {
                    Sales sales = SalesRepository.findSalesById(db, salesId);
                    BeneficiaryCompact4 beneficiary = beneficiaryRepository.findBeneficiaryById(db, sales.getBuyer_id());

                    String gScSubTotalString = sales.getTotalAmount().toPlainString();

                    // E.g. a total of 25.00 and a unit named "kg" give "25.00 kg" in the message.
                    String amountString = gScSubTotalString + " " + sales.getUnitType().getDisplayName();

                    if (beneficiary == null) {
                        Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_you_ve_already_used_this_voucher_beneficiary_unknown, amountString));
                    } else {
                        Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_you_ve_already_used_this_voucher, amountString, beneficiary.getFullName()));
                    }
                    success = false;
                }
            }
            //endregion

            //region Make sure the voucher is not claimed by another beneficiary
            if (success) {
                // The voucher's holder must be the buyer; the first accepted voucher binds
                // currentBuyerId and shows the name on the scan page.
                String beneficiaryId = voucherStock.getOwnerMemberId();

                if (currentBuyerId == null) {
                    // fresh sales selling party
                    currentBuyerId = beneficiaryId;
                    BeneficiaryCompact4 beneficiary = beneficiaryRepository.findBeneficiaryById(db, beneficiaryId);
                    String beneficiaryName;
                    if (beneficiary != null) {
                        beneficiaryName = beneficiary.getFullName();
                    } else {
                        beneficiaryName = getString(R.string.name_not_available);
                    }
                    viewVoucherScan_reviewData.setText(getString(R.string.voucher_sales_voucherscan_current_beneficiary, beneficiaryName));
                } else {
                    // A voucher owned by someone else is refused, naming both people when both are
                    // found and using a nameless message otherwise.
                    if (!StringUtils.equals(currentBuyerId, beneficiaryId)) {
                        BeneficiaryCompact4 voucherOwner = beneficiaryRepository.findBeneficiaryById(db, beneficiaryId);
                        BeneficiaryCompact4 currentBuyer = beneficiaryRepository.findBeneficiaryById(db, currentBuyerId);
                        if (voucherOwner != null && currentBuyer != null) {
                            Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_this_voucher_belongs_to_another_beneficiary, processedBarcode, voucherOwner.getFullName(), currentBuyer.getFullName()));
                        } else {
                            Utils.displayErrorMessage(this, getString(R.string.voucher_sales_voucherscan_this_voucher_belongs_to_another_beneficiary_names_unknown, processedBarcode));
                        }
                        success = false;
                    }
                }
            }
            //endregion

            //region Make sure the activity is the same with other scanned vouchers
            if (success) {
                String activityId = voucherStock.getActivityId();
                // The first voucher to reach this check sets currentActivityId; later ones must
                // match it, and a mismatch names both activities.
                if (currentActivityId == null) {
                    currentActivityId = activityId;
                } else {
                    if (!Objects.equals(currentActivityId, activityId)) {
                        ActivityDesc currentActivityDesc = ActivityDescRepository.readActivityDescByActivityId(db, currentActivityId, true);
                        ActivityDesc newActivityDesc = ActivityDescRepository.readActivityDescByActivityId(db, activityId, true);
                        Utils.displayErrorMessage(this, getString(R.string.wizard_voucherscan_this_voucher_belongs_to_another_activity, processedBarcode, newActivityDesc.resolveName(), currentActivityDesc.resolveName()));
                        success = false;
                    }
                }
            }
            //endregion

            //region Make sure voucher can be redeemed at this shop
            if (success) {
                // a negative geo level can redeem any beneficiary
                BeneficiaryCompact4 beneficiary = beneficiaryRepository.findBeneficiaryById(db, currentBuyerId);
                // The area check compares the buyer's geo hierarchy node with the one assigned to
                // the logged-in user; a missing user or node leaves passAreaCheck false.
                Long beneficiaryGhId = beneficiary == null ? null : beneficiary.getGhId();
                GeoHierarchy beneficiaryGh = beneficiaryGhId == null ? null : GeoHierarchyRepository.findGeoHierarchyById(db, beneficiaryGhId);
                User user = UserRepository.findUserById(db, getApp().getLoginInfo().getMemberId());
                GeoHierarchy allowedGh = user != null ? GeoHierarchyRepository.findGeoHierarchyById(db, user.getGh_id()) : null;

                boolean passAreaCheck = false;
                if (allowedGh != null) {
                    // It passes when the ids are equal or the user's level is negative. Otherwise
                    // the buyer's node must be among the children of the user's node at the
                    // buyer's level: e.g. user node 10 at level 1 and buyer node 42 at level 3
                    // pass only if that lookup returns node 42.
                    if (!Objects.equals(beneficiaryGhId, allowedGh.getId()) && allowedGh.getGeoLevel() >= 0) {
                        // With no buyer node the candidate list is empty and the check fails.
                        List<GeoHierarchy> allowedGhChildren = beneficiaryGh == null ? new ArrayList<GeoHierarchy>() : GeoHierarchyRepository.findChildGeoHierarchiesByParentId(db, allowedGh.getId(), beneficiaryGh.getGeoLevel());
                        for (GeoHierarchy allowedGhChild : allowedGhChildren) {
                            if (Objects.equals(beneficiaryGhId, allowedGhChild.getId())) {
                                passAreaCheck = true;
                                break;
                            }
                        }
                    } else {
                        passAreaCheck = true;
                    }
                }

                // A failed area check shows an info dialog naming where the voucher can be
                // redeemed, or "[UNKNOWN]".
                if (!passAreaCheck) {
                    String beneficiaryCanBeRedeemedAtName = beneficiaryGh == null ? "[UNKNOWN]" : beneficiaryGh.getName();

                    // shown as an info dialog that starts over when closed
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.utility_dialog_title_info)
                            .setMessage(getString(R.string.voucher_sales_voucherscan_this_voucher_can_be_redeemed_at, processedBarcode, beneficiaryCanBeRedeemedAtName))
                            .setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Closing the dialog relaunches the screen, dropping every scanned
                            // voucher and the bound buyer and activity.
                            startOverWithoutWarnings();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    success = false;
                }
            }
            //endregion

            if (success) {
                // The entry keeps the dashed serial for display, the processed barcode for
                // reparsing, and the manual flag for the sale.
                barcodeEntry = new WizardPageVoucherScan.BarcodeEntry(dashedSerial, processedBarcode, manualEntry);
            }

        } catch (UIException e) {
            // Parse failures show their message; the entry stays null and nothing is added.
            Utils.displayErrorMessage(this, e.getMessage());
        }

        if (barcodeEntry != null) {
            // Adding to the adapter fires the observer registered in onCreate, which revalidates
            // too.
            adapter.add(barcodeEntry);
        }
        // Called on every path, so the label and loc are updated even for rejected input.
        validateVoucherScanView();
    }

    // this method should always return a null if there are no errors
    private String validateVoucherScanView() {
        // Side effects: the info label is updated and, in optional location mode, loc may be
        // filled.
        final WizardPageVoucherScan.ScannedVouchersItemAdapter adapter = (WizardPageVoucherScan.ScannedVouchersItemAdapter) viewVoucherScan_scannedVouchers.getAdapter();

        String error = null;
        // An empty list is always an error, whatever the location mode.
        if (adapter.getCount() <= 0) {
            error = getString(R.string.voucher_sales_voucherscan_no_vouchers_scanned);
        }

        // In required mode a missing latitude or longitude is an error once the list is non-empty.
        if (locationHelper.getLocationCaptureMode() == LocationCaptureMode.required) {
            if (error == null
                    &&
                    (loc.getLatitude() == null || loc.getLongitude() == null)) {
                error = getString(R.string.voucher_sales_location_could_not_be_grabbed);
            }
        } else {
            // In optional mode a missing position is filled from the device's last known location
            // when one exists, and the page still passes.
            if (locationHelper.getLocationCaptureMode() == LocationCaptureMode.optional) {
                if (error == null
                        &&
                        (loc.getLatitude() == null || loc.getLongitude() == null)) {
                    // note that this is a weak location but weak location is better than nothing too sometimes
                    // in any case, we are optional.
                    android.location.Location weakLocation = LocationUtil2.getLastKnownLocation(thiz());
                    if (weakLocation != null) {
                        loc.setLatitude(weakLocation.getLatitude());
                        loc.setLongitude(weakLocation.getLongitude());
                        loc.setAltitude(weakLocation.getAltitude());
                        // The accuracy of a position filled this way is set to -1f.
                        loc.setLocationAccuracy(-1f);
                    }
                }
            }
        }

        viewVoucherScan_infoLabel.setText(error);
        // INVISIBLE keeps the label's layout space, so the list does not shift when errors come
        // and go.
        viewVoucherScan_infoLabel.setVisibility(error == null ? View.INVISIBLE : View.VISIBLE);
        return error;
    }

    private void onStartOverClicked() {
        // Confirmation before start over; only the first listener acts.
        DialogHelper.showMessageDialog(this, getString(R.string.utility_dialog_title_are_you_sure),
                getString(R.string.utility_dialog_there_is_unsaved_data),
                new DialogHelper.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOverWithoutWarnings();
                    }
                },
                new DialogHelper.OnDialogButtonClickListener());
    }

    private void startOverWithoutWarnings() {
        // re-launch this activity to start over
        Intent i = new Intent(thiz(), VoucherSalesActivity.class);
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void onShowManualEntryPopup() {
        // Shows a text dialog whose OK button sends the trimmed-or-not text to onVoucherScanned
        // with manualEntry true; OK stays disabled while the text is blank.
        LayoutInflater inflater = this.getLayoutInflater();

        // The local listener class holds the EditText, which is only assigned in onShow, once the
        // dialog has created its views.
        class MyListener implements DialogInterface.OnClickListener {
            EditText editTextSingleLine;

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The text is passed unchanged; the voucher builder and fallback do any cleanup.
                onVoucherScanned(editTextSingleLine.getText().toString(), true);
            }
        }

        final MyListener listener = new MyListener();

        AlertDialog.Builder builder = new AlertDialog.Builder(thiz());
        builder.setTitle(R.string.voucher_sales_voucherscan_dialog_manual_entry_title);
        builder.setMessage(R.string.voucher_sales_voucherscan_dialog_manual_entry_message);
        final View inflate = inflater.inflate(R.layout.dialog_manual_voucher_entry, null);
        builder.setView(inflate);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface unused) {
                // The positive button exists only after the dialog is shown, so it is disabled
                // here rather than on the builder.
                final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setEnabled(false);
                listener.editTextSingleLine = dialog.findViewById(R.id.editTextSingleLine);
                listener.editTextSingleLine.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // isNotBlank keeps OK disabled for text made only of whitespace.
                        okButton.setEnabled(StringUtils.isNotBlank(s));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        });
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // Places the dialog at the top centre, 10 dp down.
        wmlp.gravity = Gravity.TOP | Gravity.CENTER;
        wmlp.x = 0;   //x position
        wmlp.y = (int) ComponentHelper.pxFromDp(this, 10);   //y position

        // Sets the activity's own window to ADJUST_NOTHING as well; this setting stays on the
        // activity window after the dialog closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Asks for the soft keyboard to be visible when the dialog opens without resizing the
        // dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        dialog.show();
    }

    private void onVoucherScanViewSelected() {
        // Hides any previous error; it shows again at the next validation.
        viewVoucherScan_infoLabel.setVisibility(View.INVISIBLE);
        viewVoucherScan_btnManualEntry.setVisibility(allowManualEntry ? View.VISIBLE : View.GONE);
    }

    private void onReviewViewSelected() {
        String reviewDisplayString = createReviewViewDisplayString();
        // API 24 and later use the flagged fromHtml overload with legacy mode; older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            viewReview_reviewData.setText(Html.fromHtml(reviewDisplayString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            viewReview_reviewData.setText(Html.fromHtml(reviewDisplayString));
        }
    }

    /**
     * Builds the review HTML: vendor name, buyer name, location when both coordinates exist, the
     * serial list, and a heading with the total and buyer. Missing user or buyer names show
     * "[UNKNOWN!]".
     */
    private String createReviewViewDisplayString() {
        SQLiteUserDatabaseWrapper db = getApp().getDb();

        WizardPageVoucherScan.ScannedVouchersItemAdapter adapter = (WizardPageVoucherScan.ScannedVouchersItemAdapter) viewVoucherScan_scannedVouchers.getAdapter();

        User user = UserRepository.findUserById(db, getApp().getLoginInfo().getMemberId());
        String userName = "[UNKNOWN!]";

        if (user != null) {
            userName = user.getFullName();
        }

        BeneficiaryCompact4 beneficiary = beneficiaryRepository.findBeneficiaryById(db, currentBuyerId);

        String beneficiaryName = "[UNKNOWN!]";

        if (beneficiary != null) {
            beneficiaryName = beneficiary.getFullName();
        }

        // The unit name in the total comes from the activity's distributed part, read for
        // currentActivityId.
        ActivityDesc activityDesc = ActivityDescRepository.readActivityDescByActivityId(db, currentActivityId, false);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<b>%1$s:</b> %2$s<br>", getString(R.string.voucher_sales_review_vendor), userName));
        sb.append(String.format("<b>%1$s:</b> %2$s<br>", getString(R.string.voucher_sales_review_buyer_name), beneficiaryName));
        if (loc.getLatitude() != null && loc.getLongitude() != null) {
            // Each coordinate is rounded to 2 places half up, e.g. 12.3456 and -1.2349 give
            // "12.35, -1.23".
            String locationString = new BigDecimal(loc.getLatitude()).setScale(2, BigDecimal.ROUND_HALF_UP) + ", " + new BigDecimal(loc.getLongitude()).setScale(2, BigDecimal.ROUND_HALF_UP);
            sb.append(String.format("<b>%1$s:</b> %2$s<br>", getString(R.string.voucher_sales_review_location), locationString));
        }

        BigDecimal totalAmount = BigDecimal.ZERO;
        {
            String displayVoucherSerials = "";

            // Each entry adds a line break and its text to the serial list, while its voucher is
            // reparsed and its stock value summed, e.g. values 10 and 15 give a total of 25.
            for (int i = 0; i < adapter.getCount(); i++) {
                try {
                    displayVoucherSerials += "<br>\n" + adapter.getItem(i);
                    Voucher voucher = voucherBuilder.buildFromBarcode(adapter.getItem(i).getBarcode());
                    VoucherStockCompact4 voucherStock = VoucherStockRepository.findVoucherStockBySerial(db, voucher.getSerial());
                    totalAmount = totalAmount.add(voucherStock.getValue());
                } catch (UIException e) {
                    // A parse failure while rebuilding the summary is rethrown unchecked instead
                    // of being shown.
                    throw new RuntimeException(e);
                }
            }
            sb.append(String.format("<b>%1$s:</b> %2$s<br>", getString(R.string.voucher_sales_review_voucher_serials), displayVoucherSerials));
        }

        // toPlainString keeps the total out of exponent notation.
        String totalAmountWithUnitType = totalAmount.toPlainString() + " " + activityDesc.getDistributedPartUnitType().getUnitType().getDisplayName();

        sb.append(String.format("<h3>%1$s</h3>", getString(R.string.voucher_sales_review_final_message, totalAmountWithUnitType, beneficiaryName)));

        return sb.toString();
    }


    /**
     * Reparses every listed barcode to collect its serial and manual flag and to sum stock values,
     * wraps them in one voucher payment, and saves an approved sale for the bound buyer, activity
     * and location before closing.
     */
    private void onCompleteSales(String pin, String biometricDbId) {
        SQLiteUserDatabaseWrapper db = getApp().getDb();

        WizardPageVoucherScan.ScannedVouchersItemAdapter adapter = (WizardPageVoucherScan.ScannedVouchersItemAdapter) viewVoucherScan_scannedVouchers.getAdapter();

        ActivityDesc activityDesc = ActivityDescRepository.readActivityDescByActivityId(db, currentActivityId, false);
        BigDecimal totalAmount = BigDecimal.ZERO;

        ArrayList<SalesPaymentVoucher.PseudoBarcodeEntry> barcodes = new ArrayList<>();

        // E.g. two vouchers worth 10 and 15 give a payment amount and sale total of 25.
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                WizardPageVoucherScan.BarcodeEntry barcodeEntry = adapter.getItem(i);
                Voucher voucher = voucherBuilder.buildFromBarcode(barcodeEntry.getBarcode());
                boolean redeemerManualEntry = barcodeEntry.isManualEntry();

                VoucherStockCompact4 vs = VoucherStockRepository.findVoucherStockBySerial(db, voucher.getSerial());

                SalesPaymentVoucher.PseudoBarcodeEntry pbe = new SalesPaymentVoucher.PseudoBarcodeEntry();
                pbe.setSerialNo(voucher.getSerial());
                pbe.setManualEntry(redeemerManualEntry);
                barcodes.add(pbe);

                // Values are read again from stock at save time, so the total follows the current
                // stock values.
                totalAmount = totalAmount.add(vs.getValue());
            } catch (UIException e) {
                throw new RuntimeException(e);
            }
        }

        SalesPaymentVoucher spv = new SalesPaymentVoucher();
        spv.setId(UUID.randomUUID().toString());
        spv.setVersion(new Timestamp(System.currentTimeMillis()));
        spv.setAmount(totalAmount);
        spv.setBarcodeEntries(barcodes);
        // The inventory part and activity both come from the activity description of
        // currentActivityId.
        spv.setInventoryPart_id(activityDesc.getDistributedPartUnitType().getInventoryPart_id());
        spv.setSalesPaymentType("SalesPaymentVoucher");
        spv.setActivity_id(activityDesc.getId());


        // The sale's unit type matches the one shown on the review page.
        Sales sales = createInitialSales(getApp(), activityDesc.getDistributedPartUnitType().getUnitType());
        // The shared loc, possibly filled by the optional-mode fallback, becomes the sale's
        // recorded location.
        sales.getTraceData().setLocation(loc);
        sales.getSalesPayments().add(spv);
        sales.setBuyer_id(currentBuyerId);
        sales.setTotalAmount(totalAmount);
        // The sale is stored as Approved at once instead of the Planned status set by
        // createInitialSales.
        sales.setSalesStatus(SalesStatus.Approved); // auto approve

        // Records which PIN and which biometric id authenticated the buyer; either may be null.
        sales.setWhichPin(pin);
        sales.setWhichBiometric(biometricDbId);

        SalesRepository.saveSales(db, sales);

        // Closing the activity ends the flow once the sale is saved.
        finish();
    }

    private void onFingerprintScanScreenDisplayed() {

        SQLiteUserDatabaseWrapper db = getApp().getDb();

        // Templates are gathered for currentBuyerId, who must already be bound by a scanned
        // voucher.
        final ArrayList<BiometricInfoCompact2> biometricInfos = new ArrayList<>();

        BiometricInfoCompact2[] registeredBiometrics = BiometricInfoRepository.findBiometricInfos(db, currentBuyerId);

        // Local biometric records are used when present or when deleted data exists for the buyer;
        // otherwise cached registrations are copied into in-memory records.
        if ((registeredBiometrics == null || registeredBiometrics.length == 0) && !BiometricInfoRepository.hasAnyDeletedData(db, currentBuyerId)) {
            // without local or deleted biometric data, fall back to the cached shared registrations
            List<BiometricRegistrationCompact> cachedBiometrics = BiometricRegistrationRepository.
                    findByMemberId(db, currentBuyerId);

            if (cachedBiometrics != null && cachedBiometrics.size() > 0) {
                // Each cached registration becomes a BiometricInfoCompact2 with the same bio id,
                // member id, template and biometric type.
                for (BiometricRegistrationCompact cachedTemplate : cachedBiometrics) {
                    BiometricInfoCompact2 inMemBio = new BiometricInfoCompact2();
                    inMemBio.setBioId(cachedTemplate.getBioId());
                    inMemBio.setMemberId(cachedTemplate.getMemberId());
                    inMemBio.setTemplate(cachedTemplate.getTemplate());
                    inMemBio.setBiometricType(cachedTemplate.getBiometricType());
                    biometricInfos.add(inMemBio);
                }
            }
        } else {
            // we have biometric data for this user on this device
            biometricInfos.addAll(Arrays.asList(registeredBiometrics));
        }

        // A null full name is replaced with the not available text.
        String beneficiaryName = beneficiaryRepository.findBeneficiaryById(db, currentBuyerId).getFullName();
        if (beneficiaryName == null) {
            beneficiaryName = getString(R.string.name_not_available);
        }

        // With no templates the validator is not started and an error names the buyer.
        if (biometricInfos.size() == 0) {
            Utils.displayErrorMessage(this, getString(R.string.member_does_not_have_any_registered_fingerprints, beneficiaryName));
            return;
        }

        launchFingerprintValidator(beneficiaryName, biometricInfos);

    }

    /**
     * Starts the fingerprint validator with the templates and the buyer name as both
     * additionalData and memberFullName; request code 1201 routes the result back to
     * onActivityResult.
     */
    private void launchFingerprintValidator(String beneficiaryName, ArrayList<BiometricInfoCompact2> biometricInfos) {
        Intent intent = new Intent(this, SecugenFingerprintActivity.class);
        intent.putExtra("bioTemplates", biometricInfos);
        intent.putExtra("additionalData", beneficiaryName);
        intent.putExtra("memberFullName", beneficiaryName);
        this.startActivityForResult(intent, 1201);
    }


    /**
     * An empty text gives the generic failure message; any other text is inserted into the message
     * that shows member info.
     */
    private void onFingerprintMatchFailed(String biometricInfo_memberId){
        if (StringUtils.isEmpty(biometricInfo_memberId)) {
            Utils.displayErrorMessage(this, getString(R.string.fingerprint_verification_failed));
        } else {
            Utils.displayErrorMessage(this, getString(R.string.biometrics_verification_failed_with_member_info, biometricInfo_memberId));
        }
    }

    /**
     * Serves the fixed page views in order: scan, then authentication when checkAuthentication is
     * true, then review.
     */
    private class MyPagerAdapter extends PagerAdapter {

        public MyPagerAdapter() {
        }

        @Override
        public int getCount() {
            // The count is read from checkAuthentication, which onCreate sets before this adapter
            // is built; ViewPager expects notifyDataSetChanged if the count ever changes.
            return checkAuthentication ? 3 : 2;
        }

        public View getItemAt(int position) {
            switch (position) {
                case 0:
                    return viewVoucherScan;
                case 1:
                    // Position 1 is authentication when it is enabled and review otherwise;
                    // position 2 exists only in the three-page layout.
                    if (checkAuthentication) {
                        return viewUserAuthentication;
                    }
                    return viewReview;
                case 2:
                    return viewReview;
                default:
                    // Positions outside the layout return null.
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getItemAt(position);
            // The same view instance is added each time the pager instantiates the page;
            // destroyItem removes it, so it has no parent when added again.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is its own view, so identity is enough.
            return arg0 == arg1;
        }
    }

}
