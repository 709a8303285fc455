/*
 * Stores commodity stock waybills and their item lines in the user database, and reads them back.
 * Every waybill maps to one row whose column order is fixed by the shared columns array. Saving
 * binds fields in that order through a TurboPersister binder and replaces each waybill's item rows
 * inside the same outer transaction. Reading goes through fromCursor, which also loads the items
 * of each waybill. The membership queries count a member as sender or receiver either directly by
 * id or through a warehouse_systemuser row that lists them in charge of that warehouse.
 */
package com.cyraria.oneapp.db.repository.user;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.CommodityStockWaybill;
import com.cyraria.oneapp.entities.CommodityStockWaybillItem;
import com.cyraria.oneapp.entities.CommodityWaybillState;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

public class CommodityStockWaybillRepository extends DBGenericCommon {

    /**
     * Result of getWaybillDirection: Incoming when the member is on the to_id side, Outgoing when
     * on the from_id side, BothIncomingAndOutgoing when both match, None when neither does.
     */
    public enum WaybillDirection {
        Incoming,
        Outgoing,
        BothIncomingAndOutgoing,
        None;
    }

    /**
     * One column order is shared by the binder in saveCommodityStockWaybills, by the queries in
     * readWaybill and findWaybillsByMemberId, and by the index walk in fromCursor. The id column
     * is last, matching where the binder places the primary key. Adding or reordering a column
     * means changing all of these together; fromCursor throws if its read count no longer equals
     * this array's length.
     */
    private static final String [] columns = { "version", "deleted", "creationDate", "from_id", "to_id",
            "supervisor_id", "shortCode", "waybillNumber", "state", "completeShipmentImmediately", "receivedBy_id",
            "receivedAtDate", "comment", "id"};

    // =================================================================================================================
    public static VersionSeqPair getLastCommodityStockWaybillVersion(SQLiteUserDatabaseWrapper db) {
        return selectLastVersionSeq(db, "CommodityStockWaybill");
    }

    public static void saveCommodityStockWaybills(SQLiteUserDatabaseWrapper db, CommodityStockWaybill [] batch,
                                                  boolean update) {
        // One transaction covers the whole batch and its items. If any persist or item insert
        // throws, usetTransactionSuccessful is never reached, and the finally block ends the
        // transaction without marking it successful.
        db.ubeginTransaction();
        try {
            TurboPersister.StatementBinder<CommodityStockWaybill> binder = new TurboPersister.StatementBinder<CommodityStockWaybill>() {
                @Override
                public void bindPrimaryKey(SQLiteStatement statement, int i, CommodityStockWaybill r) {
                    statement.bindString(i, r.getId());
                }
                @Override
                public void bindParameters(SQLiteStatement statement, CommodityStockWaybill record, String[] keyParams,
                                           String primaryKey, TurboPersister.StatementExecutionMode mode) {
                    // Parameters are 1-based and follow the columns order. Nullable fields get
                    // bindNull instead of being skipped, so later indexes stay aligned. Version
                    // and state are dereferenced without a null check, so they must be set before
                    // saving or a NullPointerException is thrown.
                    int i = 1;
                    // Dates are stored as epoch milliseconds and booleans as 1 or 0, which is what
                    // fromCursor decodes.
                    statement.bindLong(i++, record.getVersion().getTime());
                    statement.bindLong(i++, record.isDeleted() ? 1 : 0);
                    if (record.getCreationDate() == null) statement.bindNull(i++);
                    else statement.bindLong(i++, record.getCreationDate().getTime());
                    statement.bindString(i++, record.getFrom_id());
                    statement.bindString(i++, record.getTo_id());
                    if (record.getSupervisor_id() == null) statement.bindNull(i++);
                    else statement.bindString(i++, record.getSupervisor_id());
                    if (record.getShortCode() == null) statement.bindNull(i++);
                    else statement.bindString(i++, record.getShortCode());
                    if (record.getWaybillNumber() == null) statement.bindNull(i++);
                    else statement.bindString(i++, record.getWaybillNumber());
                    // The state is stored by enum constant name and read back with valueOf, so
                    // renaming a constant makes existing rows fail to load.
                    statement.bindString(i++, record.getState().name());
                    statement.bindLong(i++, record.isCompleteShipmentImmediately() ? 1 : 0);
                    if (record.getReceivedBy_id() == null) statement.bindNull(i++);
                    else statement.bindString(i++, record.getReceivedBy_id());
                    if (record.getReceivedAtDate() == null) statement.bindNull(i++);
                    else statement.bindLong(i++, record.getReceivedAtDate().getTime());
                    if (record.getComment() == null) statement.bindNull(i++);
                    else statement.bindString(i++, record.getComment());
                    // The id is bound at index 14, the position of id in columns.
                    statement.bindString(i++, record.getId()); // <-- primary key is last index here!!
                }
            };
            try(TurboPersister<CommodityStockWaybill> rtManager = new TurboPersister<>(db, "CommodityStockWaybill"
                    , columns, "id", binder)) {
                for(int i = 0; i < batch.length; ++i) {
                    rtManager.persist(batch[i], update);

                    // When the item list is null or empty, saveItems is not called, so item rows
                    // from an earlier save stay in place rather than being cleared.
                    List<CommodityStockWaybillItem> items = batch[i].getItems();
                    if(items != null && items.size() > 0)
                        saveItems(db, batch[i].getId(), items);
                }
                // Success is marked only after every waybill and its items are written.
                db.usetTransactionSuccessful();
            }
        } finally {
            db.uendTransaction();
        }
    }

    // =================================================================================================================
    public static List<CommodityStockWaybillItem> readItems(SQLiteUserDatabaseWrapper db, String waybillId) {
        // Returns an empty list when the waybill has no item rows.
        try(Cursor cursor = db.uquery("CommodityStockWaybillItem",
                new String[] {"iput_id", "amount"},
                "waybill_id = ?",
                new String[] { waybillId },
                null, null, null, null
        )) {
            List<CommodityStockWaybillItem> items = new ArrayList<>();
            while(cursor.moveToNext()) {
                CommodityStockWaybillItem item = new CommodityStockWaybillItem();
                item.setIputId(cursor.getString(0));
                // The amount is stored as text by saveItems and parsed back into a BigDecimal,
                // which keeps its scale; for example "12.50" comes back with scale 2.
                item.setAmount(new BigDecimal(cursor.getString(1)));
                items.add(item);
            }
            return items;
        }
    }

    /**
     * Replaces all item rows of one waybill. The transaction nests inside the caller's transaction
     * in saveCommodityStockWaybills.
     */
    private static void saveItems(SQLiteUserDatabaseWrapper db, String waybillId, List<CommodityStockWaybillItem> items) {
        db.ubeginTransaction();
        try {
            // Existing items are deleted first, so re-saving a waybill replaces its lines instead
            // of appending duplicates.
            db.udelete("CommodityStockWaybillItem", "waybill_id = ?", new String[] { waybillId });

            if(items != null && items.size() > 0) {
                String sql = "INSERT INTO CommodityStockWaybillItem (waybill_id, iput_id, amount) values (?, ?, ?)";
                SQLiteStatement statement = null;
                try {
                    statement = db.ucompileStatement(sql);
                    for (CommodityStockWaybillItem item : items) {
                        // One compiled statement is reused for every item, so its bindings are
                        // cleared before each row.
                        statement.clearBindings();
                        statement.bindString(1, waybillId);
                        statement.bindString(2, item.getIputId());
                        // toPlainString avoids exponent notation; for example, an amount of 1E+3
                        // is stored as "1000".
                        statement.bindString(3, item.getAmount().toPlainString());
                        statement.executeInsert();
                    }
                } finally {
                    // The statement is closed even when an insert throws partway through the list.
                    if(statement != null) statement.close();
                }
            }

            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }

    // =================================================================================================================
    public static CommodityStockWaybill readWaybill(SQLiteUserDatabaseWrapper db, String id) {
        try(Cursor cursor = db.uquery("CommodityStockWaybill",
                columns,
                "id = ?",
                new String[] { id },
                 null, null, null
        )) {
            // Returns null when no row has this id; otherwise only the first row is mapped.
            if (!cursor.moveToNext()) return null;
            return fromCursor(db, cursor);
        }
    }

    // =================================================================================================================
    public static WaybillDirection getWaybillDirection(SQLiteUserDatabaseWrapper db, String waybillId, String memberId) {
        // The count is above zero when the member is the receiver, or is in charge of the
        // receiving warehouse, for this waybill id.
        boolean incoming = selectScalarLong(db,
                "select count(*) from CommodityStockWaybill wb where "+" " +
                        "( wb.to_id = ? or exists (select wsu.warehouse_id from warehouse_systemuser wsu where " +
                        "wsu.warehouse_id = wb.to_id and wsu.usersInCharge_id = ?) ) and wb.id = ?",
                new String[] {memberId, memberId, waybillId}
        ) > 0;

        boolean outgoing = selectScalarLong(db,
                "select count(*) from CommodityStockWaybill wb where "+" " +
                        "( wb.from_id = ? or exists (select wsu.warehouse_id from warehouse_systemuser wsu where " +
                        "wsu.warehouse_id = wb.from_id and wsu.usersInCharge_id = ?) ) and wb.id = ?",
                new String[] {memberId, memberId, waybillId}
        ) > 0;

        // For example, a member in charge of both the source and the target warehouse gets
        // BothIncomingAndOutgoing.
        if(incoming && outgoing) return WaybillDirection.BothIncomingAndOutgoing;

        if(incoming && ! outgoing) return WaybillDirection.Incoming;

        if( ! incoming && outgoing) return WaybillDirection.Outgoing;

        return WaybillDirection.None;
    }

    // =================================================================================================================
    public static List<CommodityStockWaybill> findWaybillsByMemberId(SQLiteUserDatabaseWrapper db, String memberId
            , CommodityWaybillState [] states) {

        // Parameters must follow the order of the ? placeholders: four copies of memberId for the
        // membership clause, then one entry per state.
        List<String> tempParams = new ArrayList<>();

        StringBuilder whereSB = new StringBuilder();

        whereSB.append(" ( from_id = ? " +
                "or exists (select wsu.warehouse_id from warehouse_systemuser wsu where " +
                "wsu.warehouse_id = from_id and wsu.usersInCharge_id = ?) " +
                "or " +
                " to_id = ? " +
                "or exists (select wsu.warehouse_id from warehouse_systemuser wsu where " +
                "wsu.warehouse_id = to_id and wsu.usersInCharge_id = ?) " +
                ") ");

        tempParams.add(memberId);
        tempParams.add(memberId);
        tempParams.add(memberId);
        tempParams.add(memberId);

        // A null or empty states array adds no state filter, so waybills in every state match.
        if(states != null && states.length > 0) {
            whereSB.append(" AND ");
            whereSB.append(" state in (");
            // One argument per state is appended below, so the placeholder list must hold
            // states.length entries.
            whereSB.append(buildArgumentHolderForInQuery(states.length));
            whereSB.append(") ");

            for(CommodityWaybillState state : states)
                tempParams.add(state.name());
        }

        // PART II: To exclude commodity stock waybills that still have pending actions
        whereSB.append(" and not exists (select cswa.waybill_id from CommodityStockWaybillAction cswa where " +
                "cswa.uploaded = 0 and cswa.waybill_id = CommodityStockWaybill.id)");

        // Rows come back unordered, since no orderBy is passed. Waybills that still have
        // CommodityStockWaybillAction rows with uploaded = 0 are excluded.
        try(Cursor cursor = db.uquery("CommodityStockWaybill",
                columns,
                whereSB.toString(),
                tempParams.toArray(new String[tempParams.size()]),
                null, null, null
        )) {

            List<CommodityStockWaybill> waybills = new ArrayList<>();
            while (cursor.moveToNext()) {
                waybills.add(fromCursor(db, cursor));
            }
            return waybills;
        }
    }

    // =================================================================================================================
    private static CommodityStockWaybill fromCursor(SQLiteUserDatabaseWrapper db, Cursor cursor)
    {
        // Reads columns by position in the columns order. A NULL column leaves the entity's
        // default value. Each call also runs readItems, so listing n waybills issues n extra item
        // queries.
        CommodityStockWaybill r = new CommodityStockWaybill();

        int i = 0;
        if( ! cursor.isNull(i)) r.setVersion(new Timestamp(cursor.getLong(i))); ++i;
        if( ! cursor.isNull(i)) r.setDeleted(cursor.getInt(i) > 0 ); ++i;
        if( ! cursor.isNull(i)) r.setCreationDate(new Date(cursor.getLong(i))); ++i;
        if( ! cursor.isNull(i)) r.setFrom_id(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setTo_id(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setSupervisor_id(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setShortCode(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setWaybillNumber(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setState(CommodityWaybillState.valueOf(cursor.getString(i))); ++i;
        if( ! cursor.isNull(i)) r.setCompleteShipmentImmediately(cursor.getInt(i) > 0 ); ++i;
        if( ! cursor.isNull(i)) r.setReceivedBy_id(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setReceivedAtDate(new Date(cursor.getLong(i))); ++i;
        if( ! cursor.isNull(i)) r.setComment(cursor.getString(i)); ++i;
        if( ! cursor.isNull(i)) r.setId(cursor.getString(i)); ++i;

        r.setItems(readItems(db, r.getId()));

        // After the 14 reads, i is 14, so i-1 equals columns.length-1. Changing the array without
        // changing the reads throws here, but only after the items have already been read.
        if((i-1) != columns.length -1)
            throw new IllegalStateException("CommodityStockWaybillRepository -> Critical programming error detected! Column length do not match last index!");

        return r;
    }

    // =================================================================================================================
    public static void truncateData(SQLiteUserDatabaseWrapper db) {
        // Deletes only rows of CommodityStockWaybill; CommodityStockWaybillItem rows are not
        // touched by this statement.
        db.uexecSQL("DELETE From CommodityStockWaybill");
    }

}
