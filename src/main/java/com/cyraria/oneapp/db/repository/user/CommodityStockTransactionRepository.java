/*
 * Writes and reads commodity stock transactions and derives stock balances from them.
 * saveCommodityStockTransactions binds each entity by the positions in columns, and fromCursor
 * reads rows back by the same indices, guarding the column count. findStockDetailsByIputAndMember
 * runs a query taken from a string resource and can merge runs of distributions and reversals.
 * findCurrentStockFromDetails sums those details and rounds the total to the decimal places of the
 * commodity's unit type, which it looks up through InventoryPartRepository.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;

import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.CommodityStockTransactionDesc;
import com.cyraria.oneapp.entities.pseudo.CommodityStockDetail;
import com.cyraria.oneapp.entities.pseudo.CommodityStockSummary;
import com.cyraria.oneapp.entities.pseudo.CommodityStockTransactionCompact;
import com.cyraria.oneapp.entities.pseudo.CommodityStockTransactionDescExt;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;
import com.cyraria.oneapp.entities.pseudo.VoucherStockTransactionType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

public class CommodityStockTransactionRepository extends DBGenericCommon {

    /**
     * The binder (parameter n binds columns[n-1]) and fromCursor (index n-1) both depend on this
     * order. The id must stay last, and fromCursor's length check must be updated along with the
     * array.
     */
    private static final String[] columns = new String[]{
            "iput_id",
            "amount",
            "createdBy_id",
            "dated",
            "associatedMember_id",
            "associatedSupervisor_id",
            "direction",
            "transactionType",
            "transactionDesc",
            "transactionPairUUID",
            "associatedWaybill_id",
            "description",
            "id"//last
    };

    /**
     * Uses the highest stored id as the version marker, with 0 as the first component. For
     * example, ids 5, 9 and 12 give (0, 12), and an empty table gives a default-constructed pair.
     */
    public static VersionNumericIdPair getLastCommodityStockTransactionVersion(SQLiteUserDatabaseWrapper db){
        Long maxId = selectScalarLong(
                db,
                "SELECT id From CommodityStockTransaction ORDER BY id desc LIMIT 1",
                null
        );
        if(maxId == null){
            return new VersionNumericIdPair();
        }else{
            return new VersionNumericIdPair(0L, maxId);
        }
    }

    /**
     * Every transaction is persisted with the same insertOnly flag, all inside one transaction
     * that is marked successful only after the loop completes.
     */
    public static void saveCommodityStockTransactions(SQLiteUserDatabaseWrapper db, CommodityStockTransactionCompact[] cStockTxs, boolean insertOnly){
        db.ubeginTransaction();
        try{
            class MyBinder implements TurboPersister.StatementBinder<CommodityStockTransactionCompact>{
                @Override
                public void bindPrimaryKey(SQLiteStatement statement, int paramPosition, CommodityStockTransactionCompact entity) {
                    statement.bindLong(paramPosition, entity.getId());
                }
                @Override
                public void bindParameters(SQLiteStatement statement, CommodityStockTransactionCompact entity, String[] columns, String primaryKey, TurboPersister.StatementExecutionMode executionMode) {
                    // iput_id, amount, dated, associatedMember_id, transactionType and
                    // transactionDesc are bound without null checks. A null amount, dated,
                    // transactionType or transactionDesc throws NullPointerException here, and the
                    // transaction is then left unmarked.
                    statement.bindString(1, entity.getIput_id());
                    // The amount is stored as a plain decimal string; fromCursor parses it back
                    // with new BigDecimal.
                    statement.bindString(2, entity.getAmount().toPlainString());
                    if(entity.getCreatedBy_id() == null){
                        statement.bindNull(3);
                    }else{
                        statement.bindString(3, entity.getCreatedBy_id());
                    }
                    // The date is stored as epoch milliseconds and restored with new Date(long).
                    statement.bindLong(4, entity.getDated().getTime());
                    statement.bindString(5, entity.getAssociatedMember_id());
                    if(entity.getAssociatedSupervisor_id() == null){
                        statement.bindNull(6);
                    }else{
                        statement.bindString(6, entity.getAssociatedSupervisor_id());
                    }
                    statement.bindLong(7, entity.getDirection());
                    // Both enums are stored by constant name and read back with valueOf. Renaming
                    // a constant makes existing rows fail to load with IllegalArgumentException.
                    statement.bindString(8, entity.getTransactionType().name());
                    statement.bindString(9, entity.getTransactionDesc().name());
                    if(entity.getTransactionPairUUID() == null){
                        statement.bindNull(10);
                    }else{
                        statement.bindString(10, entity.getTransactionPairUUID());
                    }
                    if(entity.getAssociatedWaybill_id() == null){
                        statement.bindNull(11);
                    }else{
                        statement.bindString(11, entity.getAssociatedWaybill_id());
                    }
                    if(entity.getDescription() == null){
                        statement.bindNull(12);
                    }else{
                        statement.bindString(12, entity.getDescription());
                    }
                    statement.bindLong(13, entity.getId());
                }
            }
            try(TurboPersister persister = new TurboPersister<>(db, "CommodityStockTransaction", columns, "id", new MyBinder())){
                for(int i=0; i<cStockTxs.length; i++){
                    persister.persist(cStockTxs[i], insertOnly);
                }
                db.usetTransactionSuccessful();
            }
        }finally {
            db.uendTransaction();
        }
    }

    /**
     * Fills the summary SQL resource with a BindingContext whose havingClause is inserted through
     * bindSQL. The same associatedOwnerIds string is bound to all eight placeholders, so that
     * count must match the resource's placeholders.
     */
    public static List<CommodityStockSummary> findCurrentStockSummaryList(SQLiteUserDatabaseWrapper db, String associatedOwnerIds, boolean excludeZeroQty){
        class BindingContext{
             public String havingClause;

            BindingContext(){
                // With excludeZeroQty, groups whose totalAmount nets to zero are dropped;
                // otherwise the clause is empty and every group is returned.
                if(excludeZeroQty){
                    havingClause = " having totalAmount <> 0 ";
                }else{
                    havingClause = "";
                }
            }
        }
        String sql = bindSQL(db.getApp(), R.string.CommodityStockTransaction_currentStockSummaryList, new BindingContext());
        return selectGenericList(db, CommodityStockSummary.class, sql, new String[]{associatedOwnerIds, associatedOwnerIds, associatedOwnerIds, associatedOwnerIds, associatedOwnerIds, associatedOwnerIds, associatedOwnerIds, associatedOwnerIds});
    }

    /**
     * Maps one row laid out in columns order, skipping null columns so their properties keep the
     * entity's defaults.
     */
    public static CommodityStockTransactionCompact fromCursor(SQLiteUserDatabaseWrapper db, Cursor cc){
        CommodityStockTransactionCompact cstc = new CommodityStockTransactionCompact();
        if(!cc.isNull(0)){
            cstc.setIput_id(cc.getString(0));
        }
        if(!cc.isNull(1)){
            cstc.setAmount(new BigDecimal(cc.getString(1)));
        }
        if(!cc.isNull(2)){
            cstc.setCreatedBy_id(cc.getString(2));
        }
        if(!cc.isNull(3)){
            cstc.setDated(new Date(cc.getLong(3)));
        }
        if(!cc.isNull(4)){
            cstc.setAssociatedMember_id(cc.getString(4));
        }
        if(!cc.isNull(5)){
            cstc.setAssociatedSupervisor_id(cc.getString(5));
        }
        if(!cc.isNull(6)){
            cstc.setDirection(cc.getInt(6));
        }
        if(!cc.isNull(7)){
            cstc.setTransactionType(VoucherStockTransactionType.valueOf(cc.getString(7)));
        }
        if(!cc.isNull(8)){
            cstc.setTransactionDesc(CommodityStockTransactionDesc.valueOf(cc.getString(8)));
        }
        if(!cc.isNull(9)){
            cstc.setTransactionPairUUID(cc.getString(9));
        }
        if(!cc.isNull(10)){
            cstc.setAssociatedWaybill_id(cc.getString(10));
        }
        if(!cc.isNull(11)){
            cstc.setDescription(cc.getString(11));
        }
        if(!cc.isNull(12)){
            cstc.setId(cc.getLong(12));
        }
        // The check runs after mapping and only compares the count. Any change to the length of
        // columns therefore makes every call throw, rather than silently reading id from the wrong
        // index.
        if((columns.length - 1) != 12){//Adjust the get index above on addition or removal
            throw new IllegalStateException("CommodityStockTransaction -> Critical programming error detected! Column length do not match last index!");
        }
        return cstc;
    }

    /**
     * Returns the summed stock amount for a given IPUT ( represented by <pre>associatedIputUUID</pre> ) for a specific owner (represented by <pre>associatedOwnerUUID</pre>),
     * scaled to the decimal places of the commodity's unit type.
     */
    public static BigDecimal findCurrentStockByIputAndMember(SQLiteUserDatabaseWrapper db, String associatedIputUUID, String associatedOwnerUUID){
        // Details are fetched ungrouped, because only their amounts are summed.
        List<CommodityStockDetail> commodityStockDetailList = findStockDetailsByIputAndMember(db, associatedIputUUID, associatedOwnerUUID, false);
        return findCurrentStockFromDetails(db, associatedIputUUID, commodityStockDetailList);
    }

    /**
     * See <pre>findCurrentStockByIputAndMember()</pre>
     */
    public static BigDecimal findCurrentStockFromDetails(SQLiteUserDatabaseWrapper db, String associatedIputUUID, List<CommodityStockDetail> commodityStockDetailList){
        // Null amounts are skipped, and an empty list yields zero at the unit's scale. For
        // example, 1.005 + 2 with a unit of 2 decimal places gives 3.005, which rounds HALF_UP to
        // 3.01.
        BigDecimal totalStock = BigDecimal.ZERO;
        for(CommodityStockDetail cstd : commodityStockDetailList){
            if(cstd.getAmount() == null){
                continue;
            }
            totalStock = totalStock.add(cstd.getAmount());
        }
        return totalStock.setScale(InventoryPartRepository.readInventoryPartUnitType(db, associatedIputUUID, true).getUnitType().getDecimalPlaces(), RoundingMode.HALF_UP);
    }

    /**
     * A list of events that make up the current stock balance for a given (IPUT commodity) i.e. <pre>associatedIputUUID</pre> and for a specific owner
     *  ( represented by <pre>associatedOwnerUUID</pre>).
     * When <pre>groupGenericEvents</pre> is set, consecutive distributions and reversals are merged into one entry each.
     */
    public static List<CommodityStockDetail> findStockDetailsByIputAndMember(SQLiteUserDatabaseWrapper db, String associatedIputUUID, String associatedOwnerUUID, boolean groupGenericEvents){
        // The query text comes from a string resource. Its eight parameters are the IPUT and owner
        // ids alternating four times.
        String sql = bindSQL(db.getApp(), R.string.CommodityStockTransaction_findStockDetailsByIputAndMember);
        List<CommodityStockDetail> commodityStockDetailList = new ArrayList<>();
        CommodityStockDetail commodityStockDetail;
        try(net.sqlcipher.Cursor cc = db.urawQuery(sql, new String[]{associatedIputUUID, associatedOwnerUUID, associatedIputUUID, associatedOwnerUUID, associatedIputUUID, associatedOwnerUUID, associatedIputUUID, associatedOwnerUUID});){
            while(cc.moveToNext()){
                commodityStockDetail = new CommodityStockDetail();
                if(!cc.isNull(0)){
                    commodityStockDetail.setEventType(CommodityStockTransactionDescExt.valueOf(cc.getString(0)));
                }
                if(!cc.isNull(1)){
                    // Min and max dates both start at the row's date; merging later moves only
                    // minDate.
                    commodityStockDetail.setMinDate(new Date(cc.getLong(1)));
                    commodityStockDetail.setMaxDate(commodityStockDetail.getMinDate());
                }
                if(!cc.isNull(2)){
                    commodityStockDetail.setAssociatedWaybillId(cc.getString(2));
                }
                if(!cc.isNull(3)){
                    commodityStockDetail.setDescription(cc.getString(3));
                }
                if(!cc.isNull(4)){
                    commodityStockDetail.setAmount(new BigDecimal(cc.getString(4)));
                }
                if(!cc.isNull(5)){
                    commodityStockDetail.setPendingSync(cc.getInt(5) > 0);
                }
                commodityStockDetailList.add(commodityStockDetail);
            }
        }
        // Without grouping, rows are returned exactly in query order.
        if(!groupGenericEvents){
            return commodityStockDetailList;
        }
        List<CommodityStockDetail> transactedCommodityStockDetailList = new ArrayList<>();
        // Merges each run of Distribution rows and each run of Reversal rows into one entry, until
        // any other event type closes both runs. For example, the sequence D1, R1, D2, T, D3
        // becomes D1 (holding D2 merged in), R1, T, D3. When both runs are open, the distribution
        // is emitted before the reversal.
        CommodityStockDetail addedDistribution = null, addedReversal = null;
        for(int i=0; i<commodityStockDetailList.size(); i++){
            commodityStockDetail = commodityStockDetailList.get(i);
            switch(commodityStockDetail.getEventType()){
                case Distribution:
                    if(addedDistribution == null){
                        // The first row of a run becomes the aggregate and is changed in place.
                        // Its description is cleared because it now stands for several events.
                        commodityStockDetail.setDescription(null);
                        addedDistribution = commodityStockDetail;
                    }else{
                        addedDistribution.setNumberOfPeople(addedDistribution.getNumberOfPeople() + 1);
                        // minDate takes each absorbed row's date, so it ends at the last merged
                        // row in query order, while maxDate keeps the first row's date.
                        addedDistribution.setMinDate(commodityStockDetail.getMinDate());
                        addedDistribution.setAmount(addedDistribution.getAmount().add(commodityStockDetail.getAmount()));
                    }
                    break;
                case Reversal:
                    if(addedReversal == null){
                        commodityStockDetail.setDescription(null);
                        addedReversal = commodityStockDetail;
                    }else{
                        addedReversal.setNumberOfPeople(addedReversal.getNumberOfPeople() + 1);
                        addedReversal.setMinDate(commodityStockDetail.getMinDate());
                        addedReversal.setAmount(addedReversal.getAmount().add(commodityStockDetail.getAmount()));
                    }
                    break;
                // Any other event type first flushes the open aggregates, then is added unchanged.
                default:
                    if(addedDistribution != null){
                        transactedCommodityStockDetailList.add(addedDistribution);
                        addedDistribution = null;
                    }
                    if(addedReversal != null){
                        transactedCommodityStockDetailList.add(addedReversal);
                        addedReversal = null;
                    }
                    transactedCommodityStockDetailList.add(commodityStockDetail);
            }
        }
        // Runs still open when the rows run out are appended at the end.
        if(addedDistribution != null){
            transactedCommodityStockDetailList.add(addedDistribution);
            addedDistribution = null;
        }
        if(addedReversal != null){
            transactedCommodityStockDetailList.add(addedReversal);
            addedReversal = null;
        }
        return transactedCommodityStockDetailList;
    }

    /**
     * Removes every stored transaction; this opens no transaction of its own.
     */
    public static void truncateData(SQLiteUserDatabaseWrapper db){
        db.uexecSQL("DELETE From CommodityStockTransaction");
    }

}
