/*
 * Lets the user enter a quantity and unit price for the currently selected sales basket item,
 * shows the computed total, and on confirmation adds the result as a sales line of the current
 * sale. onCreateView binds the views and defaults the amount to 1. onStart then wires the
 * listeners and calls setData, which sets the decimal places, the step size, the unit-type
 * spinner, the price range labels, the image and the recommended price. Keypad input edits
 * whichever of the amount or unit price fields is selected, and each edit recomputes the total.
 * The amount view's tag holds the step size used by the plus and minus buttons. onOk validates the
 * entry and merges it into a matching sales line or adds a new one before posting an event;
 * onCancel clears the item selection and posts a different event.
 */
package com.cyraria.oneapp.activity.sales.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.CommodityAmountSelectionEvent;
import com.cyraria.oneapp.activity.sales.NumericKeyboardController;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.SalesBasketRepository2;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.PriceRange;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * A sales page identified by getType; card reads are accepted through IPage but ignored here.
 */
public class CommodityAmountAndPriceSelectionFragment extends BaseSalesFragment implements IPage {
    private NumericKeyboardController numericKeyboardController;
    private Spinner inventoryPartUnitTypeSpinner;
    FrameLayout amountDecreaseButton, amountIncreaseButton;
    View amountUnderLine, unitPriceUnderLine;
    TextView amount, unitPrice, totalPrice, minPrice, maxPrice, recommendedPrice, increaseAmount, decreaseAmount, unitPriceUnitType, totalPriceUnitType;
    /**
     * The field that keypad input edits, always either amount or unitPrice; touchView switches it.
     */
    TextView selectedField;
    AutofitTextView name;
    LinearLayout minPriceRow, maxPriceRow, recPriceRow;
    ImageView image;
    /**
     * One shared fade animation blinks the underline of the selected field, so starting it on one
     * bar moves the blink away from the other.
     */
    Animation anim = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Allowed decimal places of the selected activity's unit type, set in setData and used to
     * round amounts, prices and the step size.
     */
    int decimalPlaces;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_commodity_amount_and_price_selection, container, false);
        View vKeysNumeric = rootView.findViewById(R.id.vKeysNumeric);
        numericKeyboardController = new NumericKeyboardController(getActivity(),vKeysNumeric);
        numericKeyboardController.setOnPadClickListener(null);
        inventoryPartUnitTypeSpinner = rootView.findViewById(R.id.amountTypeSpinner);

        amountDecreaseButton = rootView.findViewById(R.id.amountDecreaseButton);
        amountIncreaseButton = rootView.findViewById(R.id.amountIncreaseButton);

        amount = rootView.findViewById(R.id.amount);
        unitPrice = rootView.findViewById(R.id.unitPrice);
        totalPrice = rootView.findViewById(R.id.totalPrice);
        name = rootView.findViewById(R.id.name);
        minPrice = rootView.findViewById(R.id.minPrice);
        maxPrice = rootView.findViewById(R.id.maxPrice);
        recommendedPrice = rootView.findViewById(R.id.recommendedPrice);
        increaseAmount = rootView.findViewById(R.id.increaseAmount);
        decreaseAmount = rootView.findViewById(R.id.decreaseAmount);
        unitPriceUnitType = rootView.findViewById(R.id.unitPriceUnitType);
        totalPriceUnitType = rootView.findViewById(R.id.totalPriceUnitType);

        minPriceRow = rootView.findViewById(R.id.minPriceRow);
        maxPriceRow = rootView.findViewById(R.id.maxPriceRow);
        recPriceRow = rootView.findViewById(R.id.recPriceRow);
        image = rootView.findViewById(R.id.image);

        amountUnderLine = rootView.findViewById(R.id.amountUnderLine);
        unitPriceUnderLine = rootView.findViewById(R.id.unitPriceUnderLine);

        // Matches the initial touchView call in setListeners, so the price field is active and its
        // underline blinks when the page opens.
        selectedField = unitPrice;
        // A default quantity of 1 makes the first computed total equal to the unit price.
        amount.setText("1");
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // setListeners runs before setData, so the spinner listener exists when setData installs
        // the adapter and selection. Because onStart runs again whenever the fragment restarts,
        // the price field is reset to the recommended price each time.
        setListeners();
        setData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Moves the step size one position along the ladder 0.01, 0.05, 0.1, 0.5, 1, 5, 10, 50, 100,
     * going down when decrease is true and up otherwise. Decreasing from 0.01 wraps around to 100.
     * Increasing from 100 matches no branch, so it falls back to the default of one unit in the
     * last decimal place. A null tag or a value that is not on the ladder also gets that default.
     * For example, with 2 decimal places, a tag of 0.50 increased becomes 1.00.
     */
    private BigDecimal calculateNextAugmentationValue(int decimalPlaces, BigDecimal tag, boolean decrease) {
        // Default step is 10 to the power of minus decimalPlaces, e.g. 0.01 for 2 places or 1 for
        // 0 places.
        double currentValue = Math.pow(10, decimalPlaces * -1);
        if (tag != null) {
            double tagValue = tag.doubleValue();
            // The ladder is matched by exact double equality against the tag's double value, so
            // only tags equal to a ladder value take a branch.
            if (tagValue == 0.01) {
                if (decrease) {
                    currentValue = 100.0;
                } else {
                    currentValue = 0.05;
                }
            } else if (tagValue == 0.05) {
                if (decrease) {
                    currentValue = 0.01;
                } else {
                    currentValue = 0.1;
                }
            } else if (tagValue == 0.1) {
                if (decrease) {
                    currentValue = 0.05;
                } else {
                    currentValue = 0.5;
                }
            } else if (tagValue == 0.5) {
                if (decrease) {
                    currentValue = 0.1;
                } else {
                    currentValue = 1.0;
                }
            } else if (tagValue == 1.0) {
                if (decrease) {
                    currentValue = 0.5;
                } else {
                    currentValue = 5.0;
                }
            } else if (tagValue == 5.0) {
                if (decrease) {
                    currentValue = 1.0;
                } else {
                    currentValue = 10.0;
                }
            } else if (tagValue == 10.0) {
                if (decrease) {
                    currentValue = 5.0;
                } else {
                    currentValue = 50.0;
                }
            } else if (tagValue == 50.0) {
                if (decrease) {
                    currentValue = 10.0;
                } else {
                    currentValue = 100.0;
                }
            } else if (tagValue == 100.0) {
                if (decrease) {
                    currentValue = 50.0;
                }
            }
        }


        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.05 stays 0.05
        // before being rounded to the allowed decimal places.
        return BigDecimal.valueOf(currentValue).setScale(decimalPlaces, RoundingMode.HALF_UP);
    }

    private void setNextAugmentationValue(boolean decrease) {

        // The amount view's tag holds the current step; setData sets its first value.
        BigDecimal currentValue = (BigDecimal) amount.getTag();
        BigDecimal nextValue = calculateNextAugmentationValue(decimalPlaces, currentValue, decrease);
        setAugmentationTag(nextValue);

    }

    /**
     * Stores the step on the amount view and shows it on both the increase and decrease labels,
     * which keeps the labels in sync with the value the buttons use.
     */
    private void setAugmentationTag(BigDecimal nextValue) {
        amount.setTag(nextValue);
        increaseAmount.setText(nextValue.toPlainString());
        decreaseAmount.setText(nextValue.toPlainString());
    }

    /**
     * Returns the first sales line of the current sale that has the same unit type id and activity
     * id, compared ignoring case, and the same unit price by double comparison. Lines with an
     * empty unit type or activity are skipped. A zero price or an empty id returns null at once.
     * onOk uses the result to add to an existing line instead of creating a duplicate.
     */
    private SalesLine findSalesLine(BigDecimal unitPrice1,String activityId, String distributedPartUnitTypeId) {

        if (unitPrice1.doubleValue() == 0 || TextUtils.isEmpty(activityId) || TextUtils.isEmpty(distributedPartUnitTypeId))
            return null;

        for (SalesLine salesLine : getSalesData().currentSales.getSalesLines()) {
            if (TextUtils.isEmpty(salesLine.getSelectedInventoryPartUnitType_id()))
                continue;

            if (!salesLine.getSelectedInventoryPartUnitType_id().equalsIgnoreCase(distributedPartUnitTypeId))
                continue;

            if (TextUtils.isEmpty(salesLine.getActivity_id()) || !salesLine.getActivity_id().equalsIgnoreCase(activityId))
                continue;

            if (salesLine.getUnitPrice() == null || salesLine.getUnitPrice().doubleValue() != unitPrice1.doubleValue())
                continue;

            return salesLine;

        }

        return null;

    }

    /**
     * Makes the given field the keypad target, stops the blink on the other underline and restarts
     * the shared animation on the selected one.
     */
    private void touchView(TextView selectedField, View selectedBar, View deselectedBar) {
        this.selectedField = selectedField;
        deselectedBar.clearAnimation();

        anim.cancel(); //To reset the animation.
        anim.reset();
        selectedBar.startAnimation(anim);
    }

    private void setListeners() {
        // The animation fades in over one second, then reverses and repeats without end, which
        // makes the underline blink.
        anim.setDuration(1000);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        amount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchView(amount, amountUnderLine, unitPriceUnderLine);
                // Returning true consumes the touch, so the TextView's own touch handling does not
                // run and only the field selection changes.
                return true;
            }
        });

        unitPrice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchView(unitPrice, unitPriceUnderLine, amountUnderLine);
                return true;
            }
        });

        touchView(unitPrice, unitPriceUnderLine, amountUnderLine);

        numericKeyboardController.setNumberButtonClickListener(new NumericKeyboardController.NumberButtonClickListener() {
            @Override
            public void onNumber(int number) {
                // Resetting the color undoes the red that onOk sets when a price falls outside the
                // range.
                selectedField.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_800));
                String str = selectedField.getText().toString();

                if (!TextUtils.isEmpty(str) && str.contains("."))  {
                    int dotPosition = str.indexOf(".");

                    int dec = decimalPlaces;
                    if (dotPosition == (str.length()) - (dec + 1))
                        return;
                }

                selectedField.append(number + "");
                calculateTotal();
            }

            @Override
            public void onBackspace() {
                selectedField.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_800));
                String text = selectedField.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    selectedField.setText(text.substring(0, text.length() - 1));
                }
                calculateTotal();
            }

            @Override
            public void onOk() {

                SalesDataHolder salesDataHolder = getSalesData();
                if (salesDataHolder != null) {
                    // Wallet data captured at checkout start, keyed by the selected activity id;
                    // it is used for the balance check below.
                    NFCCardReader2.WalletData walletData = salesDataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(salesDataHolder.selectedActivity.getId());
                    PriceRange priceRange = getPriceRange();
                    BigDecimal unitPrice1 = readUnitPrice();
                    // The price is checked, not silently rounded. With 2 places, 1.234 rounds to
                    // 1.23, compareTo differs, and a dialog shows both values. compareTo ignores
                    // scale, so 1.5 and 1.50 pass.
                    BigDecimal roundedUnitPrice = unitPrice1.setScale(decimalPlaces, RoundingMode.HALF_UP);
                    if (unitPrice1.compareTo(roundedUnitPrice) != 0) {
                        String message = getString(R.string.invalid_decimal_places, unitPrice1.toPlainString(), roundedUnitPrice.toPlainString(), unitPriceUnitType.getText());
                        DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), message);
                        return;
                    }

                    BigDecimal amount1 = readAmount();
                    // The amount is rounded before the zero check, so with 2 places an amount of
                    // 0.004 becomes 0.00 and is rejected.
                    amount1 = amount1.setScale(decimalPlaces,RoundingMode.HALF_UP);
                    if (amount1.compareTo(BigDecimal.ZERO) <= 0) {
                        DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.quantity_with_zero_value_not_allowed));
                        return;
                    }

                    if (roundedUnitPrice.compareTo(BigDecimal.ZERO) <=0 ) {
                        DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.price_with_zero_value_not_allowed));
                        return;
                    }

                    //Cannot allow price to be outside the price range
                    if (priceRange != null) {
                        if (roundedUnitPrice != null && priceRange != null && priceRange.getHighestPrice() != null && roundedUnitPrice.compareTo(priceRange.getHighestPrice()) > 0) {
                            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.warning_price_is_higher));
                            unitPrice.setTextColor(Color.RED);
                            return;
                        } else if (roundedUnitPrice != null && priceRange != null && priceRange.getLowestPrice() != null && roundedUnitPrice.compareTo(priceRange.getLowestPrice()) < 0) {
                            DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.warning_price_is_lower));
                            unitPrice.setTextColor(Color.RED);
                            return;
                        }
                    }

                    // The total is read back from the displayed text, which calculateTotal rounded
                    // to 2 places, and is then rescaled to decimalPlaces.
                    BigDecimal totalPrice = readTotalPrice().setScale(decimalPlaces, RoundingMode.HALF_UP);
                    InventoryPartUnitType selectedDistributedPartUnitType = (InventoryPartUnitType) inventoryPartUnitTypeSpinner.getSelectedItem();

                    //Cannot allow balance to go below 0

                    BigDecimal updatedBalance = walletData.getRemainingAmount(totalPrice);
                    // A negative remaining amount from the wallet data for this total blocks the
                    // line.
                    if (updatedBalance.compareTo(BigDecimal.ZERO) < 0) {
                        DialogHelper.showWarningDialog((AppCompatActivity) getActivity(), getString(R.string.dialog_title_generic_error), getString(R.string.dialog_title_not_enough_credits));
                        return;
                    }

                    // Looks for an existing line with the same activity, unit type and rounded
                    // price, so repeated entries accumulate.
                    SalesLine salesLine = findSalesLine(roundedUnitPrice, salesDataHolder.selectedActivity.getId(), selectedDistributedPartUnitType.getId());

                    // A new line gets a random UUID, the entered quantity, price and total, and
                    // the current time as its version. It is then appended to the current sale.
                    if (salesLine == null) {
                        salesLine = new SalesLine();
                        salesLine.setId(UUID.randomUUID().toString());
                        salesLine.setQuantity(amount1);
                        salesLine.setActivity_id(salesDataHolder.selectedActivity.getId());
                        salesLine.setSelectedInventoryPartUnitType_id(selectedDistributedPartUnitType.getId());
                        salesLine.setUnitPrice(roundedUnitPrice);
                        salesLine.setTotalPrice(totalPrice);
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        salesLine.setVersion(timestamp);
                        getSalesData().currentSales.getSalesLines().add(salesLine);
                    } else {
                        // Merging adds this quantity and total to the existing line. The unit
                        // price already matches, so only the version time is refreshed.
                        salesLine.setQuantity(salesLine.getQuantity().add(amount1));
                        salesLine.setTotalPrice(salesLine.getTotalPrice().add(totalPrice));
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        salesLine.setVersion(timestamp);
                    }

                    // Code 1 reports a confirmed entry from this page; onCancel posts code 2.
                    EventBus.getDefault().post(new CommodityAmountSelectionEvent(1,getType()));
                }
            }

            @Override
            public void onCancel() {
                getSalesData().selectedSalesItem = null;//CLEAR ITEM SELECTION
                // Code 2 with this page type reports the cancellation.
                EventBus.getDefault().post(new CommodityAmountSelectionEvent(2,getType()));
            }

            @Override
            public void onErase() {
                selectedField.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_800));
                selectedField.setText("");
                calculateTotal();

            }

            @Override
            public void onDot() {
                selectedField.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_800));
                String str = selectedField.getText().toString();
                if (TextUtils.isEmpty(str))
                    selectedField.append("0.");
                else
                if (!str.contains("."))
                    selectedField.append(".");
            }
        });

        // Subtracts the current step from the amount and never goes below zero. For example, 1.00
        // with a step of 0.50 gives 0.50, and 0.30 with a step of 0.50 is clamped to 0.
        amountDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BigDecimal current = readAmount();
                BigDecimal nextAmount;
                if (current.doubleValue() < 0) {
                    nextAmount = BigDecimal.ZERO;
                }
                else {
                    nextAmount = current.subtract((BigDecimal) amount.getTag());
                    if (nextAmount.doubleValue() < 0) {
                        nextAmount = BigDecimal.ZERO;
                    }
                }

                amount.setText(nextAmount.toPlainString()+"");
                calculateTotal();
            }
        });

        // A long press on either button only changes the step size along the ladder, down for the
        // minus button and up for the plus button.
        amountDecreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setNextAugmentationValue(true);
                calculateTotal();
                return true;
            }
        });

        amountIncreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setNextAugmentationValue(false);
                calculateTotal();
                return true;
            }
        });

        // Adds the current step to the amount, treating a negative amount as zero first.
        amountIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BigDecimal current = readAmount();
                BigDecimal nextAmount;
                if (current.doubleValue() < 0) {
                    nextAmount = BigDecimal.ZERO;
                }
                else {
                    nextAmount = current;
                }

                nextAmount = nextAmount.add((BigDecimal) amount.getTag());
                amount.setText(nextAmount.toPlainString()+"");
                calculateTotal();
            }
        });

        // Changing the unit type changes which price range applies, so the min, max and
        // recommended labels are refreshed. The entered price is kept as it is.
        inventoryPartUnitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePriceRangeDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updatePriceRangeDisplay();
            }
        });


    }

    /**
     * Total equals unit price times amount, always rounded to 2 places regardless of
     * decimalPlaces. For example, 2.50 times 1.50 gives 3.7500, shown as 3.75. An empty price
     * gives a total of 0.
     */
    private void calculateTotal() {
        BigDecimal value;
        value = readAmount();

        BigDecimal total = BigDecimal.ZERO;
        String textPrice = unitPrice.getText().toString();
        if (!TextUtils.isEmpty(textPrice)) {
            //a trailing dot is completed with a zero so the text parses

            if (textPrice.endsWith("."))
                textPrice = textPrice + "0";
            total = new BigDecimal(textPrice);
        }

        total = total.multiply(value);

        total = total.setScale(2, RoundingMode.HALF_UP);

        totalPrice.setText(total.toPlainString()+"");
    }

    /**
     * Parses the amount text and rounds it to decimalPlaces. Empty or unparsable text yields zero
     * at that scale, so callers never get null.
     */
    private BigDecimal readAmount() {
        BigDecimal amountValue = BigDecimal.ZERO;
        String textAmount = amount.getText().toString();
        if (!TextUtils.isEmpty(textAmount)) {
            try {
                amountValue = new BigDecimal(textAmount);
                amountValue = amountValue.setScale(decimalPlaces, RoundingMode.HALF_UP);
            }
            catch (Exception ex)
            {
                amountValue = BigDecimal.ZERO.setScale(decimalPlaces, RoundingMode.HALF_UP);
            }
        }
        else
        {
            amountValue = BigDecimal.ZERO.setScale(decimalPlaces, RoundingMode.HALF_UP);
        }
        return amountValue;
    }

    /**
     * Unlike readAmount, this does not round, so onOk can detect a price with too many decimals.
     */
    private BigDecimal readUnitPrice() {
        BigDecimal unitPriceValue = BigDecimal.ZERO;
        String textPrice = unitPrice.getText().toString();
        if (!TextUtils.isEmpty(textPrice)) {
            //a trailing dot is completed with a zero so the text parses

            if (textPrice.endsWith("."))
                textPrice = textPrice + "0";
            unitPriceValue = new BigDecimal(textPrice);
        }

        return unitPriceValue;
    }

    /**
     * Reads the displayed total and rescales it to decimalPlaces for storing on the sales line.
     */
    private BigDecimal readTotalPrice() {
        BigDecimal totalPriceValue = BigDecimal.ZERO;
        String textPrice = totalPrice.getText().toString();
        if (!TextUtils.isEmpty(textPrice)) {
            //a trailing dot is completed with a zero so the text parses

            if (textPrice.endsWith("."))
                textPrice = textPrice + "0";
            totalPriceValue = new BigDecimal(textPrice);
        }

        totalPriceValue = totalPriceValue.setScale(decimalPlaces, RoundingMode.HALF_UP);

        return totalPriceValue;
    }

    /**
     * Sets up the page for the selected sales item. It stores the decimal places, sets the first
     * step, fills the name, spinner, price labels, unit names and image, then puts the recommended
     * price in the field and computes the total.
     */
    private void setData() {
        int decimalPlaces = getSalesData().selectedActivity.getDistributedPartUnitType().getUnitType().getDecimalPlaces();
        this.decimalPlaces = decimalPlaces;
        // 0.5 is exact as a double, so this rounds cleanly: 0.50 for 2 places, or 1 for 0 places
        // under HALF_UP.
        BigDecimal augmentation = new BigDecimal(0.5);
        augmentation = augmentation.setScale(decimalPlaces, RoundingMode.HALF_UP);
        setAugmentationTag(augmentation);

        SalesDataHolder salesDataHolder = getSalesData();
        SalesBasketItemHeader salesItem = salesDataHolder.selectedSalesItem;
        if (!TextUtils.isEmpty(salesItem.getInventoryPartShortName2()))
            name.setText(salesItem.getInventoryPartShortName2());
        else if (!TextUtils.isEmpty(salesItem.getTranslatedLanguage()))
            name.setText(salesItem.getInventoryPartShortName2());
        else
            name.setText(salesItem.getInventoryPartShortName()+"");

        // The basket item's inventory part id is used to load the part with its unit types and
        // image.
        String salesItemId = salesItem.getInventoryPartId();


        InventoryPart inventoryPart = InventoryPartRepository.readInventoryPart(getApp().getDb(),salesItemId, false);

        // The spinner lists the part's unit types with the first one selected. That selection
        // decides which price range getPriceRange returns.
        UnityTypeSpinnerAdapter serviceTypeAdapter = new UnityTypeSpinnerAdapter(getActivity(), inventoryPart.getInventoryPartUnitTypes());
        inventoryPartUnitTypeSpinner.setAdapter(serviceTypeAdapter);
        inventoryPartUnitTypeSpinner.setSelection(0);

        updatePriceRangeDisplay();

        // Both price fields are labelled with the display name of the activity's unit type, not
        // the spinner's selection.
        String unitDisplayName = Utils.getUnitTypeDisplayName(getApp().getAppDb(), salesDataHolder.selectedActivity.getDistributedPartUnitType().getUnitType());
        unitPriceUnitType.setText(unitDisplayName);
        totalPriceUnitType.setText(unitDisplayName);

        Image productImage = inventoryPart.getImage();
        // The image is decoded only when the part has image bytes.
        if (productImage != null && productImage.getImage() != null) {
            byte[] bytes = productImage.getImage();
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            image.setImageBitmap(bmp);
        }

        // The recommended price must be set before calculateTotal, because the total is computed
        // from the price text.
        setRecommendedPriceToEntry();
        calculateTotal();
    }

    /**
     * Clamps the recommended price into the lowest and highest bounds with Utils.clamp and puts it
     * in the price field. Without a range, or when the clamp gives null, the field is left
     * unchanged.
     */
    public void setRecommendedPriceToEntry() {
        SalesDataHolder salesDataHolder = getSalesData();
        PriceRange priceRange = getPriceRange();
        if (priceRange != null) {
            InventoryPartUnitType selectedDistributedPartUnitType = salesDataHolder.selectedActivity.getDistributedPartUnitType();
            BigDecimal recommendedPrice = Utils.clamp(priceRange.getRecommendedPrice(), priceRange.getLowestPrice(), priceRange.getHighestPrice());

            if (recommendedPrice != null) {
                recommendedPrice.setScale(decimalPlaces, RoundingMode.HALF_UP);
                unitPrice.setText(recommendedPrice.toPlainString());
            }

        }
    }

    /**
     * Hides all three price rows first, then shows only the rows whose value exists. A missing
     * range leaves all three hidden.
     */
    private void updatePriceRangeDisplay() {
        recPriceRow.setVisibility(View.GONE);
        minPriceRow.setVisibility(View.GONE);
        maxPriceRow.setVisibility(View.GONE);

        SalesDataHolder salesDataHolder = getSalesData();

        PriceRange priceRange = getPriceRange();
        if (priceRange == null)
            return;
        InventoryPartUnitType selectedDistributedPartUnitType = salesDataHolder.selectedActivity.getDistributedPartUnitType();

        // The recommended label shows the clamped value, the same one setRecommendedPriceToEntry
        // puts in the price field.
        BigDecimal recommendedPrice = Utils.clamp(priceRange.getRecommendedPrice(), priceRange.getLowestPrice(), priceRange.getHighestPrice());

        String unitDisplayName = Utils.getUnitTypeDisplayName(getApp().getAppDb(), selectedDistributedPartUnitType.getUnitType());
        if (recommendedPrice != null) {
            this.recommendedPrice.setText(recommendedPrice + " " + unitDisplayName);
            recPriceRow.setVisibility(View.VISIBLE);
        }

        if (priceRange.getLowestPrice() != null) {
            this.minPrice.setText(priceRange.getLowestPrice().toPlainString() + " " + unitDisplayName);
            minPriceRow.setVisibility(View.VISIBLE);
        }

        if (priceRange.getHighestPrice() != null) {
            this.maxPrice.setText(priceRange.getHighestPrice().toPlainString() + " " + unitDisplayName);
            maxPriceRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the basket item's price ranges and indexes them by unit type id, where a later range
     * overwrites an earlier one with the same id. It returns the range for the spinner's selected
     * unit type, or null when there are no ranges or no entry for that type.
     */
    private PriceRange getPriceRange() {
        SalesDataHolder salesDataHolder = getSalesData();
        List<PriceRange> priceRanges = SalesBasketRepository2.findSalesBasketItemById(getApp().getDb(), salesDataHolder.selectedSalesItem.getSalesBasketItemId()).getPriceRanges();
        if (priceRanges == null)
            return null;

        Map<String, PriceRange> hashMap = new HashMap<>();
        for (PriceRange priceRange : priceRanges) {
            hashMap.put(priceRange.getInventoryPartUnitType_id(), priceRange);
        }

        return hashMap.get(((InventoryPartUnitType)inventoryPartUnitTypeSpinner.getSelectedItem()).getId());
    }

    /**
     * Shows each unit type's display name in the item_custom_spinner_1 layout, for both the closed
     * spinner and its drop-down.
     */
    public class UnityTypeSpinnerAdapter extends ArrayAdapter<InventoryPartUnitType> {
        Context context;
        List<InventoryPartUnitType> unitTypes;
        LayoutInflater inflter;

        public UnityTypeSpinnerAdapter(Context context, List<InventoryPartUnitType> unitTypes) {
            super(context, R.layout.item_custom_spinner_1, 0, unitTypes);
            this.context = context;
            this.unitTypes = unitTypes;
            inflter = (LayoutInflater.from(context));
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            return createItemView(position, view, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        /**
         * A new row is inflated on every call; convertView is not reused.
         */
        private View createItemView(int position, View convertView, final ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_custom_spinner_1, parent, false);

            TextView value = view.findViewById(R.id.value);

            InventoryPartUnitType unitType = unitTypes.get(position);
            value.setText(unitType.getUnitType().getDisplayName());
            return view;
        }

    }

    /**
     * Identifies this page, including in the events posted from onOk and onCancel.
     */
    @Override
    public FragmentType getType() {
        return FragmentType.SALES_AMOUNT_AND_PRICE_SELECTION_PAGE;
    }

    /**
     * Card reads on this page are accepted but do nothing.
     */
    @Override
    public void onCardRead(NFCCardReader2 nfcCardReader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }
}
