/*
 * Keeps exchange rates between units in the ExchangeRate table. It looks up the rate in force at a
 * given moment, pages through rates after a given version and id, and saves batches of rates.
 * Creation dates and versions are kept as epoch milliseconds and rates as plain decimal text.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.ExchangeRate;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExchangeRateRepository extends DBGenericCommon {

	
	public static VersionNumericIdPair getLastExchangeRateVersion(SQLiteUserDatabaseWrapper userDatabaseWrapper) {
		return DBGenericCommon.selectLastVersionNumericId(userDatabaseWrapper, "ExchangeRate");
	}
	
	/**
	 * Returns 1 when either unit is null or when no rate was created strictly before the moment,
	 * which defaults to now. Example: with rates created at 1000 and 2000 and a dayAndTime of
	 * 1500, the rate from 1000 is chosen; at exactly 1000, neither qualifies. Here existingId
	 * holds the rate text.
	 */
	public static BigDecimal findExchangeRate(SQLiteUserDatabaseWrapper userDatabaseWrapper,
		Date dayAndTime, UnitType from_id, UnitType to_id) {
		String existingId;
		if (dayAndTime == null) dayAndTime = new Date();
		String transactionDateUTC = Long.toString(dayAndTime.getTime());
		if (from_id == null || to_id == null) return new BigDecimal(1);
		existingId = selectScalarString(userDatabaseWrapper,
			"select rate from ExchangeRate where creationDate < ? and from_id = ? and to_id = ? order by creationDate desc limit 1",
			new String[] { 
				transactionDateUTC,
				from_id.getId(),
				to_id.getId() });
		if (existingId == null) return new BigDecimal(1);
		else return new BigDecimal(existingId);
	}
	
	/**
	 * Keyset paging returns rows ordered by version, then id, that come strictly after the pair
	 * (lastVersion, lastId), at most maxRowsToReturn of them. Example: with (500, 7), a row at
	 * version 500 with id 8 and any row at version 501 qualify, but version 500 with id 7 does
	 * not. Passing the last returned row's pair fetches the next page.
	 */
	public static List<ExchangeRate> findExchangeRatesAfter(SQLiteUserDatabaseWrapper userDatabaseWrapper,
		long lastVersion, Long lastId, Integer maxRowsToReturn) {
		List<ExchangeRate> rates = new ArrayList<>();
		Cursor cursor = null;
		String[] columns = new String[] {
			"id",
			"creationDate",
			"version",
			"from_id",
			"to_id",
			"rate",
			"deleted"
		};
		
		try {
			cursor = userDatabaseWrapper.uquery("ExchangeRate", 
				columns,
				"version > ? or (version = ? and id > ?)", 
				new String[] { String.valueOf(lastVersion), String.valueOf(lastVersion), String.valueOf(lastId) },
				null, null, "version, id", String.valueOf(maxRowsToReturn));
			while (cursor.moveToNext()) {
				ExchangeRate val = new ExchangeRate();
				int col = 0;
				if (!cursor.isNull(col)) val.setId(cursor.getLong(col));
				col++;
				if (!cursor.isNull(col)) val.setCreationDate(new java.util.Date(cursor.getLong(col)));
				col++;
				if (!cursor.isNull(col)) val.setVersion(new java.sql.Timestamp(cursor.getLong(col)));
				col++;
				if (!cursor.isNull(col)) val.setFrom_id(cursor.getString(col));
				col++;
				if (!cursor.isNull(col)) val.setTo_id(cursor.getString(col));
				col++;
				// The rate is read back as text, so BigDecimal rebuilds it without binary
				// rounding.
				if (!cursor.isNull(col)) val.setRate(new BigDecimal(cursor.getString(col)));
				col++;
				if (!cursor.isNull(col)) val.setDeleted((cursor.getInt(col) > 0) ? true : false);
				col++;
				rates.add(val);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return rates;
	}

	/**
	 * Each rate's id is looked up first and the result is passed to persist. All rates share one
	 * transaction, so a failure on any of them rolls back the whole batch.
	 */
	public static void saveExchangeRates(SQLiteUserDatabaseWrapper userDatabaseWrapper, ExchangeRate[] rates) {
	    String existingId;
	    userDatabaseWrapper.ubeginTransaction();
	    try {
	        for (ExchangeRate rate : rates) {
	            existingId = selectScalarString(userDatabaseWrapper,
	                    "SELECT id FROM ExchangeRate WHERE id = ?",
	                    new String[]{Long.toString(rate.getId())});
	            ContentValues values = new ContentValues();
	            values.put("id", rate.getId());
	            values.put("creationDate", (rate.getCreationDate() != null) ? rate.getCreationDate().getTime() : null);
	            values.put("version", (rate.getVersion() != null) ? rate.getVersion().getTime() : null);
	            values.put("from_id", rate.getFrom_id());
	            values.put("to_id", rate.getTo_id());
	            // toPlainString keeps exponent notation out of the stored text; for example, 1E+3
	            // is written as 1000.
	            values.put("rate", (rate.getRate() != null) ? rate.getRate().toPlainString() : null);
	            values.put("deleted", rate.isDeleted());
	            persist(userDatabaseWrapper, "ExchangeRate", values, existingId);
	        }
	        userDatabaseWrapper.usetTransactionSuccessful();
	    } finally {
	        userDatabaseWrapper.uendTransaction();
	    }
	}
}
