package com.cyraria.oneapp.activity.sales.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.SalesPayment;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardCompact3;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.util.PrintStringUtils;
import com.cyraria.oneapp.util.PrinterConfigHelper;
import com.cyraria.oneapp.util.SecurityHelper;
import com.cyraria.oneapp.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the plain text twin of each slip that {@link TSCSalesPrintCreator} builds as TSPL, for
 * printers that take plain text. The content and order of the rows follow the TSPL slips; what
 * a text printer cannot print (logo, QR codes) is left out.
 *
 * Rows are laid out with {@link PrintStringUtils} on a fixed number of characters per line: the
 * device's printer setting {@link PrinterConfigHelper#KEY_TEXT_MODE_MAX_LINE_SIZE} when it was
 * saved on the printer settings screen, else the client setting text_mode_printer_line_size
 * (32 by default). Labels and values share a line, value on the number side (right, or left in
 * right-to-left languages), and wrap onto more lines when they do not fit.
 */
public class TextSalesPrintCreator {

    /**
     * Extra param key holding the copy number printed on top of the slip
     */
    public static final String EX_PARAM_SLIP_COPY_NO = TSCSalesPrintCreator.EX_PARAM_SLIP_COPY_NO;

    private static final int DEFAULT_LINE_SIZE = 32;

    /**
     * Lines fed after the end of a slip so that it clears the tear bar.
     */
    private static final int FEED_LINES = 3;

    public TextSalesPrintCreator() {
    }

    /**
     * The printer test slip: copy number, title, header, date, five test rows, the total and
     * remaining labels, and the end line.
     */
    public String generateTestSlipText(Context context, RedRoseApp app, HashMap<String, String> params) {
        Slip slip = new Slip(context, app);
        final String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");

        String copyNo = copyNo(params);
        if (copyNo != null) {
            slip.center("--[ " + copyNo + " ]--");
        }
        slip.center(context.getString(R.string.printer_test));
        slip.center(COMPANY_NAME);
        slip.blank();

        String dateLine = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
        slip.left(context.getString(R.string.printer_date, dateLine));
        slip.blank();

        for (int i = 0; i < 5; i++) {
            slip.keyValue(context.getString(R.string.printer_test_item), "[" + i + "]");
        }
        slip.left(context.getString(R.string.printer_total_credits));
        slip.left(context.getString(R.string.printer_remaining_credits));
        slip.separator('-');

        slip.end();
        return slip.toString();
    }

    /**
     * The receipt printed after a sale: copy number, header, shop, date, the sale lines, wallet,
     * total and remaining credits, the signature section (client setting
     * print_signature_section_on_checkout) or the beneficiary name, the security code, the device
     * id and the wallet id on the chip.
     *
     * @param unit       unit name of the wallet
     * @param walletData the wallet as read at the start of the checkout
     * @param bName      beneficiary name
     * @param qrcode     card serial (chip id - extension)
     */
    public String generatePostSalesSlipText(Context context, RedRoseApp app, Sales sales, String unit, NFCCardReader2.WalletData walletData, ActivityDesc desc, String bName, String qrcode, HashMap<String, String> params) {
        Slip slip = new Slip(context, app);
        final String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");

        User user = UserRepository.findUserById(app.getDb(), sales.getShop_id());
        String name = "";
        if (user != null) {
            name = StringUtils.defaultString(user.getFullName());
            if (StringUtils.isNotBlank(user.getShopName())) {
                name = name + "\n" + user.getShopName();
            }
        }

        String copyNo = copyNo(params);
        if (copyNo != null) {
            slip.center("[ " + copyNo + " ]");
        }
        slip.center(COMPANY_NAME);
        slip.center(name);
        slip.blank();

        String dateLine = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(sales.getSalesDate());
        slip.left(context.getString(R.string.printer_date, dateLine));
        slip.blank();

        BigDecimal total = BigDecimal.ZERO;
        for (SalesLine si : sales.getSalesLines()) {
            total = total.add(si.getTotalPrice());
            slip.salesLine(si, " x ");
        }
        slip.blank();

        String acId = "" + desc.getActivityNumericId();
        String wallet = TextUtils.isEmpty(desc.getDisplayName()) ? acId + " - " + desc.getProgramName() : acId + " - " + desc.getDisplayName();
        slip.keyValue(context.getString(R.string.printer_wallet), wallet);
        slip.keyValue(context.getString(R.string.printer_total_credits), total.toPlainString() + " " + unit);
        if (walletData != null) {
            slip.keyValue(context.getString(R.string.printer_remaining_credits), walletData.getRemainingAmount(total).toPlainString() + " " + unit);
        }
        slip.blank();

        if (ClientSettingRepository.printSignatureSectionOnCheckout(app.getAppDb())) {
            String signature = context.getString(R.string.printer_signature);
            slip.left(signature);
            slip.left(COMPANY_NAME);
            slip.left(name);
            slip.space();
            slip.left(signature);
            slip.left(bName);
            slip.left("" + qrcode);
            slip.space();
        } else {
            slip.keyValue(context.getString(R.string.printer_beneficiary_name), bName);
        }

        // the same code as on the TSPL receipt
        String calSecCode = "*****";
        try {
            calSecCode = SecurityHelper.calculateHash(DateFormat.getDateInstance().format(sales.getSalesDate().getTime()) +
                    DateFormat.getTimeInstance().format(sales.getSalesDate().getTime()) + sales.getTotalAmount().toPlainString() + " " + desc.getId());
        } catch (Exception e) {
            // the placeholder is printed
        }
        slip.keyValue(context.getString(R.string.printer_security_code), calSecCode);
        slip.keyValue(context.getString(R.string.printer_device_id), "" + Utils.getDeviceUID(context).toUpperCase());
        if (walletData != null) {
            slip.keyValue("WID On Chip", "" + walletData.getWalletIDOnChip());
        }

        slip.end();
        return slip.toString();
    }

    /**
     * Detailed report of one sale: header, report date, the sale with its lines, card and wallet,
     * the sub total of its wallet, the signature section (client setting
     * print_signature_section_on_daily_report) and the security code.
     */
    public String generateDetailedSalesReportSlipText(Context context, RedRoseApp app, Date fromDate, Sales s, ActivityDesc desc, HashMap<String, String> params) {
        Slip slip = new Slip(context, app);
        User user = UserRepository.findUserById(app.getDb(), s.getShop_id());
        ReportHeader header = new ReportHeader(app, user);

        slip.stars();
        slip.center(header.clientName);
        slip.center(header.companyName);
        slip.center(header.name);
        slip.center(context.getString(R.string.printer_detailed_report));
        if (fromDate != null) {
            slip.center(DateFormat.getDateInstance(DateFormat.SHORT).format(fromDate));
        }

        StringBuilder sM = new StringBuilder();
        slip.reportDateAndTime(sM);

        sM.append(s.getTotalAmount());
        LinkedHashMap<String, BigDecimal> activityMap = new LinkedHashMap<>();
        addToActivityTotals(activityMap, s);

        slip.saleHeader(s);
        for (SalesLine si : s.getSalesLines()) {
            slip.salesLine(si, " X ");
        }
        // every row of this report names the wallet of the sale's first payment
        ActivityDesc ad = slip.cardAndWallet(s, header.maskBeneficiaryName);
        slip.blank();

        slip.left(context.getString(R.string.printer_sub_total));
        for (Map.Entry<String, BigDecimal> entry : activityMap.entrySet()) {
            if (ad != null) {
                slip.keyValue(ad.getProgramName(), scaled(entry.getValue(), ad) + " " + unitDisplayName(ad));
            }
        }

        slip.dailySignatures(header);
        slip.securityCode(sM);
        slip.separator('-');
        slip.end();
        return slip.toString();
    }

    /**
     * Day report with every sale, its lines, card and wallet, then the sub totals per wallet, the
     * signature section and the security code.
     */
    public String generateDetailedDayReportSlipText(Context context, RedRoseApp app, Date fromDate, List<Sales> salesList, ActivityDesc activityDesc, HashMap<String, String> params) {
        return dayReport(context, app, fromDate, salesList, activityDesc, true);
    }

    /**
     * Day report with every sale (time, total, card, wallet) but no lines, then the sub totals
     * per wallet, the signature section and the security code.
     */
    public String generateNormalDayReportSlipText(Context context, RedRoseApp app, Date fromDate, List<Sales> salesList, ActivityDesc activityDesc, HashMap<String, String> params) {
        return dayReport(context, app, fromDate, salesList, activityDesc, false);
    }

    /**
     * Summarized day report: sub totals per wallet, number of transactions and of beneficiaries,
     * and the commodities sold grouped by name and unit, then the signature section and the
     * security code.
     */
    public String generateSummarizedDayReportSlipText(Context context, RedRoseApp app, Date fromDate, List<Sales> salesList, ActivityDesc activityDesc, HashMap<String, String> params) {
        Slip slip = new Slip(context, app);
        List<Sales> sales = salesList != null ? salesList : new ArrayList<Sales>();
        User user = sales.size() > 0 ? UserRepository.findUserById(app.getDb(), sales.get(0).getShop_id()) : null;
        ReportHeader header = new ReportHeader(app, user);

        slip.stars();
        slip.center(header.clientName);
        slip.center(header.companyName);
        slip.center(header.name);
        slip.center(context.getString(R.string.printer_summarized_day_report));
        if (fromDate != null) {
            slip.center(DateFormat.getDateInstance(DateFormat.SHORT).format(fromDate));
        }
        slip.center(activityDesc == null ? context.getString(R.string.printer_all_wallets) : activityDesc.getProgramName());
        slip.stars();

        StringBuilder sM = new StringBuilder();
        slip.reportDateAndTime(sM);

        LinkedHashMap<String, BigDecimal> activityMap = new LinkedHashMap<>();
        HashSet<String> beneficiaries = new HashSet<>();
        HashMap<String, LinkedHashMap<String, TSCSalesPrintCreator.CommoditySummaryItem>> summary = new HashMap<>();

        for (Sales currSales : sales) {
            beneficiaries.add(currSales.getBuyer_id());
            sM.append(currSales.getTotalAmount());
            addToActivityTotals(activityMap, currSales);

            for (SalesLine si : currSales.getSalesLines()) {
                InventoryPartUnitType invUnit = InventoryPartRepository.readInventoryPartUnitType(app.getDb(), si.getSelectedInventoryPartUnitType_id(), true);
                String commodityName = slip.commodityName(invUnit);
                String unitName = invUnit != null && invUnit.getUnitType() != null ? invUnit.getUnitType().toString() : "";

                LinkedHashMap<String, TSCSalesPrintCreator.CommoditySummaryItem> byUnit = summary.get(commodityName);
                if (byUnit == null) {
                    byUnit = new LinkedHashMap<>();
                    summary.put(commodityName, byUnit);
                }
                TSCSalesPrintCreator.CommoditySummaryItem item = byUnit.get(unitName);
                if (item == null) {
                    item = new TSCSalesPrintCreator.CommoditySummaryItem();
                    byUnit.put(unitName, item);
                }
                item.unitPrice = si.getUnitPrice();
                item.totalPrice = item.totalPrice.add(si.getTotalPrice());
                item.totalQuantitiy = item.totalQuantitiy.add(si.getQuantity());
                item.iPutUnitTypeName = unitName;
                item.unitType = currSales.getUnitType();
                item.commodityName = commodityName;
            }
        }

        slip.left(context.getString(R.string.printer_sub_total));
        for (Map.Entry<String, BigDecimal> entry : activityMap.entrySet()) {
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb(), entry.getKey(), true);
            if (ad == null) {
                continue;
            }
            String unit = unitDisplayName(ad);
            String fee = scaled(entry.getValue(), ad);
            slip.keyValue(ad.getProgramName(), slip.rtl ? unit + " " + fee : fee + " " + unit);
        }
        slip.blank();

        slip.keyValue(context.getString(R.string.printer_number_of_transactions), "" + sales.size());
        slip.keyValue(context.getString(R.string.printer_number_of_beneficiaries), "" + beneficiaries.size());
        slip.blank();

        slip.left(context.getString(R.string.printer_commodities));
        List<String> names = new ArrayList<>(summary.keySet());
        // descending, as on the TSPL report
        Collections.sort(names, Collections.reverseOrder());
        for (String commodityKey : names) {
            for (TSCSalesPrintCreator.CommoditySummaryItem sum : summary.get(commodityKey).values()) {
                String unitName = sum.unitType != null ? sum.unitType.getDisplayName() : "";
                String amounts = slip.rtl
                        ? unitName + "  " + sum.totalPrice + "  " + sum.totalQuantitiy.toPlainString()
                        : sum.totalQuantitiy.toPlainString() + "  " + sum.totalPrice + "  " + unitName;
                slip.left(slip.shorten(sum.commodityName));
                slip.right(amounts);
            }
        }
        slip.blank();

        slip.dailySignatures(header);
        slip.securityCode(sM);
        slip.separator('-');
        slip.end();
        return slip.toString();
    }

    private String dayReport(Context context, RedRoseApp app, Date fromDate, List<Sales> salesList, ActivityDesc activityDesc, boolean withLines) {
        Slip slip = new Slip(context, app);
        List<Sales> sales = salesList != null ? salesList : new ArrayList<Sales>();
        User user = sales.size() > 0 ? UserRepository.findUserById(app.getDb(), sales.get(0).getShop_id()) : null;
        ReportHeader header = new ReportHeader(app, user);

        slip.stars();
        slip.center(header.companyName);
        slip.center(header.name);
        slip.center(context.getString(withLines ? R.string.printer_detailed_day_report : R.string.printer_day_report));
        if (fromDate != null) {
            slip.center(DateFormat.getDateInstance(DateFormat.SHORT).format(fromDate));
        }
        slip.center(activityDesc == null ? context.getString(R.string.printer_all_wallets) : activityDesc.getProgramName());
        slip.stars();

        StringBuilder sM = new StringBuilder();
        slip.reportDateAndTime(sM);

        LinkedHashMap<String, BigDecimal> activityMap = new LinkedHashMap<>();
        for (Sales currSales : sales) {
            sM.append(currSales.getTotalAmount());
            addToActivityTotals(activityMap, currSales);

            slip.saleHeader(currSales);
            if (withLines) {
                for (SalesLine si : currSales.getSalesLines()) {
                    slip.salesLine(si, " X ");
                }
            }
            slip.cardAndWallet(currSales, header.maskBeneficiaryName);
            slip.blank();
        }

        slip.left(context.getString(R.string.printer_sub_total));
        for (Map.Entry<String, BigDecimal> entry : activityMap.entrySet()) {
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb(), entry.getKey(), true);
            if (ad == null) {
                continue;
            }
            slip.keyValue(ad.getProgramName(), scaled(entry.getValue(), ad) + " " + unitDisplayName(ad));
        }

        slip.dailySignatures(header);
        slip.securityCode(sM);
        slip.separator('-');
        slip.end();
        return slip.toString();
    }

    /**
     * As on the TSPL reports, each payment naming an activity adds its amount to that activity.
     */
    private static void addToActivityTotals(Map<String, BigDecimal> activityMap, Sales sales) {
        List<SalesPayment> payments = sales.getSalesPayments();
        if (payments == null) {
            return;
        }
        for (SalesPayment sp : payments) {
            String acId = sp.getActivity_id();
            if (acId != null) {
                BigDecimal amount = activityMap.get(acId);
                activityMap.put(acId, (amount == null ? BigDecimal.ZERO : amount).add(sp.getAmount()));
            }
        }
    }

    /**
     * The amount at the activity's decimal places (2 when it has none), rounded half up.
     */
    private static String scaled(BigDecimal amount, ActivityDesc ad) {
        int digits = ad.getDistributedIputDecimalPlaces() != null ? ad.getDistributedIputDecimalPlaces() : 2;
        return amount.setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The unit the activity distributes, or "" when the activity has none.
     */
    private static String unitDisplayName(ActivityDesc ad) {
        InventoryPartUnitType iput = ad.getDistributedPartUnitType();
        return iput != null && iput.getUnitType() != null ? StringUtils.defaultString(iput.getUnitType().getDisplayName()) : "";
    }

    private static String copyNo(HashMap<String, String> params) {
        if (params != null && StringUtils.isNotEmpty(params.get(EX_PARAM_SLIP_COPY_NO))) {
            return params.get(EX_PARAM_SLIP_COPY_NO);
        }
        return null;
    }

    /**
     * The names on top of a report, from the client settings and the shop's user.
     */
    private static class ReportHeader {
        final String companyName;
        final String clientName;
        final String name;
        final boolean maskBeneficiaryName;
        final boolean printSignatures;

        ReportHeader(RedRoseApp app, User user) {
            companyName = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");
            clientName = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_company_name", "");
            maskBeneficiaryName = ClientSettingRepository.getClientSettingAsBoolean(app.getAppDb(), "slip_print_masked_beneficiary_name", false);
            printSignatures = ClientSettingRepository.printSignatureSectionOnDailyReport(app.getAppDb());
            String n = "";
            if (user != null) {
                n = ClientSettingRepository.getDisplayShopNameOnDayReport(app.getAppDb())
                        ? StringUtils.defaultString(user.getShopName())
                        : StringUtils.defaultString(user.getFullName());
            }
            name = n;
        }
    }

    /**
     * The text of one slip, built line by line.
     */
    private static class Slip {
        private final StringBuilder text = new StringBuilder();
        private final Context context;
        private final SQLiteUserDatabaseWrapper db;
        final int lineSize;
        final boolean rtl;

        Slip(Context context, RedRoseApp app) {
            this.context = context;
            this.db = app.getDb();
            this.lineSize = lineSize(app);
            this.rtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        /**
         * The printer setting saved on this device, else the client setting.
         */
        private static int lineSize(RedRoseApp app) {
            int size = DEFAULT_LINE_SIZE;
            try {
                size = ClientSettingRepository.getTextModePrinterLineSize(app.getAppDb());
            } catch (RuntimeException e) {
                // keeps the default
            }
            try {
                PrinterConfigHelper.ConfigListItem item = new PrinterConfigHelper(app).getConfig(PrinterConfigHelper.KEY_TEXT_MODE_MAX_LINE_SIZE);
                if (item != null && item.value != null) {
                    size = (int) Double.parseDouble(item.value.trim());
                }
            } catch (RuntimeException e) {
                // keeps the client setting
            }
            return size > 8 ? size : DEFAULT_LINE_SIZE;
        }

        void blank() {
            text.append("\n");
        }

        /**
         * Room for a signature.
         */
        void space() {
            text.append("\n\n\n");
        }

        void center(String value) {
            if (StringUtils.isNotBlank(value)) {
                text.append(PrintStringUtils.alignText(value.trim(), lineSize, PrintStringUtils.StringAlign.CENTER));
            }
        }

        /**
         * A text row on the text side (left, or right in right-to-left languages).
         */
        void left(String value) {
            if (StringUtils.isNotBlank(value)) {
                text.append(PrintStringUtils.alignText(value.trim(), lineSize, rtl ? PrintStringUtils.StringAlign.RIGHT : PrintStringUtils.StringAlign.LEFT));
            }
        }

        /**
         * A text row on the number side (right, or left in right-to-left languages).
         */
        void right(String value) {
            if (StringUtils.isNotBlank(value)) {
                for (String line : PrintStringUtils.divideString(value.trim(), lineSize, PrintStringUtils.StringAlign.LEFT)) {
                    text.append(PrintStringUtils.alignSingleLineString(line.trim(), lineSize, !rtl)).append("\n");
                }
            }
        }

        /**
         * Label on the text side, value on the number side.
         */
        void keyValue(String key, String value) {
            String row = PrintStringUtils.alignKeyValueWithDirection(rtl, key, value, lineSize, 4, 4);
            text.append(row);
            if (!row.endsWith("\n")) {
                text.append("\n");
            }
        }

        void separator(char c) {
            text.append(PrintStringUtils.fillLineWith(c, lineSize)).append("\n");
        }

        void stars() {
            separator('*');
        }

        /**
         * The date and time the report is printed; the date also starts the security code input.
         */
        void reportDateAndTime(StringBuilder sM) {
            Date now = new Date();
            String nowDate = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
            sM.append(nowDate);
            left(context.getString(R.string.printer_date, nowDate));
            left(context.getString(R.string.printer_time, DateFormat.getTimeInstance(DateFormat.SHORT).format(now)));
            blank();
        }

        /**
         * The time and total of a sale.
         */
        void saleHeader(Sales s) {
            if (s.getSalesDate() == null) {
                return;
            }
            String time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(s.getSalesDate());
            UnitType unitType = s.getUnitType();
            String unit = unitType != null ? unitType.getDisplayName() : "";
            String amount = rtl ? unit + " " + s.getTotalAmount().toPlainString() : s.getTotalAmount().toPlainString() + " " + unit;
            keyValue(time, amount);
        }

        /**
         * A sale line: the commodity name, then "quantity unit x unit price" with the line total.
         */
        void salesLine(SalesLine si, String times) {
            InventoryPartUnitType invUnit = InventoryPartRepository.readInventoryPartUnitType(db, si.getSelectedInventoryPartUnitType_id(), true);
            left(shorten(commodityName(invUnit)));
            String unit = invUnit != null && invUnit.getUnitType() != null ? invUnit.getUnitType().toString() : "";
            String amount = si.getQuantity().toPlainString() + " " + unit + times + si.getUnitPrice().toPlainString();
            keyValue(amount, si.getTotalPrice().toPlainString());
        }

        /**
         * The card of the buyer and the wallet of the first payment, then the masked buyer name
         * when the client asks for it. Returns the wallet's activity, or null.
         */
        ActivityDesc cardAndWallet(Sales s, boolean maskBeneficiaryName) {
            BeneficiaryCompact4 bc5 = s.getBuyer_id() == null ? null
                    : RepositoryFactory.getInstance().getBeneficiaryRepository().findBeneficiaryById(db, s.getBuyer_id());
            String chipNo = "";
            if (bc5 != null) {
                String cardId = BeneficiaryCardRepository.findFirstActiveBeneficiaryCardIdByMemberId(db, bc5.getId());
                BeneficiaryCardCompact3 bc = cardId == null ? null : BeneficiaryCardRepository.readBeneficiaryCard(db, cardId);
                if (bc != null) {
                    chipNo = bc.getChipId() + "-" + bc.getChipIdExt();
                }
            }
            String aId = s.getSalesPayments() != null && s.getSalesPayments().size() > 0 ? s.getSalesPayments().get(0).getActivity_id() : "";
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(db, aId, true);
            String acId = "" + (ad != null ? ad.getActivityNumericId() : "");
            keyValue(chipNo, context.getString(R.string.printer_parameterized_label_wallet, acId));

            if (maskBeneficiaryName && bc5 != null && StringUtils.isNotBlank(bc5.getFullName())) {
                left(context.getString(R.string.printer_buyer, Utils.maskMultiWord(bc5.getFullName(), "*", " ")));
            }
            return ad;
        }

        /**
         * Signatures of the shop and of the client (client setting
         * print_signature_section_on_daily_report).
         */
        void dailySignatures(ReportHeader header) {
            if (!header.printSignatures) {
                return;
            }
            blank();
            String signature = context.getString(R.string.printer_signature);
            left(signature);
            left(header.name);
            space();
            left(signature);
            left(header.clientName);
            space();
        }

        void securityCode(StringBuilder sM) {
            String calSecCode = "*****";
            try {
                calSecCode = SecurityHelper.calculateHash(sM.toString());
            } catch (Exception e) {
                // the placeholder is printed
            }
            blank();
            keyValue(context.getString(R.string.printer_security_code), calSecCode);
            blank();
        }

        /**
         * The localized commodity name, else the second language name, else the short name.
         */
        String commodityName(InventoryPartUnitType invUnit) {
            InventoryPart ip = invUnit != null ? invUnit.getInventoryPart() : null;
            if (ip == null) {
                return "";
            }
            String commodityName = ip.findLocalizedShortName(context, false);
            if (TextUtils.isEmpty(commodityName)) {
                commodityName = ip.getShortNameLang2();
                if (TextUtils.isEmpty(commodityName)) {
                    commodityName = ip.getShortName();
                }
            }
            return StringUtils.defaultString(commodityName);
        }

        /**
         * Keeps a name on one line, ending it with "..." when it is longer.
         */
        String shorten(String name) {
            if (name == null || name.length() <= lineSize) {
                return name;
            }
            String cut = name.substring(0, lineSize - 3);
            return rtl ? "..." + cut : cut + "...";
        }

        /**
         * The end line and the paper feed.
         */
        void end() {
            center("----- " + context.getString(R.string.printer_slip_end) + " -----");
            for (int i = 0; i < FEED_LINES; i++) {
                blank();
            }
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
