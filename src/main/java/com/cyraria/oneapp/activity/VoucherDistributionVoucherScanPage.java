/*
 * Voucher scan step of the distribution wizard. It shows the beneficiary picked on the previous
 * page, which it reads from the activity's model data. Before each scanned voucher is accepted, it
 * runs checks on program type, voucher state, vendor and geography access. After every list change
 * it redraws an HTML counter of scanned items per printed unit type, and it refuses to advance
 * with an empty list. Both count builders store each entry's voucher stock record in the entry's
 * tag, so the stock lookup happens only for entries not yet tagged. The distribution review page
 * also calls constructReviewSummaryItems.
 */
package com.cyraria.oneapp.activity;

import android.os.Build;
import android.text.Html;
import android.util.Pair;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.db.repository.user.VoucherStockRepository;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.ProgramType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.voucher.Voucher;
import com.cyraria.oneapp.wizard.WizardActivity;
import com.cyraria.oneapp.wizard.WizardPageVoucherScan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class VoucherDistributionVoucherScanPage extends WizardPageVoucherScan {
    public VoucherDistributionVoucherScanPage(WizardActivity activity, String id) {
        super(activity, id);
    }

    @Override public void postConstruct(Serializable modelData) {
        super.postConstruct(modelData);
        // Lets the user remove individual scanned lines.
        setShowDeleteButtonOnBarcodeLines(true);
    }

    @Override public void onPageSelected() {
        // Puts the beneficiary name into the hint as red, enlarged, bold HTML before the base
        // class handles page selection.
        String barcodeText = "";
        BeneficiaryCompact4 currentBeneficiary = getCurrentBeneficiary();
        barcodeText += "<big><font color=\"red\"><b>" + getString(R.string.beneficiary_name) + ":</b> " + currentBeneficiary.getFullName() + "</font></big><br>";
        // The flags overload of Html.fromHtml exists only from API 24; older devices use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hint.setText(Html.fromHtml(barcodeText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            hint.setText(Html.fromHtml(barcodeText));
        }
        super.onPageSelected();
    }

    /**
     * Returns whatever the beneficiary page stored under its key; the callers here dereference the
     * result directly.
     */
    public BeneficiaryCompact4 getCurrentBeneficiary(){
        return (BeneficiaryCompact4) getActivity().getModelData().get(VoucherDistributionActivity.KEY_BENEFICIARY_INFO);
    }

    /**
     * Validator calls run in sequence, and the first one to throw a UIException rejects the scan
     * and skips the rest. For the geo check, the beneficiary's hierarchy is null when it has no
     * ghId, and the user's hierarchy is null when the logged-in member isn't found. Both values
     * are passed on to validateGeoAccess as they are.
     */
    protected void doCommonVoucherSalesAndDistributionValidationChecks(VoucherStockCompact4 vs, Voucher v, String barcodeText) throws UIException {
        SQLiteUserDatabaseWrapper db = getApp().getDb();

        //Validate that voucher is a leaflet
        mVoucherValidator.validateVoucherIsLeaflet(v, barcodeText);

        //Validate that voucher hasn't been suspended
        mVoucherValidator.validateVoucherIsSuspended(vs, barcodeText);

        //Validate that voucher's vendor associations are honored
        mVoucherValidator.validateIfVendorRestricted(getApp(), vs, barcodeText);

        //Validate that beneficiary is in the geo hierarchy that the user is associated with or fall under
        BeneficiaryCompact4 currentBeneficiary = getCurrentBeneficiary();
        GeoHierarchy beneficiaryGH = currentBeneficiary.getGhId() == null? null: GeoHierarchyRepository.findGeoHierarchyById(db, currentBeneficiary.getGhId());
        User currentUser = UserRepository.findUserById(db, getApp().getLoginInfo().getMemberId());
        GeoHierarchy userGH = currentUser != null ? GeoHierarchyRepository.findGeoHierarchyById(db, currentUser.getGh_id()) : null;
        mVoucherValidator.validateGeoAccess(db, userGH, beneficiaryGH, barcodeText);
    }

    /**
     * Runs after the base-class checks. It rejects stock with no activity, then rejects any
     * program type other than Voucher2 or VoucherInKind unless the client setting allows it. After
     * that come the shared checks, the item-voucher check and the can-distribute check, in that
     * order.
     */
    @Override protected void beforeVoucherAddedToList(VoucherStockCompact4 vs, Voucher v, String barcodeText, boolean isManualInput) throws UIException {
        super.beforeVoucherAddedToList(vs, v, barcodeText, isManualInput);

        SQLiteUserDatabaseWrapper db = getApp().getDb();
        ActivityDesc activityDesc = ActivityDescRepository.readActivityDescByActivityId(db, vs.getActivityId(), true);

        //Check if we're allowing distributing for non-voucher activity types
        boolean allowNonVoucherProgramType = ClientSettingRepository.isAllowNonVoucherProgramTypeDuringVoucherDistribution(getApp().getAppDb());
        if(activityDesc == null){
            throw new UIException(getString(R.string.wizard_voucherscan_voucher_is_not_assigned_to_an_activity, barcodeText));
        }
        if(!allowNonVoucherProgramType && activityDesc.getProgramType() != ProgramType.Voucher2 && activityDesc.getProgramType() != ProgramType.VoucherInKind){
            throw new UIException(getString(R.string.this_package_cannot_be_distributed_from_this_page, barcodeText));
        }

        //Common voucher checks
        doCommonVoucherSalesAndDistributionValidationChecks(vs, v, barcodeText);

        //Only item vouchers can be distributed
        mVoucherValidator.validateIfItemVoucher(vs, barcodeText);

        //Can actually distribute?
        mVoucherValidator.validateIfCanDistribute(getApp().getDb(), vs, v, barcodeText);

    }

    /**
     * Per-unit-type tally. Equality, hashing and ordering all use displayName only, so two unit
     * types with the same short name are equal here, although the id-keyed maps below still count
     * them separately.
     */
    public static class IputCountMeta implements Comparable<IputCountMeta> {
        public String displayName;
        public int count = 0;
        @Override public boolean equals(Object o) {
            if(o instanceof IputCountMeta){
                return Objects.equals(this.displayName, ((IputCountMeta) o).displayName);
            }
            return false;
        }
        @Override public int hashCode() {
            return this.displayName.hashCode();
        }
        @Override public int compareTo(IputCountMeta o) {
            return this.displayName.compareTo(o.displayName);
        }
    }

    /**
     * Creates the entry on the first sight of an id, reading the unit type once to take its part's
     * short name, or "???" when it is not found; later calls only adjust the count. Example: ids
     * X, X, Y counted upward give X=2 and Y=1.
     */
    public static void incrementDecrementItemCount(HashMap<String, IputCountMeta> counts, SQLiteUserDatabaseWrapper db, String unitTypeId, boolean isDecrement){
        IputCountMeta meta = counts.get(unitTypeId);
        if(meta == null){
            meta = new IputCountMeta();
            InventoryPartUnitType iput = InventoryPartRepository.readInventoryPartUnitType(db, unitTypeId, true);
            if(iput == null){
                meta.displayName = "???";
            } else {
                meta.displayName = iput.getInventoryPart().getShortName();
            }
            counts.put(unitTypeId, meta);
        }
        if(isDecrement){
            meta.count--;
        } else {
            meta.count++;
        }
    }

    /**
     * Tags untagged entries with their stock record and tallies them by printed unit type. Entries
     * that have no stock record or no printed unit type share a single blank key. The result is a
     * list of (name, count) pairs sorted by name.
     */
    public List<Pair<String, Integer>> constructReviewSummaryItems(List<BarcodeEntry> barcodes) {
        List<Pair<String, Integer>> listString = new ArrayList<>();
        HashMap<String/*iput id*/, IputCountMeta> counts = new HashMap<>();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        for(int idx = 0; idx < barcodes.size(); idx++){
            BarcodeEntry barcodeEntry = barcodes.get(idx);
            if(barcodeEntry.getTag() == null){
                try {
                    Voucher v = voucherBuilder.buildFromBarcode(barcodeEntry.getBarcode());
                    VoucherStockCompact4 vsc = VoucherStockRepository.findVoucherStockBySerial(db, v.getSerial());
                    barcodeEntry.setTag(vsc);
                } catch (UIException ex) {
                    // Building only fails here if the same barcode built successfully when scanned
                    // and now does not, so this is treated as an impossible state.
                    throw new IllegalStateException("Unexpected state, we already built voucher when voucher is scanned. Why can't we build it now?");
                }
            }
            VoucherStockCompact4 vsc = (VoucherStockCompact4) barcodeEntry.getTag();
            String rpitid = vsc == null ? "" : (vsc.getPrintedInventoryPartUnitTypeId() == null? "" : vsc.getPrintedInventoryPartUnitTypeId());
            incrementDecrementItemCount(counts, getApp().getDb(), rpitid, false);
        }

        for(IputCountMeta meta: counts.values()){
            listString.add(new Pair<>(meta.displayName, meta.count));
        }

        Collections.sort(listString, new Comparator<Pair<String, Integer>>() {
            @Override public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
                return o1.first.compareTo(o2.first);
            }
        });
        return listString;
    }

    /**
     * Counts entries the same way as constructReviewSummaryItems, then emits a total line and one
     * bold "name: count" per unit type in name order.
     */
    public String constructReviewMessage(List<BarcodeEntry> barcodes, boolean hideMessageOwnMessage) {
        HashMap<String/*iput id*/, IputCountMeta> counts = new HashMap<>();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        for(int idx = 0; idx < barcodes.size(); idx++){
            BarcodeEntry barcodeEntry = barcodes.get(idx);
            if(barcodeEntry.getTag() == null){
                try {
                    Voucher v = voucherBuilder.buildFromBarcode(barcodeEntry.getBarcode());
                    VoucherStockCompact4 vsc = VoucherStockRepository.findVoucherStockBySerial(db, v.getSerial());
                    barcodeEntry.setTag(vsc);
                } catch (UIException ex) {
                    throw new IllegalStateException("Unexpected state, we already built voucher when voucher is scanned. Why can't we build it now?");
                }
            }
            VoucherStockCompact4 vsc = (VoucherStockCompact4) barcodeEntry.getTag();
            String rpitid = vsc == null ? "" : (vsc.getPrintedInventoryPartUnitTypeId() == null? "" : vsc.getPrintedInventoryPartUnitTypeId());
            incrementDecrementItemCount(counts, getApp().getDb(), rpitid, false);
        }

        List<IputCountMeta> items = new ArrayList<>(counts.values());
        Collections.sort(items);
        StringBuilder messageBuilder = new StringBuilder();
        // Every entry adds exactly one to some tally, so this total equals the sum of the counts.
        int total = barcodes.size();
        messageBuilder.append("<big><font color=\"red\"><b>" + getString(R.string.total) + ":</b> " + total + "</font></big><br>");
        for(int idx = 0; idx < items.size(); idx++){
            IputCountMeta meta = items.get(idx);
            // With hideMessageOwnMessage set, items pair up two per line: odd positions are
            // preceded by four non-breaking spaces and even positions by a line break. Example: A,
            // B, C render as "A: 2&nbsp;&nbsp;&nbsp;&nbsp;B: 1<br>C: 3". Otherwise every item gets
            // its own line.
            if(idx > 0){
                if(hideMessageOwnMessage){
                    if(idx % 2 == 0){
                        messageBuilder.append("<br>\n");
                    } else {
                        messageBuilder.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    }
                } else {
                    messageBuilder.append("<br>\n");
                }
            }
            messageBuilder.append(String.format("<b>%1$s:</b> %2$s", meta.displayName, meta.count));
        }
        return messageBuilder.toString();
    }

    @Override protected void onScannedVouchersListChanged(ScannedVouchersItemAdapter adapter) {
        // Uses the compact two-per-line layout, recomputed from the full list after each change.
        String barcodeText = constructReviewMessage(adapter.getVoucherList(), true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewCounter.setText(Html.fromHtml(barcodeText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            textViewCounter.setText(Html.fromHtml(barcodeText));
        }
    }

    /**
     * Base validation runs first; then an empty scan list is rejected, so this page cannot be
     * passed without at least one voucher.
     */
    @Override public void validatePage() throws UIException {
        super.validatePage();
        if(getAdapter().getCount() <= 0){
            throw new UIException(getString(R.string.voucher_distribution_voucherscan_no_vouchers_scanned));
        }
    }
}
