/*
 * Stores stock transfer actions in the local CommodityStockTransferAction table and reads back the
 * ones not yet uploaded. Saving maps the entity fields and the optional trace data to columns
 * inside a wrapper transaction, then marks user metadata dirty. findDataToUpload selects rows
 * whose uploaded flag is null or 0 and maps each one through fromCursor, whose read order must
 * match the columns array. shipStockBySalesLines builds one negative-amount transfer per sales
 * line and saves each one through the same save path. The upload-flag methods delegate to
 * inherited helpers keyed by the table name.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.CommodityStockTransactionDesc;
import com.cyraria.oneapp.entities.CommodityStockTransferAction;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.SalesLine;
import com.cyraria.oneapp.entities.TransactionTraceData;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class CommodityStockTransferActionRepository extends DBGenericCommon {

    /**
     * Query column list; fromCursor reads by position in exactly this order, so adding, removing
     * or reordering a name here needs the matching step there, and the length check at the end of
     * fromCursor catches only count mismatches, not swapped columns.
     */
    private static final String[] columns = new String[]{
        "id",
        "version",
        "creationDate",
        "createdBy_id",
        "fromMember_id",
        "toMember_id",
        "supervisor_id",
        "iput_id",
        "amount",
        "transactionDesc",
        "comment",
        "latitude",
        "longitude",
        "altitude",
        "locationAccuracy",
        "transactionSource",
        "ipAddress",
        "sourceUid",
        "uploaded"
    };

    /**
     * The finally block always ends the transaction, so an exception thrown by persist or
     * markDirty skips usetTransactionSuccessful before uendTransaction runs.
     */
    public static void saveCommodityStockTransferAction(SQLiteUserDatabaseWrapper db, CommodityStockTransferAction c) {
        db.ubeginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put("id", c.getId());
            // Dates are stored as epoch milliseconds and rebuilt from that long in fromCursor; a
            // null date leaves the column null.
            values.put("version", c.getVersion() != null ? c.getVersion().getTime() : null);
            values.put("creationDate", c.getCreationDate() != null ? c.getCreationDate().getTime() : null);
            values.put("createdBy_id", c.getCreatedBy_id());
            values.put("fromMember_id", c.getFromMember_id());
            values.put("toMember_id", c.getToMember_id());
            values.put("supervisor_id", c.getSupervisor_id());
            values.put("iput_id", c.getIput_id());
            // Amount must be non-null here. toPlainString keeps exact decimal text without an
            // exponent, e.g. 1E+3 is stored as "1000", which new BigDecimal parses back exactly.
            values.put("amount", c.getAmount().toPlainString());
            // The enum is stored by constant name and read back with valueOf, so renaming a
            // constant makes older rows fail to load with IllegalArgumentException.
            values.put("transactionDesc", c.getTransactionDesc() != null ? c.getTransactionDesc().name() : null);
            values.put("comment", c.getComment());
            // Without trace data, or without a location, the related columns are simply left out
            // of values.
            if (c.getTraceData() != null) {
                if (c.getTraceData().getLocation() != null) {
                    values.put("latitude", c.getTraceData().getLocation().getLatitude());
                    values.put("longitude", c.getTraceData().getLocation().getLongitude());
                    values.put("altitude", c.getTraceData().getLocation().getAltitude());
                    values.put("locationAccuracy", c.getTraceData().getLocation().getLocationAccuracy());
                }
                values.put("transactionSource", c.getTraceData().getTransactionSource());
                values.put("ipAddress", c.getTraceData().getIpAddress());
                values.put("sourceUid", c.getTraceData().getSourceUid());
            }
            // Stored from a boolean and read back in fromCursor as getInt > 0.
            values.put("uploaded", c.isUploaded());

            persist(db, "CommodityStockTransferAction", values, null);

            // change revision
            UserMetaRepository.markDirty(db);

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    public static ArrayList<CommodityStockTransferAction> findDataToUpload(SQLiteUserDatabaseWrapper db, int limit) {
        ArrayList<CommodityStockTransferAction> entries = new ArrayList<>();
        // Returns at most limit rows whose uploaded flag is null or 0, e.g. limit 50 is passed as
        // "50"; no order is given, so which rows come first is left to SQLite. try-with-resources
        // closes the cursor even if fromCursor throws.
        try (Cursor cursor = db.uquery("CommodityStockTransferAction", columns, "(uploaded is null OR uploaded = 0)", new String[0], null, null, null, Integer.toString(limit))) {
            while (cursor.moveToNext()) {
                entries.add(fromCursor(db, cursor));
            }
        }
        return entries;
    }

    /**
     * Each step reads the column at the current index, leaves the field at its default when that
     * column is NULL, then increments index.
     */
    private static CommodityStockTransferAction fromCursor(SQLiteUserDatabaseWrapper db, Cursor cursor) {
        CommodityStockTransferAction c = new CommodityStockTransferAction();

        int index = 0;
        if (!cursor.isNull(index)) {
            c.setId(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setVersion(new Timestamp(cursor.getLong(index)));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setCreationDate(new Date(cursor.getLong(index)));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setCreatedBy_id(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setFromMember_id(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setToMember_id(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setSupervisor_id(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setIput_id(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setAmount(new BigDecimal(cursor.getString(index)));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setTransactionDesc(CommodityStockTransactionDesc.valueOf(cursor.getString(index)));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setComment(cursor.getString(index));
        }

        // Trace data and its location are always created, so a row saved without trace data reads
        // back as empty objects rather than null.
        TransactionTraceData transactionTraceData = new TransactionTraceData();
        transactionTraceData.setLocation(new Location());

        index++;
        if (!cursor.isNull(index)) {
            transactionTraceData.getLocation().setLatitude(cursor.getDouble(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            transactionTraceData.getLocation().setLongitude(cursor.getDouble(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            transactionTraceData.getLocation().setAltitude(cursor.getDouble(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            transactionTraceData.getLocation().setLocationAccuracy(cursor.getFloat(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            transactionTraceData.setTransactionSource(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            transactionTraceData.setIpAddress(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            transactionTraceData.setSourceUid(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setUploaded(cursor.getInt(index) > 0);
        }

        c.setTraceData(transactionTraceData);

        // With 19 columns the last index read is 18, which equals columns.length - 1; any other
        // value means the read steps and the columns array differ in count.
        if (index != columns.length - 1) {
            throw new IllegalStateException("CommodityStockTransferActionRepository -> Critical programming error detected! Column length do not match last index!");
        }

        return c;
    }

    /**
     * This method is used to ship stock when a seller makes a
     * sales. It will reduce the number of items in the stock
     * of the seller by recording a ComodityStockTransferAction
     * entity for every SalesLine entity the Sales entity has.
     *
     * @param db the database handler to be used in operation
     * @param sales the selected Sales entity
     */
    public static void shipStockBySalesLines(SQLiteUserDatabaseWrapper db, Sales sales) {
        // One action per sales line, each saved through its own saveCommodityStockTransferAction
        // call.
        for (SalesLine salesLine : sales.getSalesLines()) {
            CommodityStockTransferAction action = new CommodityStockTransferAction();

            // A fresh random id per line keeps the actions of one sale from colliding.
            action.setId(UUID.randomUUID().toString());
            action.setVersion(sales.getVersion());
            action.setCreationDate(sales.getSalesDate());
            // The creator is the logged-in member, while the from member is the sale's creator.
            action.setCreatedBy_id(db.getApp().getLoginInfo().getMemberId());
            action.setFromMember_id(sales.getCreatedBy_id());
            action.setToMember_id(sales.getBuyer_id());
            action.setSupervisor_id(null);
            action.setIput_id(salesLine.getSelectedInventoryPartUnitType_id());
            // The quantity is negated so the stock leaves the seller: a quantity of 3 is stored as
            // -3.
            action.setAmount(salesLine.getQuantity().negate());
            action.setTransactionDesc(CommodityStockTransactionDesc.Transfer);
            action.setComment("SalesLine stock transfer, salesLine id: " + salesLine.getId());
            // Every action of this sale shares the same trace data object.
            action.setTraceData(sales.getTraceData());
            action.setUploaded(false);

            CommodityStockTransferActionRepository.saveCommodityStockTransferAction(db, action);
        }
    }

    /**
     * Delegates to the inherited helper bound to this table.
     */
    public static void markAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
        markAsUploaded(db, ids, "CommodityStockTransferAction");
    }

    /**
     * Delegates to the inherited helper bound to this table.
     */
    public static void clearUploadedFlags(SQLiteUserDatabaseWrapper db) {
        clearUploadedFlags(db, "CommodityStockTransferAction");
    }

}
