/*
 * Runs the voucher-scanning page of an e-distribution sale: it reads QR-coded vouchers from the
 * camera or from a manual-entry dialog and turns each accepted voucher into one sales line. Every
 * barcode goes through validateVoucher, then generateSalesLine, then ItemAdapter.addData. addData
 * appends the line straight into the currentSales list of the shared EDistributionDataHolder, so
 * other sales pages see the same lines. At checkout the line totals are summed and compared with
 * the wallet amount captured at checkout start. The outcome is reported to other pages through
 * EventBus QRReadEvents or AccessRightEvents. Scan state lives in the start button's Boolean tag
 * and the isTorchOn flag.
 */
package com.cyraria.oneapp.activity.sales.fragments.edistribution;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.VoucherValidator;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.events.AccessRightEvent;
import com.cyraria.oneapp.activity.models.events.QRReadEvent;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.activity.sales.models.edistribution.EDistributionDataHolder;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.db.repository.user.VoucherStockRepository;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.SalesPaymentVoucher;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.voucher.Voucher;
import com.cyraria.oneapp.voucher.VoucherBuilder;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Events posted here carry getType(), so subscribers can tell which page sent them.
 */
public class EDistributionBarcodeReadFragment extends EDistributionBaseFragment  implements IPage {

    LinearLayoutManager layoutManager;

    // View
    DecoratedBarcodeView qrScanner;
    Button startScanButton, checkoutButton, flashButton, manualButton;
    /**
     * hasFlash is reset from the package manager on each view creation. isTorchOn changes only
     * through the scanner's torch listener, and the flash button reads it to decide which way to
     * toggle.
     */
    boolean hasFlash = true;
    boolean isTorchOn = false;
    BeepManager beepManager;

    TextView customerBalance;
    TextView activityName;

    RecyclerView list;
    ItemAdapter adapter;

    /**
     * The serial format comes from client settings and configures voucherBuilder, which both
     * parses scanned barcodes and rebuilds serials for display in the list.
     */
    String voucherSerialFormat;
    VoucherBuilder voucherBuilder;
    BeneficiaryRepository beneficiaryRepository;

    VoucherValidator mVoucherValidator;  // the voucher validator


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_e_voucher_item_barcode_read, container, false);

        // The check only posts an event and does not return early, so the view is still built and
        // returned whatever the result.
        checkIfVendorHasProperAccessRights();

        qrScanner = view.findViewById(R.id.qrScanner);
        startScanButton = view.findViewById(R.id.startScanButton);
        checkoutButton = view.findViewById(R.id.checkoutButton);
        customerBalance = view.findViewById(R.id.customerBalance);
        flashButton = view.findViewById(R.id.flashButton);
        activityName = view.findViewById(R.id.activityName);
        list = view.findViewById(R.id.list);
        manualButton = view.findViewById(R.id.manualButton);

        // The manual-entry button is visible only when the client setting allows manual serial
        // entry for the logged-in member.
        boolean canManualEntry = FusedClientSettingRepository.isAllowManualVoucherSerialEntry(getApp().getAppDb(),getApp().getLoginInfo().getMemberId());
        manualButton.setVisibility( canManualEntry ? View.VISIBLE : View.GONE);

        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);

        // Listeners are attached only after every button field has been looked up, because they
        // dereference those fields.
        setListeners();

        // initializeData creates the adapter that scanning, manual entry and deletion all add to
        // or remove from.
        initializeData();

        // The decoder factory must be configured before the first scan starts, because it limits
        // decoding to QR codes.
        configureInternalBarcodeScanner();

        hasFlash = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if(!hasFlash){
            flashButton.setVisibility(View.GONE);
        }else{
            flashButton.setVisibility(View.VISIBLE);
        }

        // For voucher computation
        voucherSerialFormat = ClientSettingRepository.getVoucher2SerialFormat(getApp().getAppDb());
        voucherBuilder = new VoucherBuilder(getActivity(),voucherSerialFormat);

        mVoucherValidator = new VoucherValidator(getActivity());

        /** Repositories */
        beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();

        return view;
    }

    /**
     * When entering this event, the vendor must have beneficiary card access rights
     */
    private  void checkIfVendorHasProperAccessRights(){

        // Access is granted when the member holds the single basic beneficiary-data right.
        boolean hasAccess = getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf(Right.ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS));

        if(!hasAccess){
            EventBus.getDefault().post(new AccessRightEvent(1001, getType()));
        }
    }

    /**
     * Wires the click listeners of the page buttons.
     */
    private void setListeners(){

        manualButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Scanning is stopped before the entry is handled, whatever the user typed. An
                // empty entry is then ignored.
                DialogHelper.showManualBarcodeEntryDialog((AppCompatActivity)getActivity(), "Enter Barcode Please", new DialogHelper.OnDialogButtonClickResultListener() {
                    @Override
                    public void onOk(String stringEntered) {
                        setStopScanMode();
                        if(!TextUtils.isEmpty(stringEntered)){
                            manualEntry(stringEntered);
                        }
                    }
                });
            }
        });

        flashButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // The toggle trusts isTorchOn. The flag is updated by the torch listener callbacks
                // rather than here.
                if(!isTorchOn){
                    qrScanner.setTorchOn();
                }else{
                    qrScanner.setTorchOff();;
                }
            }
        });

        startScanButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {

                // The tag holds the scan state. A null tag, before the first toggle, counts as
                // stopped, so the first tap starts scanning.
                Boolean tag =  (Boolean) startScanButton.getTag();
                if(tag == null || tag == false){
                    setStartScanMode();
                }else{
                    if(tag) setStopScanMode();
                }
            }
        });

        checkoutButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {

                SalesDataHolder dataHolder = getSalesData();

                // With no lines, only an error dialog is shown and no completion event is posted.
                if(dataHolder.currentSales.getSalesLines().size() == 0){

                    DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),
                        getString(R.string.dialog_title_generic_error),
                        getString(R.string.barcode_list_is_empty_you_need_to_add_at_least_one) );
                    return;
                }

                // Completion is posted only when the wallet covers the sum of all line totals.
                // Otherwise a failure dialog is shown.
                if(isBalanceEnough()){
                    EventBus.getDefault().post(new QRReadEvent(QRReadEvent.EVOUCHER_QR_COMPLETE, getType()));
                }else{
                    DialogHelper.showFailDialog((AppCompatActivity)getActivity(),
                            getString(R.string.dialog_title_failed),
                            getString(R.string.dialog_title_not_enough_credits));
                }

            }
        });
    }

    /**
     * Looks up the wallet snapshot taken at checkout start, keyed by the selected activity id, and
     * sums every line's total price. Equality counts as enough: with 9 available and lines of 4
     * and 5, the total of 9 passes.
     */
    private boolean isBalanceEnough(){

        SalesDataHolder dataHolder = getSalesData();

        NFCCardReader2.WalletData walletData = dataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(dataHolder.selectedActivity.getId());

        BigDecimal total = BigDecimal.ZERO;

        for(SalesLine line : getSalesData().currentSales.getSalesLines()){
            total = total.add(line.getTotalPrice());
        }

        return walletData.getAvailableAmount().compareTo(total) >= 0;
    }

    /**
     * Shows the scanner, registers a fresh continuous-decode callback, resumes the camera, and
     * marks the button as scanning.
     */
    private synchronized void setStartScanMode(){
        qrScanner.setVisibility(View.VISIBLE);
        doStartScan();
        qrScanner.resume();
        startScanButton.setTag(new Boolean(true));
        startScanButton.setText("STOP SCAN");
    }

    /**
     * Hides and pauses the scanner and marks the button as stopped. The sales lines gathered so
     * far are left untouched.
     */
    private synchronized void setStopScanMode(){
        qrScanner.setVisibility(View.INVISIBLE);
        qrScanner.pause();
        startScanButton.setTag(new Boolean(false));
        startScanButton.setText("START SCAN");
    }

    private void initializeData(){

        EDistributionDataHolder dataHolder = getSalesData();

        activityName.setText(dataHolder.selectedActivity.getProgramName());

        // Reads the same checkout-start wallet snapshot that isBalanceEnough uses, so the label
        // and the checkout check agree.
        NFCCardReader2.WalletData walletData = dataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(dataHolder.selectedActivity.getId());
        String unitTypeName = dataHolder.selectedActivity.getDistributedPartUnitType().getUnitType().toString();

        // toPlainString avoids exponent notation: a BigDecimal of 1E+1 shows as "10", not "1E+1".
        customerBalance.setText(walletData.getAvailableAmount().toPlainString() + " " + unitTypeName);

        // Deletion removes the row at the position the view holder reports.
        adapter = new ItemAdapter(new OnBarcodeItemClickListener() {
            @Override
            public void onItemDeleteClicked(int pos, String name) {
                adapter.removeData(pos);
            }
        });

        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Repeats setStopScanMode and also switches the torch off, so the camera and light are not
        // left running while the page is hidden.
        qrScanner.setVisibility(View.INVISIBLE);
        qrScanner.pause();
        qrScanner.setTorchOff();
        startScanButton.setTag(new Boolean(false));
        startScanButton.setText("START SCAN");
        super.onPause();
    }

    protected void configureInternalBarcodeScanner(){
        beepManager = new BeepManager(getActivity());
        beepManager.setVibrateEnabled(true);
        beepManager.setBeepEnabled(true);

        qrScanner.setStatusText("");

        // Only QR codes are decoded. Other symbologies in view are ignored by the decoder.
        Collection<BarcodeFormat> formats= EnumSet.of(BarcodeFormat.QR_CODE);

        DefaultDecoderFactory decoderFactory = new DefaultDecoderFactory(formats);

        qrScanner.getBarcodeView().setDecoderFactory(decoderFactory);

        // Keeps isTorchOn in step with the scanner's real torch state for the flash button toggle.
        qrScanner.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                isTorchOn = true;
            }

            @Override
            public void onTorchOff() {
                isTorchOn = false;
            }
        });
    }


    /**
     * Follows the same path as a camera scan, but marks the line as manually entered and needs no
     * debounce. A UIException message from validation is shown in a dialog and nothing is added.
     */
    private synchronized void manualEntry(String barcode) {
        if(barcode == null) return;

        try {

            Voucher v = validateVoucher(barcode, true);

            SalesLine salesLine = generateSalesLine(v, true);

            if (adapter != null) {
                adapter.addData(salesLine);
                EventBus.getDefault().post(new QRReadEvent(QRReadEvent.EVOUCHER_QR_READ_FOR_ADDING,getType()));
            }

        } catch (UIException e) {
            DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),"", e.getMessage());
            return;
        }
    }

    private synchronized void doStartScan(){



        // The callback fires for every decode while scanning. Each new result is debounced,
        // validated, turned into a line and added.
        qrScanner.decodeContinuous(new BarcodeCallback() {

            // Results arriving within DELAY ms of the last accepted one are dropped. For example,
            // after an accept at t=1000, a result at t=1150 gives a delta of 150 and is skipped,
            // while one at t=1250 is processed. Because lastTimestamp starts at 0, the first
            // result always passes.
            private final int DELAY = 200;
            private long lastTimestamp = 0;

            @Override
            public void barcodeResult(BarcodeResult result) {

                // concurrency. Multiple threads may access the internals of the ZXING decoder
                // May cause concurrency exceptions
                synchronized (qrScanner) {

                    String barcode = result.getText();

                    if(barcode == null) return;

                    try {

                        long delta = System.currentTimeMillis() - lastTimestamp;
                        if(delta < DELAY){
                            return;
                        }

                        Voucher v = validateVoucher(barcode, false);

                        SalesLine salesLine = generateSalesLine(v, false);

                        if (adapter != null) {
                            adapter.addData(salesLine);
                            EventBus.getDefault().post(new QRReadEvent(QRReadEvent.EVOUCHER_QR_READ_FOR_ADDING,getType()));
                        }

                    } catch (UIException e) {
                        // On a validation failure, scanning stops, so continuous decoding does not
                        // keep re-reporting the same rejected code.
                        DialogHelper.showMessageDialog((AppCompatActivity) getActivity(),"", e.getMessage());
                        setStopScanMode();
                        return;
                    }

                    // The timestamp is updated only after a result is handled without exception.
                    // Rejected codes therefore do not start a new debounce window.
                    lastTimestamp = System.currentTimeMillis();
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });


    }

    /**
     * Builds one sales line for a voucher that has already been validated. Quantity is the stock
     * value found by serial, and the unit price is fixed at 1. The line carries exactly one
     * barcode entry, holding the stock serial and the manual flag, plus a random id and the
     * current time as its version.
     */
    private SalesLine generateSalesLine(Voucher voucher, boolean manualEntry) {

        EDistributionDataHolder dataHolder = getSalesData();

        // scale is the number of decimal places of the distributed unit type, which sets the
        // rounding of the line total.
        int scale = dataHolder.selectedActivity.getDistributedPartUnitType().getUnitType().getDecimalPlaces();

        VoucherStockCompact4 stock = VoucherStockRepository.findVoucherStockBySerial(getApp().getDb(), voucher.getSerial());

        SalesLine salesLine = new SalesLine();

        long now = System.currentTimeMillis();

        salesLine.setId(UUID.randomUUID().toString());

        BigDecimal quantity = stock.getValue() ;
        salesLine.setQuantity(quantity);


        SalesPaymentVoucher.PseudoBarcodeEntry barcodeEntry = new SalesPaymentVoucher.PseudoBarcodeEntry();
        barcodeEntry.setSerialNo(stock.getSerialNo());
        barcodeEntry.setManualEntry(manualEntry);

        List<SalesPaymentVoucher.PseudoBarcodeEntry> barcodeList = new ArrayList<>();
        barcodeList.add(barcodeEntry);

        salesLine.setBarcodeEntries(barcodeList);

        salesLine.setActivity_id(dataHolder.selectedActivity.getId());
        salesLine.setSelectedInventoryPartUnitType_id(dataHolder.selectedActivity.getDistributedPartUnitType().getId());
        salesLine.setUnitPrice(BigDecimal.ONE);
        // The total equals quantity times 1, rounded HALF_UP to the unit's decimal places. With a
        // quantity of 2.345 and 2 decimals, the total is 2.35.
        salesLine.setTotalPrice(salesLine.getUnitPrice().multiply(salesLine.getQuantity()).setScale(scale,BigDecimal.ROUND_HALF_UP));
        salesLine.setVersion(new Timestamp(now));

        return salesLine;
    }

    /**
     * Parses the barcode, then runs the validator checks in a fixed order: leaflet, stock,
     * activity, suspension, vendor restriction, geographic access, item voucher, and remaining
     * distribution. The method declares UIException, and both callers catch it and show its
     * message in a dialog.
     */
    private synchronized Voucher validateVoucher(String barcode, Boolean isManualEntry) throws UIException {

        SQLiteUserDatabaseWrapper db = getApp().getDb();

        // First thing to check, if the barcode is valid
        Voucher v = voucherBuilder.buildFromBarcode(barcode);

        // The stock is looked up before validateVoucherStock runs, so the later checks use the
        // record that the existence check was given.
        VoucherStockCompact4 stock = VoucherStockRepository.findVoucherStockBySerial(db, v.getSerial());

        mVoucherValidator.validateVoucherIsLeaflet(v, barcode);

        // Checks if voucher exists.
        mVoucherValidator.validateVoucherStock(stock, v, barcode);

        // Checks if voucher belongs to the activity of the commodity
        String activityStock = stock.getActivityId();
        EDistributionDataHolder dataHolder = getSalesData();

        mVoucherValidator.validateVoucherActivity(db,dataHolder.selectedActivity.getId(), activityStock,barcode);

        // Checks if the voucher is suspended
        mVoucherValidator.validateVoucherIsSuspended(stock,barcode);

        // Checks if the vendor can sell this voucher
        mVoucherValidator.validateIfVendorRestricted(getApp(), stock,barcode);

        // The beneficiary is the owner of the card read at checkout start.
        BeneficiaryCompact4 ben = beneficiaryRepository.findBeneficiaryById(db, dataHolder.initialCheckoutReadResult.beneficiaryCard.getOwnerId());

        // Main GH of beneficiary
        GeoHierarchy benGh = ben.getGhId() == null ? null : GeoHierarchyRepository.findGeoHierarchyById(db,ben.getGhId());

        // Vendor Main GH
        User vendor =  UserRepository.findUserById(db,getApp().getLoginInfo().getMemberId());
        // vendorGh is null when no user matches the logged-in member id.
        GeoHierarchy vendorGh  = vendor == null ? null : GeoHierarchyRepository.findGeoHierarchyById(db,vendor.getGh_id());

        // Checks if Beneficiary main GH matches vendor's main GH
        mVoucherValidator.validateGeoAccess(db,vendorGh,benGh,barcode);

        // Voucher is item voucher
        mVoucherValidator.validateIfItemVoucher(stock, barcode);

        // Checks if the voucher can still distribute value
        mVoucherValidator.validateIfCanDistribute(getApp().getDb(), stock, v, barcode);

        return v;
    }

    @Override
    public FragmentType getType() {
        return FragmentType.EVOUCHER_ITEM_BARCODE_READ_PAGE;
    }

    @Override
    public void onCardRead(NFCCardReader2 nfcDevice) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException {

    }


    /**
     * Called with the row's adapter position and the displayed serial text.
     */
    public interface OnBarcodeItemClickListener {
        public void onItemDeleteClicked(int index,String item);
    }

    /**
     * The adapter holds no copy of the lines. It reads and changes salesData.currentSales
     * directly, so every add or remove here changes the shared sale, and notifyDataSetChanged
     * redraws the whole list.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        EDistributionDataHolder salesData;

        OnBarcodeItemClickListener mlistener;

        ItemAdapter(){
            salesData = getSalesData();
        }

        /**
         * A serial already in the list is skipped silently. The beep and vibration only confirm a
         * newly added line.
         */
        public void addData(SalesLine salesLine){
            if(indexOf(salesLine) < 0){
                salesData.currentSales.getSalesLines().add(salesLine);
                beepManager.playBeepSoundAndVibrate();
                notifyDataSetChanged();
            }
        }

        /**
         * Each line built by generateSalesLine holds exactly one barcode entry, so comparing the
         * first entry's serial is enough to find duplicates.
         */
        public int indexOf(SalesLine salesLine){
            long serialNo = salesLine.getBarcodeEntries().get(0).getSerialNo();
            for(int cntr = 0; cntr < salesData.currentSales.getSalesLines().size(); cntr++){
                SalesLine line = salesData.currentSales.getSalesLines().get(cntr);
                SalesPaymentVoucher.PseudoBarcodeEntry barcode = line.getBarcodeEntries().get(0);
                if( serialNo ==  barcode.getSerialNo()){
                    return cntr;
                }
            }
            return -1;
        }

        public void removeData(int row){
            List<SalesLine> salesLineList = salesData.currentSales.getSalesLines();

            // Positions at or past the end are ignored; getAdapterPosition can return NO_POSITION
            // (-1) for a row being removed, which this check also rejects.
            if( salesData.currentSales.getSalesLines() != null   && row >= 0 && row < salesLineList.size() ) {

                salesLineList.remove(row);

                notifyDataSetChanged();
            }

        }

        /**
         * initializeData uses this constructor, which supplies the delete listener used by the
         * view holders.
         */
        ItemAdapter(OnBarcodeItemClickListener loutInterf){
            mlistener = loutInterf;
            salesData = getSalesData();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements   View.OnClickListener{

            ImageButton mDelete;
            public TextView mTextView;

            public ItemViewHolder(View v) {
                super(v);
                mDelete = v.findViewById(R.id.deleteButton);
                mTextView = v.findViewById(R.id.name);

                mDelete.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position is read at click time, so it reflects earlier removals.
                mlistener.onItemDeleteClicked(this.getAdapterPosition(),mTextView.getText().toString());
            }
        }


        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View vLout = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_fragment_e_voucher_barcode_list, viewGroup,false);
            ItemViewHolder i = new ItemViewHolder(vLout);
            return i;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int index) {

            // Rebuilds the voucher from the stored serial, without signature or checksum, to show
            // its dashed form. If that throws, the raw serial is shown in brackets, such as
            // "[12345]".
            SalesLine salesLine = salesData.currentSales.getSalesLines().get(index);

            long serialNo = salesLine.getBarcodeEntries().get(0).getSerialNo();

            try
            {
                Voucher v  = voucherBuilder.buildFromSerialWithoutSignatureAndChecksum(serialNo);

                viewHolder.mTextView.setText(v.toDashedSerial());
            }
            catch(UIException e){

                viewHolder.mTextView.setText("[" + serialNo + "]");
            }
        }

        @Override
        public int getItemCount() {
            return salesData.currentSales.getSalesLines().size();
        }
    }
}
