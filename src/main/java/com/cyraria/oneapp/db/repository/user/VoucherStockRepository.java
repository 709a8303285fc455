/*
 * Reads and writes VoucherStock rows through the user database wrapper. Every lookup goes through
 * one private query builder. It applies a single filter (owner UUID, exact serial, serial prefix,
 * or a version/serial cursor), maps each row's sixteen columns into a VoucherStockCompact4 and
 * returns them in an ExternalizablePack. The paged lookup also fills the pack's total count.
 * Saving runs TurboPersister inside one transaction, with a local binder whose parameter positions
 * follow the column array passed to the persister.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.BeneficiaryCardStatus;
import com.cyraria.oneapp.entities.VoucherType;
import com.cyraria.oneapp.entities.pseudo.ExternalizablePack;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class VoucherStockRepository {

	public static VersionNumericIdPair getLastVoucherStockVersion(SQLiteUserDatabaseWrapper wrapper){
		// Uses serialNo as the numeric id, so the returned pair has the same shape as the cursor
		// that the paged findVoucherStocks continues from.
		return DBGenericCommon.selectLastVersionNumericId(wrapper, "VoucherStock", "serialNo");
	}
	
	public static Integer countVoucherStocksByVersion(SQLiteUserDatabaseWrapper wrapper, VersionNumericIdPair lastVoucher){
		return DBGenericCommon.countByVersionNumericId(wrapper, "VoucherStock", lastVoucher);
	}
	
	public static void truncateData(SQLiteUserDatabaseWrapper wrapper){
		wrapper.uexecSQL("DELETE From VoucherStock");
	}
	
	/**
	 * IF EXISTS makes repeated calls harmless; the serialNo index is dropped only when the flag is
	 * set, and createVoucherStockIdIndexes rebuilds it.
	 */
	public static void dropVoucherStockIndexes(SQLiteUserDatabaseWrapper wrapper, boolean dropVersioningIndexes){
		wrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_VoucherStock_version_serialNo]");
		wrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_VoucherStock_ownerId]");
		if (dropVersioningIndexes){
			wrapper.uexecSQL("DROP INDEX IF EXISTS [IDX_VoucherStock_serialNo]");
		}
	}
	
	public static void createVoucherStockIdIndexes(SQLiteUserDatabaseWrapper wrapper){
		wrapper.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_VoucherStock_serialNo ON VoucherStock (serialNo)");
	}
	
	public static void createVoucherStockIndexes(SQLiteUserDatabaseWrapper wrapper){
		wrapper.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_VoucherStock_version_serialNo ON VoucherStock (version, serialNo)");
		wrapper.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_VoucherStock_ownerId ON VoucherStock (ownerIdM, ownerIdL)");
	}
	
	public static VoucherStockCompact4 findVoucherStockBySerial(SQLiteUserDatabaseWrapper wrapper, Long serial){
		VoucherStockCompact4 voucherStock = null;
		// Takes the exact-serial branch, which has no ordering, so when several rows share a
		// serial the one returned is whichever the database yields first; with no match the result
		// is null.
		ExternalizablePack<VoucherStockCompact4> voucherStockPack = findVoucherStocks(wrapper, null, serial, null, null, null);
		if (voucherStockPack.items.length > 0){
			voucherStock = voucherStockPack.items[0];
		}
		return voucherStock;
	}
	
	public static VoucherStockCompact4[] findVoucherStocksByPackageSerial(SQLiteUserDatabaseWrapper wrapper, long packageSerial){
		// The serial column is matched as text: packageSerial 1234 gives "1234%", which matches
		// 1234, 12345 and 1234000 but not 91234, ordered by serialNo.
		ExternalizablePack<VoucherStockCompact4> voucherStockPack = findVoucherStocks(wrapper, null, null, null, Long.toString(packageSerial) + "%", null);
		return voucherStockPack.items;
	}
	
	public static ExternalizablePack<VoucherStockCompact4> findVoucherStocks(SQLiteUserDatabaseWrapper wrapper, VersionNumericIdPair lastVersion, Integer rowsPerPage){
		return findVoucherStocks(wrapper, null, null, lastVersion, null, rowsPerPage);
	}
	
	/**
	 * Only one filter is applied, in the order vendorRestriction, serial, serialLikeSearch, then
	 * the version cursor, even if several are given; a vendorRestriction that is not a UUID string
	 * makes UUID.fromString throw IllegalArgumentException.
	 */
	private static ExternalizablePack<VoucherStockCompact4> findVoucherStocks(SQLiteUserDatabaseWrapper wrapper, String vendorRestriction, Long serial, VersionNumericIdPair lastVersion, String serialLikeSearch, Integer rowsPerPage){
		ExternalizablePack<VoucherStockCompact4> pack = new ExternalizablePack<>();
		StringBuilder filterClause = new StringBuilder();
		List<String> args = new ArrayList<>();
		String orderByStatement = " vs.serialNo";
		if (null != vendorRestriction){
			filterClause.append(" (ownerIdM = ? and ownerIdL = ?) ");
			// The UUID is stored as two signed longs, matching the ownerIdM/ownerIdL column pair
			// and its index.
			UUID vendorUUID = UUID.fromString(vendorRestriction);
			args.add(Long.toString(vendorUUID.getMostSignificantBits()));
			args.add(Long.toString(vendorUUID.getLeastSignificantBits()));
		}else if (null != serial){
			filterClause.append(" serialNo = ? ");
			args.add(Long.toString(serial));
			// A null order statement fails isNotEmpty below, so the exact-serial query gets no
			// order by clause.
			orderByStatement = null;
		}else if (null != serialLikeSearch){
			filterClause.append(" serialNo like ? ");
			args.add(serialLikeSearch);
		}else{
			if (null == lastVersion){
				lastVersion = new VersionNumericIdPair();
			}
			// Keyset paging: after (version 7, serial 100) this returns every row of version 8 or
			// above, plus version 7 rows with serial 101 or higher. Ordering by the same pair
			// makes the last row of a page the cursor for the next page.
			filterClause.append(" (vs.version > ? or (vs.version = ? and vs.serialNo > ?))");
			args.add(Long.toString(lastVersion.getVersion()));
			args.add(Long.toString(lastVersion.getVersion()));
			args.add(Long.toString(lastVersion.getId()));
			orderByStatement = " vs.version, vs.serialNo";
		}
		StringBuilder sql = new StringBuilder();
		//select
		sql.append("select version, deleted, signature, activityIdM, activityIdL, ownerIdM, ownerIdL, ownerMemberType, value, ");
		sql.append("vendorRestrictions, rawPrintedInventoryPartUnitTypeIdM, rawPrintedInventoryPartUnitTypeIdL, serialNo, ");
		sql.append("status, voucherType, inKindItems");
		sql.append(" from VoucherStock vs ");
		//where
		sql.append(" where ");
		sql.append(filterClause);
		//orderBy
		if (StringUtils.isNotEmpty(orderByStatement)){
			sql.append(" order by ");
			sql.append(orderByStatement);
		}
		Integer total = null;
		if (null != rowsPerPage){
			// The total is counted only when paging, using the same cursor; otherwise totalCount
			// stays null.
			total = countVoucherStocksByVersion(wrapper, lastVersion);
			sql.append(" limit ? ");
			args.add(Integer.toString(rowsPerPage));
		}
		List<VoucherStockCompact4> voucherStocks = new ArrayList<>();
		try (Cursor c = wrapper.urawQuery(sql.toString(), args.toArray(new String[args.size()]));){
			while (c.moveToNext()){
				VoucherStockCompact4 voucherStock = new VoucherStockCompact4();
				// Cursor indexes follow the select list above. A null column skips its setter, so
				// the entity keeps its default for that field.
				if(!c.isNull(0)){ voucherStock.setRawVersion(c.getLong(0)); }
				if(!c.isNull(1)){ voucherStock.setDeleted(c.getInt(1) > 0);}
				if(!c.isNull(2)){ voucherStock.setSignature(c.getShort(2));}
				if(!c.isNull(3)){ voucherStock.setRawActivityIdM(c.getLong(3));}
				if(!c.isNull(4)){ voucherStock.setRawActivityIdL(c.getLong(4));}
				if(!c.isNull(5)){ voucherStock.setRawOwnerIdM(c.getLong(5));}
				if(!c.isNull(6)){ voucherStock.setRawOwnerIdL(c.getLong(6));}
				if(!c.isNull(7)){ voucherStock.setRawMemberType((byte) c.getInt(7));}
				if(!c.isNull(8)){ voucherStock.setValue100x(c.getInt(8));}
				if(!c.isNull(9)){ voucherStock.setRawVendorRestrictions(c.getBlob(9));}
				if(!c.isNull(10)){ voucherStock.setRawPrintedInventoryPartUnitTypeIdM(c.getLong(10));}
				if(!c.isNull(11)){ voucherStock.setRawPrintedInventoryPartUnitTypeIdL(c.getLong(11));}
				if(!c.isNull(12)){ voucherStock.setSerialNo(c.getLong(12));}
				// Status and voucher type are stored as enum ordinals: reordering either enum
				// remaps stored rows, and an ordinal outside the enum throws
				// ArrayIndexOutOfBoundsException.
				if(!c.isNull(13)){ voucherStock.setStatus(BeneficiaryCardStatus.values()[c.getInt(13)]);}
				if(!c.isNull(14)){ voucherStock.setVoucherType(VoucherType.values()[c.getInt(14)]);}
				if(!c.isNull(15)){ voucherStock.setRawInKindItems(c.getBlob(15));}
				voucherStocks.add(voucherStock);
			}
		}
		pack.items = voucherStocks.toArray(new VoucherStockCompact4[voucherStocks.size()]);
		pack.totalCount = total;
		return pack;
	}
	
	/**
	 * All items share one transaction. If any persist throws, usetTransactionSuccessful is never
	 * reached before uendTransaction, so the batch is not marked successful. updateMode is
	 * forwarded unchanged to each persist call.
	 */
	public static void saveVoucherStocks(SQLiteUserDatabaseWrapper wrapper, VoucherStockCompact4[] voucherStocks, boolean updateMode){
		wrapper.ubeginTransaction();
		try{
			// The order of this array must match the positions 1 to 16 in bindParameters, with
			// serialNo last as the key column.
			String insertSqlCols[] = new String[]{
				//entity specific columns	
				"version", "deleted", "signature", "activityIdM", "activityIdL", "ownerIdM", "ownerIdL", "ownerMemberType",
				"value", "vendorRestrictions", "rawPrintedInventoryPartUnitTypeIdM", "rawPrintedInventoryPartUnitTypeIdL",
				"status", "voucherType", "inKindItems", 
				//id/pk column
				"serialNo"
			};
			class MyBinder implements TurboPersister.StatementBinder<VoucherStockCompact4>{
				@Override
				public void bindPrimaryKey(SQLiteStatement stmt, int startIdx, VoucherStockCompact4 voucherStock) {
					// startIdx comes from the persister, so the key can be bound at whatever
					// position its statement needs.
					stmt.bindLong(startIdx, voucherStock.getSerialNo());
				}
				@Override
				public void bindParameters(SQLiteStatement stmt, VoucherStockCompact4 voucherStock, String[] cols, String idCol, TurboPersister.StatementExecutionMode execMode){
					stmt.bindLong(1, voucherStock.getRawVersion());
					// A null deleted flag is stored as 0.
					stmt.bindLong(2, BooleanUtils.toBoolean(voucherStock.isDeleted())?1:0);
					stmt.bindLong(3, voucherStock.getSignature());
					// Nullness is checked on getActivityId, and both halves are bound as null
					// together so the two columns never hold half an id.
					if (null == voucherStock.getActivityId()){
						stmt.bindNull(4);
						stmt.bindNull(5);						
					}else{
						stmt.bindLong(4, voucherStock.getRawActivityIdM());
						stmt.bindLong(5, voucherStock.getRawActivityIdL());
					}
					stmt.bindLong(6, voucherStock.getRawOwnerIdM());
					stmt.bindLong(7, voucherStock.getRawOwnerIdL());
					stmt.bindLong(8, voucherStock.getRawMemberType());
					stmt.bindLong(9, voucherStock.getValue100x());
					if (null == voucherStock.getRawVendorRestrictions()){
						stmt.bindNull(10);
					}else{
						stmt.bindBlob(10, voucherStock.getRawVendorRestrictions());
					}
					if (null == voucherStock.getRawPrintedInventoryPartUnitTypeIdM()){
						stmt.bindNull(11);
					}else{
						stmt.bindLong(11, voucherStock.getRawPrintedInventoryPartUnitTypeIdM());
					}
					if (null == voucherStock.getRawPrintedInventoryPartUnitTypeIdL()){
						stmt.bindNull(12);
					}else{
						stmt.bindLong(12, voucherStock.getRawPrintedInventoryPartUnitTypeIdL());
					}
					// Status and voucher type must be non-null here; their ordinals are what
					// findVoucherStocks turns back into constants with values().
					stmt.bindLong(13, voucherStock.getStatus().ordinal());
					stmt.bindLong(14, voucherStock.getVoucherType().ordinal());
					if (null == voucherStock.getRawInKindItems()){
						stmt.bindNull(15);
					}else{
						stmt.bindBlob(15, voucherStock.getRawInKindItems());
					}
					//critical!!! the pk index is the last column binded, it is the pk binded too!
					stmt.bindLong(16, voucherStock.getSerialNo());
				}
			}
			// Closing the persister happens after the success mark and before uendTransaction in
			// the finally block.
			try (TurboPersister<VoucherStockCompact4> persister = new TurboPersister<>(wrapper, "VoucherStock", insertSqlCols, "serialNo", new MyBinder())){
				for (int i =0; i<voucherStocks.length; i++){
					VoucherStockCompact4 voucherStock = voucherStocks[i];
					persister.persist(voucherStock, updateMode);
				}
				wrapper.usetTransactionSuccessful();
			}
		}finally{
			wrapper.uendTransaction();
		}
	}
	
}
