/*
 * Gets and sets string preferences stored as name/value rows in the Preference table.
 * setPreference keeps one row per name, inserting it the first time and updating it afterwards,
 * and getPreference reads the value column back for a name.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;

import java.util.Objects;

public class PreferenceRepository extends DBGenericCommon {

    public static String getPreference(SQLiteUserDatabaseWrapper database, String key) {
        return selectScalarString(database,
                "SELECT value FROM Preference WHERE name = ?",
                new String[]{key}
        );

    }

    /**
     * Returns defaultValue whenever getPreference yields null, so a row whose stored value is NULL
     * also gets the default.
     */
    public static String getPreference(SQLiteUserDatabaseWrapper database, String key, String defaultValue) {
        String value = getPreference(database, key);
        if (value != null) return value;
        return defaultValue;
    }

    public static void setPreference(SQLiteUserDatabaseWrapper database, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);

        // Checks for an existing row first, then inserts or updates; this is not atomic.
        if (selectScalarString(database,
                "SELECT name FROM Preference WHERE name = ?",
                new String[]{key}
        ) == null) {
            database.uinsertOrThrow("Preference", null, values);
        } else {
            // The update matches the row by name, so in effect only the value changes; the name
            // column is rewritten with the same text.
            database.uupdateWithOnConflict(
                    "Preference",
                    values,
                    "name = ?",
                    new String[]{Objects.toString(key)},
                    0
            );
        }
    }
}
