/*
 * Lets the user enter a quantity of the selected activity's distributed part with a numeric keypad
 * and plus/minus buttons, check it against the customer's wallet, and add it to the current sale
 * as a line. onCreateView binds the views, onStart attaches the keypad and button listeners, and
 * onResume runs setData, which fills the labels and sets decimalPlaces. The quantity TextView is
 * the shared state: every handler edits or parses it, and readAmount turns it into a number. On
 * OK, a nonzero amount the balance covers is added through onKeypadOk_clicked and event code 1 is
 * posted. Cancel clears the selected activity and posts code 2.
 */
package com.cyraria.oneapp.activity.sales.fragments.edistribution;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CommodityAmountSelectionEvent;
import com.cyraria.oneapp.activity.sales.NumericKeyboardController;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.MathUtils;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class EDistributionQuantitySelectionFragment extends EDistributionBaseFragment implements IPage {

    TextView itemName;
    ImageView image;
    TextView customerBalance;
    TextView quantity;
    ImageButton quantityDecreaseButton, quantityIncreaseButton;
    private TextView quantityUnitType;

    private NumericKeyboardController numericKeyboardController;
    /**
     * Set in setData from the unit type, so it stays 0 until the first onResume. It limits digits
     * after the dot, sets the rounding scale and picks the step of the plus/minus buttons.
     */
    int decimalPlaces; //unit type decimal places

    public EDistributionQuantitySelectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_commodity_amount_selection, container, false);

        View keypadLayout = rootView.findViewById(R.id.vKeysNumeric);

        itemName = (TextView) rootView.findViewById(R.id.name);
        image = (ImageView) rootView.findViewById(R.id.image);
        customerBalance = (TextView) rootView.findViewById(R.id.customerBalance);

        numericKeyboardController = new NumericKeyboardController(getActivity(), keypadLayout);
        // Digits and keypad actions arrive instead through the NumberButtonClickListener that
        // setListeners installs.
        numericKeyboardController.setOnPadClickListener(null);

        quantityUnitType = (TextView) rootView.findViewById(R.id.amountType);
        quantityDecreaseButton = (ImageButton) rootView.findViewById(R.id.amountDecreaseButton);
        quantityIncreaseButton = (ImageButton) rootView.findViewById(R.id.amountIncreaseButton);
        quantity = (TextView) rootView.findViewById(R.id.amount);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    /**
     * Called only from onOk, after the amount has been checked as nonzero and covered by the
     * balance. An empty field returns without adding a line.
     */
    public void onKeypadOk_clicked(){
        String quantityStr = quantity.getText().toString();
        if (TextUtils.isEmpty(quantityStr)) {
            return;
        }

        // A trailing dot, as in "3.", is stripped to "3" before parsing.
        if(quantityStr.endsWith(".")) {
            quantityStr = quantityStr.replace(".", "");
            quantityStr = quantityStr.trim();
        }

        ActivityDesc activityDesc = getSalesData().selectedActivity;
        // Rounded to the unit type's scale, e.g. "2.345" with 2 decimal places becomes 2.35 under
        // HALF_UP.
        BigDecimal quantity = new BigDecimal(quantityStr).setScale(decimalPlaces, RoundingMode.HALF_UP);

        SalesLine salesLine = new SalesLine();
        // The current time becomes the line's version timestamp below.
        long newKey = System.currentTimeMillis();
        salesLine.setId(UUID.randomUUID().toString());
        salesLine.setQuantity(quantity);
        salesLine.setActivity_id(activityDesc.getId());
        salesLine.setSelectedInventoryPartUnitType_id(activityDesc.getDistributedPartUnitType().getId());
        salesLine.setUnitPrice(BigDecimal.ONE);  //edistribution unit price always 1.0
        // With a unit price of one, the total equals the rounded quantity, e.g. 1 × 2.35 = 2.35.
        salesLine.setTotalPrice(salesLine.getUnitPrice().multiply(salesLine.getQuantity()).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP));
        salesLine.setVersion(new Timestamp(newKey));

        getSalesData().currentSales.getSalesLines().add(salesLine);
    }

    /**
     * Counts the characters after the first dot, e.g. "12.34" gives dotIndex 2 and 5 - 3 = 2.
     * Empty text, text with no dot, and text ending in a dot all count as 0.
     */
    private int countAfterDot(String numberStr){
        if(TextUtils.isEmpty(numberStr) || !numberStr.contains(".") || numberStr.endsWith(".")) {
            return 0;
        }
        else {
            int dotIndex = numberStr.indexOf(".");
            return numberStr.length() - (dotIndex + 1);
        }
    }

    private void setListeners(){
        numericKeyboardController.setNumberButtonClickListener(new NumericKeyboardController.NumberButtonClickListener() {

            @Override
            public void onNumber(int number) {
                // A digit is appended only while the count already after the dot does not exceed
                // decimalPlaces. With no dot the count is 0, so whole-number digits are always
                // accepted.
                if(decimalPlaces >= countAfterDot(quantity.getText().toString().trim())) {
                    quantity.append("" + number);
                }
            }

            @Override
            public void onBackspace() {
                String moneyString = quantity.getText().toString();

                //prevent execution of code when input is empty
                if (TextUtils.isEmpty(moneyString))
                    return;

                // Drops the last character, which may be a dot.
                quantity.setText(moneyString.substring(0, moneyString.length() - 1));

            }

            @Override
            public void onOk() {
                // readAmount returns zero for empty or unparsable text, so those cases also show
                // the "bigger than zero" dialog.
                if(readAmount().compareTo(BigDecimal.ZERO) == 0) {
                    DialogHelper.showFailDialog((AppCompatActivity)getActivity(),
                            getString(R.string.dialog_title_failed),
                            getString(R.string.dialog_message_select_value_bigger_than_zero));
                } else {
                    if(isBalanceEnough()) {
                        onKeypadOk_clicked();
                        // The line is added before the event is posted, so a listener for code 1
                        // sees it in the current sale.
                        EventBus.getDefault().post(new CommodityAmountSelectionEvent(1, getType()));
                    } else {
                        DialogHelper.showFailDialog((AppCompatActivity)getActivity(),
                                getString(R.string.dialog_title_failed),
                                getString(R.string.dialog_title_not_enough_credits));
                    }
                }
            }

            @Override
            public void onCancel() {
                // setData dereferences selectedActivity, so this page must not resume until a new
                // activity is selected.
                getSalesData().selectedActivity = null;
                EventBus.getDefault().post(new CommodityAmountSelectionEvent(2, getType()));
            }

            @Override
            public void onErase() {
                quantity.setText("");
            }

            @Override
            public void onDot() {
                // A dot is accepted only for unit types with decimals. Empty input becomes "0.",
                // and a second dot is ignored.
                if(decimalPlaces > 0) {
                    String val = quantity.getText().toString();

                    if(TextUtils.isEmpty(val)){
                        quantity.append("0.");
                    }
                    else {
                        if(!val.contains("."))
                            quantity.append(".");
                    }
                }
            }
        });

        quantityDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigDecimal quantity = readAmount();
                BigDecimal newQuantity = BigDecimal.ZERO;
                // Positive amounts are passed to MathUtils.decreaseVal with the negated decimal
                // places and a step of 1.0. Zero or negative amounts become 0.
                if(quantity.doubleValue() > 0) {
                    newQuantity = MathUtils.decreaseVal(quantity, (decimalPlaces * -1), 1.0);
                }

                EDistributionQuantitySelectionFragment.this.quantity.setText("" + newQuantity.toPlainString());
            }
        });

        // A long press resets the quantity straight to 0. Returning true consumes the press, so
        // the normal click does not fire as well.
        quantityDecreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EDistributionQuantitySelectionFragment.this.quantity.setText("0");
                return true;
            }
        });

        quantityIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigDecimal quantity = readAmount();
                BigDecimal newQuantity;

                int val = (decimalPlaces * -1);

                // Unit types with decimals step by 5.0 and whole-number types by 1.0. Both pass
                // the negated decimal places to MathUtils.increaseVal.
                if(decimalPlaces > 0) {
                    newQuantity = MathUtils.increaseVal(quantity, val, 5.0);
                }
                else {
                    newQuantity = MathUtils.increaseVal(quantity, val, 1.0);
                }
                EDistributionQuantitySelectionFragment.this.quantity.setText("" + newQuantity.toPlainString());
            }
        });
    }

    /**
     * Compares the entered amount with the wallet amount captured at checkout start for the
     * selected activity's id. It rounds the same way as onKeypadOk_clicked, so the value checked
     * is the line total, e.g. 10.004 with 2 places becomes 10.00 and is covered by an available
     * 10.00.
     */
    private boolean isBalanceEnough(){
        SalesDataHolder data = getSalesData();

        NFCCardReader2.WalletData walletData = data.initialCheckoutReadResult.walletValueAtCheckoutStart.get(data.selectedActivity.getId());
        BigDecimal pricePerOneItem = readAmount().setScale(decimalPlaces, RoundingMode.HALF_UP);

        // Unit price is one here as well, so the total is just the rounded amount.
        BigDecimal totalPrice =  BigDecimal.ONE.multiply(pricePerOneItem).setScale(decimalPlaces, RoundingMode.HALF_UP);

        boolean isEnough = walletData.getAvailableAmount().compareTo(totalPrice) >= 0;
        return isEnough;
    }

    /**
     * Any parse failure yields zero, so callers treat malformed text as an empty amount.
     */
    private BigDecimal readAmount() {
        String quantity = this.quantity.getText().toString();
        if(!TextUtils.isEmpty(quantity)) {
            try {
                return new BigDecimal(quantity);
            } catch (Exception e) {
                return BigDecimal.ZERO;
            }
        }

        return BigDecimal.ZERO;
    }

    /**
     * Needs a selected activity and a wallet entry for its id in the checkout-start read result.
     * It also sets decimalPlaces, which the keypad handlers rely on.
     */
    private void setData(){
        EDistributionDataHolder data = getSalesData();
        ActivityDesc activity = data.selectedActivity;
        NFCCardReader2.WalletData walletData = data.initialCheckoutReadResult.walletValueAtCheckoutStart.get(data.selectedActivity.getId());
        String unitTypeString = activity.getDistributedPartUnitType().toString();
        customerBalance.setText(walletData.getAvailableAmount().toPlainString() + " " + unitTypeString);

        quantityUnitType.setText("" + unitTypeString);

        decimalPlaces = activity.getDistributedPartUnitType().getUnitType().getDecimalPlaces();

        InventoryPart inventoryPart = activity.getDistributedPartUnitType().getInventoryPart();

        // The part's localized short name is followed by padding spaces and the activity's text in
        // brackets.
        itemName.setText(inventoryPart.findLocalizedShortName(getActivity(), false) + "      [" + activity.toString() + "]");

        Image image = inventoryPart.getImage();
        Bitmap bmp = null;
        if(image != null && image.getImage() != null) {
            // decodeByteArray returns null for bytes it cannot decode, so bad image data also
            // falls back to the default drawable.
            bmp = BitmapFactory.decodeByteArray(image.getImage(), 0, image.getImage().length);
        }
        if (bmp == null) {
            this.image.setImageResource(R.drawable.default_item_black);
        } else {
            this.image.setImageBitmap(bmp);
        }

    }

    @Override
    public FragmentType getType() {
        // This type is sent in both events posted from the keypad handlers.
        return FragmentType.SALES_AMOUNT_SELECTION_PAGE;
    }

    @Override
    public void onCardRead(NFCCardReader2 reader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }
}
