/*
 * Abstract base for NFC smart-card readers. Subclasses supply the low-level card operations:
 * wallet values, decrements, commit and rollback, PIN, name, chip id extension, transaction log
 * and biometrics. This class builds the checkout logic on top of them. preCheckout reads the name
 * and chip identifiers, then resolves and validates the beneficiary card through
 * findBeneficiaryCard. It then reads each wallet through readBalance, which can decrement and
 * commit on the card. Finally it copies the on-chip transaction log into the user database and
 * reads the raw log and biometrics. The chip id set by the subclass and the Activity context are
 * shared by all of these steps.
 */
package com.cyraria.oneapp.nfc;

import android.app.Activity;

import com.mivivex.nfc.DesfireProtocol.NFCCardException;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.card.models.CardBiometricData;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.RawTransactionOnChipRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.BeneficiaryCardStatus;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.RawTransactionOnChip;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardCompact3;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.nfc.exceptions.AlreadyFormattedCardException;
import com.cyraria.oneapp.nfc.exceptions.AppDoesNotExistOnCardException;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.CardDataTamperedException;
import com.cyraria.oneapp.nfc.exceptions.DataLengthException;
import com.cyraria.oneapp.nfc.exceptions.InsufficientMemoryOnCardException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.nfc.exceptions.NullCardAuthenticationKeyException;
import com.cyraria.oneapp.nfc.exceptions.RandomUIDException;
import com.cyraria.oneapp.nfc.exceptions.TestFailedException;
import com.cyraria.oneapp.nfc.exceptions.UnknownCardKeyException;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public abstract class NFCCardReader2 {
    /**
     * Fallback decimal places used by getActivityDecimalPlaces when an activity leaves them unset,
     * so a raw wallet unit of 1 becomes 0.01 of an amount.
     */
    protected static final int DEFAULT_DECIMAL_PLACES_FOR_SMART_CARD = 2;

    /**
     * Set by the subclass through setChipId and read here without touching the card, so
     * findBeneficiaryCard, isBeneficiaryCardSame, preCheckout and backupTransactionsOnChip depend
     * on it being set first.
     */
    private String chipId;
	/**
	 * Used to resolve localized error messages and, in backupTransactionsOnChip, the device UID.
	 */
	private Activity context;
	
	public String getChipId() {
		return chipId;
	}
	protected void setChipId(String chipId) {
		this.chipId = chipId;
	}
	public Activity getContext() {
		return context;
	}
		
	public NFCCardReader2(Activity context) {
		this.context = context;
	}

	public abstract boolean isConnected();

	public abstract void test(EV1Helper.KeyPackage keyPackage, OperationParams operationParams) throws TestFailedException;
	public abstract void checkRedRoseCardForm() throws NFCCardException, IOException;

	public abstract void personalizeCard(String name, String surname, UUID beneficiaryCardId, String pinCode) throws IOException, UIException, NFCCardException;
	public abstract void personalizeVendorCard(String username, String password, String pinCode) throws IOException, UIException, NFCCardException;
	public abstract void prePersonalizeCard(EV1Helper.KeyPackage keyPackage, OperationParams operationParams) throws NFCCardException, NotVendorCardException, IOException, NegativeValueException, UIException, UnknownCardKeyException, AlreadyFormattedCardException, RandomUIDException, TestFailedException, InsufficientMemoryOnCardException;
	public abstract void destroyCardPersonalizationData() throws IOException, UIException, NFCCardException;
	
	public abstract void writeToFile2FromByteArray(byte[] byteArray) throws IOException, DataLengthException, NFCCardException;
	public abstract byte[] readFile2AsByteArray() throws IOException, NFCCardException;
	
	public abstract String readVendorUsername() throws NFCCardException, NotVendorCardException;
	public abstract String readVendorPassword() throws NFCCardException, NotVendorCardException;
	public abstract int readCardVersion() throws NFCCardException;

	public abstract byte[] readNFCCardUID(boolean maskIDAndVersionForRawCards) throws NFCCardException;
	public abstract String readCardInfo() throws NFCCardException;
	public abstract CardType readCardType() throws IOException, NFCCardException;
	public abstract boolean canAccessCreditWallets();
	public abstract int getNumWallets();
	public abstract int getNumCreditWallets();
	
	public abstract String readPinCode() throws IOException, NFCCardException;

	/**
	 * Looks up the configured name/surname charset in the app database and passes it to the
	 * abstract overload; a null database passes a null setting through instead of failing.
	 */
	public final String readFullName(SQLiteAppDatabaseWrapper appDb) throws IOException, NFCCardException {
		return readFullName(appDb != null ? ClientSettingRepository.getCardNameSurnameCharset(appDb) : null);
	}

	public abstract String readFullName(String surnameNameConfigString) throws IOException, NFCCardException;
	public abstract String internalReadChipIdExtension() throws NFCCardException;

	/**
	 * Rejects a non-blank extension with any character outside uppercase A-Z as a read taken while
	 * the card moved. For example "ABCD" is returned but "AB1D" throws. Null, empty and
	 * whitespace-only values pass unchanged; validateBeneficiaryCard later rejects the empty and
	 * four-space forms.
	 */
	public final String readChipIdExtension() throws NFCCardException {
		String currentChipIdExtensionAfterReading = internalReadChipIdExtension();
		if (currentChipIdExtensionAfterReading != null && currentChipIdExtensionAfterReading.trim().length() > 0
				&& !currentChipIdExtensionAfterReading.matches("[A-Z]+")) {
			throw new NFCCardException(getContext().getString(R.string.beneficiary_card_moved_while_reading));
		}
		return currentChipIdExtensionAfterReading;
	}

	/**
	 * Snapshot of one wallet taken at checkout start. walletValue is the raw counter on the chip,
	 * availableAmount is derived from it in readBalance, and walletIDOnChip is the wallet index.
	 */
	public static class WalletData implements Serializable {
		private BigDecimal availableAmount;
		private int walletValue;
		private int initialDecVal;
		private int finalDecVal;
		private int walletIDOnChip;

		public int getWalletIDOnChip() {
			return walletIDOnChip;
		}

		public BigDecimal getAvailableAmount() {
			return availableAmount;
		}
		public int getWalletValue() {
			return walletValue;
		}
		public int getInitialDecVal() { return initialDecVal; }
        public int getFinalDecVal() { return finalDecVal; }

        @Override
	    public String toString() {
	        return ReflectionToStringBuilder.toString(this, Utils.CustomToStringStyle.MULTI_LINE_STYLE);
	    }

		/**
		 * walletValue arrives as an Integer and is unboxed here, so passing null throws
		 * NullPointerException.
		 */
		public WalletData(Integer walletValue, int initialDecVal, int finalDecVal, BigDecimal availableAmount, int walletIDOnChip) {
			this.availableAmount = availableAmount;
			this.walletValue = walletValue;
			this.initialDecVal = initialDecVal;
			this.finalDecVal = finalDecVal;
			this.walletIDOnChip = walletIDOnChip;
		}

		/**
		 * Plain subtraction with no lower bound. For example, available 12.50 with currentTotal
		 * 3.00 gives 9.50, and a currentTotal above the available amount gives a negative result.
		 */
		public BigDecimal getRemainingAmount(BigDecimal currentTotal) {
			return getAvailableAmount().subtract(currentTotal);
		}
	}

	/**
	 * Filled by preCheckout. The chip id and extension captured here are the values a later
	 * isBeneficiaryCardSame call compares against. walletValueAtCheckoutStart is keyed by activity
	 * id in wallet index order.
	 */
	public static class InitialCheckoutReadResult implements Serializable {
		public String chipIdAtCheckoutStart = null; //at the start of the checkout
		public String chipIdExtensionAtCheckoutStart = null; //at the start of the checkout
		public BeneficiaryCardCompact3 beneficiaryCard = null;
		public LinkedHashMap<String, WalletData> walletValueAtCheckoutStart = null;
		public String storedCardPin = null;
		public String nameSurname = null;
		public HashMap<Integer, Integer> totalWalletDump = null;
		public List<byte[]> rawTOC = null;
		public DesfireEV1CardReader2.BiometricsMetaData cardBiometricData = null;

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, Utils.CustomToStringStyle.MULTI_LINE_STYLE);
		}
	}

	public abstract boolean supportsTransactionLogging() throws IOException, NFCCardException;
	/**
	 * activityDesc must not be null. A configured value of 3 turns raw units into thousandths; an
	 * unset value falls back to 2.
	 */
	public int getActivityDecimalPlaces(ActivityDesc activityDesc) {
		return activityDesc.getDistributedIputDecimalPlaces() == null ? DEFAULT_DECIMAL_PLACES_FOR_SMART_CARD
				: activityDesc.getDistributedIputDecimalPlaces().intValue();
	}

	public abstract SmartCardTransactionLog2 logTransaction(String chipId, UUID beneficiaryCardId, Date salesDate, int activityNumericId, int transactionAmount) throws IOException, NFCCardException;
	public abstract SmartCardTransactionLog2 readLastTransaction() throws IOException, NFCCardException;
	public abstract List<SmartCardTransactionLog2> readTransactionHistory() throws NFCCardException, IOException;
	public abstract List<byte[]> readRawTransactionHistory() throws NFCCardException, IOException;

	public static final String KEY_TOTAL_COUNT_OF_FINGER_PRINT_SLOTS = "KEY_TOTAL_COUNT_OF_FINGER_PRINT_SLOTS";

	/**
	 * Per-wallet result of readBalance. The dec values stay -1 when no wallet details were
	 * resolved. availableAmount stays null when no beneficiary card was given and becomes ZERO
	 * when the wallet index has no matching record.
	 */
	public static class BalanceInfo {

		public BigDecimal availableAmount;
        int walletValue = 0;
		int initialDecVal = -1;
		int finalDecVal = -1;

		public int getWalletValue() {
			return walletValue;
		}
	}


	/**
	 * Validates the card, so an unknown or inactive card throws instead of returning null.
	 */
	public BeneficiaryCardCompact3 findBeneficiaryCard(RedRoseApp app, SQLiteUserDatabaseWrapper userDb) throws IOException, NFCCardException, UIException {
		return findBeneficiaryCard(app, userDb, false);
	}

	/**
	 * Resolves the card in two stages. It first looks the card up by chip id plus the freshly read
	 * extension, then falls back to the UUID stored on the card. A record found by UUID is kept
	 * only if it has neither a chip id nor an extension, so a record already bound to some chip is
	 * dropped. With nullCheck true no validation runs and null may be returned.
	 */
	public BeneficiaryCardCompact3 findBeneficiaryCard(RedRoseApp app, SQLiteUserDatabaseWrapper userDb, boolean nullCheck) throws IOException, NFCCardException, UIException {
		String currentChipId = getChipId();
		String currentChipIdExtension = readChipIdExtension();
		BeneficiaryCardCompact3 beneficiaryCard =
				BeneficiaryCardRepository.readBeneficiaryCard(userDb, currentChipId, currentChipIdExtension);

		if (beneficiaryCard == null) {
			UUID beneficiaryCardId = readBeneficiaryCardId();
			if (beneficiaryCardId != null) {
				beneficiaryCard = BeneficiaryCardRepository.readBeneficiaryCard(userDb, beneficiaryCardId.toString());
			}
			if (beneficiaryCard != null) { // If beneficiary card is known, we perform additional check
				//we allow if the chip id and extension are empty
				if (StringUtils.isNotEmpty(beneficiaryCard.getChipId()) || StringUtils.isNotEmpty(beneficiaryCard.getChipIdExt())) {
					beneficiaryCard = null; // Beneficiary card is not valid
				}
			}
		}
		// When validation runs, every failing condition throws UIException, so a returned card is
		// non-null and Active.
		if (!nullCheck) {
            validateBeneficiaryCard(app, beneficiaryCard, currentChipId, currentChipIdExtension);
        }
		return beneficiaryCard;
	}

	/**
	 * Checks run in this order: activation (an empty or four-space extension), known card, then
	 * status, where Suspended has its own message and any other non-Active status is reported as
	 * cancelled. Last comes geohierarchy coverage, which runs unless the client setting
	 * "sales_validate_beneficiary_card_gh" turns it off; the setting defaults to true for the
	 * logged-in member.
	 */
	private void validateBeneficiaryCard(RedRoseApp app, BeneficiaryCardCompact3 beneficiaryCard, String currentChipId, String currentChipIdExtension) throws UIException {
        if (StringUtils.isEmpty(currentChipIdExtension) || "    ".equals(currentChipIdExtension)) {
            throw new UIException(getContext().getString(R.string.card_not_activated_yet));
        }
        if (beneficiaryCard == null) {
            throw new UIException(getContext().getString(R.string.beneficiary_card_not_known, currentChipId + "-" + currentChipIdExtension));
        }
        BeneficiaryCardStatus beneficiaryCardStatus = beneficiaryCard.getCardStatus();
        if (beneficiaryCardStatus == BeneficiaryCardStatus.Suspended) {
            throw new UIException(getContext().getString(R.string.beneficiary_card_is_suspended));
        } else if (beneficiaryCardStatus != BeneficiaryCardStatus.Active) {
            throw new UIException(getContext().getString(R.string.beneficiary_card_is_cancelled));
        }

        //check geohierarchy if required
        if (FusedClientSettingRepository.getClientSettingAsBoolean(app.getAppDb(),
                "sales_validate_beneficiary_card_gh", app.getLoginInfo().getMemberId(), true)) {
            // The logged-in member must exist in the user database, because the shopkeeper's
            // geohierarchy is taken from that user record.
            User user = UserRepository.findUserById(app.getDb(), app.getLoginInfo().getMemberId());
            if (user == null) {
                throw new UIException("Unexpected state, cannot find user with id " + app.getLoginInfo().getMemberId() + "! Please report this message to RedRose team.");
            }
            GeoHierarchy shopKeeperGH = GeoHierarchyRepository.findGeoHierarchyById(app.getDb(), user.getGh_id());
            if (user.getGh_id() == null) {
                throw new UIException("User " + user.getUsername() + " does not have any geohierarchy associated! Please request assistance from your supervisor!");
            }
            if (shopKeeperGH == null) {
				throw new UIException("Unexpected state, cannot find geohierarchy with id " + user.getGh_id() + "! Please report this message to RedRose team.");
			}
            // A beneficiary card without a geohierarchy id cannot be checked for coverage, so it
            // is refused rather than allowed.
            if (beneficiaryCard.getGhId() == null) {
                throw new UIException("Beneficiary card with chip Id " + beneficiaryCard.getChipId() + "-" + beneficiaryCard.getChipIdExt() + " does not have any geohierarchy associated! Please request assistance from your supervisor!");
            }
            GeoHierarchy beneficiaryGH = GeoHierarchyRepository.findGeoHierarchyById(app.getDb(), beneficiaryCard.getGhId());
            if (beneficiaryGH == null) {
                throw new UIException("Unexpected state, cannot find geohierarchy with id " + beneficiaryCard.getGhId() + "! Please report this message to RedRose team.");
            }
            // Coverage is decided by the repository from the shopkeeper's and the beneficiary's
            // geohierarchy. When it fails, the message names the beneficiary's area.
            if (!GeoHierarchyRepository.checkGeoCoverage(app.getDb(), shopKeeperGH, beneficiaryGH)) {
                String beneficiaryCardGH = "[UNKNOWN]";
                if (beneficiaryGH != null) {
                    beneficiaryCardGH = beneficiaryGH.getName();
                }
                throw new UIException(app.getString(R.string.sales_this_beneficiary_card_cannot_be_used_here,
                        beneficiaryCard.getChipId() + "-" + beneficiaryCard.getChipIdExt(), beneficiaryCardGH));
            }
        }
    }

    /**
     * Returns nothing and signals a mismatch only by throwing. It compares the stored chip id and
     * a re-read extension with the expected values, so swapping cards after preCheckout is caught.
     * StringUtils.equals treats two nulls as equal.
     */
    public void isBeneficiaryCardSame(String beneficiaryCardChipId, String beneficiaryCardExtChipId, UUID beneficiaryCardId) throws UIException, NFCCardException {
        boolean sameCard = StringUtils.equals(getChipId(), beneficiaryCardChipId) && StringUtils.equals(readChipIdExtension(), beneficiaryCardExtChipId);
        if (!sameCard) {
            throw new UIException(getContext().getString(R.string.beneficiary_card_changed));
        }
    }

	/**
	 * Reads the raw counter for one wallet index and converts it into an amount using the card
	 * record's dec values and the activity's decimal places. This can write to the card: an excess
	 * above initialDecVal is decremented and committed before the counter is read again.
	 */
	public BalanceInfo readBalance(SQLiteUserDatabaseWrapper userDb, BeneficiaryCardCompact3 beneficiaryCard, int walletIndex) throws IOException, NegativeValueException, NFCCardException {
		BalanceInfo balanceInfo = new BalanceInfo();
		if (beneficiaryCard != null) {
			BeneficiaryCardCompact3.WalletCompact2 wallet = BeneficiaryCardRepository.resolveWalletByWalletId(beneficiaryCard, walletIndex);
			balanceInfo.availableAmount = BigDecimal.ZERO;
			if (wallet != null) {
				ActivityDesc activityDesc = ActivityDescRepository.readActivityDescByActivityId(
						userDb, wallet.getActivityId(), true);

				balanceInfo.initialDecVal = wallet.getInitialDecVal();
				balanceInfo.finalDecVal = wallet.getFinalDecVal();
				balanceInfo.walletValue = readWalletValue(walletIndex);

				// If the wallet value is greater than the initial dec value, decrement the excess and re-read the wallet
				if (balanceInfo.walletValue > wallet.getInitialDecVal()) {
					// Worked example: initialDecVal 10000 and a counter reading 10500 give a
					// decrement of 500. After the commit the re-read returns 10000.
					decrement(walletIndex, balanceInfo.walletValue - wallet.getInitialDecVal());
					// Commits straight away, so even a plain balance read leaves the card changed
					// and the excess removed.
					commit();
					balanceInfo.walletValue = readWalletValue(walletIndex);
				}

				// new BigDecimal(int) has scale 0. For example, counter 7350 with finalDecVal 2000
				// gives 5350, and scaling by -2 makes 53.50. A counter below finalDecVal yields a
				// negative amount.
				balanceInfo.availableAmount = new BigDecimal(balanceInfo.walletValue - wallet.getFinalDecVal());
				int decimalPlacesActivity = getActivityDecimalPlaces(activityDesc);
				balanceInfo.availableAmount = balanceInfo.availableAmount.scaleByPowerOfTen(decimalPlacesActivity * -1);
			}
		}

		return balanceInfo;
	}

	/**
	 * Fails fast with IllegalStateException instead of returning null when the sale or its unit
	 * type is missing.
	 */
	public static UnitType getCurrencyType(Sales currentSales) {
		if (currentSales == null || currentSales.getUnitType() == null) {
			throw new IllegalStateException("currentSales should always have a valid unitType");
		}
		return currentSales.getUnitType();
	}

	/**
	 * Does nothing on cards without transaction logging; otherwise it reads the full history from
	 * the card and stores it through the overload.
	 */
	public void backupTransactionsOnChip(SQLiteUserDatabaseWrapper userDb) throws IOException, NFCCardException {
		if (!this.supportsTransactionLogging()) {
			return;
		}
		List<SmartCardTransactionLog2> logs = readTransactionHistory();
		backupTransactionsOnChip(userDb, logs);
	}

	/**
	 * Repeats the logging-support check because this overload can also be called directly with
	 * logs read elsewhere. Each log becomes a RawTransactionOnChip marked not uploaded, tagged
	 * with this card and this device as uploader. All of them are saved in one repository call.
	 */
	public void backupTransactionsOnChip(SQLiteUserDatabaseWrapper userDb, List<SmartCardTransactionLog2> logs) throws IOException, NFCCardException {
		if (logs == null || logs.size() == 0) {
			return;
		}
		if (!this.supportsTransactionLogging()) {
			return;
		}
		List<RawTransactionOnChip> transactions = new ArrayList<>(logs.size());
		// readBeneficiaryCardId must return a non-null UUID here, because it is split into two
		// longs below.
		UUID beneficiaryCardId = readBeneficiaryCardId();
		String chipId = this.getChipId();
		String chipIdExt = this.readChipIdExtension();
		// The UUID is stored as its most significant 64 bits followed by its least significant 64
		// bits.
		long[] rawCardId = new long[] { beneficiaryCardId.getMostSignificantBits(), beneficiaryCardId.getLeastSignificantBits() };
		String uploadingDeviceUID = Utils.getDeviceUID(this.getContext());

		for (SmartCardTransactionLog2 log: logs) {
			RawTransactionOnChip transaction = new RawTransactionOnChip();
			transaction.setTransactionId(log.getId());
			transaction.setRawCardId(rawCardId);
			transaction.setRawShopId(log.getRawShopKeeperId());
			transaction.setChipId(chipId);
			transaction.setChipIdExt(chipIdExt);
			transaction.setRawSalesDate(log.getRawDate());
			transaction.setSalesAmount(log.getAmount());
			transaction.setActivityNumericId(log.getActivityNumericId());
			transaction.setSellingDeviceUID(log.getDeviceUID());
			transaction.setUploadingDeviceUID(uploadingDeviceUID);
			transaction.setUploaded(false);
			transactions.add(transaction);
		}
		RawTransactionOnChipRepository.saveTransactionsOnChip(userDb, transactions);
	}

	/**
	 * Runs the full card read that starts a checkout. The card is validated before any wallet is
	 * read, so an unknown or inactive card aborts early. Wallet reads may decrement and commit via
	 * readBalance. Transactions are backed up before the raw log is read. Biometrics are optional.
	 */
	public InitialCheckoutReadResult preCheckout(RedRoseApp application, SQLiteUserDatabaseWrapper userDb) throws IOException, NegativeValueException, NFCCardException, UIException, BiometricDataException {
		InitialCheckoutReadResult result = new InitialCheckoutReadResult();
		String currentCardName = readFullName(userDb.getAppDB());
		result.chipIdAtCheckoutStart = getChipId();
		result.chipIdExtensionAtCheckoutStart = readChipIdExtension();
		// Uses the validating overload, so result.beneficiaryCard is non-null whenever this method
		// returns.
		result.beneficiaryCard = findBeneficiaryCard(application, userDb);

		result.walletValueAtCheckoutStart = new LinkedHashMap<String, WalletData>();
		result.totalWalletDump = new HashMap<>();
		// getNumWallets is called on each pass; every index from 0 upward is read, even wallets
		// that end up skipped.
		for (int i = 0; i < getNumWallets(); i++)
		{
			BalanceInfo balanceInfo = readBalance(userDb, result.beneficiaryCard, i);
			// Read after readBalance, so totalWalletDump records each counter after any excess was
			// decremented, including wallets left out below.
			Integer it = readWalletValue(i);
			result.totalWalletDump.put(i, it);
			// Skip empty wallets whose final dec value is out of the valid range
			if (balanceInfo.availableAmount.compareTo(BigDecimal.ZERO) == 0 &&
					(balanceInfo.finalDecVal >= 1000000000 || balanceInfo.finalDecVal < 0) )
			{
				continue;
			}
			// Wallets with no matching record entry are left out. If two indexes map to the same
			// activity id, the later index replaces the earlier one in the map.
			BeneficiaryCardCompact3.WalletCompact2 correspondingRedroseWalletCreditDetails = BeneficiaryCardRepository.resolveWalletByWalletId(result.beneficiaryCard, i);
			if (correspondingRedroseWalletCreditDetails == null)
			{
				continue;
			}
			WalletData wd = new WalletData(balanceInfo.walletValue, balanceInfo.initialDecVal, balanceInfo.finalDecVal, balanceInfo.availableAmount, i);
			result.walletValueAtCheckoutStart.put(correspondingRedroseWalletCreditDetails.getActivityId(), wd);
		}
		result.storedCardPin = readPinCode();
		result.nameSurname = currentCardName;

		// The chip's log is saved to the database before the raw bytes are captured into the
		// result.
		backupTransactionsOnChip(userDb);
		result.rawTOC = readRawTransactionHistory();

		// A card without the biometrics application is not an error and leaves cardBiometricData
		// null, but BiometricDataException still propagates.
		try {
			DesfireEV1CardReader2.BiometricsMetaData biometricsMetaData = readBiometricsMetaData();
			if (biometricsMetaData != null) {
				result.cardBiometricData = biometricsMetaData;
			}
		}
		catch (AppDoesNotExistOnCardException appDNE) {
			result.cardBiometricData = null;
		}
		return result;
	}

	/**
	 * Returns a new LinkedHashMap ordered by natural String order of the activity keys. For
	 * example, keys "B","A","C" come out as A,B,C. The SalesLine lists themselves are the same
	 * objects as in the input map.
	 */
	private static Map<String, List<SalesLine>> sort(Map<String, List<SalesLine>> itemsBreakdownByActivity) 
	{
		List<Map.Entry<String, List<SalesLine>>> entries = new ArrayList<Map.Entry<String, List<SalesLine>>>(itemsBreakdownByActivity.entrySet());
		Collections.sort(entries,
				new Comparator<Map.Entry<String, List<SalesLine>>>() {
			public int compare(Map.Entry<String, List<SalesLine>> a, Map.Entry<String, List<SalesLine>> b){
				return ( a.getKey().compareTo(b.getKey()));
			}
		});
		Map<String, List<SalesLine>> itemsBreakdownByActivitySorted = new LinkedHashMap<String, List<SalesLine>>();
		for (Map.Entry<String, List<SalesLine>> entry : entries) {
			itemsBreakdownByActivitySorted.put(entry.getKey(), entry.getValue());
		}
		return itemsBreakdownByActivitySorted;
	}
	/**
	 * readBalance relies on this call to persist the decrement it applies to a wallet.
	 */
	public abstract void commit() throws IOException, NFCCardException;
	public abstract int readWalletValue(int walletIndex) throws IOException, NFCCardException;
	public abstract int readCreditWalletValue(int walletIndex) throws IOException, NFCCardException;
	/**
	 * Takes a wallet index and a raw-unit amount; readBalance passes the excess of the counter
	 * over initialDecVal.
	 */
	public abstract void decrement(int walletIndex, int decrement) throws IOException, NegativeValueException, NFCCardException;
	public abstract void decrementCredit(int walletIndex, int decrement) throws IOException, NFCCardException;
	public abstract UUID readBeneficiaryCardId() throws IOException, NFCCardException;	
	public abstract void rollback() throws IOException, NFCCardException;

	public abstract DesfireEV1CardReader2.BiometricsMetaData readBiometricsMetaData() throws NFCCardException, AppDoesNotExistOnCardException, BiometricDataException;
	public abstract void setEmbeddedBiometricData(DesfireEV1CardReader2.BiometricsMetaData biometricsMetaData, CardBiometricData cardBiometricData) throws CardDataTamperedException, AppDoesNotExistOnCardException, BiometricDataException, NFCCardException, NullCardAuthenticationKeyException, NegativeValueException;
}
