/*
 * Reads, stores and deletes image blobs in the Image table, keyed by a string id. The save and
 * delete helpers are protected, so only code in this package and subclasses can call them.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.Image;

public class ImageRepository extends DBGenericCommon {
	/**
	 * The id is not selected, so it is copied from the argument; returns null when no row matches.
	 */
	public static Image readImage(SQLiteUserDatabaseWrapper userDatabaseWrapper, String id) {
		Image img = null;
		Cursor cursor = null;
		String[] columns = new String[] {
			"image",
			"version",
			"deleted"
		};
		try {
			cursor = userDatabaseWrapper.uquery("Image", columns, "id = ?", new String[] { id }, null, null, null);
			while (cursor.moveToNext()) {
				img = new Image();
				img.setId(id);
				int col = 0;
				if (!cursor.isNull(col)) img.setImage(cursor.getBlob(col));
				col ++;
				if (!cursor.isNull(col)) img.setVersion(new java.sql.Timestamp(cursor.getLong(col)));
				col ++;
				if (!cursor.isNull(col)) img.setDeleted((cursor.getInt(col) > 0) ? true : false);
				col ++;
				return img;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return img;
	}
	
	/**
	 * A null image or a null id makes this a silent no-op.
	 */
	protected static void deleteImage(SQLiteUserDatabaseWrapper userDatabaseWrapper, Image image) {
		if (image == null || image.getId() == null) return;
		userDatabaseWrapper.udelete("Image", "id = ?", new String[] { image.getId() });
	}
	
	protected static void saveImage(SQLiteUserDatabaseWrapper userDatabaseWrapper, Image image) {
		if (image == null || image.getId() == null) return ;
		String existingId;

		existingId = selectScalarString(userDatabaseWrapper, 
			"SELECT id FROM Image WHERE id = ?",
			new String[] { image.getId() });
		// The values start from createContentValuesFromBaseObject, and only the image blob is
		// added here; existingId, the result of the id lookup, is passed to persist.
		ContentValues values = createContentValuesFromBaseObject(image);
		values.put("image", image.getImage());
		DBGenericCommon.persist(userDatabaseWrapper, "Image", values, existingId);
		
	}
}
