/*
 * Keeps name/value pairs in the MetaInfo table, with per-member keys formed by appending the
 * member id to a prefix such as lastDBSync- or forcedDBRepair-. Reads go through getMetaInfo,
 * which maps the first matching row, and the wrappers turn absence into null or 0. Writes stamp
 * each row with the current time and insert or update depending on whether the name already
 * exists.
 */
package com.cyraria.oneapp.db.repository.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.entities.pseudo.MetaInfo;

import java.util.Objects;

public class MetaInfoRepository extends DBGenericCommon {

    public static boolean isDBNewByMemberId(SQLiteAppDatabaseWrapper db, String memberId) {
        // A database counts as new when no lastDBSync value is stored for the member, read as 0,
        // or the stored value is zero or negative.
        return getMetaInfoAsLong(db, "lastDBSync-" + memberId) <= 0;
    }

    public static long getLastForcedDatabaseRepairByMemberId(SQLiteAppDatabaseWrapper db, String memberId) {
        return getMetaInfoAsLong(db, "forcedDBRepair-" + memberId);
    }

    public static void markForcedDatabaseRepairByMemberId(SQLiteAppDatabaseWrapper db, String memberId, long forcedDatabaseRepairTime) {
        setMetaInfo(db, "forcedDBRepair-" + memberId, Long.toString(forcedDatabaseRepairTime));
    }

    /**
     * Missing rows and null values give 0, but non-numeric text throws NumberFormatException.
     */
    public static long getMetaInfoAsLong(SQLiteAppDatabaseWrapper db, String name) {
        String val = getMetaInfoValue(db, name);
        if (val != null)
            return Long.parseLong(val);
        else
            return 0;
    }

    public static String getMetaInfoValue(SQLiteAppDatabaseWrapper db, String name) {
        MetaInfo mi = getMetaInfo(db, name);
        if (mi == null)
            return null;
        else
            return mi.getValue();
    }

    public static MetaInfo getMetaInfo(SQLiteAppDatabaseWrapper db, String name) {
        Cursor cursor = null;
        MetaInfo ret = null;
        try {
            cursor = db.arawQuery("SELECT value, version FROM MetaInfo WHERE name = ?", new String[]{name});
            while (cursor.moveToNext()) {
                ret = new MetaInfo();
                ret.setName(name);
                if (!cursor.isNull(0))
                    ret.setValue(cursor.getString(0));
                if (!cursor.isNull(1))
                    ret.setVersion(cursor.getLong(1));

                break;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * The existence check picks insert or update, and in both cases version is reset to
     * System.currentTimeMillis, so it records the last write.
     */
    public static void setMetaInfo(SQLiteAppDatabaseWrapper db, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        values.put("version", System.currentTimeMillis());
        MetaInfo mi = getMetaInfo(db, name);
        if (mi == null) {
            db.ainsertOrThrow("MetaInfo", null, values);
        } else {
            db.aupdateWithOnConflict("MetaInfo", values, "name = ?", new String[]{Objects.toString(name)}, SQLiteDatabase.CONFLICT_NONE);
        }
    }

}
