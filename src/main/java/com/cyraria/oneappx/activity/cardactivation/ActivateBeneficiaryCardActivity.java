/*
 * Looks up a beneficiary by a scanned or typed short code, refuses if a card is already
 * registered, and otherwise launches CardActivationActivity with PIN, slip and keystore extras.
 * When that screen returns RESULT_OK, a not-uploaded card registration is saved locally and the
 * form is reset. The beneficiary field links onNextClicked to onCardActivated. It is kept in the
 * saved instance state so the result can still be recorded after the activity is recreated while
 * the activation screen is open.
 */
package com.cyraria.oneappx.activity.cardactivation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cyraria.oneapp.activity.card.CardActivationActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRegistrationRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardCompact3;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardRegistrationData2;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneappx.components.BaseLayoutActivity;
import com.cyraria.oneappx.components.ComponentHelper;
import com.cyraria.oneappx.components.RRBarcodeReaderDialog;
import com.cyraria.oneappx.components.RREditTextWithBarcodeReader;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ActivateBeneficiaryCardActivity extends BaseLayoutActivity {

	private BeneficiaryRepository beneficiaryRepository;

	private RREditTextWithBarcodeReader shortCode;
	private RREditTextWithBarcodeReader cardSerial;

	private Button nextButton;

	/**
	 * Client setting that decides both whether the card-serial field is shown and whether its
	 * value is stored with the registration.
	 */
	private boolean scanCardSerial;
	
	private TextView lblCardSerial;
	
	private BeneficiaryCompact4 beneficiary;

	private ActivityResultLauncher<Intent> cardActivationScreenLauncher;

	/**
	 * Optional regex used to pull the short code out of a longer scanned string.
	 */
	private Pattern shortCodeBarcodeFormat;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		outState.putSerializable("beneficiary", beneficiary);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
		scanCardSerial = ClientSettingRepository.getScanCardSerialOnCardActivation(appDb);
		shortCodeBarcodeFormat = ClientSettingRepository.getShortCodeBarcodeFormat(appDb);

		beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();

		LayoutInflater inflater = LayoutInflater.from(thiz());
		View view = inflater.inflate(R.layout.find_beneficiary_for_card_activation, getContentView(), true);

		shortCode = view.findViewById(R.id.shortCode);
		cardSerial = view.findViewById(R.id.cardSerial);
		nextButton = view.findViewById(R.id.nextButton);
		lblCardSerial = view.findViewById(R.id.lblCardSerial);

		// On recreation reset is skipped, so the restored beneficiary is not cleared.
		if (savedInstanceState == null) {
			reset();
		} else {
			beneficiary = (BeneficiaryCompact4) savedInstanceState.getSerializable("beneficiary");
		}

		shortCode.setBarcodeReaderListener(new RRBarcodeReaderDialog.RRBarcodeReaderListener() {

			@Override
			public void onBarcodeScanned(RRBarcodeReaderDialog dialog, String barcode) {
				shortCode.setText(barcode);

				// When the serial field is hidden, a scan submits at once; when it is shown, the
				// operator still has to fill in the serial.
				if (cardSerial.getVisibility() != View.VISIBLE) {
					nextButton.performClick();
				}
			}
		});

		shortCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (cardSerial.getVisibility() != View.VISIBLE) {
						nextButton.performClick();
					}

					return true;
				}

				return false;
			}
		});

		cardSerial.setBarcodeReaderListener(new RRBarcodeReaderDialog.RRBarcodeReaderListener() {

			@Override
			public void onBarcodeScanned(RRBarcodeReaderDialog dialog, String barcode) {
				cardSerial.setText(barcode);
			}
		});

		nextButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {

			@Override
			public void internalOnClick(View v) {
				onNextClicked(shortCode.getText().toString());
			}
		});

		// The launcher must be registered during onCreate, before the activity is started. Only
		// RESULT_OK is handled, so a cancelled activation leaves the form as it was.
		cardActivationScreenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

			@Override
			public void onActivityResult(ActivityResult result) {
				if (result.getResultCode() == Activity.RESULT_OK) {
					onCardActivated(result);
				}
			}
		});
	}

	/**
	 * Also reapplies the serial field's visibility from the setting and drops the current
	 * beneficiary so a stale one is never used.
	 */
	private void reset() {
		shortCode.setText("");
		cardSerial.setVisibility(scanCardSerial ? View.VISIBLE : View.GONE);
		lblCardSerial.setVisibility(scanCardSerial ? View.VISIBLE : View.GONE);
		cardSerial.setText("");
		beneficiary = null;
		shortCode.requestFocus();
	}

	private void onNextClicked(String barcode) {
		if (StringUtils.isBlank(barcode)) {
			DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info), getString(R.string.please_scan_or_type_beneficiary_barcode));

			return; // Cancel operation
		}

		// If the whole input matches, the barcode becomes the last non-null capture group. For
		// example, the pattern ID:(\d+) on "ID:1234" gives "1234". Input that does not match, or a
		// pattern without groups, leaves the barcode unchanged.
		if (shortCodeBarcodeFormat != null) {
			Matcher matcher = shortCodeBarcodeFormat.matcher(barcode);
			if (matcher.matches()) {
				for (int i = 0; i < matcher.groupCount(); i++) {
					String s = matcher.group(i + 1);
					if (s != null) {
						barcode = s;
					}
				}
			}
		}

		if (barcode != null) {
			// Trimming after extraction also strips spaces inside a captured group.
			barcode = barcode.trim();
		}
		
		beneficiary = beneficiaryRepository.findBeneficiaryByShortCode(getApp().getDb(), barcode);

		if (beneficiary == null) {
			DialogHelper.showFailDialog(thiz(), getString(R.string.dialog_title_generic_error), "[" + barcode + "] " + getString(R.string.msg_beneficiary_not_found));
			reset();
			return;
		}

		// An active card with a chip id or chip id extension counts as activated. An active card
		// with both empty is rejected as an unsupported preactivated card.
		String activeCardId = BeneficiaryCardRepository.findFirstActiveBeneficiaryCardIdByMemberId(getApp().getDb(), beneficiary.getId());
		BeneficiaryCardCompact3 beneficiaryCard = null;

		if (StringUtils.isNotEmpty(activeCardId)) {
			beneficiaryCard = BeneficiaryCardRepository.readBeneficiaryCard(getApp().getDb(), activeCardId);
		}

		boolean alreadyActivated = beneficiaryCard != null;

		if (alreadyActivated) {
			boolean preActivated = StringUtils.isNotEmpty(beneficiaryCard.getChipId()) || StringUtils.isNotEmpty(beneficiaryCard.getChipIdExt());

			if (!preActivated) {
				String msg = "[" + barcode + "] Preactivated card detected! BeneficiaryCardId exists but chipId and/or chipIdExt is empty.\n"
						+ "This implementation no longer exists (preactivation strategy was designed for emergency programs)";

				DialogHelper.showFailDialog(thiz(), getString(R.string.dialog_title_generic_error), msg);

				reset();

				return;
			}
		}

		// Even if there is no previous record in the table BeneficiaryCard, we still
		// need to check the registerations that are not uploaded yet
		// In other words, if the user scans many cards for the saem "beneficiary"
		// before performing an upload, we want to prevent additional initializations
		if (!alreadyActivated) {
			// Registrations saved by onCardActivated but not yet uploaded also block a second
			// activation for the same beneficiary.
			long count = BeneficiaryCardRegistrationRepository.countBeneficiaryCardRegistrationDataByBeneficiaryId(getApp().getDb(), beneficiary.getId()).longValue();

			alreadyActivated = count > 0;
		}

		if (alreadyActivated) {

			DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_generic_error), getString(R.string.another_card_is_already_activated,
					beneficiary.getFullName().trim()), true);

			reset();

			return;
		} else if (cardSerial.getVisibility() == View.VISIBLE && StringUtils.isBlank(cardSerial.getText().toString())) {
			DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info), "[" + barcode + "] Please scan or type the card serial.", true);

			cardSerial.requestFocus();

			return; // Cancel operation
		}

		launchCardActivation(beneficiary);
	}

	private void launchCardActivation(BeneficiaryCompact4 beneficiary) {
		Intent intent = new Intent(this, CardActivationActivity.class);

		SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();

		boolean useFirst4DigitsOfIqIdAsPin = ClientSettingRepository.getUseFirst4DigitsOfIqIdAsPin(appDb);

		if (useFirst4DigitsOfIqIdAsPin) {
			// Verify that IqId is four or more characters long
			// And finally verify that it is if type integer

			try {
				// Example: IqId " 12345678 " gives the PIN "1234". A null IqId, one shorter than
				// four characters, or non-numeric text throws a RuntimeException, which shows a
				// dialog and stops the launch.
				String pin = beneficiary.getIqId().trim().substring(0, 4);
				Integer.parseInt(pin);
				intent.putExtra("pin_code_override", pin);
			} catch (RuntimeException e) {
				String name = beneficiary.getFullName().trim() + " [" + beneficiary.getIqId() + "]";
				String title = getString(R.string.dialog_title_generic_error);
				String msg = thiz().getString(R.string.beneficiary_id_cannot_be_used_as_pin_code, name);

				DialogHelper.showMessageDialog(thiz(), title, msg, true);
				return;
			}
		}

		intent.putExtra("beneficiary_full_name", beneficiary.getFullName().trim());
		// Slip strings fall back to an empty string, and the two boolean settings are passed as
		// "true" or "false" text.
		intent.putExtra("slip_company_name", ClientSettingRepository.getClientSettingAsString(appDb, "slip_company_name", ""));
		intent.putExtra("slip_header_voucher", ClientSettingRepository.getClientSettingAsString(appDb, "slip_header_voucher", ""));
		intent.putExtra("slip_header_logo", ClientSettingRepository.getSlipHeaderLogo(appDb));
		intent.putExtra("slip_print_font", ClientSettingRepository.getSlipPrintFont(appDb, getApp().getLoginInfo().getMemberId()));
		intent.putExtra("slip_print_font_size", ClientSettingRepository.getSlipPrintFontSize(appDb, getApp().getLoginInfo().getMemberId()));
		intent.putExtra("hotline_number", ClientSettingRepository.getClientSettingAsString(appDb, "hotline_number", ""));
		intent.putExtra("slip_print_no_error_dialogs", Boolean.toString(ClientSettingRepository.getSlipPrintNoErrorDialogs(appDb)));
		intent.putExtra("print_slip_on_card_activation", Boolean.toString(ClientSettingRepository.getPrintSlipOnCardActivation(appDb)));

		// Each keystore entry becomes its own byte-array extra keyed by its name; a null map adds
		// none.
		Map<String, byte[]> ks = KeystoreRepository.readKeystore(getApp().getDb());

		if(ks != null) {
			for(Map.Entry<String, byte[]> kse : ks.entrySet()) {
				intent.putExtra(kse.getKey(), kse.getValue());
			}
		}
		
		cardActivationScreenLauncher.launch(intent);
	}

	private void onCardActivated(ActivityResult result) {
		// Builds the registration from the result extras and the current beneficiary. It relies on
		// beneficiary still being set from onNextClicked or restored state, and on the result
		// carrying an Intent.
		BeneficiaryCardRegistrationData2 beneficiaryCardRegistrationData = new BeneficiaryCardRegistrationData2();

		String memberId = getApp().getLoginInfo().getMemberId();
		Date now = new Date();

		// The version timestamp, creation date, printed date and delivered date all use the same
		// instant, and the logged-in member is recorded as both printer and deliverer.
		Timestamp version = new Timestamp(now.getTime());

		Intent intent = result.getData();

		String beneficiaryCardId = intent.getStringExtra("beneficiaryCardId");
		String chipId = intent.getStringExtra("chipId");
		String chipIdExt = intent.getStringExtra("chipIdExt");
		String pinCodeStr = intent.getStringExtra("pinCodeStr");
		String cardTechnical = intent.getStringExtra("cardTechnical");

		beneficiaryCardRegistrationData.setId(beneficiaryCardId);
		beneficiaryCardRegistrationData.setCardOwnerId(beneficiary.getId());
		beneficiaryCardRegistrationData.setCreationDate(now);
		beneficiaryCardRegistrationData.setVersion(version);
		beneficiaryCardRegistrationData.setChipId(chipId);
		beneficiaryCardRegistrationData.setChipIdExtension(chipIdExt);
		beneficiaryCardRegistrationData.setPinCode(pinCodeStr);
		beneficiaryCardRegistrationData.setPrintedDate(now);
		beneficiaryCardRegistrationData.setPrintedBy_id(memberId);
		beneficiaryCardRegistrationData.setDeliverDate(now);
		beneficiaryCardRegistrationData.setDeliveredBy_id(memberId);
		beneficiaryCardRegistrationData.setPrintedText(beneficiary.getFullName().trim());
		// Marking the record not uploaded makes the pending-registration count in onNextClicked
		// block further activations for this beneficiary.
		beneficiaryCardRegistrationData.setUploaded(false);
		beneficiaryCardRegistrationData.setCardTechnical(cardTechnical);

		if(scanCardSerial) {
			// The serial is stored, trimmed, only when the serial setting is on; otherwise the
			// registration has no serial set.
			beneficiaryCardRegistrationData.setSerialNo(cardSerial.getText().toString().trim());
		}

		BeneficiaryCardRegistrationRepository.saveBeneficiaryCardRegistrationData(getApp().getDb(), beneficiaryCardRegistrationData);

		DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info), getString(R.string.card_is_activated_for, beneficiary.getFullName().trim()));

		reset();
	}

	@Override
	protected LocationHelper.LocationCaptureContext getCaptureContext() {
		return null;
	}

}
