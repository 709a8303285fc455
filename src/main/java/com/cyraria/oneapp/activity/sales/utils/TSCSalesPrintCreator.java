package com.cyraria.oneapp.activity.sales.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.models.SmartCardTransactionBarcodeData;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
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
import com.cyraria.oneapp.util.SecurityHelper;
import com.cyraria.oneapp.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every generator reads fontName and logoName from fields and copies currentFontSize into a local
 * FONT_SIZE at its start, so all rows of one slip share one scale and one font file, and changes
 * made through the setters only affect slips built afterwards.
 */
public class TSCSalesPrintCreator {
    /**
     * Extra param key holding the copy number printed on top of the slip
     */
    public static final String EX_PARAM_SLIP_COPY_NO = "EX_PARAM_SLIP_COPY_NO" ;


    private HashMap<String, TSPLCode> codes = new HashMap<String, TSPLCode>();

    private String LOGO_EXTENSION = ".BMP";
    private String FONT_EXTENSION = ".TTF";
    private int LogoHeight = 100;
    private int LogoWidth = 100;
    /**
     * Name of the bitmap that PUTBMP draws and that hasCurrentLogo looks for in the file listing;
     * it equals the fixed name the logo download writes to flash, which is how a downloaded logo
     * becomes the one printed.
     */
    private String logoName = "LOGO.BMP";
    /**
     * Font file named in every BLOCK row and looked for by hasCurrentFont. It starts as the fixed
     * name the font download writes to flash; useDefaultFont(true) replaces it.
     */
    private String fontName = "FONT.TTF";

    /**
     * File name put in place of fontName by useDefaultFont(true). The download commands here
     * always write FONT.TTF, so this name is used only as it stands in BLOCK rows and in
     * hasCurrentFont.
     */
    private final String DEFAULT_FONT = "ROMAN.TTF";
    /**
     * Scale used for both the x and the y multiplier of every BLOCK row, and the fallback that
     * setCurrentFontSize keeps when its input does not parse.
     */
    public final String DEFAULT_FONT_SIZE = "8";

    /**
     * Held as text because it is appended straight into the command lines; it only ever holds the
     * decimal form of a parsed int or DEFAULT_FONT_SIZE.
     */
    private String currentFontSize =DEFAULT_FONT_SIZE ;

    public static final int DEFAULT_DECIMAL_PLACES_FOR_SMART_CARD =2;

    /**
     * Only a true argument changes anything; false leaves fontName as it is, so once switched to
     * DEFAULT_FONT this instance keeps it, and hasCurrentFont then checks for that name too.
     */
    public void useDefaultFont(boolean isSet){
        if(isSet){
            fontName = DEFAULT_FONT ;
        }
    }

    /**
     * Normalizes the text through Integer.parseInt: "12" stays "12" and "08" becomes "8", while
     * "12 ", "abc" or null throw inside the try and fall back to DEFAULT_FONT_SIZE. Any int that
     * parses is kept, including 0 or a negative number.
     */
    public void setCurrentFontSize(String str){
        try {
            currentFontSize = ""+ Integer.parseInt(str);

        } catch (Exception e) {
            currentFontSize= DEFAULT_FONT_SIZE;
        }
    }

    public TSCSalesPrintCreator() {
    }

    /**
     * Builds the TSPL ~!F query, which makes the printer reply with the files it holds; that reply
     * is what hasFile, hasCurrentLogo and hasCurrentFont search. The command is plain ASCII, so
     * the default charset used by getBytes gives the same bytes as UTF-8.
     */
    public TSPLCode generateFileCheckerCommand() {
        String command = "~!F\r\n";
        byte[] data = command.getBytes();
        return new TSPLCode(ItemType.CHECK_FILES, data);
    }

    /**
     * Builds the TSPL ~!T query, which asks the printer for its model name.
     */
    public TSPLCode generateRequestModelNameCommand() {
        String command = "~!T\r\n";
        byte[] data = command.getBytes();
        return new TSPLCode(ItemType.REQUEST_MODEL_NAME, data);
    }

    /**
     * KILL F,"*" removes every file from the printer's flash, including a logo or font downloaded
     * earlier, so both have to be downloaded again before a slip that names them can use them. It
     * carries the CHECK_FILES tag, the same as the file listing query.
     */
    public TSPLCode generateKillAllFilesOnFlashCommand() {
        String command = "KILL F,\"*\"\r\n";
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        return new TSPLCode(ItemType.CHECK_FILES, data);
    }
    /**
     * Sets the printer's Bluetooth device name to the fixed text BT-SPP.
     */
    public TSPLCode generateResetPrinterBluetoothName() {
        String command = "BT NAME \"BT-SPP\"\r\n";
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        return new TSPLCode(ItemType.BT_NAME_CHANGE, data);
    }

    /**
     * Loads the named font from the assets folder fonts and wraps it in a download command. The
     * name only picks the asset: the name on the printer is always FONT.TTF. An empty or null name
     * returns null at once, and so does any failure to open or read the asset, so callers get null
     * rather than an exception despite the throws clause.
     */
    public TSPLCode generateDownloadFontCommand(Context context, String fontName) throws IOException {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }
        try {
            InputStream ins = context.getAssets().open("fonts/" + fontName.toLowerCase(Locale.US));
            // The buffer is sized from available() and filled by a single read call, so the whole
            // file is expected in one pass.
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
            return generateDownloadFontCommand(context, buffer);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefixes the raw font bytes with DOWNLOAD F,"FONT.TTF",<length>, so the printer stores them
     * in flash under FONT.TTF. For a 40000 byte font the header is DOWNLOAD F,"FONT.TTF",40000,
     * and the result is that header followed directly by the 40000 font bytes.
     */
    private TSPLCode generateDownloadFontCommand(Context context, byte[] font) throws IOException {
        // The length written here must be the exact count of bytes that follow, because the
        // printer reads that many bytes as file data before it parses commands again.
        String initcode = "DOWNLOAD F,\"FONT.TTF\"," + font.length + "," ;
        byte[] initByte = initcode.getBytes(StandardCharsets.UTF_8);
        font = mergeByteArrays(initByte, font);
        TSPLCode code = new TSPLCode(ItemType.DOWNLOAD_FONT, font);
        code.setData(font);
        return code;
    }


    /**
     * Same flow as the font download, reading from the assets folder logo and storing the bitmap
     * on the printer as LOGO.BMP, the name logoName holds and PUTBMP draws; empty names and read
     * failures return null.
     */
    public TSPLCode generateDownloadImageCommand(Context context, String imageName) throws IOException {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        try {
            InputStream ins = context.getAssets().open("logo/" + imageName.toLowerCase(Locale.US));
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
            return generateDownloadImageCommand(context, buffer);
        } catch (Exception e) {
            return null;
        }
    }

    private TSPLCode generateDownloadImageCommand(Context context, byte[] image) throws IOException {
        // A 6000 byte bitmap gives the header DOWNLOAD F,"LOGO.BMP",6000, followed by the 6000
        // image bytes.
        String initcode = "DOWNLOAD F,\"LOGO.BMP\"," + image.length + "," ;
        byte[] initByte = initcode.getBytes(StandardCharsets.UTF_8);
        image = mergeByteArrays(initByte, image);
        TSPLCode code = new TSPLCode(ItemType.DOWNLOAD_LOGO, image);
        code.setData(image);
        return code;
    }


    /**
     * Builds a sample slip with the same header, logo, date, item rows, credit rows and QR layout
     * as a receipt, but with placeholder content, so the font, scale, logo and right-to-left
     * alignment can be checked on paper. Only the company header is read from the client settings.
     */
    public TSPLCode generateTestSlipCommand(Context context, RedRoseApp app, boolean printLogo, HashMap<String, String> params) {
        // The QR payload is made up: random UUIDs for the activity, sale, vendor and beneficiary
        // ids, an amount of 100 and the current time, so each test slip carries a different code.
        SmartCardTransactionBarcodeData barcodeData = new SmartCardTransactionBarcodeData();

        barcodeData.setActivityId(UUID.randomUUID().toString());
        barcodeData.setAmount(100);
        barcodeData.setDate(new Date());
        barcodeData.setSalesId(UUID.randomUUID().toString());
        barcodeData.setVendorId(UUID.randomUUID().toString());
        barcodeData.setBeneficiaryId(UUID.randomUUID().toString());

        final String companyLogoName = logoName;

        // An absent slip_header_voucher setting gives an empty string, which still prints as an
        // empty centred row and still moves y down 25 dots.
        String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");
        String title = context.getString(R.string.printer_test);

        boolean isRTL = isRTL(context);
        // TSPL BLOCK alignment: 1 = left, 2 = center, 3 = right
        final int  TEXT_ALIGN_CENTER = 2 ;
        // In a right-to-left layout the sides swap: label text is aligned right and numbers left,
        // so each label and its value still sit at opposite ends of the row.
        final int  NUMBER_ALIGN = isRTL?1 :3;
        final int  TEXT_ALIGN = isRTL?3 :1;
        // Snapshot of the font scale for this slip; every row below uses it for both axes.
        final String FONT_SIZE = currentFontSize;

        StringBuilder command = new StringBuilder();
        // GAP 0,0 selects continuous media with no gap between labels, DIRECTION 0 keeps the
        // normal print direction and CLS clears the image buffer before any row is drawn.
        command.append("GAP 0,0").append("\r\n"); // HEADER
        command.append("DIRECTION 0").append("\r\n"); // HEADER
        command.append("CLS").append("\r\n"); // HEADER
        // x, y and rightLimit are in printer dots: each text row advances y by 25, and 405 is the
        // width passed to every BLOCK, just inside the 410 dot width given in SIZE.
        int x = 0, y = 25, rightLimit = 405;
        command.append("y=").append(y).append("").append("\r\n");// INITIAL Y POSITION
        command.append("rightLimit=").append(rightLimit).append("").append("\r\n");// RIGHT LIMITATION

        // A copy number is printed only when params holds a non-empty value under
        // EX_PARAM_SLIP_COPY_NO; a null map or a missing or empty value prints nothing and saves
        // the 25 dots.
        boolean hasCopyNo = params != null && StringUtils.isNotEmpty( params.get(EX_PARAM_SLIP_COPY_NO));

        if(hasCopyNo){
            // A value of 2 prints as --[ 2 ]-- centred at the top.
            String str = "--[ "+params.get(EX_PARAM_SLIP_COPY_NO) + " ]--" ;
            // The BLOCK arguments are x, y, width, height, font file, rotation 0, x and y scale,
            // line spacing 10, alignment and the quoted text; the block is 60 dots high while y
            // moves on by only 25.
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN_CENTER).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
        }

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN_CENTER).append(",\"").append(title).append("\"").append("\r\n");
        y +=25 ;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN_CENTER).append(",\"").append(COMPANY_NAME).append("\"").append("\r\n");
        y +=25 ;

        if ( printLogo ){
            // The logo is drawn at x 150, and y then moves by 110: 100 dots for the logo plus a 10
            // dot gap. The layout does not read the bitmap's real size, so a taller image runs
            // into the rows that follow.
            command.append("PUTBMP ").append(150).append(",").append(y).append(",\"" + companyLogoName + "\"").append("\r\n");
            y +=100;
            y +=10 ;
        }

        // Date and time come from the device default locale in MEDIUM style, so the text and its
        // width change with the language setting.
        String dateLine = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
        String str = context.getString(R.string.printer_date, dateLine);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");

        y += 25;
        y += 5;

        BigDecimal total = BigDecimal.ZERO;
        // Five placeholder rows, each a localized item label paired with the text [0] to [4] on
        // the number side, 25 dots apart.
        for (int i = 0; i < 5; i++) {
            str = context.getString(R.string.printer_test_item);
            String  amount = "[" + i + "]";

            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            // Label and value are two BLOCKs on the same y across the full width, differing only
            // in alignment, so one row shows text at one edge and the number at the other; a label
            // long enough to reach the value prints over it.
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(amount).append("\"").append("\r\n");
            y += 25;
        }

        str = context.getString(R.string.printer_total_credits);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        y += 25;
        str = context.getString(R.string.printer_remaining_credits);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        y += 25;

        // Separator row: the run of dashes is longer than one line at any scale, and the block is
        // only 10 dots high.
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("--------------------------------------------------------------------------------------------------------------------------").append("\"").append("\r\n");

        y += 25;
        y += 25;
        String value = barcodeData.toBase64String();
        // QRCODE arguments are x, y, error correction level H, cell width 3, automatic encoding A,
        // rotation 0, model M2 and the data, here the base64 form of barcodeData.
        command.append("QRCODE ").append(x).append(",").append(y).append(",").append("H").append(",").append(3).append(",").append("A").append(",").append(0).append(",").append("M2").append(",").append(" \"").append(value).append("\"").append("\r\n");
        // The same code is printed a second time 200 dots to the right, so two identical QR codes
        // sit side by side.
        x += 200;
        command.append("QRCODE ").append(x).append(",").append(y).append(",").append("H").append(",").append(3).append(",").append("A").append(",").append(0).append(",").append("M2").append(",").append(" \"").append(value).append("\"").append("\r\n");

        // 220 dots are reserved below the QR row for the codes themselves; a longer payload makes
        // a larger code at cell width 3, which this fixed step does not follow.
        y += 220;
        str = "----- " + context.getString(R.string.printer_slip_end) + " -----";
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(str).append("\"").append("\r\n");

        command.append("PRINT 1").append("\r\n");
        y += 25;
        // The height is the final y plus 25. With the logo and no copy number y runs 25, 50, 75,
        // then 185 after the logo, 215 after the date, 340 after the five items, 390 after the
        // credit rows, 440 at the QR codes, 660 at the end line and 685 here, giving SIZE 410
        // dot,685 dot; without the logo it is 575.
        String info = "SIZE " + 410 + " dot," + y + " dot\r\n";

        byte[] sizeInfo = info.getBytes(StandardCharsets.UTF_8);
        byte[] commdanBytes = command.toString().getBytes(StandardCharsets.UTF_8);

        // SIZE has to come first but its height is known only now, so the size line is built last
        // and placed in front of the body.
        byte[] allBytes = mergeByteArrays(sizeInfo, commdanBytes);

        return new TSPLCode(ItemType.PRINT_BODY_CODE, allBytes);
    }

    /**
     * Builds the receipt printed after a sale: header, shop, each sales line with quantity and
     * price, wallet, total, remaining balance from walletData, a signature or beneficiary section,
     * security hash, device id, wallet id on chip and, when barcodeData is given, two QR codes.
     * The shop id must resolve to a stored user, whose names are read directly.
     */
    public TSPLCode generatePostSalesSlipCommand(Context context, RedRoseApp app, Sales sales, String unit, NFCCardReader2.WalletData walletData, ActivityDesc desc, String bName, String qrcode, SmartCardTransactionBarcodeData barcodeData,boolean printLogo, HashMap<String, String> params) {
        User user = UserRepository.findUserById(app.getDb(), sales.getShop_id());
        final String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");

        final String companyLogoName = logoName;

        // The row shows the user's full name, with the shop name on a second line after a newline
        // when the shop name is not blank.
        String name = user.getFullName() ;
        if(StringUtils.isNotBlank(user.getShopName())){
            name = name + "\n"+ user.getShopName() ;
        }
        if(StringUtils.isBlank(name)){
            name = "";
        }

        String title = context.getString(R.string.title_sales_receipt);
        boolean isRTL = isRTL(context);
        // TSPL BLOCK alignment: 1 = left, 2 = center, 3 = right
        final int  TEXT_ALIGN_CENTER = 2 ;
        final int  NUMBER_ALIGN = isRTL?1 :3;
        final int  TEXT_ALIGN = isRTL?3 :1;

        // Values are drawn in a block starting at this x and 10 dots narrower than the full row:
        // at x 10 in left-to-right layouts the values are indented 10 dots, while at x 0 in
        // right-to-left layouts the right edge sits 10 dots inside the row.
        final int  VALUE_X_POSITION = isRTL?0 : 10;

        final String FONT_SIZE = currentFontSize;

        StringBuilder command = new StringBuilder();
        command.append("GAP 0,0").append("\r\n"); // HEADER
        command.append("DIRECTION 0").append("\r\n"); // HEADER
        command.append("CLS").append("\r\n"); // HEADER
        int x = 0, y = 25, rightLimit = 405;
        command.append("y=").append(y).append("").append("\r\n");// INITIAL Y
        command.append("rightLimit=").append(rightLimit).append("").append("\r\n");// RIGHT LIMITATION

        boolean hasCopyNo = params != null && StringUtils.isNotEmpty( params.get(EX_PARAM_SLIP_COPY_NO));

        if(hasCopyNo){
            // The copy number here has no dashes: 2 prints as [ 2 ].
            String str = "[ "+params.get(EX_PARAM_SLIP_COPY_NO) + " ]" ;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN_CENTER).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
        }

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN_CENTER).append(",\"").append(COMPANY_NAME).append("\"").append("\r\n");
        y += 25;

        if(printLogo){
            command.append("PUTBMP ").append(150).append(",").append(y).append(",\"" + companyLogoName + "\"").append("\r\n");
            y += 100;
            y += 10;
        }

        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN_CENTER).append(",\"").append(name).append("\"").append("\r\n");

        // A name with a newline takes two text rows, so y moves 50 dots instead of 25.
        y += name.contains("\n") ?50:25 ;
        y += 5 ; // ADDITIONAL SPACING

        // The date shown is the sale's own date, unlike the reports, which print the time of
        // printing.
        String dateLine = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(sales.getSalesDate());
        String str = context.getString(R.string.printer_date, dateLine);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        y += 25 ;
        y += 5 ; // ADDITIONAL SPACING

        BigDecimal total = BigDecimal.ZERO;
        // Walks the sales lines in list order; each one adds at least 60 dots: 25 for the name, 0
        // or 25 if the price drops below the quantity, then 10 plus 25 after the price.
        for (SalesLine si : sales.getSalesLines()) {
            // The receipt total is the sum of the line totals, not sales.getTotalAmount; the
            // security code further down hashes getTotalAmount instead.
            total = total.add(si.getTotalPrice()) ;
            // Reads the chosen unit type of the line together with its inventory part; both are
            // used directly, so each line must point at a stored record.
            InventoryPartUnitType invUint = InventoryPartRepository.readInventoryPartUnitType(app.getDb(), si.getSelectedInventoryPartUnitType_id(), true);
            InventoryPart ip = invUint.getInventoryPart();

            // Name fallback: the localized short name, then the second language name when that is
            // empty, then the plain short name.
            String commodityName = ip.findLocalizedShortName(context,false);
            if(TextUtils.isEmpty(commodityName)){
                commodityName = ip.getShortNameLang2() ;
                if(TextUtils.isEmpty(commodityName)) commodityName = ip.getShortName() ;
            }
            // Quantity, unit type text and unit price in plain notation, for example 2, the unit,
            // x and 1.50, next to a line total of 3.00 on the number side.
            String amount = si.getQuantity().toPlainString() + " " + invUint.getUnitType().toString() + " x " + si.getUnitPrice().toPlainString();

            String  totalPriceStr = ""+si.getTotalPrice().toPlainString() ;

            // Names longer than 30 characters are cut to 27 plus an ellipsis, 30 in all; in
            // right-to-left layouts the ellipsis goes in front, so a 40 character name becomes ...
            // followed by its first 27 characters.
            if(commodityName.length()>30){
                if(isRTL){
                    commodityName = "..."+commodityName.substring(0,Math.min(commodityName.length(),27)) ;
                }else{
                    commodityName = commodityName.substring(0,Math.min(commodityName.length(),27)) +"..." ;
                }
            }
            int extraLines = 0 ;
            if(commodityName.length()>30){
                extraLines++;
            }
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(commodityName).append("\"").append("\r\n");
            y += 25 + (25*extraLines);

            extraLines = 0 ;
            // A quantity text of 11 characters with a 4 character total gives 15 and shares the
            // row; 20 plus 12 gives 32, over 30, so the total moves 25 dots down.
            if( (totalPriceStr.length() + amount.length())>30){
                extraLines++;
            }
            command.append("BLOCK ").append(VALUE_X_POSITION).append(",").append(y).append(",").append(rightLimit-10).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(amount).append("\"").append("\r\n");
            // the total price shares the quantity line unless the texts are too long
            y += 25*extraLines;

            command.append("BLOCK ").append(VALUE_X_POSITION).append(",").append(y).append(",").append(rightLimit-10).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(totalPriceStr).append("\"").append("\r\n");

            y+=10 ; y += 25;

        }

        // WALLET
        y += 25;
        // Wallet label: the activity's numeric id, a dash and the display name, or the program
        // name when the display name is empty.
        String acId = ""+desc.getActivityNumericId() ;
        String wallet = TextUtils.isEmpty(desc.getDisplayName())?acId+" - "+desc.getProgramName() : acId +" - "+ desc.getDisplayName();
        str = context.getString(R.string.printer_wallet);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(wallet).append("\"").append("\r\n");


        // TOTAL
        y += 25;
        str = context.getString(R.string.printer_total_credits);
        // The unit text comes from the caller and follows the amount: a total of 3.00 with unit X
        // prints 3.00 X.
        String amount111 = total.toPlainString() + " " + unit;

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(amount111).append("\"").append("\r\n");


        // REMAINING
        y += 25;
        // The remaining balance is whatever walletData reports for this sale's total, shown with
        // the same unit.
        String remaingAmount = walletData.getRemainingAmount(total).toPlainString() +" " +unit;
        str = context.getString(R.string.printer_remaining_credits);

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(remaingAmount).append("\"").append("\r\n");



        String bnameHeader, bnameValue ;
        y += 25;
        y+= 25; // ANOTHER GAP

        // Read from the app settings on every call, so a setting change applies to the next
        // receipt.
        boolean printSignatureSectionOnSalesReceipt  = ClientSettingRepository.printSignatureSectionOnCheckout(app.getAppDb());

        // With the signature section the receipt shows two signature blocks 100 dots apart: the
        // first names the company header and the shop, the second the beneficiary name and the
        // qrcode text. Without it a single row pairs the beneficiary label with the name.
        if( printSignatureSectionOnSalesReceipt ){
            // SIGNATURE
            String headerText = context.getString(R.string.printer_signature);
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(headerText).append("\"").append("\r\n");
            y += 25;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(COMPANY_NAME).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(name).append("\"").append("\r\n");
            // 25 for the name row plus 75 of blank space left for a signature.
            y +=25+75 ;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(headerText).append("\"").append("\r\n");


            bnameValue = bName ;
            // y is increased inside the append call, before its value is written, so this row
            // lands 25 dots below the second signature heading; the next row does the same.
            command.append("BLOCK ").append(x).append(",").append(y+=25 ).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(bnameValue).append("\"").append("\r\n");

            // String concatenation turns a null qrcode into the text null rather than failing.
            bnameValue = ""+qrcode ;
            command.append("BLOCK ").append(x).append(",").append(y+=25).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(bnameValue).append("\"").append("\r\n");

            y +=75 ;

        } else{ // IF SIGNATURE SECTION NOT INCLUDED
            bnameHeader = context.getString( R.string.printer_beneficiary_name );
            bnameValue = bName ;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(bnameHeader).append("\"").append("\r\n");
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(bnameValue).append("\"").append("\r\n");

        }

        // SECURITY
        y += 25;
        str = context.getString(R.string.printer_security_code);
        String calSecCode = "*****";
        try {
            // The hashed text is the sale date in the default date style, the time in the default
            // time style, the sale's total amount, a space and the activity desc id, joined with
            // no other separators. Those styles follow the device locale, so the same sale yields
            // a different code under another locale. If hashing throws, the placeholder ***** is
            // printed.
            calSecCode = SecurityHelper.calculateHash(DateFormat.getDateInstance ().format(sales.getSalesDate().getTime() ) +
                    DateFormat.getTimeInstance().format(sales.getSalesDate().getTime() ) + sales.getTotalAmount().toPlainString() + " " + desc.getId() );
        } catch (Exception e) {
            // IGNORED
        }
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(calSecCode).append("\"").append("\r\n");


        // DEVICE ID
        y += 25;
        str = context.getString(R.string.printer_device_id);
        // The device id is upper-cased before printing.
        calSecCode = ""+ Utils.getDeviceUID(context).toUpperCase();
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(calSecCode).append("\"").append("\r\n");

        // WALLET ID ON CHIP
        y += 25;
        // This label is a literal rather than a string resource, so it prints the same in every
        // language.
        str = "WID On Chip";
        calSecCode = ""+ walletData.getWalletIDOnChip();
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(calSecCode).append("\"").append("\r\n");


        y += 25;

        // The QR section is optional: with a null barcodeData the slip-end line follows the wallet
        // id row 25 dots lower, and the slip is 270 dots shorter, 50 for the gap and 220 for the
        // codes.
        if ( barcodeData  != null ){
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("--------------------------------------------------------------------------------------------------------------------------").append("\"").append("\r\n");

            y += 25;
            y += 25;
            String value = barcodeData.toBase64String();
            command.append("QRCODE ").append(x).append(",").append(y).append(",").append("H").append(",").append(3).append(",").append("A").append(",").append(0).append(",").append("M2").append(",").append(" \"").append(value).append("\"").append("\r\n");
            x += 200;
            command.append("QRCODE ").append(x).append(",").append(y).append(",").append("H").append(",").append(3).append(",").append("A").append(",").append(0).append(",").append("M2").append(",").append(" \"").append(value).append("\"").append("\r\n");
            y += 220;
        }

        str = "----- " + context.getString(R.string.printer_slip_end) + " -----";

        // The end marker is always centred, alignment 2, whatever the layout direction.
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(str).append("\"").append("\r\n");

        command.append("PRINT 1").append("\r\n");
        y += 25;
        // As in the other slips, the height is known only after layout, so the SIZE line built
        // here is put in front of the body.
        String info = "SIZE " + 410 + " dot," + y + " dot\r\n";

        byte[] sizeInfo = info.getBytes(StandardCharsets.UTF_8);
        byte[] commdanBytes = command.toString().getBytes(StandardCharsets.UTF_8);

        byte[] allBytes = mergeByteArrays(sizeInfo, commdanBytes);

        return new TSPLCode(ItemType.PRINT_BODY_CODE, allBytes);
    }

    /**
     * Builds a report for one sale s: header rows, print date and time, the sale's time and total,
     * each line, the buyer's card chip number with the wallet id, an optional masked buyer name,
     * per-activity subtotals from the payments, an optional signature section, a security code and
     * optional QR codes. fromDate is only printed as a centred date row. The security code here
     * hashes the print date and the sale total, not the sale date.
     */
    public TSPLCode generateDetailedSalesReportSlipCommand(Context context, RedRoseApp app, Date fromDate, Sales s,ActivityDesc desc, SmartCardTransactionBarcodeData barcodeData, boolean printLogo, HashMap<String, String> params) {
        // The sale's shop id selects the user whose name may head the report; a missing user
        // leaves the name empty and its row is skipped.
        User user = UserRepository.findUserById(app.getDb(), s.getShop_id());
        BeneficiaryRepository bRepo = RepositoryFactory.getInstance().getBeneficiaryRepository();
        // collects the values the security code is hashed from
        StringBuilder sM = new StringBuilder();
        StringBuilder command = new StringBuilder();
        int x = 0, y = 25, rightLimit = 405;

        // All five report settings are read once at the start; slip_company_name and
        // slip_header_voucher each get their own centred row only when not empty, and masking is
        // off unless the setting turns it on.
        final String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");
        final String CLIENT_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_company_name", "");
        final boolean PRINT_MASK_BENEFICIARY_NAME = ClientSettingRepository.getClientSettingAsBoolean(app.getAppDb(), "slip_print_masked_beneficiary_name", false);
        final boolean DISPLAY_SHOP_NAME_ON_DAY_REPORT = ClientSettingRepository.getDisplayShopNameOnDayReport(app.getAppDb()) ;
        final boolean printSignatureSectionOnDailyReport = ClientSettingRepository.printSignatureSectionOnDailyReport(app.getAppDb()) ;

        // With DISPLAY_SHOP_NAME_ON_DAY_REPORT the name is the shop name after a leading newline,
        // so its row always takes 50 dots; otherwise it is the user's full name on one 25 dot row.
        String name = "";
        if(user != null){
            if(DISPLAY_SHOP_NAME_ON_DAY_REPORT){
                name = "\n"+ user.getShopName() ;
            }else if (user  !=null && TextUtils.isEmpty(name) )
                name = user.getFullName() ;
        }

        final String companyLogoName = logoName;
        String title = context.getString(R.string.printer_detailed_report);

        HashMap<String, BigDecimal> activityMap = new HashMap<String, BigDecimal>();

        boolean isRTL = isRTL(context);
        // TSPL BLOCK alignment: 1 = left, 2 = center, 3 = right
        final int  NUMBER_ALIGN = isRTL?1 :3;
        final int  TEXT_ALIGN = isRTL?3 :1;

        final int  VALUE_X_POSITION = isRTL?0 : 10;

        final String FONT_SIZE = currentFontSize;

        command.append("GAP 0,0").append("\r\n"); // HEADER
        command.append("DIRECTION 0").append("\r\n"); // HEADER
        command.append("CLS").append("\r\n"); // HEADER
        command.append("y=").append(y).append("").append("\r\n");// INITIAL Y
        command.append("rightLimit=").append(rightLimit).append("").append("\r\n");// RIGHT LIMITATION
        // The report opens with a row of asterisks at y 25 in a 10 dot high block; y then jumps to
        // 40, only 15 dots lower, rather than the usual 25.
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("************************************************************************************************************").append("\"").append("\r\n");

        y = 40; // NEW LINE

        // The logo moves y by 110 dots in one step, the same total as the receipt's 100 plus 10.
        if(printLogo){
            command.append("PUTBMP ").append(150).append(",").append(y).append(",\"" + companyLogoName + "\"").append("\r\n");
            y +=110;
        }

        if(!TextUtils.isEmpty(CLIENT_NAME)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(CLIENT_NAME).append("\"").append("\r\n");
            y +=25 ;
        }

        if(!TextUtils.isEmpty(COMPANY_NAME)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(COMPANY_NAME).append("\"").append("\r\n");
            y +=25 ;
        }
        if(!TextUtils.isEmpty(name)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(name).append("\"").append("\r\n");
            y += name.contains("\n") ?50:25 ;
        }


        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(title).append("\"").append("\r\n");

        y +=25 ;

        // The optional fromDate is printed centred in the short date style, with no label; a null
        // fromDate drops the row.
        if(fromDate  !=null){
            String strDate = DateFormat.getDateInstance(DateFormat.SHORT).format(fromDate);
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(strDate).append("\"").append("\r\n");
            y += 25 ;
        }

        // Date and time rows show the moment of printing, read once so both rows and the hash use
        // the same instant.
        Date now = new Date() ;

        String nowDate = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
        // The short print date is the first part of the hashed text, so the same report printed on
        // another day gets another security code.
        sM.append(nowDate);

        String strDate = context.getString(R.string.printer_date,nowDate);


        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(strDate).append("\"").append("\r\n");


        y +=25 ;

        String dateLine = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
        String str = context.getString(R.string.printer_time, dateLine);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");

        y += 50;

        // Then the total amount, appended in its toString form; the printed hash depends on
        // exactly this text.
        sM.append( s.getTotalAmount() );


        List< SalesPayment > sps = s .getSalesPayments();

        // Builds activityMap, the payment sum per activity id that feeds the subtotal rows; a null
        // or empty payment list leaves the map empty and prints no subtotal rows.
        if(sps != null && sps.size() > 0 ){
            BigDecimal tmpAmount;
            for(SalesPayment sp : sps){
                // Each payment carrying an activity id adds its own amount to that activity.
                // Payments with a null id are left out.
                String acId = sp.getActivity_id() ;
                if(acId != null  ){
                    tmpAmount = activityMap.get(acId);
                    if(tmpAmount == null ){
                        tmpAmount = BigDecimal.ZERO;
                    }
                    tmpAmount = tmpAmount.add( sp.getAmount()  );
                    activityMap.put( acId  , tmpAmount ) ;
                }
            }

        }

        // A sale with a date gets a row with its time in MEDIUM style on the text side and the
        // total with the sale's unit display name on the number side; in right-to-left layouts the
        // unit goes before the amount. A sale without a date skips the row.
        if(s.getSalesDate()  != null ){
            dateLine =  DateFormat.getTimeInstance(DateFormat.MEDIUM).format(  s.getSalesDate()  );

            String amount111 = "";

            if(isRTL){
                amount111 = s.getUnitType().getDisplayName() + " " + s.getTotalAmount().toPlainString();
            }else{
                amount111 =  s.getTotalAmount().toPlainString() + " " + s.getUnitType().getDisplayName()  ;
            }

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(dateLine).append("\"").append("\r\n");

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(amount111).append("\"").append("\r\n");
            y +=25 ;
        }

        // Lines are laid out as on the receipt, except that long names always get a trailing
        // ellipsis whatever the direction, the multiplier is a capital X, and each line ends 25
        // dots after the price rather than 35.
        for (SalesLine si : s.getSalesLines()) {
            InventoryPartUnitType invUint = InventoryPartRepository.readInventoryPartUnitType(app.getDb(), si.getSelectedInventoryPartUnitType_id(), true);
            InventoryPart ip = invUint.getInventoryPart();

            String commodityName = ip.findLocalizedShortName(context,false);
            if(TextUtils.isEmpty(commodityName)){
                commodityName = ip.getShortNameLang2() ;
                if(TextUtils.isEmpty(commodityName)) commodityName = ip.getShortName() ;
            }
            String amount = si.getQuantity().toPlainString() + " " + invUint.getUnitType().toString() + " X " + si.getUnitPrice().toPlainString();

            String  totalPriceStr = ""+si.getTotalPrice().toPlainString() ;

            if(commodityName.length()>30){
                    commodityName = commodityName.substring(0,Math.min(commodityName.length(),27)) +"..." ;
            }
            int extraLines = 0 ;
            if(commodityName.length()>30){
                extraLines++;
            }
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(commodityName).append("\"").append("\r\n");
            y += 25 + (25*extraLines);

            extraLines = 0 ;
            if( (totalPriceStr.length() + amount.length())>30){
                extraLines++;
            }
            command.append("BLOCK ").append(VALUE_X_POSITION).append(",").append(y).append(",").append(rightLimit-10).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(amount).append("\"").append("\r\n");
            // the total price shares the quantity line unless the texts are too long
            y += 25*extraLines;

            command.append("BLOCK ").append(VALUE_X_POSITION).append(",").append(y).append(",").append(rightLimit-10).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(totalPriceStr).append("\"").append("\r\n");

            y += 25;

        }
        // Resolves the buyer to a beneficiary, then to its first active card, whose chip id and
        // extension print as chipId-chipIdExt. Each result is used directly, so the buyer must
        // have a stored beneficiary record and an active card.
        BeneficiaryCompact4 bc5 = bRepo.findBeneficiaryById( app.getDb() , s.getBuyer_id()   );
        String cardId = BeneficiaryCardRepository.findFirstActiveBeneficiaryCardIdByMemberId(app.getDb(), bc5.getId() );
        BeneficiaryCardCompact3 bc = BeneficiaryCardRepository.readBeneficiaryCard(app.getDb(),cardId );
        String chipNo = bc.getChipId() + "-"+bc.getChipIdExt() ;
        // The wallet row names only the first payment's activity; with no payments the id is
        // empty, and when no activity desc is found the numeric id prints as empty text.
        String aId = s.getSalesPayments() !=null && s.getSalesPayments().size() > 0 ? s.getSalesPayments().get(0).getActivity_id() : "";

        ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb() , aId , true );

        String acId = "" + (ad!=null ? ad.getActivityNumericId() : "");
        String txt = context.getString(R.string.printer_parameterized_label_wallet,acId);

        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(chipNo).append("\"").append("\r\n");


        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(txt).append("\"").append("\r\n");
        // 35 dots after the chip row, 10 more than a normal row.
        y+= 35 ;

        // The buyer line appears only when masking is enabled and the beneficiary has a non-empty
        // full name; the name passes through maskName before it is formatted into the buyer label.
        if(PRINT_MASK_BENEFICIARY_NAME && bc5 !=null && !TextUtils.isEmpty(bc5.getFullName())){
            txt = context.getString(R.string.printer_buyer,maskName(bc5.getFullName()));
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(txt).append("\"").append("\r\n");

            y+= 25 ;
        }

        // SUB TOTAL
        y+=25 ;
        // The subtotal heading starts 25 dots below the chip or buyer row.
        str = context.getString(R.string.printer_sub_total);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        y+= 25;

        // Each subtotal row looks up its own activity description for the decimal places, unit
        // name and program name; an activity without a description is skipped. The
        // scale defaults to 2 decimal places, rounded half up, so 12.345 prints as 12.35.
        for(String aId1 : new ArrayList<String> ( activityMap.keySet() ) ) {
            // Subtotal rows follow HashMap iteration order over activity ids, which is not the
            // order the payments were made in.
            ActivityDesc ad1 = ActivityDescRepository.readActivityDescByActivityId(app.getDb() , aId1 , true );
            if(ad1 == null) continue;
            // A stored decimal place count of 0 prints whole numbers: 7.5 becomes 8 under HALF_UP.
            int digits = ad1.getDistributedIputDecimalPlaces() !=null? ad1.getDistributedIputDecimalPlaces() : 2 ;
            BigDecimal fee = activityMap.get( aId1 ).setScale( digits,RoundingMode.HALF_UP) ;

            // The amount is followed by the display name of the unit type of the activity's
            // distributed part.
            String fee2 = fee.toPlainString() + " " + ad1.getDistributedPartUnitType() .getUnitType().getDisplayName();

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(ad1.getProgramName()).append("\"").append("\r\n");
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(fee2).append("\"").append("\r\n");

            y +=25 ;
        }

        // The signature section here has two blocks 100 dots apart, each under the signature
        // heading: the first names the shop or user, the second the client company name from
        // slip_company_name, followed by another 100 dots.
        if( printSignatureSectionOnDailyReport ){
            // SIGNATURE
            str = context.getString(R.string.printer_signature);
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(name).append("\"").append("\r\n");
            y +=25+75 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(CLIENT_NAME).append("\"").append("\r\n");
            y +=25+75 ;
        }

        y +=25 ;
        str = context.getString(R.string.printer_security_code);
        String calSecCode = "*****";
        try {
            // sM holds the short print date followed by the sale's total, so for a total of 10.50
            // the hashed text is that date with 10.50 appended; a hashing failure leaves *****.
            calSecCode = SecurityHelper.calculateHash(sM.toString());
        } catch (Exception e) {
            // IGNORED
        }
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(calSecCode).append("\"").append("\r\n");
        // 75 dots separate the security row from the QR separator or the end line.
        y +=75 ;

        // Optional QR section, same layout as on the receipt, except that the separator dashes are
        // centred.
        if ( barcodeData  != null ){
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append("-------------------------------------------------------------------------------------------------------------").append("\"").append("\r\n");

            y += 25;
            y += 25;
            String value = barcodeData.toBase64String();
            command.append("QRCODE ").append(x).append(",").append(y).append(",").append("H").append(",").append(3).append(",").append("A").append(",").append(0).append(",").append("M2").append(",").append(" \"").append(value).append("\"").append("\r\n");
            x += 200;
            command.append("QRCODE ").append(x).append(",").append(y).append(",").append("H").append(",").append(3).append(",").append("A").append(",").append(0).append(",").append("M2").append(",").append(" \"").append(value).append("\"").append("\r\n");
            y += 220;
        }


        str = "----- " + context.getString(R.string.printer_slip_end) + " -----";
        // End marker centred on its own row; without barcodeData it sits 75 dots below the
        // security code.
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(str).append("\"").append("\r\n");

        command.append("PRINT 1").append("\r\n");
        y += 25;
        // SIZE line built from the final y and placed in front of the body.
        String info = "SIZE " + 410 + " dot," + y + " dot\r\n";

        byte[] sizeInfo = info.getBytes(StandardCharsets.UTF_8);
        byte[] commdanBytes = command.toString().getBytes(StandardCharsets.UTF_8);

        byte[] allBytes = mergeByteArrays(sizeInfo, commdanBytes);

        return new TSPLCode(ItemType.PRINT_BODY_CODE, allBytes);
    }


    /**
     * Lists every sale in salesList for one day: per sale its time and total, each line, the
     * buyer's chip number and wallet and an optional masked name, then subtotals per activity over
     * all sales, an optional signature section and a security code hashed from the print date and
     * every sale total. There is no QR section; the report ends with a dashed line.
     */
    public TSPLCode generateDetailedDayReportSlipCommand(Context context, RedRoseApp app, Date fromDate, List< Sales > salesList, ActivityDesc activityDesc, boolean printLogo, HashMap<String, String> params) {

        // The header name comes from the shop of the first sale only; an empty or null list leaves
        // user null and the name row out.
        User user =null ;

        if(salesList   !=null && salesList.size() > 0 ) {
            user = UserRepository.findUserById(app.getDb(), salesList.get(0).getShop_id());
        }

        BeneficiaryRepository bRepo = RepositoryFactory.getInstance().getBeneficiaryRepository();
        // collects the values the security code is hashed from
        StringBuilder sM = new StringBuilder();
        StringBuilder command = new StringBuilder();
        int x = 0, y = 25, rightLimit = 405;

        final String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");
        final String CLIENT_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_company_name", "");
        final boolean PRINT_MASK_BENEFICIARY_NAME = ClientSettingRepository.getClientSettingAsBoolean(app.getAppDb(), "slip_print_masked_beneficiary_name", false);
        final boolean DISPLAY_SHOP_NAME_ON_DAY_REPORT = ClientSettingRepository.getDisplayShopNameOnDayReport(app.getAppDb()) ;
        final boolean printSignatureSectionOnDailyReport = ClientSettingRepository.printSignatureSectionOnDailyReport(app.getAppDb()) ;

        String name = "";
        if(user != null){
            if(DISPLAY_SHOP_NAME_ON_DAY_REPORT){
                name = "\n"+ user.getShopName() ;
            }else if (user  !=null && TextUtils.isEmpty(name) )
                name = user.getFullName() ;
        }

        final String companyLogoName = logoName;
        String title = context.getString(R.string.printer_detailed_day_report);

        HashMap<String, BigDecimal> activityMap = new HashMap<String, BigDecimal>();

        boolean isRTL = isRTL(context);
        // TSPL BLOCK alignment: 1 = left, 2 = center, 3 = right
        final int  NUMBER_ALIGN = isRTL?1 :3;
        final int  TEXT_ALIGN = isRTL?3 :1;

        final int  VALUE_X_POSITION = isRTL?0 : 10;

        final String FONT_SIZE = currentFontSize;

        command.append("GAP 0,0").append("\r\n"); // HEADER
        command.append("DIRECTION 0").append("\r\n"); // HEADER
        command.append("CLS").append("\r\n"); // HEADER
        command.append("y=").append(y).append("").append("\r\n");// INITIAL Y
        command.append("rightLimit=").append(rightLimit).append("").append("\r\n");// RIGHT LIMITATION
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("************************************************************************************************************").append("\"").append("\r\n");

        y = 40; // NEW LINE

        if(printLogo){
            command.append("PUTBMP ").append(150).append(",").append(y).append(",\"" + companyLogoName + "\"").append("\r\n");
            y +=110;
        }

        // Only the slip_header_voucher text heads this report; slip_company_name appears only in
        // the signature section.
        if(!TextUtils.isEmpty(COMPANY_NAME)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(COMPANY_NAME).append("\"").append("\r\n");
            y +=25 ;
        }

        if(!TextUtils.isEmpty(name)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(name).append("\"").append("\r\n");
            y += name.contains("\n") ?50:25 ;
        }

        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(title).append("\"").append("\r\n");
        y +=25 ;

        if(fromDate  !=null) {
            String fromDateStr = DateFormat.getDateInstance(DateFormat.SHORT).format(fromDate);
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(fromDateStr).append("\"").append("\r\n");
            y +=25;
        }

        // The second title row names the program of activityDesc, or the localized all-wallets
        // text when no activity is given; the list is printed as given, this method does not
        // filter it by activityDesc.
        title = activityDesc==null? context.getString(R.string.printer_all_wallets): activityDesc.getProgramName();
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(title).append("\"").append("\r\n");
        y +=25 ;

        // A second asterisk row closes the header, followed by 30 dots before the print date.
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("************************************************************************************************************").append("\"").append("\r\n");

        y += 30 ;


        Date now = new Date() ;

        String nowDate = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
        sM.append(nowDate);

        String strDate = context.getString(R.string.printer_date,nowDate);


        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(strDate).append("\"").append("\r\n");


        y +=25 ;

        String dateLine = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
        String str = context.getString(R.string.printer_time, dateLine);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");

        y += 50;

        // salesList is walked in the order given, and every sale adds its total to the hashed text
        // and its payments to activityMap before its rows are laid out.
        for (Sales currSales: salesList ){

            // Totals are appended one after the other with no separator: totals 10.5 and 4 add the
            // text 10.54.
            sM.append( currSales.getTotalAmount() );


            List< SalesPayment > sps = currSales .getSalesPayments();

            if(sps != null && sps.size() > 0 ){
                BigDecimal tmpAmount;
                for(SalesPayment sp : sps){
                    String acId = sp.getActivity_id() ;
                    if(acId != null  ){
                        tmpAmount = activityMap.get(acId);
                        if(tmpAmount == null ){
                            tmpAmount = BigDecimal.ZERO;
                        }
                        // Same rule as a single sale: each payment naming an activity adds its
                        // amount.
                        tmpAmount = tmpAmount.add( sp.getAmount()  );
                        activityMap.put( acId  , tmpAmount ) ;
                    }
                }

            }

            if(currSales.getSalesDate()  != null ){
                dateLine =  DateFormat.getTimeInstance(DateFormat.MEDIUM).format(  currSales.getSalesDate()  );

                String amount111 = "";

                if(isRTL){
                    amount111 = currSales.getUnitType().getDisplayName() + " " + currSales.getTotalAmount().toPlainString();
                }else{
                    amount111 =  currSales.getTotalAmount().toPlainString() + " " + currSales.getUnitType().getDisplayName()  ;
                }

                command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(dateLine).append("\"").append("\r\n");

                command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(amount111).append("\"").append("\r\n");
                y +=25 ;
            }

            for (SalesLine si : currSales.getSalesLines()) {
                InventoryPartUnitType invUint = InventoryPartRepository.readInventoryPartUnitType(app.getDb(), si.getSelectedInventoryPartUnitType_id(), true);
                InventoryPart ip = invUint.getInventoryPart();

                String commodityName = ip.findLocalizedShortName(context,false);
                if(TextUtils.isEmpty(commodityName)){
                    commodityName = ip.getShortNameLang2() ;
                    if(TextUtils.isEmpty(commodityName)) commodityName = ip.getShortName() ;
                }
                String amount = si.getQuantity().toPlainString() + " " + invUint.getUnitType().toString() + " X " + si.getUnitPrice().toPlainString();

                String  totalPriceStr = ""+si.getTotalPrice().toPlainString() ;

                if(commodityName.length()>30){
                    commodityName = commodityName.substring(0,Math.min(commodityName.length(),27)) +"..." ;
                }
                int extraLines = 0 ;
                if(commodityName.length()>30){
                    extraLines++;
                }
                command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(commodityName).append("\"").append("\r\n");
                y += 25 + (25*extraLines);

                extraLines = 0 ;
                if( (totalPriceStr.length() + amount.length())>30){
                    extraLines++;
                }
                command.append("BLOCK ").append(VALUE_X_POSITION).append(",").append(y).append(",").append(rightLimit-10).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(amount).append("\"").append("\r\n");
                // the total price shares the quantity line unless the texts are too long
                y += 25*extraLines;

                command.append("BLOCK ").append(VALUE_X_POSITION).append(",").append(y).append(",").append(rightLimit-10).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(totalPriceStr).append("\"").append("\r\n");

                y += 25;

            }

            // Each sale does its own beneficiary, card and activity lookups, so a long list means
            // several database reads per sale, and every buyer must have a stored beneficiary and
            // an active card.
            BeneficiaryCompact4 bc5 = bRepo.findBeneficiaryById( app.getDb() , currSales.getBuyer_id()   );
            String cardId = BeneficiaryCardRepository.findFirstActiveBeneficiaryCardIdByMemberId(app.getDb(), bc5.getId() );
            BeneficiaryCardCompact3 bc = BeneficiaryCardRepository.readBeneficiaryCard(app.getDb(),cardId );
            String chipNo = bc.getChipId() + "-"+bc.getChipIdExt() ;
            String aId = currSales.getSalesPayments() !=null && currSales.getSalesPayments().size() > 0 ? currSales.getSalesPayments().get(0).getActivity_id() : "";

            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb() , aId , true );

            String acId = "" + (ad!=null ? ad.getActivityNumericId() : "");
            String txt = context.getString(R.string.printer_parameterized_label_wallet,acId);

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(chipNo).append("\"").append("\r\n");


            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(txt).append("\"").append("\r\n");
            y+= 35 ;

            if(PRINT_MASK_BENEFICIARY_NAME && bc5 !=null && !TextUtils.isEmpty(bc5.getFullName())){
                txt = context.getString(R.string.printer_buyer,maskName(bc5.getFullName()));
                command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(txt).append("\"").append("\r\n");

                y+= 25 ;
            }
            // Each sale block ends 25 dots lower, after the optional buyer line, to separate it
            // from the next sale.
            y+= 25 ;
        }
        // SUB TOTAL
        str = context.getString(R.string.printer_sub_total);
        // The subtotal heading follows directly after the last sale; with an empty list it follows
        // the time row.
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        y+= 25;

        // Sums cover every payment of every listed sale, grouped by activity id and rounded as in
        // the single-sale report.
        for(String aId1 : new ArrayList<String> ( activityMap.keySet() ) ) {
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb() , aId1 , true );
            if(ad == null) continue;
            int digits = ad.getDistributedIputDecimalPlaces() !=null? ad.getDistributedIputDecimalPlaces() : 2 ;
            BigDecimal fee = activityMap.get( aId1 ).setScale( digits,RoundingMode.HALF_UP) ;

            String fee2 = fee.toPlainString() + " " + ad.getDistributedPartUnitType() .getUnitType().getDisplayName();

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(ad.getProgramName()).append("\"").append("\r\n");
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(fee2).append("\"").append("\r\n");

            y +=25 ;
        }

        if( printSignatureSectionOnDailyReport  ){
            // SIGNATURE
            str = context.getString(R.string.printer_signature);
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(name).append("\"").append("\r\n");
            y +=25+75 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(CLIENT_NAME).append("\"").append("\r\n");
            y +=25+75 ;
        }

        y +=25 ;
        str = context.getString(R.string.printer_security_code);
        String calSecCode = "*****";
        try {
            // Hash over the print date and all sale totals; ***** stays if hashing throws.
            calSecCode = SecurityHelper.calculateHash(sM.toString());
        } catch (Exception e) {
            // IGNORED
        }
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(calSecCode).append("\"").append("\r\n");
        y +=75 ;

        // The report ends with a centred dashed line instead of the slip-end text, 75 dots below
        // the security row.
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append("-------------------------------------------------------------------------------------------------------------").append("\"").append("\r\n");

        command.append("PRINT 1").append("\r\n");
        y += 25;
        String info = "SIZE " + 410 + " dot," + y + " dot\r\n";

        byte[] sizeInfo = info.getBytes(StandardCharsets.UTF_8);
        byte[] commdanBytes = command.toString().getBytes(StandardCharsets.UTF_8);

        byte[] allBytes = mergeByteArrays(sizeInfo, commdanBytes);

        return new TSPLCode(ItemType.PRINT_BODY_CODE, allBytes);
    }

    /**
     * Same as the detailed day report except that sales lines are not listed: each sale shows only
     * its time and total, the chip and wallet row and the optional masked buyer name.
     */
    public TSPLCode generateNormalDayReportSlipCommand(Context context, RedRoseApp app, Date fromDate, List< Sales > salesList, ActivityDesc activityDesc, boolean printLogo, HashMap<String, String> params) {

        User user =null ;

        if(salesList   !=null && salesList.size() > 0 ) {
            user = UserRepository.findUserById(app.getDb(), salesList.get(0).getShop_id());
        }

        BeneficiaryRepository bRepo = RepositoryFactory.getInstance().getBeneficiaryRepository();
        // collects the values the security code is hashed from
        StringBuilder sM = new StringBuilder();
        StringBuilder command = new StringBuilder();
        int x = 0, y = 25, rightLimit = 405;

        final String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");
        final String CLIENT_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_company_name", "");
        final boolean PRINT_MASK_BENEFICIARY_NAME = ClientSettingRepository.getClientSettingAsBoolean(app.getAppDb(), "slip_print_masked_beneficiary_name", false);
        final boolean DISPLAY_SHOP_NAME_ON_DAY_REPORT = ClientSettingRepository.getDisplayShopNameOnDayReport(app.getAppDb()) ;
        final boolean printSignatureSectionOnDailyReport = ClientSettingRepository.printSignatureSectionOnDailyReport(app.getAppDb()) ;

        String name = "";
        if(user != null){
            if(DISPLAY_SHOP_NAME_ON_DAY_REPORT){
                name = "\n"+ user.getShopName() ;
            }else if (user  !=null && TextUtils.isEmpty(name) )
                name = user.getFullName() ;
        }

        final String companyLogoName = logoName;
        String title = context.getString(R.string.printer_day_report);

        HashMap<String, BigDecimal> activityMap = new HashMap<String, BigDecimal>();

        boolean isRTL = isRTL(context);
        // TSPL BLOCK alignment: 1 = left, 2 = center, 3 = right
        final int  NUMBER_ALIGN = isRTL?1 :3;
        final int  TEXT_ALIGN = isRTL?3 :1;

        final String FONT_SIZE = currentFontSize;

        command.append("GAP 0,0").append("\r\n"); // HEADER
        command.append("DIRECTION 0").append("\r\n"); // HEADER
        command.append("CLS").append("\r\n"); // HEADER
        command.append("y=").append(y).append("").append("\r\n");// INITIAL Y
        command.append("rightLimit=").append(rightLimit).append("").append("\r\n");// RIGHT LIMITATION
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("************************************************************************************************************").append("\"").append("\r\n");

        y = 40; // NEW LINE

        if(printLogo){
            command.append("PUTBMP ").append(150).append(",").append(y).append(",\"" + companyLogoName + "\"").append("\r\n");
            y +=110;
        }

        if(!TextUtils.isEmpty(COMPANY_NAME)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(COMPANY_NAME).append("\"").append("\r\n");
            y +=25 ;
        }

        if(!TextUtils.isEmpty(name)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(name).append("\"").append("\r\n");
            y += name.contains("\n") ?50:25 ;
        }

        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(title).append("\"").append("\r\n");
        y +=25 ;

        if(fromDate  !=null) {
            String fromDateStr = DateFormat.getDateInstance(DateFormat.SHORT).format(fromDate);
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(fromDateStr).append("\"").append("\r\n");
            y +=25;
        }

        title = activityDesc==null? context.getString(R.string.printer_all_wallets): activityDesc.getProgramName();
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(title).append("\"").append("\r\n");
        y +=25 ;

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("************************************************************************************************************").append("\"").append("\r\n");

        y += 30 ;


        Date now = new Date() ;

        String nowDate = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
        sM.append(nowDate);

        String strDate = context.getString(R.string.printer_date,nowDate);


        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(strDate).append("\"").append("\r\n");


        y +=25 ;

        String dateLine = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
        String str = context.getString(R.string.printer_time, dateLine);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");

        y += 50;

        // Per sale: total into the hashed text, payments into activityMap, then the time and total
        // row and the chip and wallet rows.
        for (Sales currSales: salesList ){

            sM.append( currSales.getTotalAmount() );


            List< SalesPayment > sps = currSales .getSalesPayments();

            if(sps != null && sps.size() > 0 ){
                BigDecimal tmpAmount;
                for(SalesPayment sp : sps){
                    String acId = sp.getActivity_id() ;
                    if(acId != null  ){
                        tmpAmount = activityMap.get(acId);
                        if(tmpAmount == null ){
                            tmpAmount = BigDecimal.ZERO;
                        }
                        tmpAmount = tmpAmount.add( sp.getAmount()  );
                        activityMap.put( acId  , tmpAmount ) ;
                    }
                }

            }

            if(currSales.getSalesDate()  != null ){
                dateLine =  DateFormat.getTimeInstance(DateFormat.MEDIUM).format(  currSales.getSalesDate()  );

                String amount111 = "";

                if(isRTL){
                    amount111 = currSales.getUnitType().getDisplayName() + " " + currSales.getTotalAmount().toPlainString();
                }else{
                    amount111 =  currSales.getTotalAmount().toPlainString() + " " + currSales.getUnitType().getDisplayName()  ;
                }

                command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(dateLine).append("\"").append("\r\n");

                command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(amount111).append("\"").append("\r\n");
                y +=25 ;
            }
            BeneficiaryCompact4 bc5 = bRepo.findBeneficiaryById( app.getDb() , currSales.getBuyer_id()   );
            String cardId = BeneficiaryCardRepository.findFirstActiveBeneficiaryCardIdByMemberId(app.getDb(), bc5.getId() );
            BeneficiaryCardCompact3 bc = BeneficiaryCardRepository.readBeneficiaryCard(app.getDb(),cardId );
            String chipNo = bc.getChipId() + "-"+bc.getChipIdExt() ;
            String aId = currSales.getSalesPayments() !=null && currSales.getSalesPayments().size() > 0 ? currSales.getSalesPayments().get(0).getActivity_id() : "";

            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb() , aId , true );

            String acId = "" + (ad!=null ? ad.getActivityNumericId() : "");
            String txt = context.getString(R.string.printer_parameterized_label_wallet,acId);

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(chipNo).append("\"").append("\r\n");


            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(txt).append("\"").append("\r\n");
            y+= 35 ;

            // Here the buyer row needs a non-blank name, so a name of only spaces is skipped,
            // where the detailed reports test only for empty.
            if(PRINT_MASK_BENEFICIARY_NAME && bc5 !=null && StringUtils.isNotBlank( bc5.getFullName() )){
                txt = context.getString(R.string.printer_buyer,maskName(bc5.getFullName()));
                command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(txt).append("\"").append("\r\n");

                y+= 25 ;
            }
            y+= 25 ;
        }
        // SUB TOTAL
        str = context.getString(R.string.printer_sub_total);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        y+= 25;

        for(String aId1 : new ArrayList<String> ( activityMap.keySet() ) ) {
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb() , aId1 , true );
            if(ad == null) continue;
            int digits = ad.getDistributedIputDecimalPlaces() !=null? ad.getDistributedIputDecimalPlaces() : 2 ;
            BigDecimal fee = activityMap.get( aId1 ).setScale( digits,RoundingMode.HALF_UP) ;

            String fee2 = fee.toPlainString() + " " + ad.getDistributedPartUnitType() .getUnitType().getDisplayName();

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(ad.getProgramName()).append("\"").append("\r\n");
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(fee2).append("\"").append("\r\n");

            y +=25 ;
        }

        // Signature section as in the other day reports: shop or user name, then the client
        // company name, each followed by 100 dots of space.
        if( printSignatureSectionOnDailyReport  ){
            // SIGNATURE
            str = context.getString(R.string.printer_signature);
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(name).append("\"").append("\r\n");
            y +=25+75 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(CLIENT_NAME).append("\"").append("\r\n");
            y +=25+75 ;
        }

        y +=25 ;
        str = context.getString(R.string.printer_security_code);
        String calSecCode = "*****";
        try {
            calSecCode = SecurityHelper.calculateHash(sM.toString());
        } catch (Exception e) {
            // IGNORED
        }
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(calSecCode).append("\"").append("\r\n");
        y +=75 ;

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append("-------------------------------------------------------------------------------------------------------------").append("\"").append("\r\n");

        command.append("PRINT 1").append("\r\n");
        y += 25;
        String info = "SIZE " + 410 + " dot," + y + " dot\r\n";

        byte[] sizeInfo = info.getBytes(StandardCharsets.UTF_8);
        byte[] commandBytes = command.toString().getBytes(StandardCharsets.UTF_8);

        byte[] allBytes = mergeByteArrays(sizeInfo, commandBytes);

        return new TSPLCode(ItemType.PRINT_BODY_CODE, allBytes);
    }

    /**
     * Running totals for one commodity name and one line unit type in the summarized day report.
     */
    public static class CommoditySummaryItem{
        /**
         * The name the entries were grouped under, after the localized name fallback.
         */
        public String commodityName ;
        /**
         * Unit type of the sale the latest line came from; its display name is printed after the
         * totals.
         */
        public UnitType unitType ;
        /**
         * Text form of the line's unit type, also used as the inner map key.
         */
        public String iPutUnitTypeName ;
        /**
         * Sum of the line quantities.
         */
        public BigDecimal totalQuantitiy = BigDecimal.ZERO;
        /**
         * Sum of the line totals.
         */
        public BigDecimal totalPrice = BigDecimal.ZERO;
        /**
         * Unit price of the latest line added; lines with different prices overwrite each other
         * here.
         */
        public BigDecimal unitPrice = BigDecimal.ZERO;
    }

    /**
     * Aggregates salesList into one slip: per-activity subtotals, number of sales, number of
     * distinct buyers, then one entry per commodity and unit type with summed quantity and total,
     * followed by the optional signature section and a security code hashed from the print date
     * and every sale total. Unlike the other day reports it lists no individual sales.
     */
    public TSPLCode generateSummarizedDayReportSlipCommand(Context context, RedRoseApp app, Date fromDate, List< Sales > salesList, ActivityDesc activityDesc, boolean printLogo, HashMap<String, String> params) {

        User user =null ;

        if(salesList   !=null && salesList.size() > 0 ) {
            user = UserRepository.findUserById(app.getDb(), salesList.get(0).getShop_id());
        }

        BeneficiaryRepository bRepo = RepositoryFactory.getInstance().getBeneficiaryRepository();
        // collects the values the security code is hashed from
        StringBuilder sM = new StringBuilder();
        StringBuilder command = new StringBuilder();
        int x = 0, y = 25, rightLimit = 405;

        final String COMPANY_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_header_voucher", "");
        final String CLIENT_NAME = ClientSettingRepository.getClientSettingAsString(app.getAppDb(), "slip_company_name", "");
        final boolean PRINT_MASK_BENEFICIARY_NAME = ClientSettingRepository.getClientSettingAsBoolean(app.getAppDb(), "slip_print_masked_beneficiary_name", false);
        final boolean DISPLAY_SHOP_NAME_ON_DAY_REPORT = ClientSettingRepository.getDisplayShopNameOnDayReport(app.getAppDb()) ;
        final boolean printSignatureSectionOnDailyReport = ClientSettingRepository.printSignatureSectionOnDailyReport(app.getAppDb()) ;

        String name = "";
        if(user != null){
            if(DISPLAY_SHOP_NAME_ON_DAY_REPORT){
                name = "\n"+ user.getShopName() ;
            }else if (user  !=null && TextUtils.isEmpty(name) )
                name = user.getFullName() ;
        }

        final String companyLogoName = logoName;
        String title = context.getString(R.string.printer_summarized_day_report);

        HashMap<String, BigDecimal> activityMap = new HashMap<String, BigDecimal>();

        // Distinct buyer ids; a buyer with several sales is counted once.
        HashSet<String> uniqeBeneficiaries = new HashSet<>();
        // Maps a commodity name to a map from unit type text to running totals; lines from
        // different inventory parts that share a name and unit type fold into one entry.
        HashMap<String  , HashMap<String,CommoditySummaryItem>> summary = new HashMap<String  , HashMap<String,CommoditySummaryItem> >();

        boolean isRTL = isRTL(context);
        // TSPL BLOCK alignment: 1 = left, 2 = center, 3 = right
        final int  NUMBER_ALIGN = isRTL?1 :3;
        final int  TEXT_ALIGN = isRTL?3 :1;

        final String FONT_SIZE = currentFontSize;

        command.append("GAP 0,0").append("\r\n"); // HEADER
        command.append("DIRECTION 0").append("\r\n"); // HEADER
        command.append("CLS").append("\r\n"); // HEADER
        command.append("y=").append(y).append("").append("\r\n");// INITIAL Y
        command.append("rightLimit=").append(rightLimit).append("").append("\r\n");// RIGHT LIMITATION
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("************************************************************************************************************").append("\"").append("\r\n");

        y = 40; // NEW LINE

        if(printLogo){
            command.append("PUTBMP ").append(150).append(",").append(y).append(",\"" + companyLogoName + "\"").append("\r\n");
            y +=110;
        }

        if(!TextUtils.isEmpty(CLIENT_NAME)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(CLIENT_NAME).append("\"").append("\r\n");
            y +=25 ;
        }

        if(!TextUtils.isEmpty(COMPANY_NAME)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(COMPANY_NAME).append("\"").append("\r\n");
            y +=25 ;
        }

        if(!TextUtils.isEmpty(name)){
            x= 0;
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(name).append("\"").append("\r\n");
            y += name.contains("\n") ?50:25 ;
        }

        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(title).append("\"").append("\r\n");
        y +=25 ;

        if(fromDate  !=null) {
            String fromDateStr = DateFormat.getDateInstance(DateFormat.SHORT).format(fromDate);
            command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(fromDateStr).append("\"").append("\r\n");
            y +=25;
        }

        title = activityDesc==null? context.getString(R.string.printer_all_wallets): activityDesc.getProgramName();
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append(title).append("\"").append("\r\n");
        y +=25 ;

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append("************************************************************************************************************").append("\"").append("\r\n");

        y += 30 ;


        Date now = new Date() ;

        String nowDate = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
        sM.append(nowDate);

        String strDate = context.getString(R.string.printer_date,nowDate);


        x= 0;
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(strDate).append("\"").append("\r\n");


        y +=25 ;

        String dateLine = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
        String str = context.getString(R.string.printer_time, dateLine);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");

        y += 50;

        for (Sales currSales: salesList ){

            // Three sales to buyers A, A and B give 3 transactions and 2 beneficiaries.
            uniqeBeneficiaries.add( currSales.getBuyer_id() );

            sM.append( currSales.getTotalAmount() );


            List< SalesPayment > sps = currSales .getSalesPayments();

            if(sps != null && sps.size() > 0 ){
                BigDecimal tmpAmount;
                for(SalesPayment sp : sps){
                    String acId = sp.getActivity_id() ;
                    if(acId != null  ){
                        tmpAmount = activityMap.get(acId);
                        if(tmpAmount == null ){
                            tmpAmount = BigDecimal.ZERO;
                        }
                        tmpAmount = tmpAmount.add( sp.getAmount()  );
                        activityMap.put( acId  , tmpAmount ) ;
                    }
                }

            }

            // The sale loop prints nothing; it only fills activityMap, summary and the hashed
            // text, and all rows are laid out afterwards.
            for (SalesLine si : currSales.getSalesLines()) {
                InventoryPartUnitType invUint = InventoryPartRepository.readInventoryPartUnitType(app.getDb(), si.getSelectedInventoryPartUnitType_id(), true);
                InventoryPart ip = invUint.getInventoryPart();

                String commodityName = ip.findLocalizedShortName(context,false);
                if(TextUtils.isEmpty(commodityName)){
                    commodityName = ip.getShortNameLang2() ;
                    if(TextUtils.isEmpty(commodityName)) commodityName = ip.getShortName() ;
                }
                HashMap<String,CommoditySummaryItem> itemO1 = summary.get(commodityName);
                if(itemO1==null){
                    itemO1 = new HashMap<String,CommoditySummaryItem>();
                    summary.put(commodityName,itemO1);
                }
                String uTypeId = invUint.getUnitType().toString();
                CommoditySummaryItem item2 = itemO1.get(uTypeId);
                if(item2==null){
                    item2 = new CommoditySummaryItem();
                    itemO1.put( uTypeId ,item2 );
                }
                item2.unitPrice = si.getUnitPrice();
                item2.totalPrice = item2.totalPrice.add( si.getTotalPrice() );
                item2.totalQuantitiy = item2.totalQuantitiy.add( si.getQuantity());
                item2.iPutUnitTypeName = uTypeId ;
                item2.unitType = currSales .getUnitType() ;
                item2.commodityName = commodityName ;
            }
        }
        // SUB TOTAL

        str = context.getString(R.string.printer_sub_total);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        y+= 25;

        for(String aId1 : new ArrayList<String> ( activityMap.keySet() ) ) {
            ActivityDesc ad = ActivityDescRepository.readActivityDescByActivityId(app.getDb() , aId1 , true );
            if(ad == null) continue;
            int digits = ad.getDistributedIputDecimalPlaces() !=null? ad.getDistributedIputDecimalPlaces() : 2 ;
            BigDecimal fee = activityMap.get( aId1 ).setScale( digits,RoundingMode.HALF_UP) ;

            // Unlike the other reports this uses the unit type's toString and puts it before the
            // amount in right-to-left layouts.
            String fee2 = "";
            if(isRTL){
                fee2 = ad.getDistributedPartUnitType() .getUnitType().toString() + " " + fee.toPlainString();
            } else{
                fee2 = fee.toPlainString() + " " + ad.getDistributedPartUnitType() .getUnitType().toString()  ;
            }

            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(ad.getProgramName()).append("\"").append("\r\n");
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(fee2).append("\"").append("\r\n");

            y +=25 ;
        }

        y +=25 ;
        str = context.getString(R.string.printer_number_of_transactions);
        // The transaction count is the number of sales in the list, whether or not they have
        // payments or lines.
        int value = salesList.size();

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(value).append("\"").append("\r\n");

        y +=25 ;
        str = context.getString(R.string.printer_number_of_beneficiaries);
        value = uniqeBeneficiaries.size();

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(value).append("\"").append("\r\n");

        y+=50 ;
        str = context.getString(R.string.printer_commodities);
        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");

        // 40 dots below the commodities heading before the first entry.
        y+= 40;
        HashMap<String,CommoditySummaryItem> iputUnitMap ;
        List< String> list = new ArrayList<>();
        list.addAll(summary.keySet() );
        // commodity names in descending order
        Collections.sort(list,new Comparator<String>(){
            @Override
            public int compare(String o1, String o2) {
                // Natural order is reversed: for Rice, Oil and beans the natural order is Oil,
                // Rice, beans because capitals sort first, so the list prints beans, Rice, Oil.
                int i  = o1.compareTo( o2) ;
                if(i>0) return -1;
                else if(i<0) return 1;
                else return 0 ;
            }  } );

        for( String commodityKey : list  ){
            iputUnitMap = summary.get(commodityKey);

            // Within one commodity, unit entries follow HashMap order.
            for( CommoditySummaryItem iputSum : iputUnitMap.values() ){
                String commoditiName = iputSum.commodityName ;

                // Long names are cut to 27 characters plus an ellipsis, with no right-to-left
                // variant.
                if(commoditiName.length()>30){
                        commoditiName = iputSum.commodityName.substring(0,Math.min(iputSum.commodityName.length(),27)) +"..." ;

                }
                String iputSumString ="";
                if(isRTL){
                    // Entry text: quantity in plain notation, two spaces, the summed total in
                    // BigDecimal's default toString, two spaces and the sale unit's display name;
                    // right-to-left layouts reverse the three parts. A quantity of 5 and a total
                    // of 12.50 give 5, 12.50 and the unit name.
                    iputSumString = iputSum.unitType.getDisplayName() +"  "+  iputSum.totalPrice+"  "+iputSum.totalQuantitiy.toPlainString() ;
                }else{
                    iputSumString = iputSum.totalQuantitiy.toPlainString()+"  "+  iputSum.totalPrice+"  "+iputSum.unitType.getDisplayName() ;
                }

                command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(commoditiName).append("\"").append("\r\n");
                y +=25 ;
                // Each entry takes two rows: the name on the text side, then its totals on the
                // number side 25 dots lower.
                command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(
                        iputSumString ).append("\"").append("\r\n");
                y +=25 ;
            }
        }

        // 50 dots between the commodity list and the signature or security rows.
        y+=50 ;

        if(printSignatureSectionOnDailyReport){
            // SIGNATURE
            str = context.getString(R.string.printer_signature);
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(name).append("\"").append("\r\n");
            y +=25+75 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
            y +=25 ;
            command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(CLIENT_NAME).append("\"").append("\r\n");
            y +=25+75 ;
        }

        y +=25 ;
        // Hash over the print date and every sale total; the placeholder ***** remains if hashing
        // throws.
        str = context.getString(R.string.printer_security_code);
        String calSecCode = "*****";
        try {
            calSecCode = SecurityHelper.calculateHash(sM.toString());
        } catch (Exception e) {
            // IGNORED
        }
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(TEXT_ALIGN).append(",\"").append(str).append("\"").append("\r\n");
        command.append("BLOCK ").append(0).append(",").append(y).append(",").append(rightLimit).append(",").append(60).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(NUMBER_ALIGN).append(",\"").append(calSecCode).append("\"").append("\r\n");
        y +=75 ;

        command.append("BLOCK ").append(x).append(",").append(y).append(",").append(rightLimit).append(",").append(10).append(",\"" + fontName + "\",").append("0,").append(FONT_SIZE).append(",").append(FONT_SIZE).append(",").append(10).append(",").append(2).append(",\"").append("-------------------------------------------------------------------------------------------------------------").append("\"").append("\r\n");

        command.append("PRINT 1").append("\r\n");
        y += 25;
        // The height is the final y plus 25, so it grows with the number of activities and
        // commodity entries.
        String info = "SIZE " + 410 + " dot," + y + " dot\r\n";

        byte[] sizeInfo = info.getBytes(StandardCharsets.UTF_8);
        byte[] commandBytes = command.toString().getBytes(StandardCharsets.UTF_8);

        byte[] allBytes = mergeByteArrays(sizeInfo, commandBytes);

        return new TSPLCode(ItemType.PRINT_BODY_CODE, allBytes);
    }


    /**
     * Follows the layout direction of the given context's configuration, so it reflects the
     * current locale; every slip generator calls it once at its start.
     */
    public boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns a new array with arrayOne followed by arrayTwo; used to put DOWNLOAD headers and
     * SIZE lines in front of their data. Both arrays must be non-null.
     */
    public byte[] mergeByteArrays(byte[] arrayOne, byte[] arrayTwo) {
        byte[] output = new byte[arrayOne.length + arrayTwo.length];
        System.arraycopy(arrayOne, 0, output, 0, arrayOne.length);
        System.arraycopy(arrayTwo, 0, output, arrayOne.length, arrayTwo.length);
        return output;
    }

    /**
     * Tells whether the printer's reply to the file listing query names fileName. A null or empty
     * reply, or an empty name, gives false.
     */
    public boolean hasFile(String fileName, byte[] cmds) {
        if (cmds == null || cmds.length == 0 || TextUtils.isEmpty(fileName)) {
            return false;
        }
        // Works on a copy so the caller's reply bytes are left as they were; a trailing 0x1a in
        // the copy is replaced with a zero byte before decoding.
        byte[] clone = ArrayUtils.clone(cmds);
        if ((clone[ cmds.length - 1 ]) == (byte) 0x1a ) { // trailing SUB (26) terminator
            clone[ cmds.length - 1 ] = 0x0 ;
        }

        // Decoded with the platform default charset, UTF-8 on Android.
        String value = new String(clone);
        // A plain substring test: any listed file whose name contains fileName counts, so LOGO.BMP
        // is also found inside a longer name that ends with it.
        return value.contains(fileName);
    }

    /**
     * Checks for logoName, the name PUTBMP draws and the logo download writes.
     */
    public boolean hasCurrentLogo(byte[] cmds) {
        return hasFile(logoName, cmds);
    }

    /**
     * Checks for the current fontName, so after useDefaultFont(true) it looks for DEFAULT_FONT
     * rather than the downloaded FONT.TTF.
     */
    public boolean hasCurrentFont(byte[] cmds) {
        return hasFile(fontName, cmds);
    }


    /**
     * Tag carried by every TSPLCode; each value is produced by at least one generator here, with
     * CHECK_FILES shared by the file listing and the flash wipe.
     */
    public enum ItemType {
        CHECK_FILES, DOWNLOAD_LOGO, DOWNLOAD_FONT,
        PRINT_BODY_CODE , BT_NAME_CHANGE,
        REQUEST_MODEL_NAME
    }

    /**
     * Pairs the command bytes with their ItemType. As an inner class each instance is tied to the
     * TSCSalesPrintCreator that built it, so code outside needs an existing creator instance to
     * construct one.
     */
    public class TSPLCode {
        private ItemType mItemType;
        private byte[] data;

        /**
         * Stores the array as given, without copying, so later changes to that array change what
         * the code holds.
         */
        public TSPLCode(ItemType itemType, byte[] data) {
            super();
            this.mItemType = itemType;
            this.data = data;
        }

        public ItemType getmItemType() {
            return mItemType;
        }

        public void setmItemType(ItemType mItemType) {
            this.mItemType = mItemType;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

    }

    /**
     * Blank names, including null, are returned unchanged; otherwise the text goes to
     * Utils.maskMultiWord with * as the mask and a space as the word separator.
     */
    protected String maskName(String name){
        if(StringUtils.isBlank(name)){
            return name ;
        }
        return Utils.maskMultiWord(name,"*"," ") ;
    }
}
