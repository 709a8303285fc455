/*
 * Stores site progress entries in the CFW2SiteProgress table, keeping the picture as a blob in the
 * same row. Saving inserts a new row in a transaction, forces uploaded to false and marks user
 * metadata dirty. Reads map rows through fromCursor, which loads the blob with a second query only
 * when asked. findCFW2SiteProgressToUpload feeds the upload queue oldest first, and the mark and
 * clear methods set or reset the uploaded flag through the shared base helpers.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.CFW2SiteProgress;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.Location;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.Cursor;

public class CFW2SiteProgressRepository extends DBGenericCommon {
	
	/**
	 * image is left out of this list so that row reads do not carry the blob. The positions here
	 * are the indices fromCursor reads.
	 */
	private final static String[] columns = new String[] { "id", "version", "deleted", "creationDate", "address", "latitude", "longitude",
			"altitude", "locationAccuracy", "description", "progress", "deviceUID", "loggedBy_id", "cfwSite_id", "uploaded" };
	
	/**
	 * The image column gets bytes only when both the Image and its bytes are present. progress is
	 * stored as plain decimal text: BigDecimal("1E+2") is stored as "100", and fromCursor reads it
	 * back exactly.
	 */
	public static void saveCFW2SiteProgress(SQLiteUserDatabaseWrapper db, CFW2SiteProgress obj) {
		db.ubeginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("id", obj.getId());
			cv.put("version", obj.getVersion() != null ? obj.getVersion().getTime() : null);
			cv.put("deleted", obj.isDeleted());
			cv.put("creationDate", obj.getCreationDate() != null ? obj.getCreationDate().getTime() : null);
			cv.put("image", obj.getImage() != null && obj.getImage().getImage() != null ? obj.getImage().getImage() : null);
			if (obj.getLocation() != null) {
				cv.put("address", obj.getLocation().getAddress());
				cv.put("latitude", obj.getLocation().getLatitude());
				cv.put("longitude", obj.getLocation().getLongitude());
				cv.put("altitude", obj.getLocation().getAltitude());
				cv.put("locationAccuracy", obj.getLocation().getLocationAccuracy());
			}
			cv.put("description", obj.getDescription());
			cv.put("progress", obj.getProgress() != null ? obj.getProgress().toPlainString() : null);
			cv.put("deviceUID", obj.getDeviceUID());
			cv.put("loggedBy_id", obj.getLoggedBy_id());
			cv.put("cfwSite_id", obj.getCfwSite_id());
			// Forced to false whatever the object holds, so every saved entry joins the upload
			// queue.
			cv.put("uploaded", false);
			db.uinsertOrThrow("CFW2SiteProgress", null, cv);
			UserMetaRepository.markDirty(db);
			db.usetTransactionSuccessful();
		} finally {
			db.uendTransaction();
		}
	}

	/**
	 * Returns the single newest entry for the site by creationDate, or null when the site has
	 * none. The image is not loaded.
	 */
	public static CFW2SiteProgress findLastSiteProgressBySiteId(SQLiteUserDatabaseWrapper db, long cfwsite_id) {
		String where = "cfwSite_id = ? ";
		try (Cursor c = db.uquery("CFW2SiteProgress", columns, where, new String[] { Long.toString(cfwsite_id) }, null, null, "creationDate desc", "1")) {
			if (!c.moveToNext()) {
				return null;
			} else {
				return fromCursor(db, c, true);
			}
		}	
	}
	
	/**
	 * Returns at most limit rows with a null or zero uploaded flag, oldest first. Each row loads
	 * its image with a separate query.
	 */
	public static ArrayList<CFW2SiteProgress> findCFW2SiteProgressToUpload(SQLiteUserDatabaseWrapper db, int limit) {
		String where = "(uploaded is null OR uploaded = 0)";
		try (Cursor c = db.uquery("CFW2SiteProgress", columns, where, new String[] {}, null, null, "creationDate", Integer.toString(limit))) {
			ArrayList<CFW2SiteProgress> rtn = new ArrayList<>();
			CFW2SiteProgress prog;
			while (c.moveToNext()) {
				prog = fromCursor(db, c, false);
				rtn.add(prog);
			}
			return rtn;
		}
	}
	
	private static CFW2SiteProgress fromCursor(SQLiteUserDatabaseWrapper db, android.database.Cursor c, boolean skipImage) {
		CFW2SiteProgress csp = new CFW2SiteProgress();
		if (!c.isNull(0)) { csp.setId(c.getString(0)); }
		if (!c.isNull(1)) { csp.setVersion(new Timestamp(c.getLong(1))); }
		if (!c.isNull(2)) { csp.setDeleted(c.getInt(2) > 0); }
		if (!c.isNull(3)) { csp.setCreationDate(new Date(c.getLong(3))); }
		Location loc = new Location();
		if (!c.isNull(4)) { loc.setAddress(c.getString(4)); }
		if (!c.isNull(5)) { loc.setLatitude(c.getDouble(5)); }
		if (!c.isNull(6)) { loc.setLongitude(c.getDouble(6)); }
		if (!c.isNull(7)) { loc.setAltitude(c.getDouble(7)); }
		if (!c.isNull(8)) { loc.setLocationAccuracy(c.getFloat(8)); }
		// location is set to null only when all five location columns are null, so a missing
		// location is distinct from a partly filled one.
		if (loc.getAddress() != null || loc.getLatitude() != null || loc.getLongitude() != null || loc.getAltitude() != null || loc.getLocationAccuracy() != null) {
			csp.setLocation(loc);
		} else {
			csp.setLocation(null);
		}
		if (!c.isNull(9)) { csp.setDescription(c.getString(9)); }
		if (!c.isNull(10)) { csp.setProgress(new BigDecimal(c.getString(10))); }
		if (!c.isNull(11)) { csp.setDeviceUID(c.getString(11)); }
		if (!c.isNull(12)) { csp.setLoggedBy_id(c.getString(12)); }
		if (!c.isNull(13)) { csp.setCfwSite_id(c.getLong(13)); }
		if (!skipImage) {
			csp.setImage(readImage(db, csp.getId()));
		}
		return csp;
	}
	
	/**
	 * Returns null when no row has this id or its image is null. Otherwise the Image takes the
	 * progress id as its own id.
	 */
	private static Image readImage(SQLiteUserDatabaseWrapper db, String id) {
		try (Cursor c = db.xrawQuery("select image from CFW2SiteProgress where id = ?", new String[] { id })) {
			if (c.moveToNext()) {
				if (!c.isNull(0)) {
					byte[] imageBytes = c.getBlob(0);
					Image image = new Image();
					image.setImage(imageBytes);
					image.setId(id);
					return image;
				}
			}
			return null;
		}
	}

	public static void markCFW2SiteProgressAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
		DBGenericCommon.markAsUploaded(db, ids, "CFW2SiteProgress");
	}
	
	public static void clearCFW2SiteProgressFlags(SQLiteUserDatabaseWrapper db) {
		DBGenericCommon.clearUploadedFlags(db, "CFW2SiteProgress");
	}
}
