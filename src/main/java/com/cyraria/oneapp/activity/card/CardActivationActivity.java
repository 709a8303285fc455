/*
 * Reads an already activated beneficiary card, or writes a new beneficiary or vendor profile onto
 * a blank NFC card, depending on the string extras of the launching intent. onCreate gathers the
 * names, credentials, PIN override, print flags and slip settings, and onResume installs a key and
 * IV for KEY2 before any card is presented. Card callbacks arrive through INFCReceiver3:
 * onCardRead reads or programs the card, sets the activity result and optionally prints a
 * Bluetooth slip with a hash-based security code. The activity then polls until afterCardRead sets
 * canFinish. Saved instance state carries the same fields so a recreated activity keeps its mode.
 */
package com.cyraria.oneapp.activity.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.card.models.PrintParams;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.nfc.CardType;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.INFCReceiver3;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.NFCController;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;
import com.cyraria.oneapp.nfc.events.NFCOperationStateEvent;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.BluetoothPrinter;
import com.cyraria.oneapp.util.SecurityHelper;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardActivationActivity extends AppCompatActivity implements INFCReceiver3 {

	/**
	 * Keys of the result intent built by prepareReturnIntent; INTENT_DATA_VALUE carries the Base64
	 * composite of all the other values.
	 */
	public static final String INTENT_RETURN_DATA_BENEFICIARY_CARD_ID = "beneficiaryCardId";
	public static final String INTENT_RETURN_DATA_CHIP_ID = "chipId";
	public static final String INTENT_RETURN_DATA_CHIP_ID_EXT = "chipIdExt";
	public static final String INTENT_RETURN_DATA_PIN_CODE_STR = "pinCodeStr";
	public static final String INTENT_RETURN_DATA_CARD_TECHNICAL = "cardTechnical";
	public static final String INTENT_DATA_VALUE="value";

	/**
	 * Input extras; every one is read with getStringExtra, so boolean options must be passed as
	 * strings such as "true".
	 */
	public static final String INTENT_DATA_VENDOR_USERNAME="vendor_username";
	public static final String INTENT_DATA_VENDOR_PASSWORD="vendor_password";
	public static final String INTENT_DATA_BENEFICIARY_FULL_NAME="beneficiary_full_name";
	public static final String INTENT_DATA_PIN_CODE_OVERRIDE="pin_code_override";
	public static final String INTENT_DATA_PRINT_PIN_CODE="print_pin_code";
	public static final String INTENT_DATA_PRINT_BENEFICIARY_FULL_NAME="print_beneficiary_full_name";
	public static final String INTENT_DATA_READ_CARD="read_card";
	public static final String INTENT_DATA_SLIP_COMPANY_NAME="slip_company_name";
	public static final String INTENT_DATA_SLIP_HEADER_VOUCHER="slip_header_voucher";
	public static final String INTENT_DATA_SLIP_HEADER_LOGO="slip_header_logo";
	public static final String INTENT_DATA_SLIP_PRINT_FONT="slip_print_font";
	public static final String INTENT_DATA_SLIP_PRINT_FONT_SIZE="slip_print_font_size";
	public static final String INTENT_DATA_SLIP_PRINT_NO_ERROR_DIALOGS="slip_print_no_error_dialogs";
	public static final String INTENT_DATA_SLIP_PRINT_SLIP="print_slip_on_card_activation";

	public static final String INTENT_DATA_USE_TTS = "use_tts";

	public static final String INTENT_DATA_HOTLINE_NUMBER="hotline_number";

	private static Logger logger = LoggerFactory.getLogger(NFCReceiverActivity.class);
	/**
	 * The DEFAULT constants are compile-time constants, which is why these initializers may refer
	 * to them before their declarations.
	 */
	private boolean printPinCode=DEFAULT_PRINT_PIN_CODE;
	private boolean printBeneficiaryFullName=DEFAULT_PRINT_BENEFICIARY_FULL_NAME;

	private NFCController mNFCController;

	private String vendorUsername,vendorPassword,beneficiaryFullName;
	/**
	 * When true the activity only reads an activated beneficiary card and never writes to it.
	 */
	private boolean readCard=false;
	
	private TextView headerText,messageText;

	/**
	 * When null a random four-digit PIN is generated for each beneficiary card.
	 */
	private String pinCodeStrOverride;

	private PrintParams printParams=new PrintParams();


	private static final boolean DEFAULT_PRINT_PIN_CODE=true;


	private static final boolean DEFAULT_PRINT_BENEFICIARY_FULL_NAME=true;

	/**
	 * Saves every input that decides the mode and the slip, so a recreated activity behaves as the
	 * original one did.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(INTENT_DATA_VENDOR_USERNAME, vendorUsername);
		outState.putString(INTENT_DATA_VENDOR_PASSWORD, vendorPassword);
		outState.putString(INTENT_DATA_BENEFICIARY_FULL_NAME, beneficiaryFullName);


		outState.putSerializable("printParams",printParams);

		outState.putSerializable(INTENT_DATA_READ_CARD,readCard);
		outState.putString(INTENT_DATA_PIN_CODE_OVERRIDE,pinCodeStrOverride);

		outState.putBoolean(INTENT_DATA_PRINT_PIN_CODE,printPinCode);
		outState.putBoolean(INTENT_DATA_PRINT_BENEFICIARY_FULL_NAME,printBeneficiaryFullName);

	}

	/**
	 * Runs after onCreate has already loaded the intent extras, so the saved values here override
	 * them; headerText is already bound, which fillHeader needs.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		vendorUsername = inState.getString(INTENT_DATA_VENDOR_USERNAME);
		vendorPassword = inState.getString(INTENT_DATA_VENDOR_PASSWORD);
		beneficiaryFullName = inState.getString(INTENT_DATA_BENEFICIARY_FULL_NAME);
		fillHeader();

		printParams = (PrintParams) inState.getSerializable("printParams");

		readCard= inState.getBoolean(INTENT_DATA_READ_CARD);

		pinCodeStrOverride=inState.getString(INTENT_DATA_PIN_CODE_OVERRIDE);

		printPinCode=inState.getBoolean(INTENT_DATA_PRINT_PIN_CODE);
		printBeneficiaryFullName=inState.getBoolean(INTENT_DATA_PRINT_BENEFICIARY_FULL_NAME);
	}

	/**
	 * The header text matters beyond display: programBeneficiaryCard writes it to the card as the
	 * holder name and both slips print it.
	 */
	private void fillHeader(){
		if (StringUtils.isNotBlank(vendorUsername)){
			headerText.setText(vendorUsername);
		}else{
			headerText.setText(beneficiaryFullName);
		}
	}

	/**
	 * Vendor mode needs both username and password; a username with a blank password falls through
	 * to the beneficiary check, and null is returned when neither applies.
	 */
	private CardType getProgrammingMode(){
		if (StringUtils.isNotBlank(vendorUsername)&&StringUtils.isNotBlank(vendorPassword)){
			return CardType.VendorCard;
		}else if(StringUtils.isNotBlank(beneficiaryFullName)){
			return CardType.BeneficiaryCard;
		}
		return null;
	}

	/**
	 * Boolean.parseBoolean does not throw and returns true only for "true" in any case, so "yes"
	 * yields false; only a null value yields the default.
	 */
	private boolean safeConvertBoolean(String v,boolean defaultValue){
		if (v==null)
			return defaultValue;
		try{
			return Boolean.parseBoolean(v);
		}catch(RuntimeException re){
			return defaultValue;
		}
	}

	/**
	 * Views and rng must be set up before fillHeader and before any card callback, since both use
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activate_beneficiary_card);

		mNFCController = new NFCController(this,this,true);

        headerText=(TextView) findViewById(R.id.headerText);

        rng = new SecureRandom();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		messageText = (TextView) findViewById(R.id.messageText);


		beneficiaryFullName= getIntent().getStringExtra(INTENT_DATA_BENEFICIARY_FULL_NAME);
		pinCodeStrOverride= getIntent().getStringExtra(INTENT_DATA_PIN_CODE_OVERRIDE);

		printPinCode= safeConvertBoolean(getIntent().getStringExtra(INTENT_DATA_PRINT_PIN_CODE),DEFAULT_PRINT_PIN_CODE);
		printBeneficiaryFullName= safeConvertBoolean(getIntent().getStringExtra(INTENT_DATA_PRINT_BENEFICIARY_FULL_NAME),DEFAULT_PRINT_BENEFICIARY_FULL_NAME);

        vendorUsername = getIntent().getStringExtra(INTENT_DATA_VENDOR_USERNAME);
		vendorPassword = getIntent().getStringExtra(INTENT_DATA_VENDOR_PASSWORD);

		fillHeader();


		try{
			// A missing extra parses as false, so the activity programs cards unless read_card is
			// "true".
			readCard= Boolean.parseBoolean(getIntent().getStringExtra(INTENT_DATA_READ_CARD));
		}catch(RuntimeException e){
			readCard=false;
		}

		// Programming without any mode is rejected at launch rather than when a card is tapped.
		if (!readCard&&getProgrammingMode()==null){
			throw new IllegalArgumentException("Either ["+INTENT_DATA_BENEFICIARY_FULL_NAME+"] or ["+INTENT_DATA_VENDOR_USERNAME+" & "+INTENT_DATA_VENDOR_PASSWORD+"] intent data parameters are required!");
		}

		printParams=new PrintParams();
		printParams.slipCompanyName=getIntent().getStringExtra(INTENT_DATA_SLIP_COMPANY_NAME);
		printParams.slipHeaderVoucher=getIntent().getStringExtra(INTENT_DATA_SLIP_HEADER_VOUCHER);
		printParams.logo=getIntent().getStringExtra(INTENT_DATA_SLIP_HEADER_LOGO);
		printParams.printFont=getIntent().getStringExtra(INTENT_DATA_SLIP_PRINT_FONT);
		printParams.printFontSize=getIntent().getStringExtra(INTENT_DATA_SLIP_PRINT_FONT_SIZE);

		// Absent means error dialogs are shown (false).
		String slipPrintNoErrorDialogsStr=getIntent().getStringExtra(INTENT_DATA_SLIP_PRINT_NO_ERROR_DIALOGS);
		if (slipPrintNoErrorDialogsStr!=null){
			printParams.slipPrintNoErrorDialogs=Boolean.parseBoolean(slipPrintNoErrorDialogsStr);
		}else{
			printParams.slipPrintNoErrorDialogs=false;
		}

		// Absent means a slip is printed; only an explicit value other than "true" turns printing
		// off.
		String printSlipOnCardActivationStr=getIntent().getStringExtra(INTENT_DATA_SLIP_PRINT_SLIP);
		if (printSlipOnCardActivationStr!=null){
			printParams.printSlip=Boolean.parseBoolean(printSlipOnCardActivationStr);
		}else{
			printParams.printSlip=true;
		}

		printParams.hotlineNumber=getIntent().getStringExtra(INTENT_DATA_HOTLINE_NUMBER);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registers onNFCEvent with the default bus; onStop unregisters, keeping registration
		// paired with the visible lifetime.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		// unregistering
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume so the key from the intent is in place before a card can be read.
		setNFCReaderBaseKeys();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reads DF_IV_KEY2 and DF_KEY_KEY2 from the extras; only when both resolve to arrays are
	 * KEY2's key and IV replaced, otherwise the current KEY2 settings stay.
	 */
	private void setNFCReaderBaseKeys(){
		Bundle extras=getIntent().getExtras();
		if (extras==null)
			return;
		String DF_IV_KEY2_STR="DF_IV_KEY2";
		String DF_KEY_KEY2_STR="DF_KEY_KEY2";
		Object DF_IV_KEY2Obj=extras.get(DF_IV_KEY2_STR);
		Object DF_KEY_KEY2Obj=extras.get(DF_KEY_KEY2_STR);
		byte[] IV=extractKey(DF_IV_KEY2Obj);
		byte[] Key=extractKey(DF_KEY_KEY2Obj);
		if (IV!=null&&Key!=null){
			EV1Helper.EV1Key.KEY2.setKey(Key);
			EV1Helper.EV1Key.KEY2.setIV(IV);
		}

	}

	// keys may be passed either as hex strings or as raw byte arrays
	private byte[] extractKey(Object keyObj){
		if (keyObj instanceof String){
			return Utils.hexStringToByteArray((String) keyObj);
		}
		// A null object passes through as null, which makes setNFCReaderBaseKeys skip the update.
		return (byte[]) keyObj;
	}

	/**
	 * Rejects a card that holds a vendor profile, or whose chip ID extension is non-blank and so
	 * already carries a beneficiary activation; the UIException message names the holder read from
	 * the card.
	 */
	private void checkIfBlank(NFCCardReader2 pCardReader,String chipIdExt) throws UIException,DesfireProtocol.NFCCardException,NotVendorCardException,IOException{
	
		CardType type1=pCardReader.readCardType();
		if (type1==CardType.VendorCard){
			String username = pCardReader.readVendorUsername();
			throw new UIException(getString(R.string.card_is_already_activated_for_vendor,username));
		}

		if (StringUtils.isNotBlank(chipIdExt)) {
			String fullName = pCardReader.readFullName((String) null);
			throw new UIException(getString(R.string.card_is_already_activated_for,fullName));
		}
	}

	/**
	 * Accepts only a beneficiary card with a non-blank chip ID extension, reads its stored card
	 * UUID and PIN into the result, then waits for the card to be removed.
	 */
	private void readBeneficiaryCard(NFCCardReader2 pCardReader,String chipId,String chipExtId,String cardInfo) throws  IOException, DesfireProtocol.NFCCardException{

		CardType type1=pCardReader.readCardType();
		if (type1!=CardType.BeneficiaryCard){
			throw new IOException(getString(R.string.not_a_beneficiary_card));
		}

		if (StringUtils.isBlank(chipExtId)) {
			throw new IOException(getString(R.string.card_not_activated_yet));
		}

		UUID cardId = pCardReader.readBeneficiaryCardId();
		String pinCode = pCardReader.readPinCode();

		prepareReturnIntent(cardId, chipId, chipExtId,pinCode,cardInfo);
		finishThisActivity();
	}

	/**
	 * Created in the instance initializer, which runs when the activity is constructed on the main
	 * thread, so posted runnables run there and may touch views.
	 */
	private Handler handler;
	/**
	 * Reset to false at the start of each onCardRead and set to true by afterCardRead;
	 * finishThisActivity waits on it.
	 */
	private boolean canFinish;
	{
		handler = new Handler();
		canFinish=false;
	}


	/**
	 * Shows the remove-card prompt and checks canFinish every 100 ms, reposting itself (and the
	 * prompt) until afterCardRead has run, so the activity never closes during a card operation.
	 */
	private void finishThisActivity(){
		handler.post(new Runnable(){
			@Override
			public void run() {
				messageText.setText(R.string.nfc_please_remove_the_card);
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (canFinish)
					finish();
				else
					finishThisActivity();
			}
		}, 100);
	}

	private Random rng ;

	private ProgressBar progressBar;

	/**
	 * Generates the card identity, writes it with the header text as the name, commits, and sets
	 * the result before any printing so the caller gets the data even if the slip fails.
	 */
	private void programBeneficiaryCard(NFCCardReader2 pCardReader,String chipId,String cardInfo) throws UIException, IOException, DesfireProtocol.NFCCardException {
		UUID randomUUID = UUID.randomUUID();
		// With start and end both 0 and letters only, the characters come from the ASCII letters;
		// after upper-casing this gives four letters A to Z.
		String chipIdExt= RandomStringUtils.random(4,0,0,true,false,null,rng).toUpperCase(Locale.US);
		// nextInt(9000) gives 0 to 8999, so the PIN is 1000 to 9999; a draw of 234 yields "1234".
		final String pinCodeStr= (pinCodeStrOverride ==null)? String.valueOf(1000 + rng.nextInt(9000)): pinCodeStrOverride;

		pCardReader.personalizeCard(headerText.getText().toString(),chipIdExt, randomUUID,pinCodeStr);
		pCardReader.commit();

		prepareReturnIntent(randomUUID, chipId, chipIdExt,pinCodeStr,cardInfo);

		if (printParams.printSlip) {
			final String chipIdExtF=chipIdExt;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The one-element array lets the button listeners refer to the dialog that is
					// still being built.
					final AlertDialog[] dialogHolder=new AlertDialog[1];
					dialogHolder[0] = new AlertDialog.Builder(CardActivationActivity.this).setTitle(getString(R.string.card)).setMessage(getString(R.string.card_is_activated_for, headerText.getText()
					)).setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton(R.string.btn_print_receipt_again, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Neutral button prints the same slip again with the same values.
							printSlip(printParams, chipId, chipIdExtF,pinCodeStr,dialogHolder[0]);
						}
					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Finishing waits for the OK button, so the user decides when the slip
							// is done.
							finishThisActivity();
						}
					}).create();
					printSlip(printParams, chipId, chipIdExtF, pinCodeStr, dialogHolder[0]);
				}
			});
		}else{
			finishThisActivity();
		}
	}

	/**
	 * The username is passed twice, as both the name and the username arguments.
	 */
	private void programVendorCard(NFCCardReader2 pCardReader,String chipId) throws UIException, IOException, DesfireProtocol.NFCCardException {
		pCardReader.personalizeVendorCard(vendorUsername,vendorUsername,vendorPassword);
		pCardReader.commit();

		// Vendor mode returns RESULT_OK with an empty intent; no card data goes back to the
		// caller.
		Intent returnIntent=new Intent();
		setResult(RESULT_OK,returnIntent);
		if (printParams.printSlip) {
			handler.post(new Runnable() {
			@Override
			public void run() {
			final AlertDialog[] dialogHolder=new AlertDialog[1];
			dialogHolder[0] = new AlertDialog.Builder(CardActivationActivity.this).setTitle(getString(R.string.card))  .setMessage(getString(R.string.card_is_activated_for, headerText.getText(
			))).setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton(R.string.btn_print_receipt_again, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					printVendorSlip(printParams, chipId, dialogHolder[0]);
				}
			}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishThisActivity();
				}
			}).create();

			printVendorSlip(printParams, chipId, dialogHolder[0]);
			}
			});
		}else{
			finishThisActivity();
		}
	}

	/**
	 * Builds "uuid|chipId|chipExtId|pin:cardInfo", encodes it as ASCII and Base64 without line
	 * breaks, and also returns each part as its own extra; null parts append as "null".
	 */
	private void prepareReturnIntent(UUID anId, String chipId,String chipExtId,String pinCodeStr,String cardInfo) throws UnsupportedEncodingException {
		// Example: UUID u, chip "04A1", extension "QWER", PIN "1234", info "X" gives
		// "u|04A1|QWER|1234:X" before encoding.
		StringBuilder composite=new StringBuilder();
		if (anId!=null){
			composite.append(anId.toString());
		}
		composite.append("|");
		composite.append(chipId);
		composite.append("|");
		composite.append(chipExtId);
		composite.append("|");
		composite.append(pinCodeStr);
		composite.append(":");
		composite.append(cardInfo);
		String cardIdB64=android.util.Base64.encodeToString(composite.toString().getBytes("ASCII"),android.util.Base64.NO_WRAP);
		Intent returnIntent=new Intent();
		returnIntent.putExtra(INTENT_DATA_VALUE,cardIdB64);
		returnIntent.putExtra(INTENT_RETURN_DATA_BENEFICIARY_CARD_ID,anId.toString());
		returnIntent.putExtra(INTENT_RETURN_DATA_CHIP_ID, chipId);
		returnIntent.putExtra(INTENT_RETURN_DATA_CHIP_ID_EXT, chipExtId);
		returnIntent.putExtra(INTENT_RETURN_DATA_PIN_CODE_STR, pinCodeStr);
		returnIntent.putExtra(INTENT_RETURN_DATA_CARD_TECHNICAL,cardInfo);
		setResult(RESULT_OK,returnIntent);
	}

	/**
	 * Centres a value on a 32-column line by adding (32 - length) / 2 spaces on each side; "ABC"
	 * gets 14 spaces per side, and values of 32 or more characters get none.
	 */
	private void appendToCenter(StringBuilder builder,String v){
		int max=32;
		int stringLen=v.length();
		int whiteLen=(max-stringLen)/2;
		for(int i=0;i<whiteLen;i++){
			builder.append(" ");
		}
		builder.append(v);
		for(int i=0;i<whiteLen;i++){
			builder.append(" ");
		}
		builder.append("\n");
	}

	/**
	 * Builds the vendor slip, including username and password, only when the printer reports it is
	 * ready; an IOException is shown as an error dialog instead of being thrown.
	 */
	private void printVendorSlip(PrintParams printParams,String chipId,AlertDialog dialog) {

		try {
			BluetoothPrinter printer = new BluetoothPrinter(this);

			if (printer.isBluetoothReadyToPrint(printParams.slipPrintNoErrorDialogs)) {
				StringBuilder bodyBuilder = new StringBuilder();
				bodyBuilder.append("\n");
				if (!StringUtils.isEmpty(printParams.slipCompanyName)) {
					appendToCenter(bodyBuilder,printParams.slipCompanyName);
				}

				if (!StringUtils.isEmpty(printParams.slipHeaderVoucher)) {
					appendToCenter(bodyBuilder, printParams.slipHeaderVoucher);
				}
				appendToCenter(bodyBuilder,getString(R.string.vendor_card));

				bodyBuilder.append("\n");

				bodyBuilder.append(getString(R.string.card_id)+chipId);
				bodyBuilder.append("\n");

				bodyBuilder.append(getString(R.string.msg_username)+": "+vendorUsername);
				bodyBuilder.append("\n");

				bodyBuilder.append(getString(R.string.msg_password)+": "+vendorPassword);
				bodyBuilder.append("\n");

				bodyBuilder.append("\n");

				if (!StringUtils.isEmpty(printParams.hotlineNumber)) {
					// The hotline is wrapped in newlines inside the formatted message, then the
					// text is split on newlines so each piece is centred on its own line.
					String[] splitString = getString(R.string.please_call,"\n"+printParams.hotlineNumber+"\n").split("\\n");
					for(int i=0;i<splitString.length;i++){
						appendToCenter(bodyBuilder, splitString[i]);
					}
					bodyBuilder.append("\n");
				}


				// The security code hashes chip ID, username and password joined with no
				// separator.
				String toHash=chipId+vendorUsername+vendorPassword;
				String securityCodeStr=SecurityHelper.calculateHash(toHash);

				String toPrint=getString(R.string.printer_security_code);

				// Right-aligns the code: with a 14-character label and an 8-character code, 10
				// spaces are added to fill 32 columns; a negative count adds none.
				int tlen=toPrint.length()+securityCodeStr.length();
				int missing=32-tlen;

				bodyBuilder.append(toPrint);
				for(int i=0;i<missing;i++){
					bodyBuilder.append(" ");
				}
				bodyBuilder.append(securityCodeStr);
				bodyBuilder.append("\n");

				bodyBuilder.append("\n");
				bodyBuilder.append("\n");
				bodyBuilder.append("\n");
				bodyBuilder.append("--------------------------------\n");
				bodyBuilder.append("\n");
				bodyBuilder.append("\n");
				printer.print(bodyBuilder.toString(), 1, 0L,
					   printParams.logo, printParams.printFont, printParams.printFontSize, false, dialog, null);
			}
		} catch (IOException e) {
			Utils.displayErrorMessage(this, R.string.dialog_title_generic_error, e.getMessage());
		}
	}

	/**
	 * Same layout rules as printVendorSlip, with the name and PIN lines controlled by
	 * printBeneficiaryFullName and printPinCode.
	 */
	private void printSlip(PrintParams printParams,String chipId,String chipExtId,String pinCodeStr,AlertDialog dialog) {

		try {
			BluetoothPrinter printer = new BluetoothPrinter(this);

			if (printer.isBluetoothReadyToPrint(printParams.slipPrintNoErrorDialogs)) {
				StringBuilder bodyBuilder = new StringBuilder();

				bodyBuilder.append("\n");
				if (!StringUtils.isEmpty(printParams.slipCompanyName)) {
					appendToCenter(bodyBuilder,printParams.slipCompanyName);

				}

				if (!StringUtils.isEmpty(printParams.slipHeaderVoucher)) {
					appendToCenter(bodyBuilder, printParams.slipHeaderVoucher);
				}

				if (printBeneficiaryFullName){
					bodyBuilder.append(getString(R.string.beneficiary)+ headerText.getText());
					bodyBuilder.append("\n");
				}

				// The printed card ID joins the chip ID and its extension with a dash.
				bodyBuilder.append(getString(R.string.card_id)+chipId+"-"+chipExtId);
				bodyBuilder.append("\n");

				if (printPinCode) {
					bodyBuilder.append(getString(R.string.pincode) + pinCodeStr);
					bodyBuilder.append("\n");
					bodyBuilder.append("\n");
				}

				if (!StringUtils.isEmpty(printParams.hotlineNumber)) {
					String[] splitString = getString(R.string.please_call,"\n"+printParams.hotlineNumber+"\n").split("\\n");
					for(int i=0;i<splitString.length;i++){
						appendToCenter(bodyBuilder,splitString[i]);
					}
					bodyBuilder.append("\n");
				}

				// The security code here covers chip ID, extension and PIN, so it differs from the
				// vendor slip's hash input.
				String toHash=chipId+chipExtId+pinCodeStr;
				String securityCodeStr=SecurityHelper.calculateHash(toHash);
				String toPrint=getString(R.string.printer_security_code);

				int tlen=toPrint.length()+securityCodeStr.length();
				int missing=32-tlen;

				bodyBuilder.append(toPrint);
				for(int i=0;i<missing;i++){
					bodyBuilder.append(" ");
				}
				bodyBuilder.append(securityCodeStr);
				bodyBuilder.append("\n");
				bodyBuilder.append("--------------------------------");


				printer.print(bodyBuilder.toString(), 1, 0L,
					   printParams.logo, printParams.printFont, printParams.printFontSize, false, dialog, null);
			}
		} catch (IOException e) {
			Utils.displayErrorMessage(this, R.string.dialog_title_generic_error, e.getMessage());
		}
	}

	@Override
	public boolean isNFCOptional() {
		// NFC is mandatory for this activity.
		return false;
	}

	/**
	 * Reads chip ID, extension and card info first because both branches need them; read mode
	 * returns early, otherwise the card must pass checkIfBlank before any write.
	 */
	@Override
	public void onCardRead(NFCCardReader2 cardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {
		canFinish=false;
		String chipId=cardReader.getChipId();
		String chipExtId=cardReader.readChipIdExtension();
		String cardInfo=cardReader.readCardInfo();
		if (readCard){
			readBeneficiaryCard(cardReader,chipId,chipExtId,cardInfo);
			return;
		}

		checkIfBlank(cardReader,chipExtId);

		CardType mode =getProgrammingMode();
		switch(mode){
			case BeneficiaryCard:
			{
				programBeneficiaryCard(cardReader,chipId,cardInfo);
				break;
			}
			case VendorCard:
			{
				programVendorCard(cardReader,chipId);
				break;
			}

			// Reached when no programming mode matches.
			default:
				throw new IOException("Programming mode is not specified this is due to a programming error, please contact Bluefield team.");
		}
	}

	@Override
	public void afterCardRead() {
		// Releases the finishThisActivity poll once the card operation has completed.
		canFinish=true;
	}

	/**
	 * Disables tag handling while the error dialog is up and re-enables it on dismissal, so no new
	 * card operation starts behind the dialog.
	 */
	@Override
	public void onNFCOperationException(final Exception e) {
		// A connection exception gets a fixed card-moved message; any other exception shows its
		// own message and is logged.
		if (e instanceof DesfireCardConnectionException) {
			mNFCController.setAllowNFCTag(false);
			DialogHelper.showMessageDialog(this, getString(R.string.dialog_title_generic_error), getString(R.string.nfc_card_moved_while_reading), null, new DialogHelper.OnDialogDissmissListener() {

				@Override
				public void onDismiss() {
					mNFCController.setAllowNFCTag(true);
				}
			});
		} else {
			mNFCController.setAllowNFCTag(false);
			DialogHelper.showMessageDialog(this, getString(R.string.dialog_title_generic_error), e.getMessage(), true, new DialogHelper.OnDialogDissmissListener() {

				@Override
				public void onDismiss() {
					mNFCController.setAllowNFCTag(true);
				}
			});

			logger.warn(e.getMessage());
		}
	}

	
	/**
	 * EventBus delivers on the main thread, so the progress bar can be changed directly; states
	 * other than start and end are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNFCEvent(NFCOperationStateEvent event) {
		if (event.state == NFCOperationStateEvent.STATE_START) {
			progressBar.setVisibility(View.VISIBLE);
		} else if (event.state == NFCOperationStateEvent.STATE_END) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

}
