/*
 * Reads a card over NFC, shows its activity list and can run a sale (basket, optional PIN entry, a
 * second card read, post-checkout) inside one content frame. Pages are switched by navigateToPage,
 * which replaces the fragment in contentFrame and records currentPage only once the transaction
 * commits. EventBus events carry a state code, and the subscribers here map each handled code to
 * the next page. They are only received between onResume and onPause, so events posted while
 * paused are not handled here. The sales data holder, current page and location are written into
 * instance state and read back on restore, which rebuilds the page from its saved type.
 */
package com.cyraria.oneapp.activity.card;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.card.fragments.CardStatusActivityListFragment;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.activity.interfaces.IHandlerProvider;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.ActivityListEvent;
import com.cyraria.oneapp.activity.models.events.BasketEvent;
import com.cyraria.oneapp.activity.models.events.CheckoutEvent;
import com.cyraria.oneapp.activity.models.events.PincodeResultEvent;
import com.cyraria.oneapp.activity.models.events.ReadNFCForActivityListEvent;
import com.cyraria.oneapp.activity.models.events.ReadNFCForPostCheckoutEvent;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.activity.sales.fragments.BasketFragment;
import com.cyraria.oneapp.activity.sales.fragments.NFCReadForActivityListFragment;
import com.cyraria.oneapp.activity.sales.fragments.NFCReadForPostCheckoutFragment;
import com.cyraria.oneapp.activity.sales.fragments.PostCheckoutFragment;
import com.cyraria.oneapp.activity.sales.fragments.SalesPinCodeFragment;
import com.cyraria.oneapp.activity.sales.interfaces.ILocationDataProvider;
import com.cyraria.oneapp.activity.sales.interfaces.ISalesDataProvider;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardStatusActivity extends NFCReceiverActivity implements ISalesDataProvider, ILocationDataProvider,
        IHandlerProvider {
    private static final int ACTION_CODE_CARD_STATUS_ACTIVITY_LIST = 4500;
    private static final int ACTION_CODE_POST_CHECKOUT_NFC_READ = 4600;

    private static Logger logger = LoggerFactory.getLogger(CardStatusActivity.class);

    private Button backButton;
    private ImageView btnGPSFix, btn_redrose;
    private FrameLayout contentFrame;
    private FragmentType currentPage;
    private LinearLayout bottomPanel;
    /**
     * Location shared by reference with the LocationHelper built from it. On restore both the
     * object and the helper are replaced, so getLocationData and the helper keep pointing at the
     * same instance.
     */
    private Location loc = new Location();
    private LocationHelper locationHelper;
    private RelativeLayout topContainer;
    private Handler handler = new Handler();

    /**
     * Read once in onCreate. When true, checkout from the basket goes through the PIN page before
     * the second card read; when false it skips straight to the read.
     */
    boolean checkAuthentication;
    FragmentManager fragmentManager;
    SalesDataHolder mSalesDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetSalesData();
        setContentView(R.layout.activity_card_status);
        fragmentManager = getSupportFragmentManager();

        btn_redrose = findViewById(R.id.btn_redrose);
        btnGPSFix = findViewById(R.id.btnGPSFix);
        bottomPanel = findViewById(R.id.bottomPanel);
        topContainer = findViewById(R.id.topContainer);
        backButton = findViewById(R.id.backButton);

        mSalesDataHolder = new SalesDataHolder(getApp());
        locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.sales, btnGPSFix, loc);

        // The setting is looked up for the logged-in member, so a change to it takes effect only
        // when the activity is next created.
        checkAuthentication = FusedClientSettingRepository.checkAuthenticationForEVoucherSales(getApp().getAppDb(), getApp().getLoginInfo().getMemberId());

        // The flow starts on the card-read page without a back-stack entry, so back from here
        // falls to onBackPressed and finishes the activity.
        navigateToPage(FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE, false, ACTION_CODE_CARD_STATUS_ACTIVITY_LIST);
        seListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        blockNFCTag();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void seListeners() {
        backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            // The decision uses the fragment actually shown in contentFrame, not currentPage. The
            // two start pages and the post-checkout page close at once. Any other IPage page
            // (basket, PIN, checkout read) asks for confirmation first. A fragment that is not an
            // IPage also closes at once.
            @Override
            public void internalOnClick(View view) {
                Fragment fragment = fragmentManager.findFragmentById(R.id.contentFrame);
                if (fragment != null && fragment instanceof IPage) {
                    FragmentType type = ((IPage) fragment).getType();
                    switch (type) {
                        case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                            finish();
                            break;
                        case CARD_STATUS_ACTIVITY_LIST_PAGE:
                            finish();
                            break;
                        case SALES_POST_CHECKOUT_PAGE:
                            finish();
                            break;
                        default:
                            // Pages in the middle of a sale ask before leaving
                            DialogHelper.showMessageDialog(CardStatusActivity.this, getString(R.string.utility_dialog_title_are_you_sure),
                                    getString(R.string.utility_dialog_there_is_unsaved_data),
                                    new DialogHelper.OnDialogButtonClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The dialog button can fire after the activity has
                                            // already started closing, so finish is only called
                                            // while it is still live.
                                            if (!CardStatusActivity.this.isFinishing()
                                                    && !CardStatusActivity.this.isDestroyed()) {
                                                finish();
                                            }
                                        }
                                    }, new DialogHelper.OnDialogButtonClickListener());
                            break;
                    }
                } else {
                    finish();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        locationHelper.attach();
        // Registration is paired with unregister in onPause. Events sent outside the resumed
        // window are not delivered to the subscribers below.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        locationHelper.detach();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreInstanceState. All three objects are
        // stored as Serializable.
        outState.putSerializable("activityParams", mSalesDataHolder);
        outState.putSerializable("currentPage", currentPage);
        outState.putSerializable("location", loc);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Any exception while restoring is caught and ignored. In that case the fields built in
        // onCreate stay in use, or are only partly replaced if the failure comes part way through.
        try {
            mSalesDataHolder = (SalesDataHolder) savedInstanceState.getSerializable("activityParams");
            currentPage = (FragmentType) savedInstanceState.getSerializable("currentPage");
            loc = (Location) savedInstanceState.getSerializable("location");
            // Runs before onResume, so the helper built in onCreate was never attached; the new one
            // writes into the restored location.
            locationHelper = new LocationHelper(getApp(), thiz(), LocationHelper.LocationCaptureContext.sales, btnGPSFix, loc);

            // A missing page falls back to the card-read start page.
            if (currentPage == null)
                currentPage = FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE;

            // A fresh fragment is created for the saved type, so per-page state lives only in the
            // restored sales data holder.
            navigateToPage(currentPage, false);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCardRead(NFCCardReader2 card) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException, BiometricDataException {
        // Card taps reach the current page only when it is one of the two reading pages. On every
        // other page, or when no IPage is shown, the read is ignored.
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentFrame);
        if (fragment == null || !(fragment instanceof IPage)) return;
        IPage page = (IPage) fragment;
        FragmentType type = page.getType();
        switch (type) {
            case READ_NFC_FOR_CHECKOUT_PAGE:
            case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                page.onCardRead(card);
                break;
            default:
        }
    }

    @Override
    public void onNFCOperationException(Exception ex) {
        // Both branches block further tag reads while the error dialog is up and allow them again
        // on dismiss. A connection exception shows a fixed "card moved" message. Any other
        // exception shows its own message and is logged.
        if (ex instanceof DesfireCardConnectionException) {
            blockNFCTag();
            DialogHelper.showFailDialog(this,
                    getString(R.string.dialog_title_generic_error),
                    getString(R.string.nfc_card_moved_while_reading),
                    true,
                    new DialogHelper.OnDialogDissmissListener() {
                        @Override
                        public void onDismiss() {
                            allowNFCTag();
                        }
                    });
        } else {
            blockNFCTag();
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), ex.getMessage(),
                    true, new DialogHelper.OnDialogDissmissListener() {
                        @Override
                        public void onDismiss() {
                            allowNFCTag();
                        }
                    });
            logger.warn(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the sale flow backwards. For example, on the PIN page it returns to the
        // basket with a back-stack entry, and from the basket it returns to the activity list. The
        // start pages finish. Post-checkout goes to the activity list, and any unlisted type does
        // nothing.
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentFrame);
        if (fragment == null || !(fragment instanceof IPage)) return;

        FragmentType type = ((IPage) fragment).getType();
        switch (type) {
            case SALES_POST_CHECKOUT_PAGE:
                navigateToPage(FragmentType.CARD_STATUS_ACTIVITY_LIST_PAGE, false);
                break;
            case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                finish();
                break;
            case CARD_STATUS_ACTIVITY_LIST_PAGE:
                finish();
                break;
            case READ_NFC_FOR_CHECKOUT_PAGE:
                navigateToPage(FragmentType.SALES_BASKET_PAGE, true);
                break;
            case SALES_BASKET_PAGE:
                navigateToPage(FragmentType.CARD_STATUS_ACTIVITY_LIST_PAGE, true);
                break;
            case SALES_PIN_CODE_PAGE:
                navigateToPage(FragmentType.SALES_BASKET_PAGE, true);
                break;
            default:
        }
    }

    public void navigateToPage(final FragmentType page, boolean addToBackStack) {
        navigateToPage(page, addToBackStack, 0);
    }
    /**
     * Each call builds a new fragment for the requested type. A type not covered by the switch
     * leaves fragment null, so nothing is committed and currentPage keeps its old value.
     * currentPage is set in runOnCommit rather than right away, so it only names a page whose
     * fragment was actually placed in contentFrame.
     */
    public void navigateToPage(final FragmentType page, boolean addToBackStack, int actionCode) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        BasePageFragment fragment = null;
        switch (page) {
            case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                fragment = NFCReadForActivityListFragment.newInstance(true);
                break;
            case CARD_STATUS_ACTIVITY_LIST_PAGE:
                fragment = new CardStatusActivityListFragment();
                break;
            case SALES_POST_CHECKOUT_PAGE:
                fragment = new PostCheckoutFragment();
                break;
            case READ_NFC_FOR_CHECKOUT_PAGE:
                fragment = new NFCReadForPostCheckoutFragment();
                break;
            case SALES_BASKET_PAGE:
                fragment = new BasketFragment();
                break;
            case SALES_PIN_CODE_PAGE:
                // The PIN page takes its parameters from the current sales data holder, so those
                // must be filled in before this page is requested.
                fragment = SalesPinCodeFragment.getInstance(getSalesDataHolder().pinCodePageParameters, true);
                break;
            default:
                break;
        }

        if (fragment != null) {
            transaction.replace(R.id.contentFrame, fragment);
            transaction.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    currentPage = page;
                }
            });
            transaction.commit();
        }
    }

    /**
     * Goes to the activity list, not the card-read page, so the card data already read is expected
     * to still apply.
     */
    public void navigateToFirstPage() {
        navigateToPage(FragmentType.CARD_STATUS_ACTIVITY_LIST_PAGE, false);
    }


    @Override
    public SalesDataHolder getSalesDataHolder() {
        return mSalesDataHolder;
    }

    @Override
    public void resetSalesData() {
        // Replaces the holder rather than clearing it, so any reference taken earlier through
        // getSalesDataHolder keeps the old data.
        mSalesDataHolder = new SalesDataHolder(getApp());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityListEvent(ActivityListEvent evt) {
        // Only state 3 is handled, and it opens the basket. Any other state is ignored.
        switch (evt.state) {
            case 3:
                navigateToPage(FragmentType.SALES_BASKET_PAGE, false);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadNFCForActivityListEvent(ReadNFCForActivityListEvent evt) {
        // State 1 moves from the card-read page to the activity list; other states are ignored.
        switch (evt.state) {
            case 1:
                navigateToPage(FragmentType.CARD_STATUS_ACTIVITY_LIST_PAGE, false);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadNFCForPostCheckoutEvent(ReadNFCForPostCheckoutEvent evt) {
        // State 1 moves from the checkout card read to the post-checkout page; other states are
        // ignored.
        switch (evt.state) {
            case 1:
                navigateToPage(FragmentType.SALES_POST_CHECKOUT_PAGE, false);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasketEvent(BasketEvent evt) {
        // State 1 returns to the activity list with a back-stack entry. State 3 continues
        // checkout, and checkAuthentication picks the PIN page or the card read.
        switch (evt.state) {
            case 1:
                navigateToPage(FragmentType.CARD_STATUS_ACTIVITY_LIST_PAGE, true);
                break;
            case 3:
                if (checkAuthentication) {
                    navigateToPage(FragmentType.SALES_PIN_CODE_PAGE, false);
                } else {
                    navigateToPage(FragmentType.READ_NFC_FOR_CHECKOUT_PAGE, false);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPincodeEvent(PincodeResultEvent evt) {
        // State 1 continues to the checkout card read, state 3 returns to the basket, and other
        // states do nothing.
        if (evt.state == 1)
            navigateToPage(FragmentType.READ_NFC_FOR_CHECKOUT_PAGE, false);
        else if (evt.state == 3)
            navigateToPage(FragmentType.SALES_BASKET_PAGE, true);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckoutEvent(CheckoutEvent evt) {
        // State 2 asks the user either to restart, which goes back to the card-read start page, or
        // to exit the activity. State 4 returns to the activity list.
        if (evt.state == 2) {
            DialogHelper.showWarningDialog(this, getString(R.string.dialog_title_warning),
                    getString(R.string.you_need_to_restart_card_reading_to_refresh_info),
                    new DialogHelper.OnDialogButtonClickListener(getString(R.string.button_restart).toUpperCase()) {
                        @Override
                        public void onClick(View view) {
                            navigateToPage(FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE, false);
                        }
                    }, new DialogHelper.OnDialogButtonClickListener(getString(R.string.button_exit).toUpperCase()) {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }
            );
        } else if (evt.state == 4) {
            navigateToPage(FragmentType.CARD_STATUS_ACTIVITY_LIST_PAGE, false);
        }
    }




    //region IHandlerProvider interface implementation
    @Override
    public void sendToHandler(Runnable r) {
        // The handler was created with the activity, so posted runnables run on the looper of the
        // thread that constructed it.
        handler.post(r);
    }
    //endregion

    @Override
    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    @Override
    public Location getLocationData() {
        return loc;
    }

    @Override
    public boolean isNFCOptional() {
        return false;
    }
}
