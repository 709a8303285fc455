/*
 * Runs a multi-step sales flow inside one activity by swapping page fragments in the content
 * frame, driven by EventBus events from those pages, by back presses and by the header buttons. A
 * typical path runs sales history, NFC read for the activity list, activity list, commodity list,
 * amount selection or basket, an optional PIN page, NFC read for checkout, and then post checkout.
 * Pages share the sales data holder, the location object, the location helper and a handler, which
 * they reach through the provider interfaces implemented here. The current page type is recorded
 * when each fragment transaction commits, and it is saved and restored with the holder and
 * location. EventBus registration and the two beep players exist only between onStart and onStop,
 * and NFC reads are passed on only while an NFC-read page is showing.
 */
package com.cyraria.oneapp.activity.sales;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.fragments.BasePageFragment;
import com.cyraria.oneapp.activity.interfaces.IHandlerProvider;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.ActionMenuEvent;
import com.cyraria.oneapp.activity.models.events.ActivityListEvent;
import com.cyraria.oneapp.activity.models.events.BasketEvent;
import com.cyraria.oneapp.activity.models.events.CheckoutEvent;
import com.cyraria.oneapp.activity.models.events.CommodityAmountSelectionEvent;
import com.cyraria.oneapp.activity.models.events.CommodityListEvent;
import com.cyraria.oneapp.activity.models.events.PincodeResultEvent;
import com.cyraria.oneapp.activity.models.events.ReadNFCForActivityListEvent;
import com.cyraria.oneapp.activity.models.events.ReadNFCForPostCheckoutEvent;
import com.cyraria.oneapp.activity.models.events.SalesHistoryEvent;
import com.cyraria.oneapp.activity.sales.fragments.BasketFragment;
import com.cyraria.oneapp.activity.sales.fragments.CommodityAmountAndPriceSelectionFragment;
import com.cyraria.oneapp.activity.sales.fragments.CommodityMainFragment;
import com.cyraria.oneapp.activity.sales.fragments.NFCReadForActivityListFragment;
import com.cyraria.oneapp.activity.sales.fragments.NFCReadForPostCheckoutFragment;
import com.cyraria.oneapp.activity.sales.fragments.PostCheckoutFragment;
import com.cyraria.oneapp.activity.sales.fragments.SalesActivityListFragment;
import com.cyraria.oneapp.activity.sales.fragments.SalesHistoryFragment;
import com.cyraria.oneapp.activity.sales.fragments.SalesHistoryLineDetailFragment;
import com.cyraria.oneapp.activity.sales.fragments.SalesPinCodeFragment;
import com.cyraria.oneapp.activity.sales.interfaces.ILocationDataProvider;
import com.cyraria.oneapp.activity.sales.interfaces.ISalesDataProvider;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.events.SoundEvent;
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

/**
 * Fragments reach the shared holder, location and main-thread handler through the three provider
 * interfaces this activity implements.
 */
public class SalesActivity2 extends NFCReceiverActivity implements ISalesDataProvider,ILocationDataProvider,IHandlerProvider {
    private static final String TAG = "SalesActivity2";
    private static Logger logger =
            LoggerFactory.getLogger(SalesActivity2.class);
    
    @Override
    public boolean isNFCOptional() {
        // Reports to the NFCReceiverActivity base that NFC is not optional for this screen.
        return false;
    }



    private FrameLayout topContainer,contentFrame;
    private LinearLayout actionMenu,bottomPanel;
    private TextView activityName;
    private ImageButton actionQR,exitButton;
    private ImageView btn_redrose;
    private ImageView btnGPSFix;
    /**
     * Set only inside the commit callback in navigateTo, so it stays null until the first page
     * transaction commits and can lag briefly behind a navigation that is still pending.
     */
    private FragmentType currentPage;
    FragmentManager fragmentManager;
    /**
     * Replaced with a new instance, never cleared, by resetSalesData; every page in one sale reads
     * and writes this same object.
     */
    private SalesDataHolder mSalesDataHolder;
    /**
     * Created lazily in onStart, and released and nulled in onStop, so they are null while the
     * activity is stopped.
     */
    MediaPlayer mpFail,mpSuccess;
    private LocationHelper locationHelper;
    /**
     * Passed to the LocationHelper and returned by getLocationData, so pages read the position
     * that the helper stores into this object.
     */
    private Location loc=new Location();
    /**
     * Read once per creation; it selects the PIN page at checkout and is passed to the NFC
     * activity-list page.
     */
    boolean checkAuthentication;

    /**
     * Created with the activity, so it is tied to the main looper; runnables posted through
     * sendToHandler run there.
     */
    private Handler handler=new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder must exist before any page fragment asks for it through getSalesDataHolder.
        resetSalesData();
        setContentView(R.layout.activity_sales_2);
        fragmentManager = getSupportFragmentManager();
        btn_redrose = (ImageView) findViewById(R.id.btn_redrose);
        btnGPSFix = (ImageView) findViewById(R.id.btnGPSFix);
        bottomPanel = (LinearLayout)findViewById(R.id.bottomPanel);
        topContainer = (FrameLayout) findViewById(R.id.topContainer);
        exitButton = (ImageButton) findViewById(R.id.exitButton);
        activityName = (TextView) findViewById(R.id.activityName);
        actionQR = (ImageButton) findViewById(R.id.actionQR);
        actionMenu =(LinearLayout)findViewById(R.id.actionMenu);
        // Needs btnGPSFix, so it must follow the view lookups; it is attached in onResume and
        // detached in onPause.
        locationHelper=new LocationHelper(getApp(),thiz(), LocationHelper.LocationCaptureContext.sales,btnGPSFix,loc);

        // The setting for the logged-in member is read only here, so a change takes effect only
        // when the activity is created again.
        checkAuthentication= FusedClientSettingRepository.checkAuthenticationForEVoucherSales(getApp().getAppDb(),getApp().getLoginInfo().getMemberId());


        // open the default screen
        navigateToPage(FragmentType.SALES_HISTORY_PAGE,false);

        
        // Click listeners are wired after the first navigation is requested; the transaction
        // commits later, so no page has handled input yet.
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper receives location updates only while the activity is resumed.
        locationHelper.attach();
    }

    @Override
    protected void onPause() {
        // Detaching happens before super.onPause so no update reaches the helper after the
        // activity leaves the foreground.
        locationHelper.detach();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys are read back in onRestoreInstanceState, so the holder, the page type
        // and the location must stay Serializable.
        outState.putSerializable("activityParams", mSalesDataHolder);
        outState.putSerializable("currentPage", currentPage);
        outState.putSerializable("location", loc);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //load the saved state
        try{
            // Replaces the fresh holder that onCreate built with the saved one, so the restored
            // sale continues with its earlier choices.
            mSalesDataHolder= (SalesDataHolder) savedInstanceState.getSerializable("activityParams");
            currentPage= (FragmentType) savedInstanceState.getSerializable("currentPage");
            loc=(Location) savedInstanceState.getSerializable("location");
            // the helper updates the object it was built with, so it is rebuilt on the restored one
            locationHelper=new LocationHelper(getApp(),thiz(), LocationHelper.LocationCaptureContext.sales,btnGPSFix,loc);
            // A null page means state was saved before any transaction had committed, so the flow
            // restarts at sales history.
            if (currentPage==null)
                currentPage= FragmentType.SALES_HISTORY_PAGE;

            // reopen the saved screen
            navigateToPage(currentPage,false);
        }catch (Exception x){

        }
    }



    /**
     * INVISIBLE keeps the label's layout space, and a null or empty name is shown as empty text.
     */
    private void setVisibilityOfActivityName(boolean isVisible, String name) {
        activityName.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
        activityName.setText(TextUtils.isEmpty(name)?"":name);
    }


    @Override
    public void onStart() {
        super.onStart();

        // NFC handling is blocked each time the activity starts; in this class it is re-allowed
        // only when an NFC error dialog is dismissed. Registering here means the subscriber
        // methods receive events only between onStart and onStop.
        blockNFCTag();        EventBus.getDefault().register(this);
        //fail
        try{
            // The null checks stop a second onStart from creating extra players; if creation
            // throws, the player stays null and onSoundEvent absorbs the resulting error.
            if (mpFail==null)
                mpFail= MediaPlayer.create(this, R.raw.negativebeep);

            //success
            if (mpSuccess==null)
                mpSuccess= MediaPlayer.create(this, R.raw.ok);
        }catch (Exception x){

        }
    }

    @Override
    public void onStop() {
        try{
            // Nulling after release lets the next onStart create the players again instead of
            // reusing released ones.
            if (mpFail!=null) {
                mpFail.release();
                mpFail=null;
            }
            if (mpSuccess!=null) {
                mpSuccess.release();
                mpSuccess=null;
            }

        }catch (Exception x){

        }
        // Pairs with the registration in onStart; events posted while the activity is stopped are
        // not delivered here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * GONE frees the space of both panels, unlike the action menu, which is only made INVISIBLE.
     */
    public void setVisibilityOfTopAndBottomFrames(boolean visible) {
        if (visible){
            topContainer.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
        }else{
            topContainer.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
        }
    }

    public void setVisibilityOfActionMenu(boolean visible) {
        actionMenu.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * History, line detail, NFC activity-list and activity-list pages close the activity at once.
     * Any other page first asks for confirmation because sale data would be lost. With no
     * fragment, or one that is not an IPage, the activity finishes directly.
     */
    private void onExitClicked() {
        Fragment f = fragmentManager.findFragmentById(R.id.contentFrame);
        if (f != null && f instanceof IPage) {
            IPage page = (IPage) f;
            FragmentType pt = page.getType();
            switch (pt){
                case SALES_HISTORY_PAGE:
                case SALES_HISTORY_LINE_DETAIL_PAGE:
                case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                case SALES_ACTIVITY_LIST_PAGE:
                    finish();
                    break;
                default:
                    DialogHelper.showMessageDialog(this,getString(R.string.utility_dialog_title_are_you_sure),
                            getString(R.string.utility_dialog_there_is_unsaved_data),
                            new DialogHelper.OnDialogButtonClickListener(){
                                @Override
                                public void onClick(View v) {
                                    // The dialog can be answered after the activity has already
                                    // started finishing or been destroyed, so finish is called
                                    // only while it is still alive.
                                    if (!isFinishing()&&!isDestroyed())
                                        finish();
                                }
                            }, new DialogHelper.OnDialogButtonClickListener());
            }
        } else {
            finish();
        }
    }

    private void setListeners() {
        exitButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onExitClicked();
            }
        });

        actionQR.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Posts action 1 to whatever subscriber handles ActionMenuEvent; this class has no
                // subscriber for it.
                EventBus.getDefault().post(new ActionMenuEvent(1));
            }
        });

        activityName.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // After confirmation the flow returns to the activity list; the holder is not
                // reset here, so data already entered stays in it.
                DialogHelper.showMessageDialog(SalesActivity2.this,getString(R.string.utility_dialog_title_are_you_sure),
                        getString(R.string.utility_dialog_there_is_unsaved_data),
                        new DialogHelper.OnDialogButtonClickListener(){
                            @Override
                            public void onClick(View v) {
                                navigateToPage(FragmentType.SALES_ACTIVITY_LIST_PAGE,false);
                            }
                        }, new DialogHelper.OnDialogButtonClickListener());
            }
        });


    }

    /**
     * Each sales page goes back to the page before it. Only the sales history page passes the
     * press to the default handling that leaves the activity. The commodity list uses the exit
     * confirmation, and post checkout returns to history without resetting the holder. With no
     * IPage fragment the press is ignored.
     */
    @Override
    public void onBackPressed() {
        Fragment f = fragmentManager.findFragmentById(R.id.contentFrame);
        if (f != null && f instanceof IPage) {
            IPage page = (IPage) f;
            FragmentType pt = page.getType();
            switch (pt){
                case SALES_HISTORY_PAGE:
                    super.onBackPressed();//exit only from the sales history page.
                    break;
                case SALES_HISTORY_LINE_DETAIL_PAGE:
                    navigateToPage(FragmentType.SALES_HISTORY_PAGE,true);
                    break;
                case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                    navigateToPage(FragmentType.SALES_HISTORY_PAGE,true);
                    break;
                case SALES_ACTIVITY_LIST_PAGE:
                    navigateToPage(FragmentType.SALES_HISTORY_PAGE,true);
                    break;
                case SALES_COMMODITY_LIST_PAGE:
                    onExitClicked();
                    break;
                case SALES_BASKET_PAGE:
                    navigateToPage(FragmentType.SALES_COMMODITY_LIST_PAGE,true);
                    break;
                case SALES_AMOUNT_AND_PRICE_SELECTION_PAGE:
                    navigateToPage(FragmentType.SALES_COMMODITY_LIST_PAGE,true);
                    break;
                case SALES_PIN_CODE_PAGE:
                    navigateToPage(FragmentType.SALES_BASKET_PAGE,true);
                    break;
                case READ_NFC_FOR_CHECKOUT_PAGE:
                    navigateToPage(FragmentType.SALES_BASKET_PAGE,true);
                    break;
                case SALES_POST_CHECKOUT_PAGE:
                    navigateToPage(FragmentType.SALES_HISTORY_PAGE,false);
                    break;
            }
        }
    }

    @Override
    public void onCardRead(NFCCardReader2 reader2)
            throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException, BiometricDataException {
        // Card reads go only to the two NFC-read pages and are ignored on every other page;
        // exceptions from the page propagate to the NFCReceiverActivity caller.
        Fragment f = fragmentManager.findFragmentById(R.id.contentFrame);
        if (f != null && f instanceof IPage) {
            IPage page = (IPage) f;
            FragmentType pt = page.getType();
            switch (pt){
                case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                case READ_NFC_FOR_CHECKOUT_PAGE:
                    page.onCardRead(reader2);
                    break;
            }


        }
    }

    @Override
    public void onNFCOperationException(Exception ex) {
        // A card moved during reading gets a fixed message. Any other exception shows its own
        // message and is logged. In both cases NFC stays blocked while the dialog is open and is
        // re-allowed when it is dismissed.
        if (ex instanceof DesfireCardConnectionException) {
            blockNFCTag();
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.nfc_card_moved_while_reading),
                    true, new DialogHelper.OnDialogDissmissListener() {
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


    //region GUI MANAGEMENT
    public void navigateToPage(FragmentType page, boolean addPageToBackStack) {
        // Passes 0 as the third argument, and all navigation in this class goes through here.
        navigateTo(page,addPageToBackStack,0);
    }

    /**
     * Each call builds a new fragment for the page, sets the header's action menu and
     * activity-name visibility, and replaces the content frame. The commit is asynchronous, and
     * calling this after the instance state has been saved makes commit throw
     * IllegalStateException.
     */
    private void navigateTo(final FragmentType page, boolean b, int i) {

        FragmentTransaction ft = fragmentManager.beginTransaction();

        BasePageFragment f = null;
        switch (page) {
            case SALES_HISTORY_PAGE:
                f = new SalesHistoryFragment();
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case SALES_HISTORY_LINE_DETAIL_PAGE:
                f = new SalesHistoryLineDetailFragment();
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case READ_NFC_FOR_ACTIVITY_LIST_PAGE:
                // The NFC activity-list page receives the authentication setting read in onCreate.
                f = NFCReadForActivityListFragment.newInstance(checkAuthentication);
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case SALES_ACTIVITY_LIST_PAGE:
                f = new SalesActivityListFragment();
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case SALES_COMMODITY_LIST_PAGE:
                f = new CommodityMainFragment();
                setVisibilityOfActionMenu(true);
                // The commodity list requires the holder's selectedActivity to be set already,
                // which happens on the activity-list page before this navigation; its name is
                // shown in the header.
                setVisibilityOfActivityName(true,getSalesDataHolder().selectedActivity.resolveName());
                break;
            case SALES_BASKET_PAGE:
                f = new BasketFragment();
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case SALES_AMOUNT_AND_PRICE_SELECTION_PAGE:
                f = new CommodityAmountAndPriceSelectionFragment();
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case SALES_PIN_CODE_PAGE:
                // The PIN page is built from the parameters stored in the holder.
                f= SalesPinCodeFragment.getInstance(getSalesDataHolder().pinCodePageParameters,true);
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case READ_NFC_FOR_CHECKOUT_PAGE:
                f = new NFCReadForPostCheckoutFragment();
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
            case SALES_POST_CHECKOUT_PAGE:
                f = new PostCheckoutFragment();
                setVisibilityOfActionMenu(false);
                setVisibilityOfActivityName(false,null);
                break;
        }
        // A page type not handled in the switch leaves f null, and then nothing changes on screen
        // or in currentPage.
        if (f != null) {
            ft.replace(R.id.contentFrame, f);
            ft.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    // Running on commit keeps currentPage consistent with the fragment actually
                    // shown, which is what onSaveInstanceState stores.
                    currentPage = page;
                }
            });
            ft.commit();
        }
    }

    //endregion

    //region events
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPincodeEvent(PincodeResultEvent event) {
        // State 1 moves on to the NFC checkout read, state 3 returns to the basket, and other
        // states are ignored.
        if (event.state==1){
            navigateToPage(FragmentType.READ_NFC_FOR_CHECKOUT_PAGE,false);

        }else if (event.state==3){
            navigateToPage(FragmentType.SALES_BASKET_PAGE,true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasketEvent(BasketEvent event) {
        if (event.state==1){ //back
            navigateToPage(FragmentType.SALES_COMMODITY_LIST_PAGE,true);
        }else if (event.state==3) { //checkout
            // When the member needs authentication, checkout goes through the PIN page first, and
            // PIN state 1 then opens the NFC read; otherwise the NFC read opens directly.
            if (checkAuthentication)
                navigateToPage(FragmentType.SALES_PIN_CODE_PAGE,false);
            else
                navigateToPage(FragmentType.READ_NFC_FOR_CHECKOUT_PAGE,false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommodityAmountSelectionEvent(CommodityAmountSelectionEvent event) {
        // Every amount-selection event, whatever its state, returns to the commodity list.
        navigateToPage(FragmentType.SALES_COMMODITY_LIST_PAGE,true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommodityMainEvent(CommodityListEvent event) {
        if (event.state==1){ //exit
            navigateToPage(FragmentType.SALES_ACTIVITY_LIST_PAGE,true);
        }else if (event.state==2){//item selected
            navigateToPage(FragmentType.SALES_AMOUNT_AND_PRICE_SELECTION_PAGE,false);
        }else if (event.state==30){//continue
            // State 30 is the basket continuation; other states are ignored.
            navigateToPage(FragmentType.SALES_BASKET_PAGE,false);
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckoutEvent(CheckoutEvent event) {
        // State 2 builds a fresh holder before showing history so the next sale starts empty.
        // State 4 returns to the activity list and keeps the holder. State 3 does nothing.
        if (event.state==2){
            resetSalesData();
            navigateToPage(FragmentType.SALES_HISTORY_PAGE,false);
        }else if (event.state==4){
            navigateToPage(FragmentType.SALES_ACTIVITY_LIST_PAGE,false);
        }else if (event.state==3){
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadNFCForActivityListEvent(ReadNFCForActivityListEvent event) {
        // Only state 1, a successful card read, moves on to the activity list; state 2 leaves the
        // NFC page showing.
        if (event.state==1){
            navigateToPage(FragmentType.SALES_ACTIVITY_LIST_PAGE,false);
        }else if (event.state==2){
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadNFCForPostCheckoutEvent(ReadNFCForPostCheckoutEvent event) {
        // Only state 1 opens post checkout; state 2 keeps the checkout NFC page showing.
        if (event.state==1){
            navigateToPage(FragmentType.SALES_POST_CHECKOUT_PAGE,false);
        }else if (event.state==2){
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityListEvent(ActivityListEvent event) {
        // State 1 means an activity was chosen, which the commodity list needs from the holder;
        // state 2 changes nothing.
        if (event.state==1){
            navigateToPage(FragmentType.SALES_COMMODITY_LIST_PAGE,false);
        }else if (event.state==2){
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSalesHistoryEvent(SalesHistoryEvent event) {
        // state 1: read NFC for the activity list; 11: show line detail; 2: show sales history
        if (event.state==1){
            navigateToPage(FragmentType.READ_NFC_FOR_ACTIVITY_LIST_PAGE,false);
        }else if (event.state==11){
            navigateToPage(FragmentType.SALES_HISTORY_LINE_DETAIL_PAGE,false);
        }else if (event.state==2){
            navigateToPage(FragmentType.SALES_HISTORY_PAGE,false);
        }
    }


    /**
     * Runs off the main thread under EventBus BACKGROUND mode. State 1 plays the fail beep and
     * state 2 the success beep; exceptions, such as a player that is null after onStop or a failed
     * create, are swallowed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSoundEvent(SoundEvent event) {
        try{
            if (event.state==1)
                mpFail.start();
            else  if (event.state==2)
                mpSuccess.start();
        }catch (Exception x){}
    }
    //endregion

    @Override
    public SalesDataHolder getSalesDataHolder() {
        // Fragments get the live holder; after resetSalesData they must fetch it again, because
        // the old reference is no longer the activity's.
        return mSalesDataHolder;
    }


    @Override
    public void resetSalesData()  {
        // A new holder is built from the application, and the previous object is dropped rather
        // than cleared.
        mSalesDataHolder=new SalesDataHolder(getApp());
    }


    @Override
    public LocationHelper getLocationHelper() {
        // The helper instance is replaced on state restore, so callers get the current one only by
        // calling this again.
        return locationHelper;
    }

    @Override
    public Location getLocationData() {
        // Like the helper, this object is replaced on state restore with the saved location.
        return loc;
    }

    @Override
    public void sendToHandler(Runnable runnable) {
        // The runnable is queued on the main looper and runs later, not inside this call.
        handler.post(runnable);
    }
}
