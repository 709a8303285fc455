/*
 * Runs a card-based distribution sale as one activity that swaps page fragments in a single
 * content frame and picks the next page from the state codes of events it receives on the
 * EventBus. Many transitions read the selected activity in the shared data holder: a CTS-enabled
 * activity leads to the barcode page, and any other leads to quantity selection. A PIN page is
 * inserted before the checkout card read when the setting loaded at creation asks for it. NFC
 * reads from the base receiver go only to whichever card-reading page is showing. The data holder,
 * current page and location survive recreation through the saved bundle.
 */
package com.cyraria.oneapp.activity.sales;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.activity.interfaces.IHandlerProvider;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.AccessRightEvent;
import com.cyraria.oneapp.activity.models.events.CheckoutEvent;
import com.cyraria.oneapp.activity.models.events.CommodityAmountSelectionEvent;
import com.cyraria.oneapp.activity.models.events.EDistributionHistoryEvent;
import com.cyraria.oneapp.activity.models.events.EVoucherItemListEvent;
import com.cyraria.oneapp.activity.models.events.PincodeResultEvent;
import com.cyraria.oneapp.activity.models.events.QRReadEvent;
import com.cyraria.oneapp.activity.models.events.ReadNFCForActivityListEvent;
import com.cyraria.oneapp.activity.models.events.ReadNFCForPostCheckoutEvent;
import com.cyraria.oneapp.activity.sales.fragments.NFCReadForActivityListFragment;
import com.cyraria.oneapp.activity.sales.fragments.NFCReadForPostCheckoutFragment;
import com.cyraria.oneapp.activity.sales.fragments.PostCheckoutFragment;
import com.cyraria.oneapp.activity.sales.fragments.SalesPinCodeFragment;
import com.cyraria.oneapp.activity.sales.fragments.edistribution.EDistributionBarcodeReadFragment;
import com.cyraria.oneapp.activity.sales.fragments.edistribution.EDistributionHistoryFragment;
import com.cyraria.oneapp.activity.sales.fragments.edistribution.EDistributionHistoryLineDetailFragment;
import com.cyraria.oneapp.activity.sales.fragments.edistribution.EDistributionItemListFragment;
import com.cyraria.oneapp.activity.sales.fragments.edistribution.EDistributionQuantitySelectionFragment;
import com.cyraria.oneapp.activity.sales.interfaces.ILocationDataProvider;
import com.cyraria.oneapp.activity.sales.interfaces.ISalesDataProvider;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.events.SoundEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.ErrorCodes;
import com.cyraria.oneapp.util.NoActivityAvailableException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDistributionActivity extends NFCReceiverActivity implements ISalesDataProvider, ILocationDataProvider, IHandlerProvider {

    /**
     * Used only for the warning logged in onNFCOperationException.
     */
    private static Logger logger = LoggerFactory.getLogger(EDistributionActivity.class);

    private LinearLayout bottomPanel;
    private FrameLayout topContainer;
    private ImageButton exitButton;
    private ImageView btnGPSFix;
    private LocationHelper locationHelper;

    /**
     * Set only from the runOnCommit callback in navigateTo, so it names the page actually placed
     * in the frame rather than one still pending; it is saved and restored so the same page can be
     * rebuilt.
     */
    private FragmentType currentPage;
    /**
     * Sales state shared with the pages through getSalesDataHolder; resetSalesData and
     * onRestoreInstanceState replace it as a whole instead of changing it.
     */
    private EDistributionDataHolder mEDistributionDataHolder;

    /**
     * Both players exist only between onStart and onStop, where they are created and then released
     * and set to null; onSoundEvent plays them for states 2 and 1.
     */
    MediaPlayer mpSuccess;
    MediaPlayer mpFail;
    /**
     * When true, checkout passes through SALES_PIN_CODE_PAGE before the checkout card read, and
     * the same flag is handed to NFCReadForActivityListFragment.
     */
    boolean checkAuthentication;

    /**
     * Passed to LocationHelper at creation and handed out by getLocationData.
     * onRestoreInstanceState replaces this reference with the saved copy and rebuilds the helper
     * with it, so both keep pointing at the same object.
     */
    private Location loc = new Location();

    /**
     * The Handler is built in onCreate without a Looper argument, so it binds to the main thread's
     * looper; sendToHandler posts runnables to it.
     */
    Handler handler; FragmentManager fragmentManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_e_voucher_item_distribution);
        fragmentManager = getSupportFragmentManager();
        handler=new Handler();
        btnGPSFix = (ImageView) findViewById(R.id.btnGPSFix);

        bottomPanel = (LinearLayout) findViewById(R.id.bottomPanel);
        topContainer = (FrameLayout) findViewById(R.id.topContainer);
        exitButton = (ImageButton) findViewById(R.id.exitButton);

        // The helper is attached in onResume and detached in onPause, so location capture runs
        // only while the activity is in the foreground.
        locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.sales, btnGPSFix, loc);

        // Load auth pin code setting
        checkAuthentication = FusedClientSettingRepository.checkAuthenticationForEVoucherSales(getApp().getAppDb(), getApp().getLoginInfo().getMemberId());

        // History is the starting page and is not pushed to the back stack. On recreation,
        // onRestoreInstanceState runs after this and replaces it with the saved page.
        navigateToPage(FragmentType.E_DISTRIBUTION_HISTORY_PAGE, false);


        setListeners();
        // Only a fresh start gets a new holder; a recreated activity gets its holder back in
        // onRestoreInstanceState, which runs after onCreate returns.
        if(savedInstanceState == null){
            resetSalesData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationHelper.attach();
    }

    @Override
    protected void onPause() {
        locationHelper.detach();
        super.onPause();
    }

    @Override
    public void resetSalesData() {
        mEDistributionDataHolder = new EDistributionDataHolder(getApp());
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read in onRestoreInstanceState; putSerializable requires
        // the holder, page enum and Location to be Serializable.
        bundle.putSerializable("activityParams", mEDistributionDataHolder);
        bundle.putSerializable("currentPage", currentPage);
        bundle.putSerializable("location", loc);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Any exception during restore is swallowed, and the screen keeps what onCreate set up, so
        // a failed cast leaves the history page showing.
        try {
            mEDistributionDataHolder = (EDistributionDataHolder) bundle.getSerializable("activityParams");
            currentPage=  (FragmentType) bundle.getSerializable("currentPage");
            loc=  (Location) bundle.getSerializable("location");
            locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.sales, btnGPSFix, loc);
            // A bundle without a saved page falls back to the card read that starts a new sale.
            if(currentPage == null)
                currentPage = FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE;
            navigateToPage(currentPage, false);
        }
        catch (Exception ex){
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tag handling is blocked on every start. In this class allowNFCTag is called only when an
        // NFC error dialog is dismissed.
        blockNFCTag();
        // Paired with unregister in onStop, so the @Subscribe handlers below receive events only
        // while the activity is started.
        EventBus.getDefault().register(this);
        try {

            // Players are created only if missing; a failure is ignored and leaves them null,
            // which onSoundEvent tolerates through its catch.
            if (mpFail == null) mpFail = MediaPlayer.create(this, R.raw.negativebeep);
            if (mpSuccess == null) mpSuccess = MediaPlayer.create(this, R.raw.ok);
        }catch(Exception  ex){
        }
    }

    @Override
    public void onStop() {
        try{
            if(mpFail != null) {
                mpFail.release();
                mpFail = null;
            }
            if(mpSuccess != null) {
                mpSuccess.release();
                mpSuccess = null;
            }
        }catch (Exception exx){}

        // The players are released before unregistering, and a sound event handled in between
        // reaches a null player and is caught.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean isNFCOptional() {
        // Marks NFC as required for this activity.
        return false;
    }

    /**
     * Shows or hides the top container and the bottom panel together; GONE also removes their
     * space from the layout.
     */
    public void setVisibilityOfTopAndBottomFrames(boolean visible) {
        if (visible) {
            topContainer.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            topContainer.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        // On the start, result and detail pages, exit closes at once; on quantity selection and
        // every other page it first asks for confirmation because data would be lost.
        exitButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // The decision uses the fragment actually in the content frame, not currentPage,
                // which can lag behind a pending transaction.
                Fragment page = fragmentManager.findFragmentById(R.id.contentFrame);
                if (page != null && page instanceof IPage) {
                    FragmentType pt = ((IPage) page).getType();
                    switch (pt) {
                        case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                        case E_DISTRIBUTION_HISTORY_PAGE:
                        case SALES_POST_CHECKOUT_PAGE:
                        case E_DISTRIBUTION_HISTORY_LINE_DETAIL_PAGE:
                            finish();
                            break;
                        case SALES_AMOUNT_SELECTION_PAGE:
                        default:
                            DialogHelper.showMessageDialog(EDistributionActivity.this, getString(R.string.utility_dialog_title_are_you_sure), getString(R.string.utility_dialog_there_is_unsaved_data), new DialogHelper.OnDialogButtonClickListener() {
                                @Override
                                public void onClick(View dialogView) {
                                    // Skips finishing again if the activity is already finishing
                                    // or destroyed by the time the dialog button is pressed.
                                    if (!isFinishing() && !isDestroyed()) {
                                        finish();
                                    }
                                }
                            }, new DialogHelper.OnDialogButtonClickListener());
                    }

                } else {
                    // A missing fragment, or one that is not an IPage, simply closes the activity.
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Fragment page = fragmentManager.findFragmentById(R.id.contentFrame);
        if (page != null && page instanceof IPage) {
            FragmentType pt = ((IPage) page).getType();
            List<ActivityDesc> act;
            switch (pt) {
                case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                case SALES_POST_CHECKOUT_PAGE:
                case E_DISTRIBUTION_HISTORY_LINE_DETAIL_PAGE:
                    navigateToPage(FragmentType.E_DISTRIBUTION_HISTORY_PAGE, true);
                    break;
                case SALES_AMOUNT_SELECTION_PAGE:
                    try {
                        // With exactly one eligible activity the item list was skipped on the way
                        // in, so back returns to history; for example, a list of 3 goes back to
                        // the item list instead.
                        act= getSalesDataHolder().filterActivityDescByProgramTypeWithPositiveBalance(getApp(), ProgramType.SmartCardDistribution);
                        if(act.size()==1){
                            navigateToPage(FragmentType.E_DISTRIBUTION_HISTORY_PAGE, true);
                        }else{
                            navigateToPage(FragmentType.EVOUCHER_ITEM_LIST_PAGE, true);
                        }
                    }catch (NoActivityAvailableException na){
                        // A missing activity list leaves no valid page to return to, so the dialog
                        // closes the activity when dismissed.
                        DialogHelper.showFailDialog(EDistributionActivity.this,getString(R.string.info_unexpected_error_occured),"["+ErrorCodes.ERROR_87000+"]"+getString(R.string.please_restart_operation),new DialogHelper.OnDialogDissmissListener() {
                            @Override
                            public void onDismiss() {
                                finish();
                            }
                        });

                    }

                    break;
                case E_DISTRIBUTION_HISTORY_PAGE:
                    finish();
                    break;
                case EVOUCHER_ITEM_LIST_PAGE:
                    navigateToPage(FragmentType.E_DISTRIBUTION_HISTORY_PAGE, true);
                    break;
                case EVOUCHER_ITEM_BARCODE_READ_PAGE:
                    //Eğer bir tane aktivite varsa ilgili page atlansın
                    try {
                        // The same single-activity rule applies here, but the one-activity case
                        // returns to the card read page, which led straight to the barcode page.
                        act= getSalesDataHolder().filterActivityDescByProgramTypeWithPositiveBalance(getApp(), ProgramType.SmartCardDistribution);
                        if(act.size()==1){
                            navigateToPage(FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE, true);
                        }else{
                            navigateToPage(FragmentType.EVOUCHER_ITEM_LIST_PAGE, true);
                        }
                    }catch (NoActivityAvailableException naa){
                        DialogHelper.showFailDialog(EDistributionActivity.this,getString(R.string.info_unexpected_error_occured),"["+ErrorCodes.ERROR_87001+"]"+getString(R.string.please_restart_operation),new DialogHelper.OnDialogDissmissListener() {
                            @Override
                            public void onDismiss() {
                                finish();
                            }
                        });

                    }

                    break;
                case READ_NFC_FOR_CHECKOUT_PAGE:
                    // Back from the checkout card read returns to the PIN page when authentication
                    // is on; otherwise it returns to the barcode or quantity page, matching the
                    // forward path.
                    if(checkAuthentication){
                        navigateToPage(FragmentType.SALES_PIN_CODE_PAGE, true);
                    } else {
                        // Assumes selectedActivity was already set in the holder when the sale
                        // reached this page.
                        ActivityDesc mActivity = getSalesDataHolder().selectedActivity;
                        if(mActivity.isCtsEnabled()) navigateToPage(FragmentType.EVOUCHER_ITEM_BARCODE_READ_PAGE, false);
                        else navigateToPage(FragmentType.SALES_AMOUNT_SELECTION_PAGE, false);
                    }
                    break;
                case SALES_PIN_CODE_PAGE:
                    ActivityDesc mActivity = getSalesDataHolder().selectedActivity;
                    if(mActivity.isCtsEnabled()) navigateToPage(FragmentType.EVOUCHER_ITEM_BARCODE_READ_PAGE, false);
                    else navigateToPage(FragmentType.SALES_AMOUNT_SELECTION_PAGE, false);
                    break;
                default:
            }
        }

    }

    @Override
    public void onCardRead(final NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException, BiometricDataException {
        // The page is taken from the content frame, so a card read arriving between pages goes to
        // whatever fragment is currently attached.
        Fragment page = fragmentManager.findFragmentById(R.id.contentFrame);
        if (page != null && page instanceof IPage) {
            FragmentType pt = ((IPage) page).getType();
            switch (pt) {
                case READ_NFC_FOR_ACTIVITY_LIST_PAGE :
                case READ_NFC_FOR_CHECKOUT_PAGE :
                    ((IPage) page).onCardRead(cardReader);
                default:
            }
        }
    }

    @Override
    public void onNFCOperationException(Exception e) {
        // State 1 plays the failure beep through onSoundEvent.
        EventBus.getDefault().post(new SoundEvent(1));
        // A card-connection exception gets a fixed 'card moved' message; any other exception shows
        // its class name and message and is also logged. In both cases tag handling stays blocked
        // until the dialog is dismissed.
        if (e instanceof DesfireCardConnectionException){
            blockNFCTag();
            DialogHelper.showMessageDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.nfc_card_moved_while_reading), null, new DialogHelper.OnDialogDissmissListener() {
                @Override
                public void onDismiss() {
                    allowNFCTag();
                }
            });
        }else {
            blockNFCTag();
            DialogHelper.showMessageDialog(this, getString(R.string.dialog_title_generic_error), e.getClass().getSimpleName()+":"+e.getMessage(), true, new DialogHelper.OnDialogDissmissListener() {
                @Override
                public void onDismiss() {
                    allowNFCTag();
                }
            });
            logger.warn(e.getMessage());
        }
    }

    /**
     * The public entry used by the event handlers and pages; it delegates to navigateTo.
     */
    public void navigateToPage(FragmentType page, boolean pushToBackStack) {
        navigateTo(page, pushToBackStack);
    }

    private void navigateTo(final FragmentType page, boolean pushToBackStack) {
        // Each call creates a new fragment instance and replaces the content frame, so a page
        // never reuses a previous instance's state.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        BasePageFragment fragment;

        switch (page) {
            case EVOUCHER_ITEM_BARCODE_READ_PAGE:
                fragment = new EDistributionBarcodeReadFragment();
                break;
            case EVOUCHER_ITEM_LIST_PAGE:
                fragment = new EDistributionItemListFragment();
                break;
            case SALES_AMOUNT_SELECTION_PAGE:
                fragment = new EDistributionQuantitySelectionFragment();
                break;
            case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                // The card-read page gets the authentication flag as an argument through its
                // factory.
                fragment = NFCReadForActivityListFragment.newInstance(checkAuthentication);
                break;
            case READ_NFC_FOR_CHECKOUT_PAGE:
                fragment = new NFCReadForPostCheckoutFragment();
                break;
            case SALES_POST_CHECKOUT_PAGE:
                fragment = new PostCheckoutFragment();
                break;
            case E_DISTRIBUTION_HISTORY_PAGE:
                fragment = new EDistributionHistoryFragment();
                break;
            case SALES_PIN_CODE_PAGE:
                // The PIN page is built from parameters kept in the data holder, so they must be
                // set before this page is requested.
                fragment = SalesPinCodeFragment.getInstance(mEDistributionDataHolder.pinCodePageParameters, true);
                break;
            case E_DISTRIBUTION_HISTORY_LINE_DETAIL_PAGE:
                fragment = new EDistributionHistoryLineDetailFragment();
                break;
            default:
                // An unlisted page type leaves both the screen and currentPage unchanged.
                fragment = null;
        }

        if (fragment != null) {
            ft.replace(R.id.contentFrame, fragment);
            // commit is asynchronous; runOnCommit delays updating currentPage until the
            // replacement has actually been applied.
            ft.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    currentPage = page;
                }
            });
            ft.commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPincodeEvent(PincodeResultEvent event) {
        if (event.state == 1) {
            navigateToPage(FragmentType.READ_NFC_FOR_CHECKOUT_PAGE, false);
        }else if(event.state == 3){
            ActivityDesc mActivity = getSalesDataHolder().selectedActivity;
            if(mActivity.isCtsEnabled()) navigateToPage(FragmentType.EVOUCHER_ITEM_BARCODE_READ_PAGE, false);
            else navigateToPage(FragmentType.SALES_AMOUNT_SELECTION_PAGE, false);
        }else if (event.state == 4) {
            DialogHelper.showMessageDialog(this, getString(R.string.dialog_title_generic_error), "[93000] Page parameters are missing! Please contact RedRose team!", null, new DialogHelper.OnDialogDissmissListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommodityAmountSelectionEvent(CommodityAmountSelectionEvent event) {
        if (event.state == 1) {
            if(checkAuthentication){
                navigateToPage(FragmentType.SALES_PIN_CODE_PAGE, false);
            }  else {
                navigateToPage(FragmentType.READ_NFC_FOR_CHECKOUT_PAGE, false);
            }
        }else if(event.state == 2){
            navigateToPage(FragmentType.EVOUCHER_ITEM_LIST_PAGE, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvoucherItemEvent(EVoucherItemListEvent event) {
        if (event.state == 2) {
            ActivityDesc mActivity = getSalesDataHolder().selectedActivity;
            if(mActivity.isCtsEnabled())  navigateToPage(FragmentType.EVOUCHER_ITEM_BARCODE_READ_PAGE, false);
            else navigateToPage(FragmentType.SALES_AMOUNT_SELECTION_PAGE, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckoutEvent(CheckoutEvent event) {
        if (event.state == 2) {
            navigateToPage(FragmentType.E_DISTRIBUTION_HISTORY_PAGE, false);
        }
        else if (event.state == 4) {
            navigateToPage(FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE, false);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadNFCForActivityListEvent(ReadNFCForActivityListEvent event) {
        if (event.state == 1) {
            try {
                List<ActivityDesc> act= getSalesDataHolder().filterActivityDescByProgramTypeWithPositiveBalance(getApp(), ProgramType.SmartCardDistribution);
                if(act.size() > 1){
                    navigateToPage(FragmentType.EVOUCHER_ITEM_LIST_PAGE, false);
                }else if(act.size() == 1){
                    getSalesDataHolder().selectedActivity = act.get(0);
                    if(getSalesDataHolder().selectedActivity.isCtsEnabled()){
                        navigateToPage(FragmentType.EVOUCHER_ITEM_BARCODE_READ_PAGE, false);
                    } else {
                        navigateToPage(FragmentType.SALES_AMOUNT_SELECTION_PAGE, false);
                    }
                }

            }catch (NoActivityAvailableException naae){
                    // The dialog text adds the exception message to the authorization notice, and
                    // dismissing it closes the activity.
                    String errDetails =  getString(R.string.vendor_or_beneficiary_is_not_authorized_to_do_transaction) + "\n" + getString(R.string.error_details, naae.getMessage());
                    DialogHelper.showFailDialog(EDistributionActivity.this,getString(R.string.dialog_title_generic_error)+ " ["+ErrorCodes.ERROR_87002+"]",errDetails,new
                            DialogHelper.OnDialogDissmissListener() {
                                @Override
                                public void onDismiss() {
                                    finish();
                                }
                            });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadNFCForEDistributionCheckoutEvent(ReadNFCForPostCheckoutEvent event) {
        if (event.state == 1) {
            navigateToPage(FragmentType.SALES_POST_CHECKOUT_PAGE, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQRReadEvent(final QRReadEvent event) {
        if (event.state == QRReadEvent.EVOUCHER_QR_COMPLETE ) {
            if (checkAuthentication) {
                navigateToPage(FragmentType.SALES_PIN_CODE_PAGE, false);
            } else {
                navigateToPage(FragmentType.READ_NFC_FOR_CHECKOUT_PAGE, false);
            }
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccessRightEvent(final AccessRightEvent event) {
        // State 1001 shows the access-right message, and dismissing it closes the activity.
        if (event.state == 1001 ) {
            DialogHelper.showMessageDialog(this, getString(R.string.utility_dialog_title_generic_error),getString(R.string.voucher_sales_beneficiary_data_access_right_required) , null, new DialogHelper.OnDialogDissmissListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEdistributionHistoryEvent(EDistributionHistoryEvent event) {
        if (event.state == 1) {
            navigateToPage(FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE, false);
        }
        else if (event.state == 20) {
            navigateToPage(FragmentType.E_DISTRIBUTION_HISTORY_LINE_DETAIL_PAGE, false);
        }
        else if (event.state == 40) {
            navigateToPage(FragmentType.E_DISTRIBUTION_HISTORY_PAGE, false);
        }
    }

    @Override
    public EDistributionDataHolder getSalesDataHolder() {
        return mEDistributionDataHolder;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSoundEvent(final SoundEvent event) {
        try{
            if(event.state == 1){
                mpFail.start();
            }else if(event.state == 2){
                mpSuccess.start();
            }
        }catch (Exception e) {

        }
    }

    @Override
    public void sendToHandler(final Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    @Override
    public Location getLocationData() {
        return this.loc;
    }
}
