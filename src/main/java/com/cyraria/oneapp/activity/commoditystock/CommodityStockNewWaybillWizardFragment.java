/*
 * Wizard page where the user records a stock waybill: a commodity, a positive amount, a source
 * warehouse or a destination, an optional waybill number and an optional comment. onCreateSubView
 * must run first to bind the widget fields, then setLaunchMode, which fills in texts, adapters and
 * listeners. The switches in updateUI, saveElements and validate read launchMode, so it has to be
 * set before they run. saveElements copies the widgets into the shared PageData and updateUI
 * copies them back. Scanning a badge with the field's end drawable selects a warehouse, or for a
 * destination also a user.
 */
package com.cyraria.oneapp.activity.commoditystock;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyraria.oneapp.components.RRStrictAutoCompleteTextView;
import com.cyraria.oneapp.components.SimpleDropdownFilteringDataAdapter;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.MemberRepository2;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.db.repository.user.WarehouseRepository;
import com.cyraria.oneapp.entities.Warehouse;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.util.BadgeUtils;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneapp.wizard2.WizardFragment2WithDefaultElements;
import com.cyraria.oneappx.components.RRBarcodeReaderDialog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * PageData is the state this page keeps between wizard steps; it is reached through the lazily
 * creating getPageData override.
 */
public class CommodityStockNewWaybillWizardFragment extends WizardFragment2WithDefaultElements<CommodityStockNewWaybillWizardFragment.PageData> {
    private TextView commodityHint;
    private RRStrictAutoCompleteTextView commodity;
    private TextView amountHint;
    private EditText amount;
    private LinearLayout sourceLayout;
    private RRStrictAutoCompleteTextView source;
    private LinearLayout destinationLayout;
    private EditText waybillNr;
    private EditText comment;
    private RRStrictAutoCompleteTextView destination;
    /**
     * Stays null until setLaunchMode is called; a switch statement on a null enum throws
     * NullPointerException instead of reaching its default branch.
     */
    private CommodityStockNewWaybillActivity.LaunchMode launchMode = null;
    /**
     * Assigned in onCreateSubView; saveElements uses it to look up the logged-in member's full
     * name.
     */
    MemberRepository2 memberRepository2;

    @Override
    protected View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every widget field is looked up from this root, so setLaunchMode, updateUI and
        // saveElements all depend on this method having run.
        View root = inflater.inflate(R.layout.commodity_stock_new_waybill_details, container, false);

        commodityHint = root.findViewById(R.id.commodityHint);
        commodity = root.findViewById(R.id.commodity);
        amountHint = root.findViewById(R.id.amountHint);
        amount = root.findViewById(R.id.amount);
        sourceLayout = root.findViewById(R.id.sourceLayout);
        source = root.findViewById(R.id.source);
        destinationLayout = root.findViewById(R.id.destinationLayout);
        destination = root.findViewById(R.id.destination);
        waybillNr = root.findViewById(R.id.waybillNr);
        comment = root.findViewById(R.id.comment);
        memberRepository2 = RepositoryFactory.getInstance().getMemberRepository2();

        return root;
    }

    @Override
    protected void updateUI() {
        final PageData pageData = getPageData();

        // Fields left null in PageData are skipped, so the widgets keep whatever they already
        // show.
        if (pageData.iput != null) commodity.setSelectedItem(pageData.iput);
        if (pageData.amount != null) amount.setText(pageData.amount.toPlainString());
        // Only the side the user picks is restored; the other side is always rebuilt from the
        // login in saveElements.
        switch (launchMode) {
            case SupervisedReceiveStock:
                if (pageData.fromMember != null) source.setSelectedItem(pageData.fromMember);
                break;
            case SendStock:
                if (pageData.toMember != null) destination.setSelectedItem(pageData.toMember);
                break;
            default:
                throw new IllegalStateException("Unexpected launchMode " + launchMode);
        }
        if (pageData.waybillNumber != null) waybillNr.setText(pageData.waybillNumber);
        if (pageData.comment != null) comment.setText(pageData.comment);
    }

    @Override
    protected PageData getPageData() {
        // Creates an empty PageData on first access, so callers never receive null.
        if (super.getPageData() == null) {
            setPageData(new PageData());
        }

        return super.getPageData();
    }

    @Override
    protected void saveElements() {
        final PageData pageData = getPageData();

        // Null when no commodity is selected; validate rejects that case before the page advances.
        pageData.iput = (IdNamePair) commodity.getSelectedItem();
        try {
            // Empty or non-numeric text such as "" or "1,5" throws NumberFormatException, a
            // RuntimeException, and leaves amount null; "2.50" is stored as 2.50.
            pageData.amount = new BigDecimal(amount.getText().toString());
        } catch (RuntimeException ex) {
            pageData.amount = null;
        }
        // Receiving takes the source from the picker and the destination from the logged-in
        // member; sending does the reverse.
        switch (launchMode) {
            case SupervisedReceiveStock:
                pageData.fromMember = (IdNamePair) source.getSelectedItem();
                pageData.toMember = new IdNamePair();
                pageData.toMember.setId(getApp().getLoginInfo().getMemberId());
                // The looked-up name can be null, and the not_available text is then shown in its
                // place.
                pageData.toMember.setDisplayName(memberRepository2.findFullNameByMemberId(getApp().getDb(), pageData.toMember.getId()));
                if (pageData.toMember.getDisplayName() == null) {
                    pageData.toMember.setDisplayName( getString(R.string.not_available));
                }
                break;
            case SendStock:
                pageData.fromMember = new IdNamePair();
                pageData.fromMember.setId(getApp().getLoginInfo().getMemberId());
                pageData.fromMember.setDisplayName(memberRepository2.findFullNameByMemberId(getApp().getDb(), pageData.fromMember.getId()));
                if (pageData.fromMember.getDisplayName() == null) {
                    pageData.fromMember.setDisplayName( getString(R.string.not_available));
                }
                pageData.toMember = (IdNamePair) destination.getSelectedItem();
                break;
            default:
                throw new IllegalStateException("Unexpected launchMode " + launchMode);
        }
        // Blank input such as "   " is stored as null rather than as whitespace; the same rule
        // applies to the comment below.
        if (waybillNr.getText() != null && StringUtils.isNotBlank(waybillNr.getText())) {
            pageData.waybillNumber = waybillNr.getText().toString();
        } else {
            pageData.waybillNumber = null;
        }
        if (comment.getText() != null && StringUtils.isNotBlank(comment.getText())) {
            pageData.comment = comment.getText().toString();
        } else {
            pageData.comment = null;
        }
    }

    @Override
    protected void onBeforeNextClicked() throws UIException {
        // The superclass checks run first, and any UIException thrown by validate propagates out
        // of this method.
        super.onBeforeNextClicked();

        validate();
    }

    /**
     * Touches the bound widgets, so it must run after onCreateSubView; it sets the mode-specific
     * texts, builds the adapters and attaches the listeners.
     */
    public void setLaunchMode(CommodityStockNewWaybillActivity.LaunchMode launchMode) {
        this.launchMode = launchMode;
        switch (launchMode) {
            case SupervisedReceiveStock:
                getTitle().setText(R.string.commodity_stock_new_waybill_title_receive_stock);
                getDescription().setText(R.string.commodity_stock_new_waybill_description_receive_stock);
                getHint().setText(R.string.commodity_stock_new_waybill_hint_receive_stock);
                commodityHint.setText(R.string.commodity_stock_new_waybill_commodity_hint_receiving);
                amountHint.setText(R.string.commodity_stock_new_waybill_amount_hint_receiving);
                sourceLayout.setVisibility(View.VISIBLE);
                destinationLayout.setVisibility(View.GONE);
                break;
            case SendStock:
                getTitle().setText(R.string.commodity_stock_new_waybill_title_send_stock);
                getDescription().setText(R.string.commodity_stock_new_waybill_description_send_stock);
                // In send mode the hint is both emptied and hidden.
                getHint().setText("");
                getHint().setVisibility(View.GONE);
                commodityHint.setText(R.string.commodity_stock_new_waybill_commodity_hint_sending);
                amountHint.setText(R.string.commodity_stock_new_waybill_amount_hint_sending);
                sourceLayout.setVisibility(View.GONE);
                destinationLayout.setVisibility(View.VISIBLE);
                break;
            default:
                throw new IllegalStateException("Unexpected launchMode " + launchMode);
        }

        final SQLiteUserDatabaseWrapper db = getApp().getDb();

        // Stays disabled until a commodity is chosen, because the allowed decimal places depend on
        // that commodity's unit.
        amount.setEnabled(false);

        // A threshold of 1 starts dropdown filtering after the first typed character.
        commodity.setThreshold(1);
        source.setThreshold(1);
        destination.setThreshold(1);

        final SimpleDropdownFilteringDataAdapter commodityAdapter = new SimpleDropdownFilteringDataAdapter<>(getContext(), new SimpleDropdownFilteringDataAdapter.FilterHandler<IdNamePair>() {
            @Override
            public List<IdNamePair> doFiltering(Context context, String constraint) {
                if (StringUtils.isEmpty(constraint)) {
                    // With no text typed, the query gets an empty extra clause and a limit of
                    // "100", so the first 100 commodities by name are listed.
                    return DBGenericCommon.selectGenericListWithOGNLExpressions(db, IdNamePair.class, R.string.WizardFragment2CommodityStockWaybillDetails_findIputsOrderByName, new String[]{""}, "100");
                } else {
                    // Each run of whitespace becomes a LIKE wildcard, so "red bean" becomes
                    // "%red%bean%" and matches short names that contain both words in that order.
                    String searchConstraint = "%" + constraint.replaceAll("\\s+", "%") + "%";
                    return DBGenericCommon.selectGenericListWithOGNLExpressions(db, IdNamePair.class, R.string.WizardFragment2CommodityStockWaybillDetails_findIputsOrderByName, new String[]{"and ip.shortName like ?"}, searchConstraint, "100");
                }
            }
        });
        // Filtering with null runs the empty-constraint branch, which preloads the list before the
        // user types.
        commodityAdapter.getFilter().filter(null);
        commodity.setAdapter(commodityAdapter);

        if (launchMode == CommodityStockNewWaybillActivity.LaunchMode.SupervisedReceiveStock) {
            // Warehouses are loaded once here; the ArrayAdapter then filters this fixed list in
            // memory.
            List<IdNamePair> allWarehouses = DBGenericCommon.selectGenericList(db, IdNamePair.class, R.string.WizardFragment2CommodityStockWaybillDetails_findAllWarehousesOrderByName, new String[]{});
            ArrayAdapter<IdNamePair> sourceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, allWarehouses);

            source.setAdapter(sourceAdapter);
        }

        if (launchMode == CommodityStockNewWaybillActivity.LaunchMode.SendStock) {
            final SimpleDropdownFilteringDataAdapter destinationAdapter = new SimpleDropdownFilteringDataAdapter<>(getContext(), new SimpleDropdownFilteringDataAdapter.FilterHandler<IdNamePair>() {
                @Override
                public List<IdNamePair> doFiltering(Context context, String constraint) {
                    // The same whitespace-to-wildcard pattern as the commodity search; the array
                    // fills the resource query's placeholders in order, which is why the pattern
                    // and the limit "100" appear more than once.
                    String searchConstraint = "%" + constraint.replaceAll("\\s+", "%") + "%";

                    return DBGenericCommon.selectGenericList(db, IdNamePair.class, R.string.WizardFragment2CommodityStockWaybillDetails_findDestinationsByNameOrderByName, new String[] {searchConstraint, "100", searchConstraint, searchConstraint, "100"});
                }
            });
            destination.setAdapter(destinationAdapter);
        }

        commodity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the selection from the widget rather than from position, so the listener
                // arguments are not used.
                IdNamePair commodityValue = (IdNamePair) commodity.getSelectedItem();
                if (commodityValue == null) {
                    amount.setEnabled(false);
                } else {
                    amount.setEnabled(true);
                    // The unit type's decimal places size the input filter; setFilters replaces
                    // every earlier filter on amount, so switching commodity does not stack
                    // filters.
                    int decimalPlaces = InventoryPartRepository.readInventoryPartUnitType(db, commodityValue.getId(), true).getUnitType().getDecimalPlaces();

                    InputFilter digitsFilter = new DecimalDigitsInputFilter(decimalPlaces);
                    amount.setFilters(new InputFilter[] { digitsFilter });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                amount.setEnabled(false);
            }
        });

        // Tapping the end drawable opens the barcode scanner
        source.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Index 2 of getCompoundDrawablesRelative is the end drawable, in the order start,
                // top, end, bottom.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a scanner tap when its x lies within one drawable width
                    // of the field's right edge; with right 1000 and a drawable 64 wide, x from
                    // 936 on qualifies.
                    if(event.getRawX() >= (source.getRight() - source.getCompoundDrawablesRelative()[DRAWABLE_RIGHT].getBounds().width())) {
                        RRBarcodeReaderDialog rrBarcodeReaderDialog = new RRBarcodeReaderDialog();
                        rrBarcodeReaderDialog.setListener(new RRBarcodeReaderDialog.RRBarcodeReaderListener() {
                            @Override
                            public void onBarcodeScanned(RRBarcodeReaderDialog rrBarcodeReaderDialog, String barcodeValue) {
                                onSourceBarcodeScanned(barcodeValue);
                            }
                        });
                        // The dialog result is handed to onSourceBarcodeScanned through the
                        // listener set just above.
                        rrBarcodeReaderDialog.show(getFragmentManager(), "source");

                        return true; // indicate that this event has been handled
                    }
                }

                // Returning false lets the field handle ordinary taps, such as placing the cursor
                // or opening the dropdown.
                return false; // indicate that this event has not been handled
            }
        });

        // Same end-drawable scanner handling as the source field, with results going to
        // onDestinationBarcodeScanned.
        destination.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (destination.getRight() - destination.getCompoundDrawablesRelative()[DRAWABLE_RIGHT].getBounds().width())) {
                        RRBarcodeReaderDialog rrBarcodeReaderDialog = new RRBarcodeReaderDialog();
                        rrBarcodeReaderDialog.setListener(new RRBarcodeReaderDialog.RRBarcodeReaderListener() {
                            @Override
                            public void onBarcodeScanned(RRBarcodeReaderDialog rrBarcodeReaderDialog, String barcodeValue) {
                                onDestinationBarcodeScanned(barcodeValue);
                            }
                        });
                        rrBarcodeReaderDialog.show(getFragmentManager(), "destination");

                        return true; // indicate that this event has been handled
                    }
                }

                return false; // indicate that this event has not been handled
            }
        });
    }

    /**
     * The member id decoded from the badge is looked up only as a warehouse id, so a badge for a
     * user is reported as a source not found.
     */
    private void onSourceBarcodeScanned(String badgeValue) {
        try {
            final BadgeUtils.BadgeData badgeData = BadgeUtils.decodeBadgeData(badgeValue);
            String memberId = badgeData.getMemberId();

            Warehouse warehouse = WarehouseRepository.findWarehouseById(getApp().getDb(), memberId);

            if (warehouse != null) {
                IdNamePair idNamePair = new IdNamePair();
                idNamePair.setId(memberId);
                idNamePair.setDisplayName("[Warehouse] " + warehouse.getName());

                source.setSelectedItem(idNamePair);
                // Both the selected item and the visible text are set, so the field shows the
                // chosen warehouse name.
                source.setText(idNamePair.getDisplayName());
            } else {
                Utils.displayErrorMessage(
                        getContext(),
                        R.string.utility_dialog_title_generic_error,
                        getString(R.string.commodity_stock_source_not_found, badgeData.getMemberId()));
            }
        } catch (BadgeUtils.InvalidBadgeException ex) {
            // A badge that cannot be decoded shows a generic error and leaves the current
            // selection unchanged.
            Utils.displayErrorMessage(
                    getContext(),
                    R.string.utility_dialog_title_generic_error,
                    getString(R.string.commodity_stock_invalid_badge));
        }
    }

    /**
     * Tries the badge id as a warehouse first and falls back to a user only when no warehouse
     * matches.
     */
    private void onDestinationBarcodeScanned(String badgeValue) {
        try {
            final BadgeUtils.BadgeData badgeData = BadgeUtils.decodeBadgeData(badgeValue);
            String memberId = badgeData.getMemberId();

            IdNamePair idNamePair = null;
            Warehouse warehouse = WarehouseRepository.findWarehouseById(getApp().getDb(), memberId);

            if (warehouse != null) {
                idNamePair = new IdNamePair();
                idNamePair.setId(memberId);
                idNamePair.setDisplayName("[Warehouse] " + warehouse.getName());
            }

            if (idNamePair == null) {
                User user = UserRepository.findUserById(getApp().getDb(), memberId);

                if (user != null) {
                    idNamePair = new IdNamePair();
                    idNamePair.setId(memberId);
                    // The IQ id is appended only when it is not blank, giving for example "Full
                    // Name [X1]"; otherwise only the full name is shown.
                    String userAddition = StringUtils.isNotBlank(user.getIqId()) ? (" [" + user.getIqId() + "]") : "";
                    idNamePair.setDisplayName(user.getFullName() + userAddition);
                }
            }

            if (idNamePair != null) {
                destination.setSelectedItem(idNamePair);
                destination.setText(idNamePair.getDisplayName());
            } else {
                // Shown only when the id matches neither a warehouse nor a user.
                Utils.displayErrorMessage(
                        getContext(),
                        R.string.utility_dialog_title_generic_error,
                        getString(R.string.commodity_stock_destination_not_found, badgeData.getMemberId()));
            }
        } catch (BadgeUtils.InvalidBadgeException ex) {
            Utils.displayErrorMessage(
                    getContext(),
                    R.string.utility_dialog_title_generic_error,
                    getString(R.string.commodity_stock_invalid_badge));
        }
    }

    /**
     * Checks run in order (commodity, then amount, then the mode's picker), and only the first
     * failure is reported.
     */
    private void validate() throws UIException {
        if (commodity.getSelectedItem() == null) {
            throw new UIException(getString(R.string.commodity_stock_new_waybill_error_please_select_a_commodity));
        }
        try {
            BigDecimal amountBig = new BigDecimal(amount.getText().toString());
            // Zero or negative values such as "0" or "-1" throw here, and the catch turns them
            // into the same message as unparsable text.
            if (amountBig.compareTo(BigDecimal.ZERO) <= 0) throw new RuntimeException();
        } catch (RuntimeException ex) {
            throw  new UIException(getString(R.string.commodity_stock_new_waybill_error_please_enter_an_amount_greater_than_zero));
        }

        switch (launchMode) {
            case SupervisedReceiveStock:
                // A selected item whose id is null is rejected the same way as no selection at
                // all.
                if (source.getSelectedItem() == null || ((IdNamePair) source.getSelectedItem()).getId() == null) {
                    throw new UIException(getString(R.string.commodity_stock_new_waybill_error_please_select_source));
                }
                break;
            case SendStock:
                if (destination.getSelectedItem() == null || ((IdNamePair) destination.getSelectedItem()).getId() == null) {
                    throw new UIException(getString(R.string.commodity_stock_new_waybill_error_please_select_destination));
                }
                break;
            default:
                throw new IllegalStateException("Unexpected launchMode " + launchMode);
        }

    }

    /**
     * Every field is null until saveElements fills it, and waybillNumber and comment stay null
     * when left blank; iput holds the selected commodity.
     */
    public static class PageData implements Serializable {
        public IdNamePair iput;
        public BigDecimal amount;
        public IdNamePair fromMember;
        public IdNamePair toMember;
        public String waybillNumber;
        public String comment;
    }

    /**
     * Used both as a dropdown item and as a saved value; toString returns displayName, which is
     * the text ArrayAdapter shows for each entry.
     */
    public static class IdNamePair implements Serializable {
        private String id;
        private String displayName;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    }
}
