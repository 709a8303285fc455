/*
 * Stores and reads clock-in/out records in the CFW2ClockInOutRaw table. Each row holds either a
 * smart-card or a badge variant, and the identificationType column records which.
 * saveCFW2ClockInOutRaw writes a record in one transaction, storing any photo through
 * ImageRepository and keeping only its id in photo_id. Uploading uses two separate queues: records
 * whose uploaded flag is unset, and records with a photo whose photoUploaded flag is unset. Each
 * queue is read oldest first by actionDate up to a limit, and the matching mark method sets its
 * flag afterwards. createCursorOnClockIO and readCurrentClockIOHeaderRow work as a pair, since the
 * reader indexes the cursor by the column positions of that query's select.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.CFW2ClockInOutBadge;
import com.cyraria.oneapp.entities.CFW2ClockInOutRaw;
import com.cyraria.oneapp.entities.CFW2ClockInOutSmartCard;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.pseudo.ClockIOHeader;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CFW2ClockInOutRepository extends DBGenericCommon {

	/**
	 * The order of this array fixes the positional indices that fromCursor reads, from 0 for
	 * identificationType to 25 for photoUploaded. Adding, removing or reordering an entry shifts
	 * every index there, and a change in count trips the length check at the end of fromCursor.
	 */
	private final static String[] columns = new String[] { "identificationType", 
			"beneficiaryCard_id", "chipId", "chipIdExt", "badgeBarcodeText", 
			"id", "version", "deleted", "createdBy_id", "member_id", "associatedCFWSite_id", "photo_id", 
			"whichBiometric", "verificationPincode", "direction", "actionDate", "latitude", "longitude", "altitude", "locationAccuracy", 
			"transactionSource", "ipAddress", "sourceUid", "deviceUID", "uploaded", "photoUploaded" };

	/**
	 * The left outer join keeps records whose member_id matches no Beneficiary, with fullName left
	 * null. A null pair lists every record. Otherwise both bounds are inclusive and are bound as
	 * millisecond strings from getTime(), matching how save stores actionDate. Results come newest
	 * first.
	 */
	public static Cursor createCursorOnClockIO(SQLiteUserDatabaseWrapper db, Pair<Date, Date> betweenDates) {
		List<String> params = new ArrayList<>();
		StringBuilder rangeQuery = new StringBuilder();
		if (betweenDates != null) {
			rangeQuery.append(" cio.actionDate between ? and ? ");
			params.add(Long.toString(betweenDates.first.getTime()));
			params.add(Long.toString(betweenDates.second.getTime()));
		}
		// rowid is exposed under the _id name that Android cursor adapters expect.
		// beneficiaryIdentifier gives the barcode text for badges and chipId-chipIdExt for smart
		// cards, so chip parts "A1" and "B2" give "A1-B2". In SQLite, a null part in the ||
		// concatenation makes the whole value null.
		return db.urawQuery("select cio.rowid _id, cio.id, cio.actionDate, "
				+ "cio.member_id, b.fullName, cio.uploaded, cio.photoUploaded, cio.identificationType, "
				+ "case "
					+ "when cio.identificationType = 'CFW2ClockInOutBadge' then cio.badgeBarcodeText "
					+ "when cio.identificationType = 'CFW2ClockInOutSmartCard' then cio.chipId || '-' || cio.chipIdExt "
					+ "else '[Unknown identificationType!]' "
				+ "end as beneficiaryIdentifier "
			+ "from CFW2ClockInOutRaw cio "
			+ "left outer join Beneficiary b on b.id = cio.member_id "
			+ (rangeQuery.length() > 0 ? "where " + rangeQuery : "") + "order by cio.actionDate desc", params.toArray(new String[params.size()]));
	}
	
	/**
	 * Reads the current row by the positions in createCursorOnClockIO's select, so the two must
	 * change together. A null column leaves the header's default in place, and any positive flag
	 * value counts as synced.
	 */
	public static ClockIOHeader readCurrentClockIOHeaderRow(Cursor cursor) {
		ClockIOHeader cio = new ClockIOHeader();
		if (!cursor.isNull(0)) { cio.setRownum(cursor.getLong(0)); }
		if (!cursor.isNull(1)) { cio.setId(cursor.getString(1)); }
		if (!cursor.isNull(2)) { cio.setActionDate(new Date(cursor.getLong(2))); }
		if (!cursor.isNull(3)) { cio.setMember_id(cursor.getString(3)); }
		if (!cursor.isNull(4)) { cio.setFullName(cursor.getString(4)); }
		if (!cursor.isNull(5)) { cio.setHeaderSynced(cursor.getInt(5) > 0); }
		if (!cursor.isNull(6)) { cio.setPhotoSynced(cursor.getInt(6) > 0); }
		if (!cursor.isNull(7)) { cio.setIdentificationType(cursor.getString(7)); }
		if (!cursor.isNull(8)) { cio.setBeneficiaryIdentifier(cursor.getString(8)); }
		return cio;
	}
	
	/**
	 * Rows with a null or zero uploaded flag are returned oldest first, at most limit rows.
	 * skipPhoto is true, so no image is loaded for this queue.
	 */
	public static ArrayList<CFW2ClockInOutRaw> findCFW2ClockInOutRawToUpload(SQLiteUserDatabaseWrapper db, int limit) {
		ArrayList<CFW2ClockInOutRaw> arr = new ArrayList<>();
		String where = " (uploaded is null OR uploaded = 0) ";
		try (Cursor c = db.uquery("CFW2ClockInOutRaw", columns, where, null, null, null, "actionDate", Integer.toString(limit))) {
			while (c.moveToNext()) {
				arr.add(fromCursor(db, c, true));
			}
		}
		return arr;
	}

	/**
	 * A row qualifies only if it has a photo_id and its photo flag is unset. fromCursor then loads
	 * each image through ImageRepository, one extra read per record.
	 */
	public static ArrayList<CFW2ClockInOutRaw> findCFW2ClockInOutRawPhotosToUpload(SQLiteUserDatabaseWrapper db, int limit) {
		ArrayList<CFW2ClockInOutRaw> arr = new ArrayList<>();
		String where = " (photo_id is not null AND (photoUploaded is null OR photoUploaded = 0)) ";
		try (Cursor c = db.uquery("CFW2ClockInOutRaw", columns, where, null, null, null, "actionDate", Integer.toString(limit))) {
			while (c.moveToNext()) {
				arr.add(fromCursor(db, c, false));
			}
		}
		return arr;
	}

	/**
	 * Column 0 picks the subclass, and columns 1 to 4 are read only for the matching variant. A
	 * null or unrecognised type throws IllegalStateException, so one bad row aborts the whole find
	 * call. The trace data always gets a Location, even when every location column is null.
	 */
	private static CFW2ClockInOutRaw fromCursor(SQLiteUserDatabaseWrapper db, Cursor c, boolean skipPhoto) {
		CFW2ClockInOutRaw obj;
		final String identificationType = c.getString(0);
		if ("CFW2ClockInOutSmartCard".equals(identificationType)) {
			CFW2ClockInOutSmartCard cskr = new CFW2ClockInOutSmartCard();
			obj = cskr;
			if (!c.isNull(1)) { cskr.setBeneficiaryCard_id(c.getString(1)); }
			if (!c.isNull(2)) { cskr.setChipId(c.getString(2)); }
			if (!c.isNull(3)) { cskr.setChipIdExt(c.getString(3)); }
		} else {
			if ("CFW2ClockInOutBadge".equals(identificationType)) {
				CFW2ClockInOutBadge cmbr = new CFW2ClockInOutBadge();
				obj = cmbr;
				if (!c.isNull(4)) { cmbr.setBadgeBarcodeText(c.getString(4)); }
			} else {
				throw new IllegalStateException("Unknown CFW2ClockInOut type " + identificationType + "! "
						   + "Please request support from Bluefield Development Team.");
			}
		}
		String photo_id = null;
		if (!c.isNull(5)) { obj.setId(c.getString(5)); }
		if (!c.isNull(6)) { obj.setVersion(new java.sql.Timestamp(c.getLong(6))); }
        if (!c.isNull(7)) { obj.setDeleted(c.getInt(7) > 0); }
        if (!c.isNull(8)) { obj.setCreatedBy_id(c.getString(8)); }
        if (!c.isNull(9)) { obj.setMember_id(c.getString(9)); }
        if (!c.isNull(10)) { obj.setAssociatedCFWSite_id(c.getLong(10)); }
		// photo_id is kept only in a local and is used only to load the image when skipPhoto is
		// false.
		if (!c.isNull(11)) { photo_id = c.getString(11); }
		if (!c.isNull(12)) { obj.setWhichBiometric(c.getString(12)); }
		if (!c.isNull(13)) { obj.setVerificationPincode(c.getInt(13)); }
		if (!c.isNull(14)) { obj.setDirection(c.getInt(14)); }
		if (!c.isNull(15)) { obj.setActionDate(new Date(c.getLong(15))); }
		TransactionTraceData ttd = new TransactionTraceData();
		ttd.setLocation(new Location());
		if (!c.isNull(16)) { ttd.getLocation().setLatitude(c.getDouble(16)); }
		if (!c.isNull(17)) { ttd.getLocation().setLongitude(c.getDouble(17)); }
		if (!c.isNull(18)) { ttd.getLocation().setAltitude(c.getDouble(18)); }
		if (!c.isNull(19)) { ttd.getLocation().setLocationAccuracy(c.getFloat(19)); }
		if (!c.isNull(20)) { ttd.setTransactionSource(c.getString(20)); }
		if (!c.isNull(21)) { ttd.setIpAddress(c.getString(21)); }
		if (!c.isNull(22)) { ttd.setSourceUid(c.getString(22)); }
		obj.setTraceData(ttd);
		if (!c.isNull(23)) { obj.setDeviceUID(c.getString(23)); }
		if (!c.isNull(24)) { obj.setUploaded(c.getInt(24) > 0); }
		if (!c.isNull(25)) { obj.setPhotoUploaded(c.getInt(25) > 0); }
		if (!skipPhoto) {
			obj.setPhoto(ImageRepository.readImage(db, photo_id));
		}
		// Runs after every read and ties the last hard-coded index, 25, to the array length of 26.
		if (25 != columns.length - 1) { // don't forget to update array index if you modify number of columns!
			throw new IllegalStateException("SalesRepository -> Critical programming error detected! Column length do not match last index!"); } 
		return obj;
	}
	
	/**
	 * The image save, the row persist and markDirty commit together, or none of them do if any
	 * step throws.
	 */
	public static void saveCFW2ClockInOutRaw(SQLiteUserDatabaseWrapper db, CFW2ClockInOutRaw obj) {
		db.ubeginTransaction();
		try {
			ContentValues cv = createContentValuesFromBaseObject(obj);
			cv.put("createdBy_id", obj.getCreatedBy_id());
			// The simple class name is exactly what fromCursor and the list query compare against.
			// Renaming either subclass would make its saved rows unreadable, because fromCursor
			// throws for unknown types.
			cv.put("identificationType", obj.getClass().getSimpleName());
			if (obj instanceof CFW2ClockInOutSmartCard) {
				cv.put("beneficiaryCard_id", ((CFW2ClockInOutSmartCard) obj).getBeneficiaryCard_id());
				cv.put("chipId", ((CFW2ClockInOutSmartCard) obj).getChipId());
				cv.put("chipIdExt", ((CFW2ClockInOutSmartCard) obj).getChipIdExt());
			} else if (obj instanceof CFW2ClockInOutBadge) {
				cv.put("badgeBarcodeText", ((CFW2ClockInOutBadge) obj).getBadgeBarcodeText());
			}
			cv.put("member_id", obj.getMember_id());
			cv.put("associatedCFWSite_id", obj.getAssociatedCFWSite_id());
			cv.put("whichBiometric", obj.getWhichBiometric());
			cv.put("verificationPincode", obj.getVerificationPincode());
			cv.put("direction", obj.getDirection());
			// actionDate is stored as epoch milliseconds, or null when absent. These are the same
			// units createCursorOnClockIO binds its range with.
			cv.put("actionDate", obj.getActionDate() != null ? obj.getActionDate().getTime() : null);
			// When the trace data or its location is null, those columns are left out of the
			// values entirely.
			if (obj.getTraceData() != null) {
				if (obj.getTraceData().getLocation() != null) {
					cv.put("latitude", obj.getTraceData().getLocation().getLatitude());
					cv.put("longitude", obj.getTraceData().getLocation().getLongitude());
					cv.put("altitude", obj.getTraceData().getLocation().getAltitude());
					cv.put("locationAccuracy", obj.getTraceData().getLocation().getLocationAccuracy());
				}
				cv.put("transactionSource", obj.getTraceData().getTransactionSource());
				cv.put("ipAddress", obj.getTraceData().getIpAddress());
				cv.put("sourceUid", obj.getTraceData().getSourceUid());
			}
			cv.put("deviceUID", obj.getDeviceUID());
			cv.put("uploaded", obj.getUploaded());
			cv.put("photoUploaded", obj.getPhotoUploaded());
			// A photo without an id takes the record's id, so in that case photo_id equals the
			// record id.
			if (obj.getPhoto() != null) {
				if (obj.getPhoto().getId() == null) {
					obj.getPhoto().setId(obj.getId());
				}
				if (obj.getVersion() == null) {
					obj.getPhoto().setVersion(new Timestamp(System.currentTimeMillis()));
				}
				ImageRepository.saveImage(db, obj.getPhoto());
				cv.put("photo_id", obj.getPhoto().getId());
			}
			persist(db, "CFW2ClockInOutRaw", cv, null);
			UserMetaRepository.markDirty(db);
			// This point is reached only if every step succeeded. Otherwise ending the transaction
			// in finally discards the work.
			db.usetTransactionSuccessful();
		} finally {
			db.uendTransaction();
		}
	}
	
	/**
	 * Returns the raw image bytes, or null when ImageRepository finds no image.
	 */
	public static byte[] readImage(SQLiteUserDatabaseWrapper db, String photo_id) {
		Image image = ImageRepository.readImage(db, photo_id);
		if (image != null) {
			return image.getImage();
		}
		return null;
	}

	public static void markCFW2ClockInOutRawAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
		DBGenericCommon.markAsUploaded(db, ids, "CFW2ClockInOutRaw");
	}
	
	/**
	 * Null or empty ids do nothing. For three ids, new char[2] gives two NUL characters, which are
	 * replaced to give "?,?," plus a final "?", so the clause becomes "id IN (?,?,?)". If the
	 * affected row count differs from ids.length, for example because an id is not in the table, a
	 * RuntimeException is thrown.
	 */
	public static void markCFW2ClockInOutRawPhotoAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
		if (ids != null && ids.length > 0) {
			ContentValues cv = new ContentValues();
			cv.put("photoUploaded", true);
			String where = "id IN (" + (new String(new char[ids.length - 1]).replace("\0", "?,")) + "?)";
			if (db.xupdateWithOnConflict("CFW2ClockInOutRaw", cv, where, ids, 0) != ids.length) {
				throw new RuntimeException("Update CFW2ClockInOutRaw photo uploaded status failed!");
			}
		}
	}
	
	/**
	 * The null where clause resets both flags on every row, so all records re-enter both upload
	 * queues.
	 */
	public static void clearCFW2ClockInOutRawUploadedFlags(SQLiteDatabaseWrapper db) {
		ContentValues cv = new ContentValues();
		cv.put("uploaded", false);
		cv.put("photoUploaded", false);
		db.xupdateWithOnConflict("CFW2ClockInOutRaw", cv, null, null, 0);
	}
}
