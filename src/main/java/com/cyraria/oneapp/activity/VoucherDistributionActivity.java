/*
 * Records the handover of scanned vouchers to a beneficiary as one approved sale, through a
 * three-page wizard. The first page looks up the beneficiary by short code and the second collects
 * voucher barcodes. Each page stores its result in the activity's model data under one of the KEY_
 * constants, and the review page and onSubmit read those results back by the same keys. onSubmit
 * turns each barcode back into a voucher, groups the vouchers into sales lines by printed unit
 * type, and saves a sale that has a single zero-amount voucher payment. voucherBuilder is set in
 * onCreate and used again by onSubmit.
 */
package com.cyraria.oneapp.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.db.repository.user.VoucherStockRepository;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.SalesPaymentVoucher;
import com.cyraria.oneapp.entities.SalesStatus;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.voucher.Voucher;
import com.cyraria.oneapp.voucher.VoucherBuilder;
import com.cyraria.oneapp.wizard.WizardActivity;
import com.cyraria.oneapp.wizard.WizardPage;
import com.cyraria.oneapp.wizard.WizardPageBarcode;
import com.cyraria.oneapp.wizard.WizardPageDistributionReview;
import com.cyraria.oneapp.wizard.WizardPageVoucherScan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class VoucherDistributionActivity extends WizardActivity {
    /**
     * Page ids double as model-data keys: the pages are built with these ids, and their saved data
     * is read back from getModelData() under the same strings.
     */
    public static final String KEY_BENEFICIARY_INFO = "KEY_BENEFICIARY_INFO";
    public static final String KEY_ITEM_BARCODES    = "KEY_ITEM_BARCODES";
    public static final String KEY_REVIEW           = "KEY_REVIEW";

    protected VoucherBuilder voucherBuilder;

    /**
     * Uses the sales location-capture context; onSubmit later calls checkIfValidGPS on the helper
     * this configures.
     */
    public VoucherDistributionActivity() {
        super(LocationHelper.LocationCaptureContext.sales);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The serial format client setting, read from the app database, configures how
        // VoucherBuilder parses barcodes; onSubmit relies on the same builder.
        String serialFormat  = ClientSettingRepository.getVoucher2SerialFormat(getApp().getAppDb());
        voucherBuilder = new VoucherBuilder(this, serialFormat);
        // Without the beneficiary basic-data right, an error dialog is shown whose OK button
        // closes the activity; super.onCreate has already run by this point, so the wizard exists
        // behind the dialog.
        if(!getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf("ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS"))){
            DialogHelper.displayErrorMessageWithOkButtonHandler(VoucherDistributionActivity.this,
                    getString(R.string.utility_dialog_title_generic_error),
                    getString(R.string.voucher_sales_beneficiary_data_access_right_required),
                    new DialogHelper.OnDialogButtonClickListener() {
                        @Override public void onClick(View view) {
                            // Skips finish when the activity is already finishing or destroyed by
                            // the time OK is tapped.
                            if(!isFinishing() && !isDestroyed()){ thiz().finish(); }
                        }
                    });
        }
    }

    @Override protected List<WizardPage> constructPages() {
        ArrayList<WizardPage> pages = new ArrayList<>();

        WizardPageBarcode findBeneficiary = new WizardPageBarcode(this, KEY_BENEFICIARY_INFO) {
            // Holds the beneficiary from the latest lookup in validatePage; it is saved with the
            // view state so that saveModelData still returns it after a restore.
            private BeneficiaryCompact4 beneficiaryData;

            @Override protected Parcelable onSaveInstanceState() {
                Bundle bundle = new Bundle();
                Parcelable parcelable = super.onSaveInstanceState();
                // Wraps the superclass state in a Bundle next to the beneficiary;
                // onRestoreInstanceState unwraps both under the same keys before delegating.
                bundle.putParcelable("superState", parcelable);
                bundle.putSerializable("beneficiaryData", beneficiaryData);
                return bundle;
            }
            @Override protected void onRestoreInstanceState(Parcelable state) {
                if (state instanceof Bundle) { // implicit null check
                    Bundle bundle = (Bundle) state;
                    beneficiaryData = (BeneficiaryCompact4) bundle.getSerializable("beneficiaryData");
                    state = bundle.getParcelable("superState");
                }
                super.onRestoreInstanceState(state);
            }
            // A scanned code advances the wizard directly, without the user tapping next.
            @Override public void onBarcodeScanned(String code) {
                VoucherDistributionActivity.this.showNextPage();
            }
            // Rejects an empty code before any lookup; every non-empty attempt overwrites
            // beneficiaryData, so a failed lookup leaves it null and raises an error naming the
            // typed code.
            @Override public void validatePage() throws UIException {
                if( StringUtils.isEmpty(getBarcodeText()) )
                { throw new UIException(getString(R.string.voucher_distribution_empty_shortcode)); }

                beneficiaryData = RepositoryFactory.getInstance().getBeneficiaryRepository().findBeneficiaryByShortCode(getApp().getDb(), getBarcodeText());
                if( beneficiaryData == null )
                { throw new UIException(getString(R.string.voucher_distribution_beneficiary_not_found, getBarcodeText())); }
            }
            @Override public Serializable saveModelData() {
                return beneficiaryData;
            }
        };
        findBeneficiary.setTitle( getString(R.string.voucher_distribution_find_beneficiary) );
        findBeneficiary.setHint( getString(R.string.voucher_distribution_find_beneficiary_hint) );
        pages.add(findBeneficiary);

        VoucherDistributionVoucherScanPage itemBarcodes = new VoucherDistributionVoucherScanPage(this, KEY_ITEM_BARCODES);
        itemBarcodes.setTitle(getString(R.string.voucher_distribution_read_item_barcodes));
        pages.add(itemBarcodes);

        WizardPageDistributionReview review = new WizardPageDistributionReview(this, KEY_REVIEW) {
            // Rebuilt on every visit so that it reflects the current scan list: the message names
            // the beneficiary, the scan page supplies per-item counts, and the detail table lists
            // each entry's display text.
            @Override public void onPageSelected() {
                super.onPageSelected();
                ReviewModel model = new ReviewModel();
                BeneficiaryCompact4 beneficiaryData = (BeneficiaryCompact4) getActivity().getModelData().get(KEY_BENEFICIARY_INFO);
                ArrayList<WizardPageVoucherScan.BarcodeEntry> barcodeEntries = (ArrayList<WizardPageVoucherScan.BarcodeEntry>) getActivity().getModelData().get(KEY_ITEM_BARCODES);
                model.message = getString(R.string.voucher_distribution_review_hint, beneficiaryData.getFullName());
                model.summaryTableItems = itemBarcodes.constructReviewSummaryItems(barcodeEntries);
                // Sorts the list held in model data in place, so the stored order changes as well
                // as the displayed order.
                Collections.sort(barcodeEntries);
                for (WizardPageVoucherScan.BarcodeEntry barcodeEntry : barcodeEntries) {
                    model.detailTableItems.add(barcodeEntry.getDisplayText());
                }
                resetData(model);
            }
        };
        review.setTitle(getString(R.string.review));
        pages.add(review);

        return pages;
    }

    @Override protected boolean onSubmit(LinkedHashMap<String, Serializable> modelData) throws UIException {
        getLocationHelper().checkIfValidGPS();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        BeneficiaryCompact4 beneficiaryData = (BeneficiaryCompact4) modelData.get(KEY_BENEFICIARY_INFO);
        ArrayList<WizardPageVoucherScan.BarcodeEntry> itemBarcodes = (ArrayList<WizardPageVoucherScan.BarcodeEntry>) modelData.get(KEY_ITEM_BARCODES);
        // Sorting first makes the order of the sales lines, and of the barcodes within each line,
        // follow the entries' natural order rather than the order in which they were scanned.
        Collections.sort(itemBarcodes);

        List<SalesLine> salesLineList = new ArrayList<>();
        ActivityDesc activityDesc = null;
        // Each entry is rebuilt into a Voucher and its stock record is looked up by serial; the
        // stock's printed unit type decides which sales line the voucher joins.
        for(int idx = 0; idx < itemBarcodes.size(); idx++){
            try {
                WizardPageVoucherScan.BarcodeEntry barcodeEntry = itemBarcodes.get(idx);
                Voucher voucher = voucherBuilder.buildFromBarcode(barcodeEntry.getBarcode());
                boolean isManualInput = barcodeEntry.isManualEntry();
                VoucherStockCompact4 voucherStock = VoucherStockRepository.findVoucherStockBySerial(db, voucher.getSerial());
                SalesPaymentVoucher.PseudoBarcodeEntry pseudoBarcodeEntry = new SalesPaymentVoucher.PseudoBarcodeEntry();
                pseudoBarcodeEntry.setSerialNo(voucher.getSerial());
                pseudoBarcodeEntry.setManualEntry(isManualInput);
                // The activity description comes from the first voucher's stock only, and it is
                // reused for every line and for the payment. The scan page's validatePage rejects
                // an empty list, so at least one entry reaches this point.
                if(activityDesc == null){
                    activityDesc = ActivityDescRepository.readActivityDescByActivityId(db, voucherStock.getActivityId(), false);
                }
                // One sales line per printed unit type
                SalesLine salesLine = null;
                // Linear search for an existing line with the same printed unit type. Example:
                // units A, B, A with stock values 1, 2, 1 give two lines: A holds two barcode
                // entries with quantity 2, and B holds one entry with quantity 2.
                for(int jdx = 0; jdx < salesLineList.size(); jdx++){
                    SalesLine sl = salesLineList.get(jdx);
                    if(sl.getSelectedInventoryPartUnitType_id().equals(voucherStock.getPrintedInventoryPartUnitTypeId())){
                        salesLine = sl;
                        break;
                    }
                }
                // A new line starts with a fresh UUID, the current time as its version, and zero
                // quantity, unit price and total price.
                if(salesLine == null){
                    salesLine = new SalesLine();
                    salesLine.setId(UUID.randomUUID().toString());
                    salesLine.setVersion(new Timestamp(System.currentTimeMillis()));
                    salesLine.setQuantity(BigDecimal.ZERO);
                    salesLine.setUnitPrice(BigDecimal.ZERO);
                    salesLine.setTotalPrice(BigDecimal.ZERO);
                    salesLine.setActivity_id(activityDesc.getId());
                    salesLine.setSelectedInventoryPartUnitType_id(voucherStock.getPrintedInventoryPartUnitTypeId());
                    salesLine.setBarcodeEntries(new ArrayList<>());
                    salesLineList.add(salesLine);
                }
                salesLine.getBarcodeEntries().add(pseudoBarcodeEntry);
                // Quantity accumulates each voucher stock's value rather than counting vouchers.
                salesLine.setQuantity(salesLine.getQuantity().add(voucherStock.getValue()));
            } catch (UIException ex) {
                throw new RuntimeException(ex);
            }
        }

        // The one voucher payment carries no amount and no barcode entries; those entries are held
        // on the sales lines. Its inventory part comes from the activity's distributed unit type.
        SalesPaymentVoucher voucherPayment = new SalesPaymentVoucher();
        voucherPayment.setId(UUID.randomUUID().toString());
        voucherPayment.setVersion(new Timestamp(System.currentTimeMillis()));
        voucherPayment.setAmount(BigDecimal.ZERO);
        voucherPayment.setBarcodeEntries(null);
        voucherPayment.setInventoryPart_id(activityDesc.getDistributedPartUnitType().getInventoryPart_id());
        voucherPayment.setSalesPaymentType("SalesPaymentVoucher");
        voucherPayment.setActivity_id(activityDesc.getId());

        // Starts from VoucherSalesActivity's shared initial sale for the distributed unit type; a
        // location is attached only when a fix with a latitude exists.
        Sales sales = VoucherSalesActivity.createInitialSales(getApp(), activityDesc.getDistributedPartUnitType().getUnitType());
        if(getLoc() != null && getLoc().getLatitude() != null){
            sales.getTraceData().setLocation(getLoc());
        }
        sales.getSalesPayments().add(voucherPayment);
        sales.setSalesLines(salesLineList);
        sales.setBuyer_id(beneficiaryData.getId());
        sales.setTotalAmount(BigDecimal.ZERO);
        // Stored as approved with a zero total and no PIN or biometric record, then persisted by a
        // single saveSales call.
        sales.setSalesStatus(SalesStatus.Approved);
        sales.setWhichPin(null);
        sales.setWhichBiometric(null);
        SalesRepository.saveSales(db, sales);

        return true;
    }

}
