/*
 * Stores and loads sales records, with their payments, sale lines and voucher serial numbers, in
 * the user SQLite database through the wrapper's u-prefixed calls. On the read path, queries on
 * the Sales table hand each row to fromCursor, which maps columns by position and can also load
 * the payment rows (findSalesPayments) and line rows (findSalesLines), each of which loads its own
 * serial rows. On the write path, saveSales opens a transaction, deletes the existing payment and
 * line rows for the sales id, reinserts them using their list index as the stored order, then
 * writes the Sales row and marks user metadata dirty. Other methods build SQL for per-unit totals
 * and for list cursors, and readCurrentVoucherSalesRow and readCurrentSalesRow read those cursors
 * by the same column positions.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.SalesPayment;
import com.cyraria.oneapp.entities.SalesPaymentOnline;
import com.cyraria.oneapp.entities.SalesPaymentSmartCard;
import com.cyraria.oneapp.entities.SalesPaymentVoucher;
import com.cyraria.oneapp.entities.SalesStatus;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.pseudo.SalesHeader;
import com.cyraria.oneapp.entities.pseudo.VoucherSalesHeader;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and the class holds no instance state. Column positions in each query
 * must match the indexes used by the method that reads the cursor.
 */
public class SalesRepository {
    /**
     * The order of this array fixes the cursor index of each column that fromCursor reads, for
     * example 0 for id and 23 for whichBiometric. findLastVoucherSales builds its select list from
     * the same array, so adding, removing or reordering an entry requires updating fromCursor and
     * the length check there.
     */
    private static final String[] columns = new String[] {
        "id",
        "version",
        "deleted",
        "salesDate",
        "totalAmount",
        "unitType",
        "salesStatus",
        "buyer_id",
        "shop_id",
        "uploaded",
        "latitude",
        "longitude",
        "altitude",
        "locationAccuracy",
        "transactionSource",
        "ipAddress",
        "sourceUid",
        "createdBy_id",
        "coCreatedBy_id",
        "secondCoCreatedBy_id",
        "thirdCoCreatedBy_id",
        "supervisedBy_id",
        "whichPin",
        "whichBiometric"
    };

    /**
     * Maps the cursor's current row to a Sales by column position. A NULL column leaves that
     * property at the entity's default. The cursor must be positioned on a row and must use the
     * column order of the columns array.
     */
    private static Sales fromCursor(SQLiteUserDatabaseWrapper db, Cursor c,
            boolean skipDependentEntities/* if true, loads only the Sales object (but not any sales payment or sales lines) */) {
        Sales sales = new Sales();

        if (!c.isNull(0)) {
            sales.setId(c.getString(0));
        }

        if (!c.isNull(1)) {
            // Timestamps and dates are stored as epoch milliseconds in long columns, the form
            // saveSales writes with getTime().
            sales.setVersion(new Timestamp(c.getLong(1)));
        }

        if (!c.isNull(2)) {
            // Flags are stored as integers, and any value above zero reads as true, so 1 gives
            // true and 0 gives false.
            sales.setDeleted(c.getInt(2) > 0 ? true : false);
        }

        if (!c.isNull(3)) {
            sales.setSalesDate(new Date(c.getLong(3)));
        }

        if (!c.isNull(4)) {
            // Amounts are stored as text produced by toPlainString in saveSales and are parsed
            // back to an exact BigDecimal. For example, "12.50" becomes 12.50 with scale 2, with
            // no floating-point rounding.
            sales.setTotalAmount(new BigDecimal(c.getString(4)));
        }

        if (!c.isNull(5)) {
            // The column holds a unit type id, and each row costs one extra lookup through
            // UnitTypeRepository to resolve it.
            sales.setUnitType(UnitTypeRepository.readUnitType(db, c.getString(5)));
        }

        if (!c.isNull(6)) {
            // valueOf throws IllegalArgumentException for a name that is not in SalesStatus. The
            // stored text comes from name() in saveSales.
            sales.setSalesStatus(SalesStatus.valueOf(c.getString(6)));
        }

        if (!c.isNull(7)) {
            sales.setBuyer_id(c.getString(7));
        }

        if (!c.isNull(8)) {
            sales.setShop_id(c.getString(8));
        }

        if (!c.isNull(9)) {
            sales.setUploaded(c.getInt(9) > 0 ? true : false);
        }

        TransactionTraceData td = new TransactionTraceData();

        // The Location is created even when every coordinate column is NULL, so a Sales loaded
        // here always has trace data with a non-null location.
        td.setLocation(new Location());

        if (!c.isNull(10)) {
            td.getLocation().setLatitude(c.getDouble(10));
        }

        if (!c.isNull(11)) {
            td.getLocation().setLongitude(c.getDouble(11));
        }

        if (!c.isNull(12)) {
            td.getLocation().setAltitude(c.getDouble(12));
        }

        if (!c.isNull(13)) {
            td.getLocation().setLocationAccuracy(c.getFloat(13));
        }

        if (!c.isNull(14)) {
            td.setTransactionSource(c.getString(14));
        }

        if (!c.isNull(15)) {
            td.setIpAddress(c.getString(15));
        }

        if (!c.isNull(16)) {
            td.setSourceUid(c.getString(16));
        }

        if (!c.isNull(17)) {
            sales.setCreatedBy_id(c.getString(17));
        }

        if (!c.isNull(18)) {
            sales.setCoCreatedBy_id(c.getString(18));
        }

        if (!c.isNull(19)) {
            sales.setSecondCoCreatedBy_id(c.getString(19));
        }

        if (!c.isNull(20)) {
            sales.setThirdCoCreatedBy_id(c.getString(20));
        }

        if (!c.isNull(21)) {
            sales.setSupervisedBy_id(c.getString(21));
        }

        if (!c.isNull(22)) {
            sales.setWhichPin(c.getString(22));
        }

        if (!c.isNull(23)) {
            sales.setWhichBiometric(c.getString(23));
        }

        // This guard compares the last index read above, 23, with the last index of columns. With
        // 24 entries, 24 - 1 = 23 and the check passes. If a column is added to the array but not
        // read here, every call throws.
        if ((23) != (columns.length - 1)) {
            throw new IllegalStateException("SalesRepository -> Critical programming error detected! Column length do not match last index!");
        }

        sales.setTraceData(td);

        // When dependents are loaded, each Sales row triggers two further queries, and each
        // payment and line triggers its own serial query.
        if (!skipDependentEntities) {
            sales.setSalesPayments(findSalesPayments(db, sales.getId()));

            sales.setSalesLines(findSalesLines(db, sales.getId()));
        }

        return sales;
    }

    /**
     * Builds the WHERE clause only from the filters that are given. Blank shopId or buyerId is
     * ignored, the date range is applied only when both bounds are non-null, and a null uploaded
     * applies no upload filter. For example, shopId "S1" with uploaded false produces " shop_id =
     * ?  AND  (uploaded is null OR uploaded = 0) " with args ["S1"]. Results are sorted by
     * salesDate in ascending order.
     */
    public static ArrayList<Sales> findSales(SQLiteUserDatabaseWrapper db, int limit,
        String shopId, String buyerId, Boolean uploaded, Long dateFrom, Long dateTo, boolean skipDependents) {
        ArrayList<Sales> results = new ArrayList<>();

        Cursor c = null;

        try {
            StringBuilder selector = new StringBuilder();
            List<String> selectorArgs = new ArrayList<>();

            if (StringUtils.isNotBlank(shopId)) {
                // Each clause adds " AND " only when an earlier clause has already been written.
                // This keeps the selector free of a leading AND whichever filters are present.
                if (selector.length() > 0) {
                    selector.append(" AND ");
                }
                selector.append(" shop_id = ? ");
                selectorArgs.add(shopId);
            }

            if (StringUtils.isNotBlank(buyerId)) {
                if (selector.length() > 0) {
                    selector.append(" AND ");
                }
                selector.append(" buyer_id = ? ");
                selectorArgs.add(buyerId);
            }

            if (dateFrom != null && dateTo != null) {
                if (selector.length() > 0) {
                    selector.append(" AND ");
                }
                // BETWEEN includes both bounds. The bounds are bound as decimal strings of epoch
                // milliseconds, matching the long values stored in salesDate.
                selector.append(" salesDate BETWEEN ? AND ? ");
                selectorArgs.add(Long.toString(dateFrom));
                selectorArgs.add(Long.toString(dateTo));
            }

            if (uploaded != null) {
                if (selector.length() > 0) {
                    selector.append(" AND ");
                }

                // True matches any non-zero value. False also matches NULL, so rows that were
                // never flagged count as not uploaded.
                if (uploaded == true) {
                    selector.append(" uploaded <> 0 ");
                } else {
                    selector.append(" (uploaded is null OR uploaded = 0) ");
                }
            }

            String _limit = null;

            // A limit of zero or less leaves _limit null, so no row cap is passed to the query.
            if (limit > 0) {
                _limit = "" + limit;
            }

            c = db.uquery("Sales", columns,
                selector.toString(),
                selectorArgs.toArray(new String[selectorArgs.size()]),
                null, null, "salesDate" , _limit);

            // skipDependents is passed through unchanged. With false, every returned row also
            // loads its payments and lines.
            while (c.moveToNext()) {
                results.add(SalesRepository.fromCursor(db, c, skipDependents));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return results;
    }

    /**
     * Returns only the first row whose id matches, or null if there is none. Payments and lines
     * are not loaded because fromCursor receives true.
     */
    public static Sales findSalesById(SQLiteUserDatabaseWrapper db, String salesId) {
        Cursor c = null;

        try {
            c = db.uquery("Sales", columns,
                "id = ?", new String[] {salesId},
                null, null, null);

            if (c.moveToNext()) {
                return SalesRepository.fromCursor(db, c, true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Reads a row from a cursor owned by the caller, which must use the column order of the
     * columns array, and loads payments and lines as well. The cursor is not closed here. A
     * position outside the cursor's range makes moveToPosition return false, and the method
     * returns null.
     */
    public static Sales getSalesFromCursorPosition(SQLiteUserDatabaseWrapper db, Cursor c, int pos) {
        if (c.moveToPosition(pos)) {
            return SalesRepository.fromCursor(db, c, false);
        }

        return null;
    }

    /**
     * Searches for the last created voucher sales
     */
    public static Sales findLastVoucherSales(SQLiteUserDatabaseWrapper db) {
        Cursor c = null;

        try {
            // Builds a select list such as "s.id,s.version,...,s.whichBiometric " from the columns
            // array. The alias prefix is needed because the query has a subquery, and reusing the
            // array keeps positions aligned with fromCursor.
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < columns.length; i++) {
                sb.append("s.").append(columns[i]);

                if (i < (columns.length - 1)) {
                    sb.append(",");
                } else {
                    sb.append(" ");
                }
            }

            // Picks the sales with the latest salesDate that has at least one payment stored with
            // type 'SalesPaymentVoucher', which is the simple class name saveSalesPayment writes.
            // Payments and lines are not loaded.
            c = db.urawQuery("select " + sb.toString() + " from Sales s where exists(select * from SalesPayment sp where sp.sales_id = s.id and sp.salesPaymentType = 'SalesPaymentVoucher') " +
                    "order by s.salesDate desc limit 1", new String[0]);

            if (c.moveToNext()) {
                return SalesRepository.fromCursor(db, c, true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Follows the path from serial number to SalesPayment_VoucherSerial, then to its SalesPayment,
     * then to the owning sales, and returns that sales id through
     * DBGenericCommon.selectScalarString.
     */
    public static String findSalesIdBySalesPaymentVoucherSerial(SQLiteUserDatabaseWrapper db, long serialNo) {
        return DBGenericCommon.selectScalarString(db, "select s.id from sales s inner join SalesPayment sp on sp.sales_id = s.id " +
                "inner join SalesPayment_VoucherSerial spvs on spvs.salesPayment_id = sp.id where spvs.serialNo = ?", new String[] {Long.toString(serialNo)});
    }

    /**
     * Same lookup as the payment variant, but follows serial numbers stored against sale lines in
     * SalesLine_VoucherSerial.
     */
    public static String findSalesIdBySalesLineVoucherSerial(SQLiteUserDatabaseWrapper db, long serialNo) {
        return DBGenericCommon.selectScalarString(db, "select s.id from sales s inner join SalesLine sl on sl.sales_id = s.id " +
                "inner join SalesLine_VoucherSerial slvs on slvs.salesLine_id = sl.id where slvs.serialNo = ?", new String[] {Long.toString(serialNo)});
    }

    /**
     * Returns one "sum unit" string per unit type, joined with ", ". For example, rows "10.00" and
     * "5.50" of a unit type displayed as "KG" give "15.5 KG". A null dates pair applies no date
     * filter, and a null type counts sales with any payment type. A type filter keeps sales that
     * have at least one payment whose stored type equals the class's simple name.
     */
    public static String findTotalValueOfSalesByDateAndType(SQLiteUserDatabaseWrapper db, Pair<Date, Date> dates,
            Class<? extends SalesPayment> type) {
        List<String> args = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        if (dates != null) {
            sb.append(" s.salesDate between ? and ? ");
            args.add(Long.toString(dates.first.getTime()));
            args.add(Long.toString(dates.second.getTime()));
        }

        if (type != null) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }

            sb.append(" exists(select * from SalesPayment sp where sp.sales_id = s.id and sp.salesPaymentType = ?) ");
            args.add(type.getSimpleName());
        }

        StringBuilder sql = new StringBuilder();

        // SQLite's sum converts the stored text amounts to numbers before adding them. The result
        // is then concatenated with the unit's display name.
        sql.append("select sum(s.totalAmount) || ' ' || ut.displayName from sales s ");
        sql.append("inner join UnitType ut on s.unitType = ut.id ");

        // WHERE is written only when some filter exists. Without filters, the join is followed
        // directly by the group by clause.
        if (sb.length() > 0) {
            sql.append(" where ");
        }

        // Each filter clause ends in a space, so "group by" never runs into the preceding text.
        // With dates, for example, the query reads "... where  s.salesDate between ? and ? group
        // by ut.id, ut.displayName order by ut.displayName".
        sql.append(sb).append("group by ut.id, ut.displayName ").append("order by ut.displayName");

        return StringUtils.join(DBGenericCommon.selectScalarStringList(
                db, sql.toString(), args.toArray(new String[args.size()])),
                ", ");
    }

    /**
     * Returns summed sale-line quantities per unit type, in the same "sum unit" form joined with
     * ", ". Here the unit comes from each line's InventoryPartUnitType and not from the sales row.
     * The null handling for dates and type is the same as for the value total.
     */
    public static String findTotalItemCountOfSalesByDateAndType(SQLiteUserDatabaseWrapper db, Pair<Date, Date> dates,
            Class<? extends SalesPayment> type) {
        List<String> args = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        if (dates != null) {
            sb.append(" s.salesDate between ? and ? ");
            args.add(Long.toString(dates.first.getTime()));
            args.add(Long.toString(dates.second.getTime()));
        }

        if (type != null) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }

            // The subquery matches only when the sales has both a payment of the given type and at
            // least one line. The outer join already requires the line.
            sb.append(" exists(select * from SalesPayment sp inner join SalesLine sl on sl.sales_id = s.id where sp.sales_id = s.id and sp.salesPaymentType = ?) ");
            args.add(type.getSimpleName());
        }

        StringBuilder sql = new StringBuilder();

        sql.append("select sum(sl.quantity) || ' ' || ut.displayName from sales s ");
        sql.append("inner join SalesLine sl on sl.sales_id = s.id ");
        sql.append("inner join InventoryPartUnitType iput on sl.selectedInventoryPartUnitType_id = iput.id ");
        sql.append("inner join UnitType ut on iput.unitType_id = ut.id ");

        if (sb.length() > 0) {
            sql.append(" where ");
        }

        sql.append(sb).append("group by ut.id, ut.displayName ").append("order by ut.displayName");

        return StringUtils.join(DBGenericCommon.selectScalarStringList(
                db, sql.toString(), args.toArray(new String[args.size()])),
                ", ");
    }

    /**
     * Returns a cursor on all loadable Voucher Sales. If dates is not null, the dates specify the date range
     * to use with AND clause for SalesDate
     *
     * The cursor columns are: rownum _id, beneficiaryFullName, voucherSerials, salesDate, salesAmount, isSynced
     */
    public static Cursor createCursorOnVoucherSales(SQLiteUserDatabaseWrapper db, Pair<Date, Date> dates) {
        // The date clause begins with AND because the base query already has a WHERE holding the
        // voucher-payment condition. The caller owns the returned cursor and must close it.
        List<String> args = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        if (dates != null) {
            sb.append(" AND s.salesDate between ? and ? ");
            args.add(Long.toString(dates.first.getTime()));
            args.add(Long.toString(dates.second.getTime()));
        }

        // The rowid is aliased _id, which Android's CursorAdapter requires. group_concat returns
        // NULL when a sales has no serial rows. The left join gives a NULL fullName when no
        // Beneficiary matches buyer_id, while the inner join on UnitType drops sales without a
        // matching unit type. Rows are sorted newest first.
        return db.urawQuery("select s.rowid _id, b.fullName, " +
                "\t\t(select group_concat(spvs.serialNo, ',') from salesPayment sp inner join SalesPayment_VoucherSerial spvs on spvs.salesPayment_id = sp.id where sp.sales_id = s.id) as voucherSerials, " +
                "\t\ts.salesDate, " +
                "\t\t(s.totalAmount || ' ' || ut.displayName) as salesAmount, " +
                "\t\ts.uploaded " +
                "from Sales s " +
                "left outer join Beneficiary b on b.id = s.buyer_id " +
                "inner join UnitType ut on ut.id = s.unitType " +
                "where exists(select * from SalesPayment sp where sp.sales_id = s.id and sp.salesPaymentType = 'SalesPaymentVoucher') " + sb + "order by s.salesDate desc", args.toArray(new String[args.size()]));
    }

    /**
     * Lists all sales, not only voucher sales, newest first. Unlike the voucher variant, the date
     * clause has no leading AND, so WHERE is added only when dates are given. The returned columns
     * are _id, fullName, salesDate, salesAmount and activityName, in the order readCurrentSalesRow
     * reads them.
     */
    public static Cursor createCursorOnSales(SQLiteUserDatabaseWrapper db, Pair<Date, Date> dates) {
        List<String> args = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        if (dates != null) {
            sb.append("s.salesDate between ? and ? ");
            args.add(Long.toString(dates.first.getTime()));
            args.add(Long.toString(dates.second.getTime()));
        }

        return db.urawQuery("select s.rowid _id, b.fullName, " +
                "\t\ts.salesDate, " +
                "\t\t(s.totalAmount || ' ' || ut.displayName) as salesAmount, " +
                "     (select group_concat(ad.programName, ',') from salesPayment sp inner join ActivityDesc ad on ad.id = sp.activity_id where sp.sales_id = s.id group by ad.program_id, ad.programName) as activityName " +
                "from Sales s " +
                "left outer join Beneficiary b on b.id = s.buyer_id " +
                "inner join UnitType ut on ut.id = s.unitType " +
                (sb.length() > 0 ? "where " + sb : "") + "order by s.salesDate desc", args.toArray(new String[args.size()]));
    }

    /**
     * Reads the current row from the cursor and returns the DTO object for Voucher Sales
     * @param c the cursor
     * @return the DTO object for voucher sales
     */
    public static VoucherSalesHeader readCurrentVoucherSalesRow(Cursor c) {
        // Indexes 0 to 5 follow the select list of createCursorOnVoucherSales. The caller
        // positions the cursor before each call.
        VoucherSalesHeader vsh = new VoucherSalesHeader();

        if (!c.isNull(0)) {
            vsh.setRownum(c.getLong(0));
        }

        if (!c.isNull(1)) {
            vsh.setFullName(c.getString(1));
        }

        if (!c.isNull(2)) {
            // Converts the comma-joined serials to one serial per line. For example, "123,456"
            // becomes "123\n456". A part that is not a number throws NumberFormatException.
            vsh.setVoucherSerials(StringUtils.join(parseCommaSeparatedSerialNumbers(c.getString(2)), "\n"));
        }

        if (!c.isNull(3)) {
            vsh.setSalesDate(new Date(c.getLong(3)));
        }

        if (!c.isNull(4)) {
            vsh.setSalesAmount(c.getString(4));
        }

        if (!c.isNull(5)) {
            // The synced flag comes from the uploaded column, and any value above zero counts as
            // synced.
            vsh.setSynced(c.getInt(5) > 0 ? true : false);
        }

        return vsh;
    }

    public static SalesHeader readCurrentSalesRow(Cursor c) {
        // Indexes 0 to 4 follow the select list of createCursorOnSales, which has no
        // voucherSerials column. Because of that, salesDate here is at index 2 rather than 3.
        SalesHeader sh = new SalesHeader();

        if (!c.isNull(0)) {
            sh.setRownum(c.getLong(0));
        }

        if (!c.isNull(1)) {
            sh.setFullName(c.getString(1));
        }

        if (!c.isNull(2)) {
            sh.setSalesDate(new Date(c.getLong(2)));
        }

        if (!c.isNull(3)) {
            sh.setSalesAmount(c.getString(3));
        }

        if (!c.isNull(4)) {
            sh.setActivityName(c.getString(4));
        }

        return sh;
    }

    /**
     * Replaces a sales and all of its children in one transaction. The payment and line rows for
     * the id are deleted and rewritten from the object's lists, and the Sales row is written last.
     * If any step throws, the finally block ends the transaction without usetTransactionSuccessful
     * having been called.
     */
    public static void saveSales(SQLiteUserDatabaseWrapper db, Sales s) {
        db.ubeginTransaction();

        try {
            ContentValues values = DBGenericCommon.createContentValuesFromBaseObject(s);

            // Dates are stored as epoch milliseconds, the form that fromCursor and the date-range
            // filters expect.
            values.put("salesDate", s.getSalesDate() != null ? s.getSalesDate().getTime() : null);
            // toPlainString avoids exponent notation. For example, 1E+3 is stored as "1000", which
            // the BigDecimal constructor in fromCursor reads back exactly.
            values.put("totalAmount", s.getTotalAmount() != null ? s.getTotalAmount().toPlainString() : null);
            values.put("unitType", s.getUnitType() != null ? s.getUnitType().getId() : null);
            values.put("salesStatus", s.getSalesStatus() != null ? s.getSalesStatus().name() : null);

            values.put("buyer_id", s.getBuyer_id());

            // The check runs before any delete, so a missing shop id throws while the existing
            // payment and line rows are still unchanged.
            if (s.getShop_id() == null) {
                throw new IllegalArgumentException("Cannot complete the checkout! You should logout and relogin!");
            }

            values.put("shop_id", s.getShop_id());
            values.put("uploaded", s.getUploaded());

            // Without trace data, none of the location or source columns are put into the values.
            if (s.getTraceData() != null) {
                if (s.getTraceData().getLocation() != null) {
                    values.put("latitude", s.getTraceData().getLocation().getLatitude());
                    values.put("longitude", s.getTraceData().getLocation().getLongitude());
                    values.put("altitude", s.getTraceData().getLocation().getAltitude());
                    values.put("locationAccuracy", s.getTraceData().getLocation().getLocationAccuracy());
                }

                values.put("transactionSource", s.getTraceData().getTransactionSource());

                values.put("ipAddress", s.getTraceData().getIpAddress());

                values.put("sourceUid", s.getTraceData().getSourceUid());
            }

            values.put("createdBy_id", s.getCreatedBy_id());
            values.put("coCreatedBy_id", s.getCoCreatedBy_id());
            values.put("secondCoCreatedBy_id", s.getSecondCoCreatedBy_id());
            values.put("thirdCoCreatedBy_id", s.getThirdCoCreatedBy_id());
            values.put("supervisedBy_id", s.getSupervisedBy_id());

            values.put("whichPin", s.getWhichPin());
            values.put("whichBiometric", s.getWhichBiometric());

            // 1. Purge/remove any previous sales payments under this sales object, since the
            //    new ones will be inserted
            db.udelete("SalesPayment", "sales_id = ?", new String[] {s.getId()});

            // 2. Write down all sales payments
            if (s.getSalesPayments() != null) {
                for (int i = 0; i < s.getSalesPayments().size(); i++) {
                    // The list index is stored as the payment's order, and findSalesPayments sorts
                    // on it, so payments load back in list order.
                    saveSalesPayment(db, s.getSalesPayments().get(i), s.getId(), i);
                }
            }

            // 3. Purge/remove any previous selected items from this sales object, since the new
            //    ones will be written
            db.udelete("SalesLine", "sales_id = ?", new String[] {s.getId()});

            // 4. Also write down all Sales Lines
            if (s.getSalesLines() != null) {
                for (int i = 0; i < s.getSalesLines().size(); i++) {
                    // The list index is stored as salesLines_ORDER, and findSalesLines sorts on
                    // it.
                    saveSalesLine(db, s.getSalesLines().get(i), s.getId(), i);
                }
            }

            // The Sales row is written after its children but inside the same transaction, so the
            // parent and children are committed together.
            DBGenericCommon.persist(db, "Sales", values, null);

            // Runs inside the transaction, so the dirty mark is committed only together with the
            // sales.
            UserMetaRepository.markDirty(db);

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    /**
     * Marks the sales with the given ids as uploaded
     * @param db the db connection
     * @param salesIds the ids of the sales object that should be marked uploaded
     */
    public static void markSalesAsUploaded(SQLiteUserDatabaseWrapper db, String[] salesIds) {
        // Flags the given ids through the shared helper for the Sales table.
        DBGenericCommon.markAsUploaded(db, salesIds, "Sales");
    }

    public static void clearSalesUploadedFlags(SQLiteUserDatabaseWrapper db) {
        // Resets the upload flags of the Sales table through the shared helper, so fromCursor and
        // findSales then see those rows as not uploaded.
        DBGenericCommon.clearUploadedFlags(db, "Sales");
    }

    /**
     * This local array shadows the class-level columns, and the indexes below refer to it. Each
     * row is turned into the subclass named by salesPaymentType. Voucher payments load their
     * serial rows with an extra query, smart-card payments read indexes 7 to 12, and online
     * payments read 10, 11 and 13 to 16. Rows are sorted by their stored order.
     */
    public static List<SalesPayment> findSalesPayments(SQLiteUserDatabaseWrapper db, String salesId) {
        String[] columns = new String[] {
            "id",
            "version",
            "deleted",
            "salesPaymentType",
            "amount",
            "inventoryPart_id",
            "activity_id",

            "remainingBalance",
            "rawSlotDataBP",
            "rawSlotDataAP",
            "chipId",
            "beneficiaryCard_id",
            "transactionOnChip_id",

            "identifierBio_id",
            "beneficiaryIdentifierShortCode",
            "authBio_id",
            "authCardPinUsed"/* 0: Purchase using fingerprint, 1: Purchase with PIN */
        };

        ArrayList<SalesPayment> results = new ArrayList<>();

        Cursor c = null;

        try {
            c = db.uquery("SalesPayment", columns,
                "sales_id = ?", new String[] {salesId},
                null, null, "salesPayments_ORDER");

            while (c.moveToNext()) {
                String sptString = c.getString(3);

                // The subclass is chosen before any field is set. A NULL or unrecognised type text
                // makes createInstance throw, which stops the whole load.
                SalesPayment sp = SalesRepository.createInstance(sptString);

                if (!c.isNull(0)) {
                    sp.setId(c.getString(0));
                }

                if (!c.isNull(1)) {
                    sp.setVersion(new Timestamp(c.getLong(1)));
                }

                if (!c.isNull(2)) {
                    sp.setDeleted(c.getInt(2) > 0 ? true : false);
                }

                if (!c.isNull(3)) {
                    sp.setSalesPaymentType(c.getString(3));
                }

                if (!c.isNull(4)) {
                    sp.setAmount(new BigDecimal(c.getString(4)));
                }

                if (!c.isNull(5)) {
                    sp.setInventoryPart_id(c.getString(5));
                }

                if (!c.isNull(6)) {
                    sp.setActivity_id(c.getString(6));
                }

                if (sp instanceof SalesPaymentVoucher) {
                    // Serial rows are looked up by the payment id read at index 0.
                    List<SalesPaymentVoucher.PseudoBarcodeEntry> pseudoBarcodeEntries =
                            findSalesPaymentVoucherBarcodeEntries(db, sp.getId());

                    ((SalesPaymentVoucher)sp).setBarcodeEntries(pseudoBarcodeEntries);
                } else if (sp instanceof SalesPaymentSmartCard) {
                    if (!c.isNull(7)) {
                        ((SalesPaymentSmartCard)sp).setRemainingBalance(new BigDecimal(c.getString(7)));
                    }

                    if (!c.isNull(8)) {
                        ((SalesPaymentSmartCard)sp).setRawSlotDataBP(c.getInt(8));
                    }

                    if (!c.isNull(9)) {
                        ((SalesPaymentSmartCard)sp).setRawSlotDataAP(c.getInt(9));
                    }

                    if (!c.isNull(10)) {
                        ((SalesPaymentSmartCard)sp).setChipId(c.getString(10));
                    }

                    if (!c.isNull(11)) {
                        ((SalesPaymentSmartCard)sp).setBeneficiaryCard_id(c.getString(11));
                    }

                    if (!c.isNull(12)) {
                        ((SalesPaymentSmartCard)sp).setTransactionOnChip_id(c.getInt(12));
                    }
                } else if (sp instanceof SalesPaymentOnline) {
                    if (!c.isNull(10)) {
                        ((SalesPaymentOnline)sp).setChipId(c.getString(10));
                    }

                    if (!c.isNull(11)) {
                        ((SalesPaymentOnline)sp).setBeneficiaryCard_id(c.getString(11));
                    }

                    if (!c.isNull(13)) {
                        ((SalesPaymentOnline)sp).setIdentifierBio_id(c.getLong(13));
                    }

                    if (!c.isNull(14)) {
                        ((SalesPaymentOnline)sp).setBeneficiaryIdentifierShortCode(c.getString(14));
                    }

                    if (!c.isNull(15)) {
                        ((SalesPaymentOnline)sp).setAuthBio_id(c.getLong(15));
                    }

                    // Any value above zero reads as true.
                    if (!c.isNull(16)) {
                        ((SalesPaymentOnline)sp).setAuthCardPinUsed(c.getInt(16) > 0 ? true : false);
                    }
                } else {
                    throw new IllegalArgumentException("Unknown Sales Payment Type " + c.getString(3) + "!");
                }

                results.add(sp);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return results;
    }

    /**
     * Returns every serial row of one payment. No ORDER BY is given, so the order of the entries
     * is whatever SQLite returns.
     */
    private static List<SalesPaymentVoucher.PseudoBarcodeEntry> findSalesPaymentVoucherBarcodeEntries(SQLiteUserDatabaseWrapper db, String salesPaymentId) {
        List<SalesPaymentVoucher.PseudoBarcodeEntry> results = new ArrayList<>();

        Cursor c = null;

        try {
            c = db.uquery("SalesPayment_VoucherSerial", new String[] {"serialNo", "manualEntry"},
                "salesPayment_id = ?", new String[] {salesPaymentId},
                null, null, null);

            while (c.moveToNext()) {
                SalesPaymentVoucher.PseudoBarcodeEntry splvs = new SalesPaymentVoucher.PseudoBarcodeEntry();

                if (!c.isNull(0)) {
                    splvs.setSerialNo(c.getLong(0));
                }

                if (!c.isNull(1)) {
                    splvs.setManualEntry(c.getInt(1) > 0 ? true : false);
                }

                results.add(splvs);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return results;
    }

    /**
     * Writes one SalesPayment_VoucherSerial row per entry, keyed by the payment id. A null list
     * writes nothing.
     */
    private static void insertSalesPaymentVoucherSerialNos(SQLiteUserDatabaseWrapper db,
            List<SalesPaymentVoucher.PseudoBarcodeEntry> barcodes, String salesPaymentId) {
        if (barcodes == null) {
            return;
        }

        for (int i = 0; i < barcodes.size(); i++) {
            ContentValues values = new ContentValues();

            values.put("serialNo", barcodes.get(i).getSerialNo());
            values.put("salesPayment_id", salesPaymentId);
            values.put("manualEntry", barcodes.get(i).isManualEntry());

            DBGenericCommon.persist(db, "SalesPayment_VoucherSerial", values, null);
        }
    }

    /**
     * Splits comma-joined serials and trims each part. For example, "12, 34" gives entries with
     * serials 12 and 34, and manualEntry is not set. A null input gives an empty list, and a part
     * that is not a number throws NumberFormatException.
     */
    private static List<SalesPaymentVoucher.PseudoBarcodeEntry> parseCommaSeparatedSerialNumbers(String csv) {
        if (csv == null) {
            return new ArrayList<>();
        }

        String[] theseSerials = csv.split(",");

        List<SalesPaymentVoucher.PseudoBarcodeEntry> barcodes = new ArrayList<>(theseSerials.length);

        for (int i = 0; i < theseSerials.length; i++) {
            SalesPaymentVoucher.PseudoBarcodeEntry pbe = new SalesPaymentVoucher.PseudoBarcodeEntry();

            pbe.setSerialNo(Long.parseLong(theseSerials[i].trim()));

            barcodes.add(pbe);
        }

        return barcodes;
    }

    /**
     * Maps the stored type text back to a class by comparing it with simple class names, the same
     * text saveSalesPayment writes. Renaming one of these classes would make its existing rows
     * unreadable.
     */
    private static SalesPayment createInstance(String sptString) {
        if (SalesPaymentSmartCard.class.getSimpleName().equals(sptString)) {
            return new SalesPaymentSmartCard();
        } else if (SalesPaymentVoucher.class.getSimpleName().equals(sptString)) {
            return new SalesPaymentVoucher();
        } else if (SalesPaymentOnline.class.getSimpleName().equals(sptString)) {
            return new SalesPaymentOnline();
        } else {
            throw new IllegalArgumentException("Unknown salesPaymentType " + sptString);
        }
    }

    /**
     * Writes one payment row with its order index. A null payment or null salesId is skipped
     * without error. Voucher payments put no extra columns in the row, and their serials go to the
     * child table before the payment row is written. A subclass not handled below throws, and the
     * transaction is then not marked successful.
     */
    private static void saveSalesPayment(SQLiteUserDatabaseWrapper db, SalesPayment sp, String salesId, int order) {
        if (sp == null || salesId == null) {
            return;
        }

        db.ubeginTransaction();

        try {
            ContentValues values = DBGenericCommon.createContentValuesFromBaseObject(sp);

            values.put("sales_id", salesId);
            values.put("salesPayments_ORDER", order);
            values.put("salesPaymentType", sp.getClass().getSimpleName());
            values.put("amount", sp.getAmount() != null ? sp.getAmount().toPlainString() : null);
            values.put("inventoryPart_id", sp.getInventoryPart_id());
            values.put("activity_id", sp.getActivity_id());

            if (sp instanceof SalesPaymentVoucher) {
                SalesPaymentVoucher sPV = (SalesPaymentVoucher)sp;

                if (sPV.getBarcodeEntries() != null) {
                    // Serial rows are keyed by the payment's own id, which must match the id that
                    // ends up in the SalesPayment row.
                    insertSalesPaymentVoucherSerialNos(db, sPV.getBarcodeEntries(), sp.getId());
                }
            } else if (sp instanceof SalesPaymentSmartCard) {
                SalesPaymentSmartCard spSC = (SalesPaymentSmartCard)sp;

                values.put("remainingBalance", spSC.getRemainingBalance() != null ? spSC.getRemainingBalance().toPlainString() : null);
                values.put("rawSlotDataBP", spSC.getRawSlotDataBP());
                values.put("rawSlotDataAP", spSC.getRawSlotDataAP());
                values.put("chipId", spSC.getChipId());
                values.put("beneficiaryCard_id", spSC.getBeneficiaryCard_id());
                values.put("transactionOnChip_id", spSC.getTransactionOnChip_id());
            } else if (sp instanceof SalesPaymentOnline){
                SalesPaymentOnline spS = (SalesPaymentOnline)sp;

                values.put("identifierBio_id", spS.getIdentifierBio_id());
                values.put("beneficiaryCard_id", spS.getBeneficiaryCard_id());
                values.put("chipId", spS.getChipId());
                values.put("beneficiaryIdentifierShortCode", spS.getBeneficiaryIdentifierShortCode());
                values.put("authBio_id", spS.getAuthBio_id());
                values.put("authCardPinUsed", spS.getAuthCardPinUsed());
            } else {
                throw new IllegalArgumentException("Unknown Sales Payment Type " + sp.getClass().getSimpleName() + "!");
            }

            DBGenericCommon.persist(db, "SalesPayment", values, null);

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    /**
     * Loads the lines of one sales, sorted by their stored order. Quantities and prices come back
     * as exact BigDecimals parsed from text. Each line also loads its serial entries with a
     * separate query.
     */
    public static List<SalesLine> findSalesLines(SQLiteUserDatabaseWrapper db, String salesId) {
        String[] columns = new String[] {
            "id",
            "version",
            "deleted",

            "quantity",
            "unitPrice",
            "totalPrice",

            "activity_id",
            "selectedInventoryPartUnitType_id"
        };

        ArrayList<SalesLine> results = new ArrayList<>();

        Cursor c = null;

        try {
            c = db.uquery("SalesLine", columns,
                "sales_id = ?", new String[] {salesId},
                null, null, "salesLines_ORDER");

            while (c.moveToNext()) {
                SalesLine sl = new SalesLine();

                if (!c.isNull(0)) {
                    sl.setId(c.getString(0));
                }

                if (!c.isNull(1)) {
                    sl.setVersion(new Timestamp(c.getLong(1)));
                }

                if (!c.isNull(2)) {
                    sl.setDeleted(c.getInt(2) > 0 ? true : false);
                }

                if (!c.isNull(3)) {
                    sl.setQuantity(new BigDecimal(c.getString(3)));
                }

                if (!c.isNull(4)) {
                    sl.setUnitPrice(new BigDecimal(c.getString(4)));
                }

                if (!c.isNull(5)) {
                    sl.setTotalPrice(new BigDecimal(c.getString(5)));
                }

                if (!c.isNull(6)) {
                    sl.setActivity_id(c.getString(6));
                }

                if (!c.isNull(7)) {
                    sl.setSelectedInventoryPartUnitType_id(c.getString(7));
                }

                // findSalesLineBarcodeEntries always returns a list, so every loaded line has
                // non-null barcode entries, which may be empty.
                sl.setBarcodeEntries(findSalesLineBarcodeEntries(db, sl.getId()));

                results.add(sl);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return results;
    }

    /**
     * Mirrors findSalesPaymentVoucherBarcodeEntries but reads the SalesLine_VoucherSerial table by
     * line id. It reuses the payment's PseudoBarcodeEntry type for the entries.
     */
    private static List<SalesPaymentVoucher.PseudoBarcodeEntry> findSalesLineBarcodeEntries(SQLiteUserDatabaseWrapper db, String salesLineId) {
        List<SalesPaymentVoucher.PseudoBarcodeEntry> results = new ArrayList<>();

        Cursor c = null;

        try {
            c = db.uquery("SalesLine_VoucherSerial", new String[] {"serialNo", "manualEntry"},
                "salesLine_id = ?", new String[] {salesLineId},
                null, null, null);

            while (c.moveToNext()) {
                SalesPaymentVoucher.PseudoBarcodeEntry sllvs = new SalesPaymentVoucher.PseudoBarcodeEntry();

                if (!c.isNull(0)) {
                    sllvs.setSerialNo(c.getLong(0));
                }

                if (!c.isNull(1)) {
                    sllvs.setManualEntry(c.getInt(1) > 0 ? true : false);
                }

                results.add(sllvs);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return results;
    }

    /**
     * Writes one line row with its order index and amounts as plain-string decimals. A null line
     * or null salesId is skipped. Serial rows are written before the line row, inside the line's
     * own transaction call.
     */
    private static void saveSalesLine(SQLiteUserDatabaseWrapper db, SalesLine sl, String salesId, int order) {
        if (sl == null || salesId == null) {
            return;
        }

        db.ubeginTransaction();

        try {
            ContentValues values = DBGenericCommon.createContentValuesFromBaseObject(sl);

            values.put("sales_id", salesId);
            values.put("salesLines_ORDER", order);

            values.put("quantity", sl.getQuantity() != null ? sl.getQuantity().toPlainString() : null);
            values.put("unitPrice", sl.getUnitPrice() != null ? sl.getUnitPrice().toPlainString() : null);
            values.put("totalPrice", sl.getTotalPrice() != null ? sl.getTotalPrice().toPlainString() : null);

            values.put("activity_id", sl.getActivity_id());
            values.put("selectedInventoryPartUnitType_id", sl.getSelectedInventoryPartUnitType_id());

            if (sl.getBarcodeEntries() != null) {
                insertSalesLineVoucherSerialNos(db, sl.getBarcodeEntries(), sl.getId());
            }

            DBGenericCommon.persist(db, "SalesLine", values, null);

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    /**
     * Writes one SalesLine_VoucherSerial row per entry, keyed by the line id. A null list writes
     * nothing.
     */
    private static void insertSalesLineVoucherSerialNos(SQLiteUserDatabaseWrapper db,
            List<SalesPaymentVoucher.PseudoBarcodeEntry> barcodes, String salesLineId) {
        if (barcodes == null) {
            return;
        }

        for (int i = 0; i < barcodes.size(); i++) {
            ContentValues values = new ContentValues();

            values.put("serialNo", barcodes.get(i).getSerialNo());
            values.put("salesLine_id", salesLineId);
            values.put("manualEntry", barcodes.get(i).isManualEntry());

            DBGenericCommon.persist(db, "SalesLine_VoucherSerial", values, null);
        }
    }
}
