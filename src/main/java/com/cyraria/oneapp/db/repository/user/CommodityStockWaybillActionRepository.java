/*
 * Stores stock waybill actions and their item lines in two local tables and reads back the actions
 * not yet uploaded. Saving writes the action row, replaces its items in
 * CommodityStockWaybillActionItem keyed by action_id, and marks user metadata dirty, all inside a
 * wrapper transaction. Reading maps each unuploaded row through fromCursor, which runs one extra
 * query per action to load its items. findUnsyncedStock uses the unuploaded actions and the
 * waybills they point to, totalling the pending stock change for one member and one iput id. The
 * upload-flag methods delegate to inherited helpers keyed by the table name.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.CommodityStockWaybill;
import com.cyraria.oneapp.entities.CommodityStockWaybillAction;
import com.cyraria.oneapp.entities.CommodityStockWaybillItem;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.TransactionTraceData;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommodityStockWaybillActionRepository extends DBGenericCommon {

    /**
     * Query column list read by position in fromCursor; its 18 entries must stay in the same order
     * as the read steps there, and only a count mismatch is detected.
     */
    private static final String[] columns = new String[]{
        "id",
        "version",
        "creationDate",
        "createdBy_id",
        "fromMember_id",
        "toMember_id",
        "supervisor_id",
        "waybill_id",
        "action",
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
     * The finally block always ends the transaction, so an exception from persist, the item save
     * or markDirty skips usetTransactionSuccessful.
     */
    public static void saveCommodityStockWaybillAction(SQLiteUserDatabaseWrapper db, CommodityStockWaybillAction c) {
        db.ubeginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put("id", c.getId());
            values.put("version", c.getVersion() != null ? c.getVersion().getTime() : null);
            // Dates are stored as epoch milliseconds; null stays null.
            values.put("creationDate", c.getCreationDate() != null ? c.getCreationDate().getTime() : null);
            values.put("createdBy_id", c.getCreatedBy_id());
            values.put("fromMember_id", c.getFromMember_id());
            values.put("toMember_id", c.getToMember_id());
            values.put("supervisor_id", c.getSupervisor_id());
            values.put("waybill_id", c.getWaybill_id());
            // The action enum is stored by name and restored with valueOf, so renaming a constant
            // breaks loading of older rows.
            values.put("action", c.getAction() != null ? c.getAction().name() : null);
            values.put("comment", c.getComment());
            // Trace and location columns are omitted when those objects are null.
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
            values.put("uploaded", c.isUploaded());

            persist(db, "CommodityStockWaybillAction", values, null);

            // save child entities
            if (c.getItems() != null) {
                // Reached only with a non-null list, so an action saved with null items keeps any
                // item rows already stored under its id, whereas an empty list deletes them.
                saveCommodityStockWaybillActionItems(db, c.getId(), c.getItems());
            }

            // change revision
            UserMetaRepository.markDirty(db);

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    /**
     * Replace-all: deletes every item row for actionId, then inserts the given items, so saving
     * the same action twice leaves one set of items rather than duplicates. It opens its own
     * transaction call inside the caller's.
     */
    private static void saveCommodityStockWaybillActionItems(SQLiteUserDatabaseWrapper db, String actionId, List<CommodityStockWaybillItem> items) {
        db.ubeginTransaction();
        try {
            // delete childs
            db.udelete("CommodityStockWaybillActionItem", "action_id = ?", new String[]{actionId});

            if (items != null) {
                for (CommodityStockWaybillItem s : items) {
                    ContentValues values = new ContentValues();

                    values.put("action_id", actionId);
                    values.put("iput_id", s.getIputId());
                    // Amount must be non-null; the plain string form keeps the decimal exact and
                    // without an exponent.
                    values.put("amount", s.getAmount().toPlainString());

                    persist(db, "CommodityStockWaybillActionItem", values, null);
                }
            }

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    public static ArrayList<CommodityStockWaybillAction> findDataToUpload(SQLiteUserDatabaseWrapper db, int limit) {
        ArrayList<CommodityStockWaybillAction> entries = new ArrayList<>();
        // Returns at most limit rows with uploaded null or 0, in no stated order; the cursor is
        // closed by try-with-resources.
        try (Cursor cursor = db.uquery("CommodityStockWaybillAction", columns, "(uploaded is null OR uploaded = 0)", new String[0], null, null, null, Integer.toString(limit))) {
            while (cursor.moveToNext()) {
                entries.add(fromCursor(db, cursor));
            }
        }
        return entries;
    }

    private static CommodityStockWaybillAction fromCursor(SQLiteUserDatabaseWrapper db, Cursor cursor) {
        CommodityStockWaybillAction c = new CommodityStockWaybillAction();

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
            c.setWaybill_id(cursor.getString(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setAction(CommodityStockWaybillAction.Action.valueOf(cursor.getString(index)));
        }
        index++;
        if (!cursor.isNull(index)) {
            c.setComment(cursor.getString(index));
        }

        // Always created, so actions saved without trace data read back with empty trace and
        // location objects.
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

        // One extra query per action, so findDataToUpload with limit 1000 can run up to 1001
        // queries.
        c.setItems(readCommodityStockWaybillItems(db, c.getId()));

        // With 18 columns the last index read is 17, equal to columns.length - 1.
        if (index != columns.length - 1) {
            throw new IllegalStateException("CommodityStockWaybillActionRepository -> Critical programming error detected! Column length do not match last index!");
        }

        return c;
    }

    /**
     * Reads iput_id and amount by position; an action with no item rows yields an empty list, not
     * null.
     */
    private static List<CommodityStockWaybillItem> readCommodityStockWaybillItems(SQLiteUserDatabaseWrapper db, String actionId) {
        List<CommodityStockWaybillItem> ret = new ArrayList<CommodityStockWaybillItem>();
        try (Cursor cursor = db.uquery("CommodityStockWaybillActionItem",
                new String[]{"iput_id", "amount"},
                "action_id = ?", new String[]{actionId},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                CommodityStockWaybillItem c = new CommodityStockWaybillItem();

                int index = 0;
                if (!cursor.isNull(index)) {
                    c.setIputId(cursor.getString(index));
                }
                index++;
                if (!cursor.isNull(index)) {
                    c.setAmount(new BigDecimal(cursor.getString(index)));
                }

                ret.add(c);
            }
        }
        return ret;
    }

    /**
     * Net pending change for memberId and iputId over at most 1000 unuploaded actions; rows past
     * that limit are not counted. Items come from the waybill loaded by readWaybill, not from the
     * action's own item list.
     */
    public static BigDecimal findUnsyncedStock(SQLiteUserDatabaseWrapper db, String iputId, String memberId) {
        ArrayList<CommodityStockWaybillAction> actions = findDataToUpload(db, 1000);
        BigDecimal ret = BigDecimal.ZERO;
        for (CommodityStockWaybillAction action : actions) {
            CommodityStockWaybill waybill = CommodityStockWaybillRepository.readWaybill(db, action.getWaybill_id());

            // Direction sign: +1 when the member receives, -1 when the member sends, and 0 when
            // neither, so other members' waybills add nothing; if both ids match, the recipient
            // branch wins.
            BigDecimal multiplier = BigDecimal.ZERO;

            if (StringUtils.equals(waybill.getTo_id(), memberId)) {
                multiplier = BigDecimal.ONE;
            } else if (StringUtils.equals(waybill.getFrom_id(), memberId)) {
                multiplier = BigDecimal.ONE.negate();
            }

            // A Reject reverses the sign. For example, a waybill from A to B carrying 5 of the
            // iput, when rejected, gives B 5 × -1 = -5 and gives A 5 × 1 = +5.
            if (action.getAction() == CommodityStockWaybillAction.Action.Reject) {
                multiplier = multiplier.negate();
            }

            // Every waybill item with a matching iput id is added, so repeated lines for the same
            // id accumulate.
            for (CommodityStockWaybillItem item : waybill.getItems()) {
                if (StringUtils.equals(item.getIputId(), iputId)) {
                    ret = ret.add(item.getAmount().multiply(multiplier));
                }
            }
        }
        return ret;
    }

    /**
     * Delegates to the inherited helper bound to this table.
     */
    public static void markAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
        markAsUploaded(db, ids, "CommodityStockWaybillAction");
    }

    /**
     * Delegates to the inherited helper bound to this table.
     */
    public static void clearUploadedFlags(SQLiteUserDatabaseWrapper db) {
        clearUploadedFlags(db, "CommodityStockWaybillAction");
    }
}
