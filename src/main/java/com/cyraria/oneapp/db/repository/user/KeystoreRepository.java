/*
 * Stores a map of named byte arrays in the Keystore table and reads it back. updateKeystore
 * replaces the whole table in one transaction, and readKeystore returns every row as a map, so a
 * read after an update yields the entries just written.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;

import java.util.HashMap;
import java.util.Map;

public class KeystoreRepository extends DBGenericCommon {

    public static void updateKeystore(SQLiteUserDatabaseWrapper database, Map<String, byte[]> aesKeystore) {
        database.ubeginTransaction();
        try {
            // All existing rows are removed first, so names missing from the new map do not
            // survive.
            database.udelete("Keystore", null, null);
            if(aesKeystore == null) return;
            for(Map.Entry<String, byte[]> entry : aesKeystore.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("name", entry.getKey());
                values.put("value",  entry.getValue());
                long id = database.uinsertOrThrow("Keystore", null, values);
                // A row id above zero counts as success. Anything else throws, which ends the
                // transaction without marking it successful.
                if(id > 0) {
                    continue;
                }
                throw new IllegalArgumentException("Insert of Keystore failed for some reason.");
            }
            database.usetTransactionSuccessful();
        } finally {
            database.uendTransaction();
        }
    }

    public static Map<String, byte[]> readKeystore(SQLiteUserDatabaseWrapper database) {
        Map<String, byte[]> aesKeystore = new HashMap<>();
        final String[] PROJECTION = {"name", "value"};
        Cursor cursor = null;
        try {
            cursor = database.uquery("Keystore", PROJECTION, null, null, null, null, null);
            while(cursor.moveToNext()) {
                // Each row becomes one map entry; an empty table gives an empty map rather than
                // null.
                aesKeystore.put(cursor.getString(0), cursor.getBlob(1));
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return aesKeystore;
    }
}
