/*
 * Builds an on-screen preview of a sales slip from the current sale and prints it. setData creates
 * a fixed-width page and queues each slip section through a main-thread Handler, so the sections
 * are appended in call order after setData returns. A global layout listener watches the current
 * page. Whenever the page grows past maxPageHeight, the listener moves the page's last view onto a
 * fresh page, so the preview becomes a list of pages. On print, each page is rendered to a bitmap,
 * converted to monochrome on a background task and sent to a Bluetooth printer.
 */
package com.cyraria.oneapp.activity.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.interfaces.IPage;
import com.cyraria.oneapp.activity.models.SmartCardTransactionBarcodeData;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.activity.sales.fragments.BaseSalesFragment;
import com.cyraria.oneapp.activity.sales.models.SalesDataHolder;
import com.cyraria.oneapp.activity.sales.utils.PrinterUtils;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.BluetoothPrinter;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class PrintPreviewSalesReportFragment extends BaseSalesFragment  implements IPage {


    /**
     * Holds every generated page in order; onStart builds the slip only when this has no children
     * yet.
     */
    LinearLayout contentFrame;

    Button printButton;
    FrameLayout progress;
    TextView progressStatus;
    /**
     * The page that addViewToCurrentPage appends to; it is reassigned each time an overflow starts
     * a new page, so it refers to the last page added to pages.
     */
    LinearLayout currentPage;
    /**
     * Page size in inches; multiplied by dpi these give pixel sizes, e.g. width 2 × 200 = 400 px.
     */
    long maxHeightInch = 11, maxWidthInch = 2;
    int dpi = 200;
    Handler handler;

    /**
     * Pages in display order; print renders each one as a separate bitmap.
     */
    List<LinearLayout> pages = new ArrayList<>();
    /**
     * Overflow threshold in pixels: 11 × 200 − 10 = 2190 px. A page taller than this hands its
     * last view to a new page.
     */
    int maxPageHeight = (int)(maxHeightInch*dpi) - 10;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_print_preview, container, false);

        contentFrame = view.findViewById(R.id.contentFrame);
        printButton = view.findViewById(R.id.printButton);
        progress = view.findViewById(R.id.progress);
        progressStatus = view.findViewById(R.id.progressStatus);
        // Created in onCreateView on the UI thread, so posted runnables run on that thread in the
        // order they were posted.
        handler = new Handler();

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips rebuilding when the fragment starts again with pages already present, which would
        // otherwise append a second copy of the slip.
        if (contentFrame.getChildCount() == 0)
            setData();

    }

    private void setData(){
        try {

            SalesDataHolder dataHolder = getSalesData();
            // Without sales data there is nothing to show and the preview stays empty.
            if (dataHolder == null)
                return;

            // Starts with a single empty page that the section views are queued into.
            pages.clear();
            currentPage = generatePage();
            contentFrame.addView(currentPage);
            pages.add(currentPage);

            // The listener stays attached, so the height check runs on every layout pass of
            // contentFrame; each pass that finds the current page too tall moves only its last
            // view.
            contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(maxPageHeight < currentPage.getHeight()){
                        transferLastViewToNewPage();
                    }

                }
            });

            boolean printSignatureSectionOnCheckout = ClientSettingRepository.printSignatureSectionOnCheckout(getApp().getAppDb()),
                    printQrRecoveryDataToSalesSlip = ClientSettingRepository.isPrintQrRecoveryDataToSalesSlip(getApp().getAppDb());

            final SalesDataHolder salesData = (SalesDataHolder) getSalesData();
            String inventoryPartUnit = salesData.selectedActivity.getDistributedPartUnitType().getUnitType().toString();

            // Each call only posts the view, so this sequence fixes the printed order: header,
            // sales lines, balance summary, optional signatures, security code, optional QR codes.
            addViewToCurrentPage(generateHeaderLine());

            //add line items
            for (SalesLine salesLine : salesData.currentSales.getSalesLines())
                addViewToCurrentPage(generateSalesLine(salesLine, inventoryPartUnit));
            addViewToCurrentPage(generateVerticalWhiteSpace(10));
            addViewToCurrentPage(generateBalanceSummaryLine());

            if (printSignatureSectionOnCheckout) {
                // Signature block: vendor details, then beneficiary name and card id, separated by
                // fixed pixel gaps.
                addViewToCurrentPage(generateVerticalWhiteSpace(20));
                addViewToCurrentPage(generateFirstSignitureLine());
                addViewToCurrentPage(generateVerticalWhiteSpace(30));
                addViewToCurrentPage(generateSecondSignitureLine());
            }
            addViewToCurrentPage(generateVerticalWhiteSpace(30));
            addViewToCurrentPage(generateSecurityCodeLine());

            if (printQrRecoveryDataToSalesSlip){
                addViewToCurrentPage(generateVerticalWhiteSpace(20));
                addViewToCurrentPage(generateQRCodeLine());
            }
            addViewToCurrentPage(generateVerticalWhiteSpace(10));
        }
        catch (Exception e){
            // Any failure while building sections shows a generic failure dialog; views already
            // posted before the failure are still added afterwards.
            DialogHelper.showFailDialog((AppCompatActivity) getActivity(),getString(R.string.dialog_title_generic_error), "Failed");
        }
    }

    @Override
    public RedRoseApp getApp() {
        return (RedRoseApp) getActivity().getApplication();
    }

    private void print() {
        try {

            // One bitmap per page, in page order, taken from the views as currently laid out.
            List<Bitmap> targets = new ArrayList<>();
            for (LinearLayout layout : pages) {
                Bitmap bitmap = PrinterUtils.loadBitmapFromView(layout);
                targets.add(bitmap);
            }
            //call task
            MonoConvertTask task = new MonoConvertTask(targets);
            // The monochrome conversion runs off the UI thread; printing happens in onPostExecute
            // back on the UI thread.
            task.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts page bitmaps to monochrome printer data in the background, then prints them; the
     * progress overlay is shown for the duration.
     */
    private class MonoConvertTask extends AsyncTask<Void, Integer, Integer> {

        List<Bitmap> sourceL;

        /**
         * Starts empty, so if the conversion throws, onPostExecute sees no results and prints
         * nothing.
         */
        List<PrinterUtils.ResultData> results = new ArrayList<>();

        public MonoConvertTask(List<Bitmap> sourceL) {
            this.sourceL = sourceL;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Null or empty input returns 0 and skips the conversion.
            if (sourceL == null || (sourceL !=null && sourceL.size() == 0))
                return 0;
            else {
                Integer counter = 0;
                try {
                    results = PrinterUtils.rgbaToMonochrome(sourceL);
                    // The returned count is only the result size; onPostExecute reads results
                    // directly rather than this value.
                    counter = results.size();

                } catch (Exception ex) {
                }

                return counter;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            progress.setVisibility(View.GONE);

            if (results != null && results.size() > 0) {
                BluetoothPrinter printer;
                try {
                    printer = new BluetoothPrinter(getActivity());
                    // Printing proceeds only when this printer check against the app settings
                    // passes; otherwise the converted results are dropped without notice.
                    if (printer.isBluetoothReadyToPrint(getApp().getAppDb())){
                        Log.d("PRINTER_TESTX1", "start time 1:" + System.currentTimeMillis());
                        printer.print(results);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Posts instead of adding directly, so the view lands on whichever page is current when the
     * runnable runs, possibly one created by an earlier overflow move. Each section is given a
     * white background.
     */
    public void addViewToCurrentPage(View view){
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                currentPage.addView(view);
            }
        });

    }
    /**
     * Removes the current page's last child and places it alone on a new page, which becomes
     * current so later queued views follow it there. Posted through the same handler, so it is
     * ordered with the pending additions.
     */
    public void transferLastViewToNewPage(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                View lastChild = currentPage.getChildAt(currentPage.getChildCount() - 1);
                currentPage.removeViewAt(currentPage.getChildCount() - 1);
                currentPage = generatePage();
                currentPage.addView(lastChild);
                contentFrame.addView(currentPage);
                pages.add(currentPage);
            }
        });

    }

    @Override
    public void onCardRead(NFCCardReader2 cardData) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException {

    }

    @Override
    public FragmentType getType() {
        return FragmentType.PRINT_PREVIEW_SALES_REPORT;
    }

    private LinearLayout generatePage(){
        // Width is fixed at 400 px and height wraps the children; the 20 px bottom margin
        // separates pages in the preview.
        int width = (int)(maxWidthInch*dpi);// 2 inch to px at 200 dpi

        LinearLayout layoutPage = new LinearLayout(getActivity());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutPage.setOrientation(LinearLayout.VERTICAL);

        layoutParams.bottomMargin = 20;
        layoutPage.setBackgroundColor(Color.WHITE);
        layoutPage.setLayoutParams(layoutParams);
        return layoutPage;
    }

    private LinearLayout generateHeaderLine(){

        SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        long salesDate = getSalesData().currentSales.getSalesDate().getTime();
        String date = DateFormat.getDateInstance().format(salesDate);
        String time = DateFormat.getTimeInstance().format(salesDate);
        // The sale's shop id identifies the vendor user whose names go in the header.
        User vendor = UserRepository.findUserById(db, getSalesData().currentSales.getShop_id());

        String headerVoucherNote = ClientSettingRepository.getClientSettingAsString(appDb,"slip_header_voucher", "");
        String shopName = vendor.getFullName();
        // When present, the shop name goes on a second line under the vendor's full name.
        if (!TextUtils.isEmpty(vendor.getShopName()))
            shopName = shopName + "\n" + vendor.getShopName();

        String logoName = ClientSettingRepository.getSlipHeaderLogo(appDb) ;
        Bitmap myLogo = null;
        // With no configured logo the image view receives a null bitmap and shows nothing.
        if (!TextUtils.isEmpty(logoName))
            myLogo = Utils.getLogo(getActivity(), logoName);

        LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.item_sales_preview_main_header, null);

        TextView top1 = rowView.findViewById(R.id.topHeader1);
        TextView top2 = rowView.findViewById(R.id.topHeader2);
        ImageView logo = rowView.findViewById(R.id.logo);
        TextView shop = rowView.findViewById(R.id.shopName);
        TextView dateTV = rowView.findViewById(R.id.date);

        top1.setText(R.string.title_sales_receipt);
        top2.setText(TextUtils.isEmpty(headerVoucherNote) ? "" : headerVoucherNote);

        logo.setImageBitmap(myLogo);

        shop.setText(""+shopName);
        dateTV.setText(getString(R.string.date) + ": " + date + " " + time);

        return rowView;
    }


    private RelativeLayout generateQRCodeLine(){

        LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rowView = (RelativeLayout) inflater.inflate(R.layout.item_sales_preview_qr_part, null);

        ImageView leftQR = rowView.findViewById(R.id.qrLeft);
        ImageView rightQR = rowView.findViewById(R.id.qrRigth);


        Sales sales = getSalesData().currentSales;

        SmartCardTransactionBarcodeData salesQrData = new SmartCardTransactionBarcodeData();
        salesQrData.setActivityId(getSalesData().selectedActivity.getId());
        int decimalPlaces = sales.getUnitType().getDecimalPlaces();
        double multiplier = Math.pow(10, decimalPlaces);

        // Converts the total to an integer count of the unit's smallest step: with 2 decimal
        // places the multiplier is 100, so 12.345 becomes 1234.500, is rounded to 1234.50, and
        // intValue drops the fraction to give 1234.
        salesQrData.setAmount(sales.getTotalAmount().multiply(new BigDecimal(multiplier)).setScale(decimalPlaces, RoundingMode.HALF_UP).intValue());
        salesQrData.setDate(sales.getSalesDate());
        salesQrData.setSalesId(sales.getId());
        salesQrData.setVendorId(sales.getShop_id());
        salesQrData.setBeneficiaryId(sales.getBuyer_id());

        String qrCodeBase64String = salesQrData.toBase64String();

        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            // Half the 400 px page width, so each code is 200 px square.
            int qrCodeSizeInPx = (int)(maxWidthInch*dpi)/2;// inch to px
            BitMatrix bitMatrix = barcodeEncoder.encode(qrCodeBase64String, BarcodeFormat.QR_CODE, qrCodeSizeInPx, qrCodeSizeInPx);
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            // The same code, carrying the sale's id, amount, date, vendor, beneficiary and
            // activity, goes into both image views.
            leftQR.setImageBitmap(bitmap);
            rightQR.setImageBitmap(bitmap);

        } catch (WriterException e) {
            // If encoding fails, both image views stay empty and the row is still returned.
            e.printStackTrace();
        }

        return rowView;
    }




    private LinearLayout generateFirstSignitureLine(){

        SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        User vendor = UserRepository.findUserById(db, getSalesData().currentSales.getShop_id());

        String headerVoucherNote = ClientSettingRepository.getClientSettingAsString(appDb,"slip_header_voucher", "");
        // Same vendor name block as the header, shown beside the voucher note setting.
        String shopName = vendor.getFullName();
        if (!TextUtils.isEmpty(vendor.getShopName()))
            shopName = shopName + "\n" + vendor.getShopName();

        shopName = TextUtils.isEmpty(shopName) ? "" : shopName;

        LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.item_sales_preview_signature, null);

        TextView field1 = rowView.findViewById(R.id.dataField1);
        TextView field2 = rowView.findViewById(R.id.dataField2);

        field1.setText(""+headerVoucherNote);
        field2.setText(""+shopName);

        return rowView;
    }


    private LinearLayout generateSecondSignitureLine(){

        SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
        SQLiteUserDatabaseWrapper db = getApp().getDb();

        // Card identifier formed as chip id and chip id extension joined by a hyphen, both from
        // the card read at checkout start.
        String client = (getSalesData().initialCheckoutReadResult.chipIdAtCheckoutStart + "-" + getSalesData().initialCheckoutReadResult.chipIdExtensionAtCheckoutStart);

        LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.item_sales_preview_signature, null);

        TextView field1 = rowView.findViewById(R.id.dataField1);
        TextView field2 = rowView.findViewById(R.id.dataField2);

        field1.setText(""+getSalesData().initialCheckoutReadResult.nameSurname);
        field2.setText(""+client);

        return rowView;
    }

    private LinearLayout generateSecurityCodeLine(){

        SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
        SQLiteUserDatabaseWrapper db = getApp().getDb();
        long salesDate = getSalesData().currentSales.getSalesDate().getTime();
        String date = DateFormat.getDateInstance().format(salesDate);
        String time = DateFormat.getTimeInstance().format(salesDate);

        String deviceid = Utils.getDeviceUID(getActivity());

        LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.item_sales_preview_security_code, null);

        TextView codeTV = rowView.findViewById(R.id.securityCode);
        TextView deviceidTV = rowView.findViewById(R.id.deviceID);

        // The code field is left blank; only the device identifier is filled in, in upper case.
        codeTV.setText("");
        deviceidTV.setText(""+ deviceid.toUpperCase());

        return rowView;
    }


    private LinearLayout generateBalanceSummaryLine(){
        SalesDataHolder dataHolder = getSalesData();
        // Wallet values are keyed by activity id; the entry for the selected activity supplies the
        // wallet id and the remaining balance.
        NFCCardReader2.WalletData walletData = dataHolder.initialCheckoutReadResult.walletValueAtCheckoutStart.get(dataHolder.selectedActivity.getId());

        final String inventoryPartUnit = dataHolder.selectedActivity.getDistributedPartUnitType().getUnitType().toString();
        final BigDecimal totalAmount = dataHolder.getTotalAmountFromCurrentSalesLines();

        String walletIdOrName = "" + walletData.getWalletIDOnChip();

        // Label is the wallet id followed by the activity's display name, or by its program name
        // when the display name is empty, e.g. "3 - Food".
        if (TextUtils.isEmpty(dataHolder.selectedActivity.getDisplayName()))
            walletIdOrName = walletIdOrName + " - " + (dataHolder.selectedActivity.getProgramName());
        else
            walletIdOrName = walletIdOrName + " - " + (dataHolder.selectedActivity.getDisplayName());

        LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.item_sales_preview_balance_summary, null);

        TextView wallet = (TextView) itemView.findViewById(R.id.wallet);
        TextView total = (TextView) itemView.findViewById(R.id.total);
        TextView remaining = (TextView) itemView.findViewById(R.id.remaining);

        wallet.setText(""+walletIdOrName);
        total.setText(totalAmount.toPlainString()+" "+inventoryPartUnit);
        // walletData derives the remaining balance from the total of the current sales lines; both
        // figures carry the activity's distributed unit type.
        remaining.setText(walletData.getRemainingAmount(totalAmount).toPlainString()+" "+inventoryPartUnit);

        return itemView;
    }


    /**
     * Spacer of a fixed pixel height that fills the page width; used between slip sections.
     */
    private View generateVerticalWhiteSpace(int height){
        View view = new View(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = height;
        view.setLayoutParams(params);
        return view;
    }



    private LinearLayout generateSalesLine(SalesLine salesLine, String inventoryPartUnit) {

        SQLiteAppDatabaseWrapper appDb = getApp().getAppDb();
        SQLiteUserDatabaseWrapper db = getApp().getDb();

        LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.item_sales_preview_sales_line, null);

        TextView totalTV = rowView.findViewById(R.id.total);
        TextView unitPrice = rowView.findViewById(R.id.unitPrice);
        TextView unitType = rowView.findViewById(R.id.unitType);
        TextView amount = rowView.findViewById(R.id.amount);
        TextView name = rowView.findViewById(R.id.name);

        final InventoryPart inventoryPart = InventoryPartRepository.readInventoryPartUnitType(getApp().getDb(), salesLine.getSelectedInventoryPartUnitType_id(), true).getInventoryPart();
        String displayNameOfProduct = inventoryPart.findLocalizedShortName(getActivity(), false);

        // Product name falls back from the localized short name to the second-language short name,
        // then to the plain short name.
        if(TextUtils.isEmpty(displayNameOfProduct)) {
            displayNameOfProduct = inventoryPart.getShortNameLang2();
            if(TextUtils.isEmpty(displayNameOfProduct))
                displayNameOfProduct = inventoryPart.getShortName();
        }

        name.setText(""+displayNameOfProduct);
        amount.setText(""+salesLine.getQuantity().toPlainString());
        // The unit type column is left blank on every line.
        unitType.setText("");
        unitPrice.setText(""+salesLine.getUnitPrice().toPlainString());
        totalTV.setText(""+salesLine.getTotalPrice().toPlainString());

       return rowView;
    }
}
