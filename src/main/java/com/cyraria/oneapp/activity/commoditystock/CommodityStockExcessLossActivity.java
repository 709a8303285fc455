/*
 * Runs a two-page wizard that records a stock correction, either an excess or a loss, for one
 * member and one inventory part unit type, both given in the launching intent. The supervisor
 * badge page opens first, and its validator accepts only a badge whose owner exists locally, is a
 * system user and holds the supervisor right. The amount page is then labelled from the launch
 * mode and the unit type, which also limits the amount's decimal places. Finishing checks GPS and
 * asks for confirmation; on confirm, both pages' data become one CommodityStockTransferAction that
 * is stored as not uploaded, and the activity closes after a success dialog.
 */
package com.cyraria.oneapp.activity.commoditystock;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.CommodityStockTransferActionRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.CommodityStockTransactionDesc;
import com.cyraria.oneapp.entities.CommodityStockTransferAction;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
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
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;

public class CommodityStockExcessLossActivity extends WizardActivity2 {
    /**
     * These definitions are static, so every instance of this activity shares them; the callbacks
     * below tell the active page apart by comparing against them with equals.
     */
    public static final WizardFragmentDefinition FRAGMENT_AMOUNT_DETAILS = new WizardFragmentDefinition("amountDetails", CommodityStockExcessLossWizardFragment.class);
    public static final WizardFragmentDefinition FRAGMENT_SUPERVISOR_BADGE = new WizardFragmentDefinition("supervisorBadge", WizardFragment2BuddyBadgeScan.class);

    /**
     * Keys of the intent's string extras; the launch mode value must be exactly a LaunchMode
     * constant name, "Excess" or "Loss".
     */
    public static String INTENT_PARAM_LAUNCH_MODE = "INTENT_PARAM_LAUNCH_MODE";
    public static String INTENT_PARAM_MEMBER_ID = "INTENT_PARAM_MEMBER_ID";
    public static String INTENT_PARAM_IPUT_ID = "INTENT_PARAM_IPUT_ID";

    /**
     * Excess stores the entered amount as it is, Loss stores it negated.
     */
    public enum LaunchMode {
        Excess, Loss
    }

    /**
     * iput_id selects the InventoryPartUnitType that is read for labels and stored on the action;
     * member_id is written as both the from and the to member.
     */
    private String iput_id, member_id;
    private LaunchMode launchMode;
    private ImageView btnGPSFix;
    private ImageButton exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep this order: registerFragments hands btnGPSFix and exitButton to initialize, so both
        // views must be looked up before it runs.
        setContentView(R.layout.rrcomp_base_layout);
        btnGPSFix = (ImageView) findViewById(R.id.btnGPSFix);
        exitButton = (ImageButton) findViewById(R.id.exitButton);
        super.onCreate(savedInstanceState);
        // Enum.valueOf throws if the extra is missing or is not an exact constant name, so the
        // activity cannot start without a valid mode.
        launchMode = LaunchMode.valueOf(getIntent().getStringExtra(INTENT_PARAM_LAUNCH_MODE));
        iput_id = getIntent().getStringExtra(INTENT_PARAM_IPUT_ID);
        member_id = getIntent().getStringExtra(INTENT_PARAM_MEMBER_ID);
        // Only a fresh start opens the default page; after recreation from saved state this
        // navigation is skipped.
        if(savedInstanceState == null){
            navigatePageTo(getDefaultFragment());
        }
    }

    @Override
    protected void registerFragments() {
        initialize(R.id.contentFrame, LocationHelper.LocationCaptureContext.logistics, btnGPSFix, exitButton);
        {
            // The badge page gets the supervisor badge type name as a constructor argument; it is
            // set on the shared static definition before the page is registered.
            Bundle args = new Bundle();
            args.putString("BADGE_TYPE_DISPLAY_NAME", getString(R.string.commodity_stock_new_waybill_badge_type_supervisor));
            FRAGMENT_SUPERVISOR_BADGE.setConstructorArgs(args);
        }
        registerFragment(FRAGMENT_SUPERVISOR_BADGE);
        registerFragment(FRAGMENT_AMOUNT_DETAILS);
    }

    @Override
    public void onWizardFragmentCreated(final WizardFragment2 fragment) {
        super.onWizardFragmentCreated(fragment);
        // The exit button is made visible for every page the wizard creates.
        exitButton.setVisibility(View.VISIBLE);
        if (fragment.getDefinition().equals(FRAGMENT_SUPERVISOR_BADGE)) {
            WizardFragment2BuddyBadgeScan f = (WizardFragment2BuddyBadgeScan) fragment;
            // The badge page is the first page, so its previous button is hidden, and badge
            // memorizing is switched off for it.
            f.getPreviousButton().setVisibility(View.GONE);
            f.setMemorizeBadges(false);
            f.setAdditionalValidator(new WizardFragment2BuddyBadgeScan.IBuddyBadgeValidationListener() {
                @Override
                public void onValidateBadgeResult(BadgeUtils.BadgeData badgeResult) throws UIException {
                    User badgeOwnerUser = UserRepository.findUserById(getApp().getDb(), badgeResult.getMemberId());
                    if (badgeOwnerUser == null) {
                        throw new UIException(getString(R.string.buddy_badge_error_msg_invalid_badge, getString(R.string.commodity_stock_new_waybill_badge_type_supervisor)));
                    } else if (badgeOwnerUser.getMemberType() != VoucherStockCompact4.MemberTypes.SystemUser) {
                        throw new UIException(getString(R.string.commodity_stock_new_waybill_this_is_not_supervisor_badge_please_scan_your_supervisors_badge));
                    } else if (!isSupervisor(badgeOwnerUser.getRights())) {
                        throw new UIException(getString(R.string.commodity_stock_new_waybill_this_is_not_supervisor_badge_please_scan_your_supervisors_badge));
                    }
                }

                private boolean isSupervisor(String[] rights) {
                    // The right must match this exact, case-sensitive string among the user's
                    // rights.
                    return Arrays.asList(rights).contains("ONEAPP_VOUCHER_VENDOR_COLLECT_SUPERVISOR");
                }
            });
        } else if (fragment.getDefinition().equals(FRAGMENT_AMOUNT_DETAILS)) {
            CommodityStockExcessLossWizardFragment f = (CommodityStockExcessLossWizardFragment) fragment;
            // The amount page is the last page, so its next button reads finish.
            f.getNextButton().setText(R.string.button_finish);
            f.getNextButton().setBackgroundColor(getResources().getColor(R.color.flat_POMEGRANATE));
            if (launchMode == LaunchMode.Excess) {
                f.getTitle().setText(R.string.commodity_stock_excess);
            } else if (launchMode == LaunchMode.Loss) {
                f.getTitle().setText(R.string.commodity_stock_loss);
            }
            // The unit type sets the field's allowed decimals, and the description reads as the
            // short name followed by the unit name in brackets, for example "Rice (kg)".
            InventoryPartUnitType ipUnitType = InventoryPartRepository.readInventoryPartUnitType(getApp().getDb(), iput_id, true);
            f.setDecimalPlaces(ipUnitType.getUnitType().getDecimalPlaces());
            f.getDescription().setText(ipUnitType.getInventoryPart().getShortName() + " (" + ipUnitType.getUnitType().getDisplayName() + ")");
        }
    }

    @Override
    protected WizardFragmentDefinition getDefaultFragment() {
        return FRAGMENT_SUPERVISOR_BADGE;
    }

    @Override
    public void onBeforeNextClicked(WizardFragment2 currentFragment) throws UIException {
        // On the amount page only GPS is checked here and the superclass hook is not called; every
        // other page keeps the default handling.
        if (currentFragment.getDefinition().equals(FRAGMENT_AMOUNT_DETAILS)) {
            validateGPS();
        } else {
            super.onBeforeNextClicked(currentFragment);
        }
    }

    @Override
    public void onAfterNextClicked(WizardFragment2 currentFragment) {
        if (currentFragment.getDefinition().equals(FRAGMENT_AMOUNT_DETAILS)) {
            // The amount page's saved PageData is read from the wizard's data map to build the
            // confirmation text.
            CommodityStockExcessLossWizardFragment.PageData amountDetails = (CommodityStockExcessLossWizardFragment.PageData) getFragmentDataMap()
                    .get(FRAGMENT_AMOUNT_DETAILS);

            InventoryPartUnitType ipUnitType = InventoryPartRepository.readInventoryPartUnitType(getApp().getDb(), iput_id, true);
            // toPlainString keeps the amount out of exponent notation, so 1E+2 shows as 100.
            String msg = launchMode == LaunchMode.Excess ?
                    getString(R.string.commodity_stock_excess_confirmation_dialog, amountDetails.amount.toPlainString(), ipUnitType.getInventoryPart().getShortName()) :
                    getString(R.string.commodity_stock_loss_confirmation_dialog, amountDetails.amount.toPlainString(), ipUnitType.getInventoryPart().getShortName());

            // Only the confirm button saves; the second button's listener does nothing, so the
            // user stays on the amount page.
            DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info), msg, new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveDataAndExit();
                        }
                    },
                    new DialogHelper.OnDialogButtonClickListener() {
                    });

        } else {
            // Pages other than the amount page use the wizard's normal next handling.
            super.onAfterNextClicked(currentFragment);
        }
    }

    private void saveDataAndExit() {
        LinkedHashMap<WizardFragmentDefinition, Serializable> data = getFragmentDataMap();
        CommodityStockExcessLossWizardFragment.PageData pageData = (CommodityStockExcessLossWizardFragment.PageData) data.get(FRAGMENT_AMOUNT_DETAILS);
        // The supervisor's member id comes from the badge accepted on the first page.
        BadgeUtils.BadgeData buddyBadgeData = ((WizardFragment2BuddyBadgeScan.BuddyBadgeData) data.get(FRAGMENT_SUPERVISOR_BADGE)).getBadgeData();
        // One clock reading feeds both version and creation date, so the two always match.
        long now = System.currentTimeMillis();
        CommodityStockTransferAction action = new CommodityStockTransferAction();
        // A random UUID gives each saved action its own id.
        action.setId(UUID.randomUUID().toString());
        action.setVersion(new Timestamp(now));
        action.setCreationDate(new Date(now));
        // The creator is the logged-in member, not the supervisor who scanned.
        action.setCreatedBy_id(getApp().getLoginInfo().getMemberId());
        // From and to are the same member, so the entry corrects that member's own stock.
        action.setFromMember_id(member_id);
        action.setToMember_id(member_id);
        action.setSupervisor_id(buddyBadgeData.getMemberId());
        action.setIput_id(iput_id);
        // Loss negates the amount: entering 5 stores -5 with the Loss description, while Excess
        // stores 5.
        if (launchMode == LaunchMode.Excess) {
            action.setAmount(pageData.amount);
            action.setTransactionDesc(CommodityStockTransactionDesc.Excess);
        } else if (launchMode == LaunchMode.Loss) {
            action.setAmount(pageData.amount.negate());
            action.setTransactionDesc(CommodityStockTransactionDesc.Loss);
        } else {
            throw new IllegalStateException("Unexpected launchMode " + launchMode);
        }
        action.setComment(pageData.comment);
        // Trace data is built first; the current location, if any, is then written into it.
        action.setTraceData(TransactionTraceData.createTraceData(getApp()));

        // With a current location, its coordinates, altitude and accuracy are copied into the
        // trace data's Location, which is created if the trace data has none; without one, the
        // trace data is left as createTraceData built it.
        if (getLoc() != null) {
            Location locationPojo;
            if (action.getTraceData().getLocation() == null) {
                action.getTraceData().setLocation(locationPojo = new Location());
            } else {
                locationPojo = action.getTraceData().getLocation();
            }
            locationPojo.setLatitude(getLoc().getLatitude());
            locationPojo.setLongitude(getLoc().getLongitude());
            locationPojo.setAltitude(getLoc().getAltitude());
            locationPojo.setLocationAccuracy(getLoc().getLocationAccuracy());
        }

        // Marked as not uploaded so the stored action is flagged as still pending.
        action.setUploaded(false);
        CommodityStockTransferActionRepository.saveCommodityStockTransferAction(getApp().getDb(), action);
        // The activity finishes only when the success dialog's button is pressed.
        DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_success), getString(R.string.commodity_stock_correction_entry_successfully_saved),
                new DialogHelper.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
    }
}
