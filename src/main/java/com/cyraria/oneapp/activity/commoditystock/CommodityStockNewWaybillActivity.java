/*
 * Runs a two-page wizard that records a new commodity stock waybill, either to send stock or to
 * receive stock under a supervisor's badge. The launch mode from the intent picks the first page:
 * send mode opens the waybill details page at once, while supervised receive first asks for a
 * badge scan that is checked against the local user table. Fragment creation callbacks adjust each
 * page's buttons and pass the launch mode on. Finishing the details page needs GPS, shows a
 * confirmation, and on accept saves a CreateNew waybill action with one item and closes the
 * screen.
 */
package com.cyraria.oneapp.activity.commoditystock;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.CommodityStockWaybillActionRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.CommodityStockWaybillAction;
import com.cyraria.oneapp.entities.CommodityStockWaybillItem;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.util.BadgeUtils;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.wizard2.WizardActivity2;
import com.cyraria.oneapp.wizard2.WizardFragment2;
import com.cyraria.oneapp.wizard2.WizardFragmentDefinition;
import com.cyraria.oneapp.wizard2.components.WizardFragment2BuddyBadgeScan;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class CommodityStockNewWaybillActivity extends WizardActivity2 {


    /**
     * The extra must hold the exact name of a LaunchMode constant, since onCreate passes it
     * straight to LaunchMode.valueOf, which throws for any other text or a missing extra.
     */
    public static String INTENT_PARAM_LAUNCH_MODE = "INTENT_PARAM_LAUNCH_MODE";

    /**
     * SupervisedReceiveStock starts at the supervisor badge page; SendStock skips that page and
     * starts at the waybill details.
     */
    public enum LaunchMode {
        SupervisedReceiveStock,
        SendStock
    }

    private ImageView btnGPSFix;
    private ImageButton exitButton;
    private LaunchMode launchMode;  //should be set before onRestoreInstaceState!
    /**
     * These definitions are static, so every instance shares them; the badge page's constructor
     * args are reset on each registerFragments call.
     */
    public static final WizardFragmentDefinition FRAGMENT_SUPERVISOR_BADGE = new WizardFragmentDefinition("supervisorBadge", WizardFragment2BuddyBadgeScan.class);
    public static final WizardFragmentDefinition FRAGMENT_WAYBILL_DETAILS = new WizardFragmentDefinition("waybillDetails", CommodityStockNewWaybillWizardFragment.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout and both views are fetched before super.onCreate, because registerFragments
        // passes btnGPSFix and exitButton to initialize and needs them set.
        setContentView(R.layout.rrcomp_base_layout);
        btnGPSFix = (ImageView) findViewById(R.id.btnGPSFix);
        exitButton = (ImageButton) findViewById(R.id.exitButton);

        super.onCreate(savedInstanceState);

        //Read launch mode from intent
        launchMode = LaunchMode.valueOf(getIntent().getStringExtra(INTENT_PARAM_LAUNCH_MODE));

        // Only a fresh start navigates to the first page. getDefaultFragment reads launchMode, so
        // this must come after the intent is read.
        if (savedInstanceState == null) {
            navigatePageTo(getDefaultFragment());
        }
    }


    @Override
    protected void registerFragments() {
        // Pages go into contentFrame, and location capture runs in the logistics context with the
        // GPS and exit views given here.
        initialize(R.id.contentFrame, LocationHelper.LocationCaptureContext.logistics, btnGPSFix, exitButton);

        // The badge page gets the supervisor label as its badge type name, stored on the shared
        // definition before it is registered.
        Bundle supervisorBundle = new Bundle();
        supervisorBundle.putString("BADGE_TYPE_DISPLAY_NAME", getString(R.string.commodity_stock_new_waybill_badge_type_supervisor));
        FRAGMENT_SUPERVISOR_BADGE.setConstructorArgs(supervisorBundle);
        registerFragment(FRAGMENT_SUPERVISOR_BADGE);

        registerFragment(FRAGMENT_WAYBILL_DETAILS);
    }

    @Override
    public void onWizardFragmentCreated(WizardFragment2 wizardFragment2) {
        super.onWizardFragmentCreated(wizardFragment2);

        // The exit button is made visible on every wizard page.
        exitButton.setVisibility(View.VISIBLE);

        if(wizardFragment2.getDefinition().equals(FRAGMENT_SUPERVISOR_BADGE)) {
            WizardFragment2BuddyBadgeScan wizardFragment2BuddyBadgeScan = (WizardFragment2BuddyBadgeScan) wizardFragment2;
            wizardFragment2BuddyBadgeScan.getPreviousButton().setVisibility(View.GONE); //No previous for first fragment
            wizardFragment2BuddyBadgeScan.setMemorizeBadges(false); //no need for memorizing
            // Runs on each scanned badge, and any UIException thrown rejects the scan with its
            // message. The member must exist locally, be a SystemUser and hold the supervisor
            // right. Each failure after the lookup gives the same not-a-supervisor message.
            wizardFragment2BuddyBadgeScan.setAdditionalValidator(new WizardFragment2BuddyBadgeScan.IBuddyBadgeValidationListener() {
                @Override
                public void onValidateBadgeResult(BadgeUtils.BadgeData scanResult) throws UIException {

                    //Find corresponding user
                    User user = UserRepository.findUserById(getApp().getDb(), scanResult.getMemberId());
                    if(user == null) {
                        //Unknown user
                        throw new UIException(getString(R.string.buddy_badge_error_msg_invalid_badge, getString(R.string.commodity_stock_new_waybill_badge_type_supervisor)));
                    }

                    //is it SystemUser?
                    if(user.getMemberType() != VoucherStockCompact4.MemberTypes.SystemUser) {
                        throw new UIException(getString(R.string.commodity_stock_new_waybill_this_is_not_supervisor_badge_please_scan_your_supervisors_badge));
                    }

                    if(!(isSupervisor(user.getRights()))) {
                        throw new UIException(getString(R.string.commodity_stock_new_waybill_this_is_not_supervisor_badge_please_scan_your_supervisors_badge));
                    }
                }

                // A user with no rights array counts as no supervisor. The right must match the
                // whole string exactly.
                private boolean isSupervisor(String[] userRights) {
                    if(userRights == null) {
                        return false;
                    }
                    List<String> rightList = Arrays.asList(userRights);
                    return rightList.contains("ONEAPP_VOUCHER_VENDOR_COLLECT_SUPERVISOR");
                }

            });
            // Returns so the details page checks below are not tried on the badge page.
            return;
        }

        if(wizardFragment2.getDefinition().equals(FRAGMENT_WAYBILL_DETAILS)) {
            CommodityStockNewWaybillWizardFragment commodityStockNewWaybillWizardFragment = (CommodityStockNewWaybillWizardFragment) wizardFragment2;
            // In send mode this is the first page, so Previous is hidden. In receive mode Previous
            // leads back to the badge scan.
            if(launchMode == LaunchMode.SendStock) {
                commodityStockNewWaybillWizardFragment.getPreviousButton().setVisibility(View.GONE); //No previous for first fragment
            }
            // This is the last page in both modes, so Next is shown as a red Finish button.
            commodityStockNewWaybillWizardFragment.getNextButton().setText(R.string.button_finish);
            commodityStockNewWaybillWizardFragment.getNextButton().setBackgroundColor(getResources().getColor(R.color.flat_POMEGRANATE));
            commodityStockNewWaybillWizardFragment.setLaunchMode(launchMode);
        }
    }

    @Override
    protected WizardFragmentDefinition getDefaultFragment() {
        if(launchMode == LaunchMode.SendStock) {
            return FRAGMENT_WAYBILL_DETAILS;
        } else {
            return FRAGMENT_SUPERVISOR_BADGE;
        }
    }

    @Override
    public void onBeforeNextClicked(WizardFragment2 wizardFragment2) throws UIException {
        // On the details page only the GPS check runs and the parent's check is skipped. Other
        // pages fall through to the parent.
        if(wizardFragment2.getDefinition().equals(FRAGMENT_WAYBILL_DETAILS)) {
            validateGPS(); //GPS coordinates are required
            return;
        }

        super.onBeforeNextClicked(wizardFragment2);

    }

    @Override
    public void onAfterNextClicked(WizardFragment2 wizardFragment2) {

        // The details page does not advance. It shows a confirmation, and saving happens only from
        // its positive button.
        if(wizardFragment2.getDefinition().equals(FRAGMENT_WAYBILL_DETAILS)) {
            LinkedHashMap<WizardFragmentDefinition, Serializable> fragmentDataMap = getFragmentDataMap();
            CommodityStockNewWaybillWizardFragment.PageData wizardFragmentData = (CommodityStockNewWaybillWizardFragment.PageData) fragmentDataMap.get(FRAGMENT_WAYBILL_DETAILS);
            final StringBuilder confirmationText = new StringBuilder();
            if(launchMode == LaunchMode.SendStock) {
                // The send text names the receiving member (toMember), and the receive text names
                // the sending member (fromMember), each with the amount and the iput's display
                // name.
                confirmationText.append(getString(R.string.commodity_stock_new_waybill_send_confirmation_dialog,
                        wizardFragmentData.amount.toPlainString(), wizardFragmentData.iput.getDisplayName(), wizardFragmentData.toMember.getDisplayName()));
            } else {
                confirmationText.append(getString(R.string.commodity_stock_new_waybill_receive_confirmation_dialog,
                        wizardFragmentData.amount.toPlainString(), wizardFragmentData.iput.getDisplayName(), wizardFragmentData.fromMember.getDisplayName()));
            }

            DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info), confirmationText.toString(), new DialogHelper.OnDialogButtonClickListener() {
                @Override
                public void onClick(View v) {
                    saveDataAndExit();
                }
            }, new DialogHelper.OnDialogButtonClickListener());
            // Returns so the parent never tries to move past the last page.
            return;
        }

        //else we proceed to next step
        super.onAfterNextClicked(wizardFragment2);
    }

    /**
     * Builds the waybill action from the details page data, plus the supervisor badge in receive
     * mode. It saves the action through the repository, then shows a success dialog whose button
     * closes the activity.
     */
    private void saveDataAndExit() {
        LinkedHashMap<WizardFragmentDefinition, Serializable> fragmentDataMap = getFragmentDataMap();
        CommodityStockNewWaybillWizardFragment.PageData wizardFragmentData = (CommodityStockNewWaybillWizardFragment.PageData) fragmentDataMap.get(FRAGMENT_WAYBILL_DETAILS);

        // One clock reading feeds both the version timestamp and the creation date, so the two
        // always match.
        long timeMillis = System.currentTimeMillis();
        CommodityStockWaybillAction  waybillAction = new CommodityStockWaybillAction();
        waybillAction.setId(UUID.randomUUID().toString());
        waybillAction.setVersion(new Timestamp(timeMillis));
        waybillAction.setCreationDate(new Date(timeMillis));
        waybillAction.setCreatedBy_id(getApp().getLoginInfo().getMemberId());
        waybillAction.setFromMember_id(wizardFragmentData.fromMember.getId());
        waybillAction.setToMember_id(wizardFragmentData.toMember.getId());
        if(launchMode == LaunchMode.SupervisedReceiveStock) {
            //set supervisor
            WizardFragment2BuddyBadgeScan.BuddyBadgeData buddyBadgeData = (WizardFragment2BuddyBadgeScan.BuddyBadgeData) fragmentDataMap.get(FRAGMENT_SUPERVISOR_BADGE);
            waybillAction.setSupervisor_id(buddyBadgeData.getBadgeData().getMemberId());
        }
        //a new waybill uses the id of its first action
        waybillAction.setWaybill_id(waybillAction.getId());
        waybillAction.setAction(CommodityStockWaybillAction.Action.CreateNew);
        waybillAction.setComment(wizardFragmentData.comment);
        waybillAction.setTraceData(TransactionTraceData.createTraceData(getApp()));
        //set gps
        if(getLoc() != null) {
            Location traceLoc = waybillAction.getTraceData().getLocation();
            if(traceLoc == null) {
                traceLoc = new Location();
                waybillAction.getTraceData().setLocation(traceLoc);
            }
            traceLoc.setLatitude(getLoc().getLatitude());
            traceLoc.setLongitude(getLoc().getLongitude());
            traceLoc.setAltitude(getLoc().getAltitude());
            traceLoc.setLocationAccuracy(getLoc().getLocationAccuracy());
        }
        // A new action starts flagged as not yet uploaded.
        waybillAction.setUploaded(false);
        waybillAction.setItems(new ArrayList<CommodityStockWaybillItem>());

        // Each waybill made here carries exactly one item: the chosen iput and the entered amount.
        CommodityStockWaybillItem stockItem = new CommodityStockWaybillItem();
        stockItem.setIputId(wizardFragmentData.iput.getId());
        stockItem.setAmount(wizardFragmentData.amount);

        waybillAction.getItems().add(stockItem);

        //save!
        CommodityStockWaybillActionRepository.saveCommodityStockWaybillAction(getApp().getDb(), waybillAction);

        // This dialog sets only a confirm listener, and finish runs only when it is pressed.
        DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_success), getString(R.string.commodity_stock_new_waybill_successfully_saved), new DialogHelper.OnDialogButtonClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
