/*
 * Wizard page that asks the user to scan another member's badge with a QR scanner, checks it and
 * keeps it as the page's answer. On a fresh create it reloads a badge remembered in the login's
 * additional context data under the page definition's name. It drops that badge if it is older
 * than the client-setting timeout, and otherwise refreshes its last-accessed time. Scan results
 * come back through onActivityResult under request code 1100, where they are decoded and checked
 * against the logged-in member and an optional extra validator. A badge that passes is then
 * remembered, put into page data and shown, and Next only proceeds once page data holds a badge.
 */
package com.cyraria.oneapp.wizard2.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.util.BadgeUtils;
import com.cyraria.oneapp.util.BadgeUtils.BadgeData;
import com.cyraria.oneapp.util.BadgeUtils.InvalidBadgeException;
import com.cyraria.oneapp.util.BarcodeHelper;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.wizard2.WizardFragment2;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class WizardFragment2BuddyBadgeScan
        extends WizardFragment2<WizardFragment2BuddyBadgeScan.BuddyBadgeData> {

    /**
     * Key into the definition's constructor args; onCreate throws IllegalStateException when it is
     * missing, so every definition using this page must supply it.
     */
    public static final String BADGE_TYPE_DISPLAY_NAME = "BADGE_TYPE_DISPLAY_NAME";

    private TextView question;
    private TextView data;
    private TextView description;

    private Button scanButton;

    private Button nextButton;
    private Button previousButton;

    private String badgeTypeDisplayName;

    /**
     * Milliseconds, compared against the difference of two System.currentTimeMillis readings in
     * getBuddyBadgeData.
     */
    private long buddyBadgeMemorizeTimeout;

    /**
     * When false, setBuddyBadgeData writes nothing, so scanned badges are not remembered and
     * timed-out or rejected badges are not cleared from the login context either.
     */
    private boolean memorizeBadges = true;

    private IBuddyBadgeValidationListener additionalValidator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        badgeTypeDisplayName = getDefinition().getConstructorArgs().getString(BADGE_TYPE_DISPLAY_NAME);
        if (badgeTypeDisplayName == null) {
            throw new IllegalStateException("BADGE_TYPE_DISPLAY_NAME should be provided as constructor arg!");
        }
        buddyBadgeMemorizeTimeout = ClientSettingRepository.getBuddyBadgeTimeout(getApp().getAppDb());
        // Only on a fresh create; when recreated from saved state, the memorized badge is not
        // reloaded over the page data.
        if (savedInstanceState == null) {
            BadgeData badgeData = getBuddyBadgeData();
            getPageData().setBadgeData(badgeData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizardfragment2_badge_scan, container, false);
        description = view.findViewById(R.id.description);
        data = view.findViewById(R.id.data);
        question = view.findViewById(R.id.question);
        scanButton = view.findViewById(R.id.scanButton);
        nextButton = view.findViewById(R.id.nextButton);
        previousButton = view.findViewById(R.id.previousButton);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListeners();
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    public Button getPreviousButton() {
        return previousButton;
    }

    public TextView getDescription() {
        return description;
    }

    public boolean isMemorizeBadges() {
        return memorizeBadges;
    }

    public void setMemorizeBadges(boolean memorizeBadges) {
        this.memorizeBadges = memorizeBadges;
    }

    private void updateUI() {
        // Runs from onActivityCreated, onResume and after each accepted scan, so the labels always
        // reflect the current page data.
        question.setText(getString(R.string.question_title_please_scan_buddy_badge, badgeTypeDisplayName));
        description.setText(getString(R.string.question_title_buddy_badge, badgeTypeDisplayName));
        BadgeData badgeData = getPageData().getBadgeData();
        if (badgeData != null) {
            // prefer the stored member name, fall back to the name on the badge

            String fullName = RepositoryFactory.getInstance().getMemberRepository2()
                    .findFullNameByMemberId(getApp().getDb(), badgeData.getMemberId());

            if (TextUtils.isEmpty(fullName)) {
                fullName = badgeData.getFullName();
            }

            scanButton.setText(R.string.questionnaire_button_change_badge);
            String msg = getString(R.string.barcode_result_current_buddy, badgeTypeDisplayName, fullName);
            // Shows a placeholder when the formatted message comes out blank.
            if (StringUtils.isNotBlank(msg)) {
                data.setText(msg);
            } else {
                data.setText("???");
            }
        } else {
            scanButton.setText(R.string.scan_badge);
            data.setText("");
        }
    }

    @Override
    protected BuddyBadgeData getPageData() {
        // Lazily creates the wrapper so callers can call getBadgeData without a null check on the
        // page data itself.
        if (super.getPageData() == null) {
            setPageData(new BuddyBadgeData());
        }
        return super.getPageData();
    }

    private void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A page without a badge cannot move on; the user gets the same prompt the scanner
                // shows.
                if (getPageData().getBadgeData() != null) {
                    try {
                        // If onBeforeNextClicked throws UIException, onAfterNextClicked is skipped
                        // and the message is shown in a fail dialog instead.
                        getWizardActivity().onBeforeNextClicked(thiz());
                        getWizardActivity().onAfterNextClicked(thiz());
                    } catch (UIException e) {
                        DialogHelper.showFailDialog(getWizardActivity(),
                                getString(R.string.dialog_title_generic_error), e.getMessage());
                    }
                } else {
                    DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error),
                            getString(R.string.buddy_badge_please_scan_buddy_badge, badgeTypeDisplayName));
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getWizardActivity().onBeforePreviousClicked(thiz());
                    getWizardActivity().onAfterPreviousClicked(thiz());
                } catch (UIException e) {
                    DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error),
                            e.getMessage());
                }
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1100 must match the case in onActivityResult, or the scan result
                // would be ignored.
                BarcodeHelper.callQRScanner(thiz(), 1100,
                        getString(R.string.buddy_badge_please_scan_buddy_badge, badgeTypeDisplayName));
            }
        });
    }

    /**
     * Storing null leaves a null value under the key, which getBuddyBadgeData treats the same as
     * no remembered badge.
     */
    private void setBuddyBadgeData(BadgeData badgeData) {
        if (isMemorizeBadges()) {
            getApp().getLoginInfo().getAdditionalContextData().put(getDefinition().getName(), badgeData);
        }
    }

    /**
     * Return buddy badge data if they were saved previously by this wizard
     * and are still valid
     */
    private BadgeData getBuddyBadgeData() {
        // Keyed by the definition name, so each badge page definition remembers its own badge for
        // the logged-in session.
        BadgeData res = (BadgeData) getApp().getLoginInfo().getAdditionalContextData().get(getDefinition().getName());
        // Short-circuits on null; with a timeout of 600000 and a badge last accessed 700000 ms
        // ago, the difference exceeds the timeout and the badge is dropped.
        boolean isTimedOut = res != null &&
                (System.currentTimeMillis() - res.getLastAccessed()) > buddyBadgeMemorizeTimeout;
        if (isTimedOut) {
            setBuddyBadgeData(null);
            res = null;
        } else if (res != null) {
            // Each reuse resets the clock, so the timeout counts from the last time the badge was
            // used, not from when it was scanned.
            res.setLastAccessed(System.currentTimeMillis());
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch has only one case and no break is needed; every request code still falls
        // through to super.onActivityResult.
        switch (requestCode) {
            case 1100:
                if (resultCode == Activity.RESULT_OK) {
                    // Cancelled scans (any result other than RESULT_OK) leave the current badge
                    // untouched.
                    onBarcodeReadResult(data.getStringExtra("SCAN_RESULT"));
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onBarcodeReadResult(String barcode) {
        // A blank scan gets the same invalid-badge message as a badge that fails to decode.
        if (StringUtils.isBlank(barcode)) {
            DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error),
                    getString(R.string.buddy_badge_error_msg_invalid_badge, badgeTypeDisplayName));
        } else {
            try {
                BadgeData badgeData = BadgeUtils.decodeBadgeData(barcode);
                // Validation runs before storing, so a rejected badge is neither remembered nor
                // shown.
                validateBadgeResult(badgeData);
                setBuddyBadgeData(badgeData);
                getPageData().setBadgeData(badgeData);
                updateUI();
            } catch (InvalidBadgeException e) {
                DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error),
                        getString(R.string.buddy_badge_error_msg_invalid_badge, badgeTypeDisplayName));
            } catch (UIException e) {
                // Clears the remembered badge, but the page data keeps whatever badge it held
                // before this scan.
                setBuddyBadgeData(null);
                DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error),
                        e.getMessage());
            } catch (LinkageError e) {
                // BadgeUtils could not set up its badge cipher
                DialogHelper.showFailDialog(getWizardActivity(), getString(R.string.dialog_title_generic_error),
                        String.valueOf(e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    private void validateBadgeResult(BadgeData badgeData) throws UIException {
        String loggedInMemberId = getApp().getLoginInfo().getMemberId();
        // A badge without a member id is treated as not scanned and gets the scan prompt as the
        // error.
        if (badgeData == null || badgeData.getMemberId() == null) {
            throw new UIException(getString(R.string.buddy_badge_please_scan_buddy_badge, badgeTypeDisplayName));
        } else if (loggedInMemberId.equals(badgeData.getMemberId())) {
            throw new UIException(getString(R.string.buddy_badge_this_badge_belongs_to_you_please_scan_your_buddys_badge, badgeTypeDisplayName));
        }
        // additional validation
        if (additionalValidator != null) {
            // Runs only after the built-in checks pass; a UIException it throws reaches
            // onBarcodeReadResult and its message is shown.
            additionalValidator.onValidateBadgeResult(badgeData);
        }
    }

    public void setAdditionalValidator(IBuddyBadgeValidationListener additionalValidator) {
        this.additionalValidator = additionalValidator;
    }

    /**
     * Page answer for this wizard step; badgeData stays null until a badge is scanned or restored.
     */
    public static class BuddyBadgeData
            implements Serializable {

        private BadgeData badgeData;

        public BadgeData getBadgeData() {
            return badgeData;
        }

        public void setBadgeData(BadgeData badgeData) {
            this.badgeData = badgeData;
        }
    }

    /**
     * Hook for extra checks on a decoded badge; throwing UIException rejects the scan with that
     * message.
     */
    public interface IBuddyBadgeValidationListener {

        void onValidateBadgeResult(BadgeData badgeData) throws UIException;
    }
}
