package com.cyraria.oneapp.activity.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneappx.components.BaseLayoutActivity;
import com.cyraria.oneappx.components.ComponentHelper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vendor card activation: the operator types a vendor's username and password, then
 * CardActivationActivity writes them onto a tapped card, so the vendor can log in by tapping it.
 * The card keeps each value in 32 bytes of UTF-8 (EV1Meta2Vendor), so longer values are refused
 * here, before a card is touched.
 */
public class VendorCardActivationActivity extends BaseLayoutActivity {

	private static final Logger logger = LoggerFactory.getLogger(VendorCardActivationActivity.class);

	/**
	 * Room for each of username and password on the card, in UTF-8 bytes.
	 */
	public static final int MAX_CREDENTIAL_BYTES = 32;

	private static final String STATE_USERNAME_BEING_ACTIVATED = "usernameBeingActivated";

	private EditText vendorUsername;
	private EditText vendorPassword;
	private Button nextButton;

	/**
	 * The username handed to CardActivationActivity, for the message once the card is done.
	 */
	private String usernameBeingActivated;

	private ActivityResultLauncher<Intent> cardActivationScreenLauncher;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so the result message can still name the vendor if this screen is recreated while
		// the card screen is open.
		outState.putString(STATE_USERNAME_BEING_ACTIVATED, usernameBeingActivated);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(thiz());
		View view = inflater.inflate(R.layout.activity_vendor_card_activation, getContentView(), true);

		vendorUsername = view.findViewById(R.id.vendorUsername);
		vendorPassword = view.findViewById(R.id.vendorPassword);
		nextButton = view.findViewById(R.id.nextButton);

		// Typed text survives recreation; only a fresh start clears the fields.
		if (savedInstanceState == null) {
			reset();
		} else {
			usernameBeingActivated = savedInstanceState.getString(STATE_USERNAME_BEING_ACTIVATED);
		}

		vendorPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The keyboard's Done key on the password takes the same checked path as the
					// button.
					nextButton.performClick();
					return true;
				}
				return false;
			}
		});

		// Duplicate-safe, so a double tap does not start two activations.
		nextButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {

			@Override
			public void internalOnClick(View v) {
				// Raw field text is passed on; onNextClicked does the trimming.
				onNextClicked(vendorUsername.getText().toString(), vendorPassword.getText().toString());
			}
		});

		cardActivationScreenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

			@Override
			public void onActivityResult(ActivityResult result) {
				// A cancelled or failed activation leaves the fields as they are, so the operator
				// can try another card.
				if (result.getResultCode() == Activity.RESULT_OK) {
					onCardActivated();
				}
			}
		});
	}

	private void reset() {
		vendorUsername.setText("");
		vendorPassword.setText("");
		usernameBeingActivated = null;
		vendorUsername.requestFocus();
	}

	private void onNextClicked(String username, String password) {
		// Only the username is trimmed; the password is refused below if it has outer spaces,
		// never changed.
		username = username.trim();

		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info), getString(R.string.please_enter_vendor_username_and_password));
			return;
		}

		// The card gives back the password trimmed, so surrounding spaces would be lost on the way.
		if (!password.equals(password.trim())) {
			DialogHelper.showFailDialog(thiz(), getString(R.string.dialog_title_generic_error), getString(R.string.vendor_password_must_not_start_or_end_with_a_space));
			return;
		}

		// Counted in UTF-8 bytes, not characters: 32 ASCII characters fit, but "ü" takes 2 bytes,
		// so 17 of them (34 bytes) are refused.
		if (utf8Length(username) > MAX_CREDENTIAL_BYTES) {
			DialogHelper.showFailDialog(thiz(), getString(R.string.dialog_title_generic_error),
					getString(R.string.vendor_card_value_is_too_long, getString(R.string.msg_username), MAX_CREDENTIAL_BYTES));
			return;
		}

		if (utf8Length(password) > MAX_CREDENTIAL_BYTES) {
			DialogHelper.showFailDialog(thiz(), getString(R.string.dialog_title_generic_error),
					getString(R.string.vendor_card_value_is_too_long, getString(R.string.msg_password), MAX_CREDENTIAL_BYTES));
			return;
		}

		launchCardActivation(username, password);
	}

	private static int utf8Length(String value) {
		return value.getBytes(StandardCharsets.UTF_8).length;
	}

	private void launchCardActivation(String username, String password) {
		Intent intent = new Intent(this, CardActivationActivity.class);

		SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
		// A logged-in member is required here; getDb below needs one too.
		String memberId = getApp().getLoginInfo().getMemberId();

		intent.putExtra(CardActivationActivity.INTENT_DATA_VENDOR_USERNAME, username);
		intent.putExtra(CardActivationActivity.INTENT_DATA_VENDOR_PASSWORD, password);
		// Missing slip settings go as empty strings, not null.
		intent.putExtra(CardActivationActivity.INTENT_DATA_SLIP_COMPANY_NAME, ClientSettingRepository.getClientSettingAsString(appDb, "slip_company_name", ""));
		intent.putExtra(CardActivationActivity.INTENT_DATA_SLIP_HEADER_VOUCHER, ClientSettingRepository.getClientSettingAsString(appDb, "slip_header_voucher", ""));
		intent.putExtra(CardActivationActivity.INTENT_DATA_SLIP_HEADER_LOGO, ClientSettingRepository.getSlipHeaderLogo(appDb));
		// Font and font size are read per member; the other slip settings are per device.
		intent.putExtra(CardActivationActivity.INTENT_DATA_SLIP_PRINT_FONT, ClientSettingRepository.getSlipPrintFont(appDb, memberId));
		intent.putExtra(CardActivationActivity.INTENT_DATA_SLIP_PRINT_FONT_SIZE, ClientSettingRepository.getSlipPrintFontSize(appDb, memberId));
		intent.putExtra(CardActivationActivity.INTENT_DATA_HOTLINE_NUMBER, ClientSettingRepository.getClientSettingAsString(appDb, "hotline_number", ""));
		// CardActivationActivity reads these two flags with getStringExtra.
		intent.putExtra(CardActivationActivity.INTENT_DATA_SLIP_PRINT_NO_ERROR_DIALOGS, Boolean.toString(ClientSettingRepository.getSlipPrintNoErrorDialogs(appDb)));
		intent.putExtra(CardActivationActivity.INTENT_DATA_SLIP_PRINT_SLIP, Boolean.toString(ClientSettingRepository.getPrintSlipOnCardActivation(appDb)));

		// Every keystore entry goes along as a byte-array extra under its own name; the card is
		// written with KEY2 (DF_KEY_KEY2 / DF_IV_KEY2).
		Map<String, byte[]> ks = KeystoreRepository.readKeystore(getApp().getDb());
		// With no keystore, no key extras are sent.
		if (ks != null) {
			for (Map.Entry<String, byte[]> kse : ks.entrySet()) {
				intent.putExtra(kse.getKey(), kse.getValue());
			}
		}

		// Set before launching, since the result callback reads it to name the vendor.
		usernameBeingActivated = username;
		logger.info("Starting vendor card activation for [{}]", username);
		cardActivationScreenLauncher.launch(intent);
	}

	private void onCardActivated() {
		// Falls back to the field text only when the name was not kept.
		String username = usernameBeingActivated != null ? usernameBeingActivated : vendorUsername.getText().toString().trim();

		DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info), getString(R.string.card_is_activated_for, username));

		// Cleared only after a card is done, ready for the next vendor.
		reset();
	}

	@Override
	protected LocationHelper.LocationCaptureContext getCaptureContext() {
		return null;
	}
}
