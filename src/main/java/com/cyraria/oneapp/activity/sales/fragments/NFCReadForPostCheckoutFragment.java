/*
 * Completes a smart-card sale when the beneficiary card is presented again after checkout. It
 * checks the time window and the card identity, then compares the wallet value read now with the
 * value captured at checkout start, and decrements the card only if that has not already happened.
 * The result becomes a single smart-card payment on the current sale, which is saved through
 * SalesRepository and announced over EventBus. All state lives in the shared SalesDataHolder from
 * getSalesData(). Its partialCheckout flag persists across attempts, so a read that fails after
 * the decrement can be resumed without charging the card twice.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.ReadNFCForPostCheckoutEvent;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRepository;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.db.repository.user.UnitTypeRepository;
import com.cyraria.oneapp.entities.ClientSetting;
import com.cyraria.oneapp.entities.SalesPayment;
import com.cyraria.oneapp.entities.SalesPaymentSmartCard;
import com.cyraria.oneapp.entities.SalesStatus;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardCompact3;
import com.cyraria.oneapp.events.SoundEvent;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.SmartCardTransactionLog2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.ErrorCodes;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class NFCReadForPostCheckoutFragment extends BaseSalesFragment implements IPage {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_nfc, container, false);

        progress = view.findViewById(R.id.progress);
        // Bound to the main looper so that progress changes requested from the card-read path
        // always run on the UI thread.
        handler = new Handler(getActivity().getMainLooper());

        return view;
    }


    Handler handler;
    FrameLayout progress;

    @Override
    public void onStart(){super.onStart(); }
    @Override
    public void onStop(){super.onStop(); }

    @Override
    public void onResume(){
        super.onResume();
        // Card reads are accepted only while the page is resumed. onPause blocks them again before
        // calling super.
        allowNFCTag();

        DialogHelper.dismissAllDialogs(getFragmentManager());
    }

    private void setProgressVisibility(final Boolean visible){
        handler.post(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onPause(){
        // Tags are blocked before the fragment pauses, so no card read arrives while the page is
        // going away.
        blockNFCTag();
        super.onPause();
    }

    @Override
    public FragmentType getType(){
        return FragmentType.READ_NFC_FOR_CHECKOUT_PAGE;
    }

    @Override
    public void onCardRead(NFCCardReader2 cardReader)
            throws NotVendorCardException, IOException, NegativeValueException,
                    UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException {
        // The finally block hides the progress overlay on every exit, including the early
        // time-window return and any thrown exception.
        try {
            setProgressVisibility(true);

            // Outside the configured interval, only a warning dialog is shown. The method returns
            // before reading the card or changing the sale.
            if(!ClientSettingRepository.getAllowedTimeIntervalConfig(getApp().getAppDb()).isCurrentTimeInAllowedInterval()){
                DialogHelper.showMessageDialog((AppCompatActivity)getActivity(),
                        getString(R.string.dialog_title_warning),
                        getString(R.string.dialog_message_sales_not_allowed_this_time_of_day));

                return;
            }

            SalesDataHolder salesData = getSalesData();

            // The sale takes the unit type of the selected activity's distributed part.
            salesData.currentSales.setUnitType(salesData.selectedActivity.getDistributedPartUnitType().getUnitType());

            // Compares the presented card with the chip id and extension recorded at checkout
            // start, passing the sale id.
            cardReader.isBeneficiaryCardSame(
                    salesData.initialCheckoutReadResult.chipIdAtCheckoutStart,
                    salesData.initialCheckoutReadResult.chipIdExtensionAtCheckoutStart,
                    UUID.fromString(salesData.currentSales.getId())
            );

            // The shop id is parsed as a UUID for the transaction log below, so a missing value is
            // rejected before anything is written to the card.
            if(salesData.currentSales.getShop_id() == null){
                throw new IllegalStateException("[POST_CHECKOUT] Unexpected state : Shop id is null. Please retry transaction.");
            }

            salesData.currentSales.setSalesStatus(SalesStatus.Approved);
            salesData.currentSales.setBuyer_id(salesData.initialCheckoutReadResult.beneficiaryCard.getOwnerId());
            long salesTimeMillis = System.currentTimeMillis();

            String activityId = salesData.selectedActivity.getId();

            // walletDataBP is the checkout-start snapshot for this activity. The fresh card value
            // read below is compared with it to decide which branch applies.
            NFCCardReader2.WalletData walletDataBP = salesData.initialCheckoutReadResult.
                    walletValueAtCheckoutStart.get(activityId);

            BeneficiaryCardCompact3.WalletCompact2 wallet = BeneficiaryCardRepository.resolveWalletByActivityId(salesData.initialCheckoutReadResult.beneficiaryCard, activityId);
            // A wallet mapping that cannot be resolved aborts the checkout before any card write.
            if(wallet == null){
                throw new IllegalStateException("Unexpected state, could not find wallet mapping for " +
                        "beneficiaryCardId: " + salesData.initialCheckoutReadResult.beneficiaryCard.getId() +
                        " and for activityId: " + activityId + ". Please contact RedRose support including this message!");
            }
            int walletId = wallet.getWalletId();

            int currentWalletValueAP = cardReader.readWalletValue(walletId);
            BigDecimal salesAmount = salesData.getTotalAmountFromCurrentSalesLines();
            salesData.currentSales.setTotalAmount(salesAmount);

            //Ensure there are enough credits left.
            BigDecimal remainingAfterCheckout = walletDataBP.getRemainingAmount(salesAmount);
            // Credit sufficiency is judged on the checkout-start snapshot, not the fresh read. A
            // negative remainder aborts the checkout before the card is touched.
            if(remainingAfterCheckout.compareTo(BigDecimal.ZERO) < 0){
                throw new NotEnoughCreditsException("[POST_CHECKOUT] " + getString(
                        R.string.beneficiary_card_not_enough_credits,
                        walletDataBP.getAvailableAmount().toPlainString(),
                        salesData.selectedActivity.getProgramName()));
            }

            // Exactly one payment is attached, replacing any earlier list. rawSlotDataBP receives
            // the value read in this call, before any decrement made here, and the chip id is
            // stored as "chipId-extension".
            List<SalesPayment> payList = new ArrayList<>();
            SalesPaymentSmartCard pay = new SalesPaymentSmartCard();
            pay.setAmount(salesAmount);
            pay.setId(UUID.randomUUID().toString());
            pay.setInventoryPart_id(salesData.selectedActivity.getDistributedPartUnitType().getInventoryPart_id());
            pay.setVersion(new Timestamp(salesTimeMillis));
            pay.setRemainingBalance(walletDataBP.getRemainingAmount(salesAmount));
            pay.setBeneficiaryCard_id(salesData.initialCheckoutReadResult.beneficiaryCard.getId());

            pay.setActivity_id(activityId);
            pay.setRawSlotDataBP(currentWalletValueAP);

            pay.setChipId(salesData.initialCheckoutReadResult.chipIdAtCheckoutStart + "-" + salesData.initialCheckoutReadResult.chipIdExtensionAtCheckoutStart);

            payList.add(pay);
            salesData.currentSales.setSalesPayments(payList);

            BigDecimal totalAmount = salesData.currentSales.getTotalAmount();
            int scaleFactor = cardReader.getActivityDecimalPlaces(salesData.selectedActivity);
            // Converts the amount to the card's integer units. With scaleFactor 2 and an amount of
            // 12.35, this gives 1235; with 12.345, it gives 1234.5, which rounds HALF_UP to 1235.
            int totalAmountInteger = totalAmount.scaleByPowerOfTen(scaleFactor).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            //The amount must be representable with the activity's decimal places.
            BigDecimal roundedTotalAmount = totalAmount.scaleByPowerOfTen(scaleFactor).setScale(0, RoundingMode.HALF_UP)
                    .scaleByPowerOfTen(-1 * scaleFactor).setScale(scaleFactor, RoundingMode.HALF_UP);

            // compareTo ignores scale, so 12.3 equals 12.30. By contrast, 12.345 differs from its
            // rounded 12.35 and is rejected.
            boolean isAmountCorrect = (totalAmount == null) ? true : totalAmount.compareTo(roundedTotalAmount) == 0;

            if(!isAmountCorrect){
                // For scaleFactor 2, miniUnit is "0.01".
                String miniUnit = BigDecimal.ONE.scaleByPowerOfTen(-1 * scaleFactor).toPlainString();
                throw new UIException("Amount to be paid should be a multiple of " + miniUnit + "! Amount requested is " + totalAmount.toPlainString());
            }

            short transactionNoAP;
            // If the card still holds the start value, it has not been charged yet. The flag is
            // set before writing so that a failure after the decrement leaves it true for the
            // retry, because it is cleared only after the sale is saved.
            if(currentWalletValueAP == walletDataBP.getWalletValue()) {
                salesData.partialCheckout = true;

                // The log entry is created first, then the wallet is decremented and committed.
                // When a log exists, its id becomes the on-chip transaction id and it is also
                // backed up to the local database; otherwise the id is -1.
                SmartCardTransactionLog2 transactionLog = cardReader.logTransaction(Utils.getDeviceUID(getActivity()),
                        UUID.fromString(salesData.currentSales.getShop_id()),
                        salesData.currentSales.getSalesDate(), totalAmountInteger,
                        salesData.selectedActivity.getActivityNumericId());

                cardReader.decrement(walletId, totalAmountInteger); //IMPORTANT TO KEEP SYNCED WITH ON CARD!
                cardReader.commit();

                if(transactionLog != null){
                    transactionNoAP = transactionLog.getId();
                    cardReader.backupTransactionsOnChip(getApp().getDb(), Collections.singletonList(transactionLog));
                }else{
                    transactionNoAP = -1;
                }
            }else if(currentWalletValueAP < walletDataBP.getWalletValue()) {
                //The card was already decremented by an earlier, partially completed checkout.
                if(currentWalletValueAP + totalAmountInteger != walletDataBP.getWalletValue()){
                    // The card must be lower by exactly this sale's amount. For example, with a
                    // start value of 5000 and an amount of 1235, a card reading 3765 passes, while
                    // 3000 throws.
                    throw new IllegalStateException("[POST_CHECKOUT] Unexpected sector state! Sector value at checkout start was: " + walletDataBP.getWalletValue() + " checkout amount is: " + totalAmountInteger + " current value on card is: " + currentWalletValueAP);
                }

                // A lower value is accepted only if this holder's earlier attempt had already
                // reached the decrement.
                if(!salesData.partialCheckout) {
                    throw new IllegalStateException("[" + ErrorCodes.ERROR_67300 + "] Unexpected state! Did you use the card on another device between sales? Please start over.");
                }

                SmartCardTransactionLog2 lastTransactionLog = cardReader.readLastTransaction();
                // The last on-card log entry supplies the transaction id, or -1 when there is
                // none.
                transactionNoAP = lastTransactionLog == null ? -1 : lastTransactionLog.getId();

                if(cardReader.supportsTransactionLogging()){
                    String currentDeviceUID = Utils.getDeviceUID(getActivity());
                    // On cards that support logging, the last entry must exist and match both the
                    // amount and this device's UID, with the UID compared ignoring case. Any
                    // mismatch is sent silently to ACRA with full diagnostics, while the user sees
                    // only error 67400.
                    if(lastTransactionLog == null ||
                            totalAmountInteger != lastTransactionLog.getAmount() ||
                            !StringUtils.equalsAnyIgnoreCase(lastTransactionLog.getDeviceUID(), currentDeviceUID)
                            ){
                        String lastTransactionStatus = String.format(Locale.US,
                                "[67000][ActivityID:%s][CardID:%s][CurrentVal:%d][SalesAmount:%d][LogAmount:%s][DeviceUID:%s][LogDeviceUID:%s]",
                                activityId, salesData.initialCheckoutReadResult.beneficiaryCard.getId(), currentWalletValueAP, totalAmountInteger, (lastTransactionLog != null) ? lastTransactionLog.getAmount() : "null", currentDeviceUID, lastTransactionLog != null ? lastTransactionLog.getDeviceUID() : "null");

                        String errorMessage = "[" + ErrorCodes.ERROR_67400 + "] " + "Fraud detected. This has been reported.";

                        Exception error = new IllegalStateException(lastTransactionStatus);
                        ACRA.getErrorReporter().handleSilentException(error);

                        throw new UIException(errorMessage);
                    }
                }
                // In this branch the card is already charged, so the re-read below equals the
                // value read above. Subtracting the amount keeps the final check from failing; for
                // example, 3765 - 1235 gives 2530.
                currentWalletValueAP = currentWalletValueAP - totalAmountInteger;
            }else{
                //Report as fraud.
                throw new IllegalStateException("[" + ErrorCodes.ERROR_67500 + "] Fraud detected. This has been reported.");
            }

            //Re-read to make sure all is ok.
            int finalCardSectorValueAP = cardReader.readWalletValue(walletId);
            // For a non-zero sale, a re-read equal to the compared value means the withdrawal did
            // not take effect. A zero-amount sale skips the check because its value stays the
            // same.
            if((  (totalAmountInteger != 0) && (finalCardSectorValueAP == currentWalletValueAP)  )){
                throw new UIException("[POST_CHECKOUT] " + cardReader.getContext().getString(
                        R.string.beneficiary_card_withdrawal_failed));
            }

            // The short transaction id is widened to int, so -1 is kept.
            pay.setTransactionOnChip_id((int)transactionNoAP);
            pay.setRawSlotDataAP(finalCardSectorValueAP);

            // The sale is saved only after the card write and re-check succeed. partialCheckout is
            // cleared after the save, so a failing save still allows a resumed attempt.
            SalesRepository.saveSales(getApp().getDb(), salesData.currentSales);

            salesData.partialCheckout = false;
            EventBus.getDefault().post(new SoundEvent(2));
            // Carries the saved sale and this page's type to the listeners.
            EventBus.getDefault().post(new ReadNFCForPostCheckoutEvent(1, salesData.currentSales, getType()));

            DialogHelper.sendAcraLog(getActivity(), this.getClass().getSimpleName() + "\n" + "ReadNFCForPostCheckout Success");
        } finally {
            setProgressVisibility(false);
        }
    }

    /**
     * Reads the "currency_type" setting, falling back to "USD" when the setting is absent. If the
     * named unit type is not in the database, "USD" is looked up instead, and an exception is
     * thrown if that is also missing.
     */
    public UnitType getSystemCurrencyType(){
        ClientSetting currencySetting = ClientSettingRepository.readClientSettingByName(getApp().getAppDb(),
                "currency_type");

        String currencyName = currencySetting != null ? currencySetting.getValue() : "USD"; //default
        UnitType currencyType = UnitTypeRepository.readUnitType(getApp().getDb(), currencyName);

        if(currencyType == null){
            currencyType = UnitTypeRepository.readUnitType(getApp().getDb(), "USD");
        }

        if(currencyType == null) throw new IllegalArgumentException("[POST_CHECKOUT] Unit type " + currencyName + " not found in database!");

        return currencyType;
    }

}
