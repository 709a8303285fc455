/*
 * Stores chip transactions in RawTransactionOnChip and reads back those not yet uploaded, oldest
 * id first, for upload. Marking and clearing the uploaded flag are delegated to helpers inherited
 * from DBGenericCommon. Saving runs in one transaction and also marks the user metadata dirty.
 * Card and shop ids are each kept as two long columns, M and L, taken from array index 0 and 1.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.RawTransactionOnChip;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawTransactionOnChipRepository extends DBGenericCommon {

	private static Logger logger = LoggerFactory.getLogger(RawTransactionOnChipRepository.class);

	public static void saveTransactionsOnChip(SQLiteUserDatabaseWrapper databaseWrapper, List<RawTransactionOnChip> transactions) {

		databaseWrapper.ubeginTransaction();
		try {
			for (RawTransactionOnChip next : transactions) {
				
				ContentValues contentValues = new ContentValues();
				contentValues.put("transactionId", next.getTransactionId());
				// Index 0 goes to the M column and index 1 to the L column, and
				// findTransactionsOnChip reads them back into the same positions.
				contentValues.put("cardIdM", next.getRawCardId()[0]);
				contentValues.put("cardIdL", next.getRawCardId()[1]);
				contentValues.put("shopIdM", next.getRawShopId()[0]);
				contentValues.put("shopIdL", next.getRawShopId()[1]);
				contentValues.put("chipId", next.getChipId());
				contentValues.put("chipIdExt", next.getChipIdExt());
				contentValues.put("rawSalesDate", next.getRawSalesDate());
				contentValues.put("salesAmount", next.getSalesAmount());

				contentValues.put("activityNumericId", next.getActivityNumericId());

				contentValues.put("sellingDeviceUID", next.getSellingDeviceUID());
				contentValues.put("uploadingDeviceUID", next.getUploadingDeviceUID());
				contentValues.put("uploaded", next.getUploaded());


				// conflict algorithm 4 = CONFLICT_IGNORE
				long rowId = databaseWrapper.uinsertWithOnConflict("RawTransactionOnChip", null, contentValues, 4);
				if(rowId < 0) {
					logger.error("Insert of RawTransactionOnChip failed for some reason. Returned rowId = " + rowId);
				}
			}			

			// Runs inside the same transaction, even if every insert was ignored.
			UserMetaRepository.markDirty(databaseWrapper);
			databaseWrapper.usetTransactionSuccessful();
		}
		finally {
			databaseWrapper.uendTransaction();
		}
	} 

	/**
	 * Returns at most maxCount non-uploaded rows in ascending id order. maxCount is passed as the
	 * query's limit.
	 */
	public static ArrayList<RawTransactionOnChip> findTransactionsOnChip(SQLiteUserDatabaseWrapper dbHandle, int maxCount) {
		String[] columns = new String[] {"id", "transactionId", "cardIdM", "cardIdL", "shopIdM", "shopIdL", "chipId",
				"chipIdExt", "rawSalesDate", "salesAmount", "activityNumericId", "sellingDeviceUID",
				"uploadingDeviceUID", "uploaded"};

		ArrayList<RawTransactionOnChip> entityList = new ArrayList<RawTransactionOnChip>();
		Cursor cursor = null;
		try {
			StringBuilder query = new StringBuilder();
			List<String> argsList = new ArrayList<String>();

			// A null uploaded value counts as not uploaded. argsList stays empty because the
			// clause has no placeholders.
			query.append("").append(" (uploaded is null OR uploaded = 0)");

			cursor = dbHandle.uquery("RawTransactionOnChip",
					columns,
					query.toString(),
					argsList.toArray(new String[argsList.size()]),
					null, null, "id", String.valueOf(maxCount));

			while(cursor.moveToNext()) {

				RawTransactionOnChip rto = new RawTransactionOnChip();

				if(!cursor.isNull(0)) rto.setId(cursor.getInt(0));
				// transactionId is read back as a short.
				if(!cursor.isNull(1)) rto.setTransactionId(cursor.getShort(1));

				if(!cursor.isNull(2)) rto.getRawCardId()[0] = cursor.getLong(2);
				if(!cursor.isNull(3)) rto.getRawCardId()[1] = cursor.getLong(3);
				if(!cursor.isNull(4)) rto.getRawShopId()[0] = cursor.getLong(4);
				if(!cursor.isNull(5)) rto.getRawShopId()[1] = cursor.getLong(5);

				if(!cursor.isNull(6)) rto.setChipId(cursor.getString(6));
				if(!cursor.isNull(7)) rto.setChipIdExt(cursor.getString(7));

				if(!cursor.isNull(8)) rto.setRawSalesDate(cursor.getInt(8));
				if(!cursor.isNull(9)) rto.setSalesAmount(cursor.getInt(9));
				if(!cursor.isNull(10)) rto.setActivityNumericId(cursor.getInt(10));

				if(!cursor.isNull(11)) rto.setSellingDeviceUID(cursor.getString(11));
				if(!cursor.isNull(12)) rto.setUploadingDeviceUID(cursor.getString(12));

				// Any positive stored value maps to true.
				if(!cursor.isNull(13)) rto.setUploaded(cursor.getInt(13) > 0);

				entityList.add(rto);
			}

		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return entityList;
	}


	/**
	 * idsArray holds the row ids to flag in this table.
	 */
	public static void markTransactionsOnChipAsUploaded(SQLiteUserDatabaseWrapper databaseHandle, String[] idsArray) {
		markAsUploaded(databaseHandle, idsArray, "RawTransactionOnChip");
	}

	public static void clearTransactionsOnChipUploadedFlags(SQLiteUserDatabaseWrapper databaseHandle) {
		clearUploadedFlags(databaseHandle, "RawTransactionOnChip");
	}
	
}
