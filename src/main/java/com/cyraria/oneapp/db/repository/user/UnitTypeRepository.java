/*
 * Reads and writes the UnitType table of the user database. saveUnitTypes upserts each incoming
 * unit type inside one transaction, readUnitType rebuilds one unit type by id, and
 * findAllUnitTypes returns all of them. Versions are stored as epoch milliseconds, and
 * monetaryType is read back as true for any value above 0.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class UnitTypeRepository extends DBGenericCommon {

    /**
     * Returns null when no row has this id; the id is not selected, so it is copied from the
     * argument onto the result.
     */
    public static UnitType readUnitType(SQLiteUserDatabaseWrapper db, String id) {

        Cursor cursor = null;
        try
        {

            String[] columns = {"displayName", "monetaryType", "decimalPlaces", "version" };
            cursor = db.uquery("UnitType",
                    columns, "id = ?", new String[] {id}, null,
                    null, null);

            // Only the first matching row is used.
            if (!cursor.moveToNext())
                return null;


            UnitType item = new UnitType();

            item.setId(id);

            if (!cursor.isNull(0)) {
                item.setDisplayName(cursor.getString(0));
            }
            if (!cursor.isNull(1)) {
                item.setMonetaryType(cursor.getInt(1) > 0);
            }
            if (!cursor.isNull(2)) {
                item.setDecimalPlaces(cursor.getInt(2));
            }
            if (!cursor.isNull(3)) {
                item.setVersion(new Timestamp(cursor.getLong(3)));
            }
            return item;
        }
        finally {

            if (cursor != null) {

                cursor.close();

            }

        }
    }



    /**
     * Upserts each unit type in arr in one transaction; the lookup of the existing id is passed to
     * persist as its key, and a throw anywhere skips usetTransactionSuccessful.
     */
    public static void saveUnitTypes(SQLiteUserDatabaseWrapper conn, UnitType[] arr) {

        conn.ubeginTransaction();
        try {

            for (UnitType utItem : arr) {


                String sysKey = selectScalarString(conn,
                        "SELECT id FROM UnitType WHERE id = ?", new String[]{utItem.getId()});

                ContentValues cv = new ContentValues();
                cv.put("id", utItem.getId());
                cv.put("displayName", utItem.getDisplayName());
                cv.put("monetaryType", utItem.isMonetaryType());
                cv.put("decimalPlaces", utItem.getDecimalPlaces());
                // A null version is stored as NULL, and the version then stays unset when the row
                // is read back.
                cv.put("version", utItem.getVersion() != null ? utItem.getVersion().getTime() : null);

                persist(conn, "UnitType", cv, sysKey);
            }

            conn.usetTransactionSuccessful();
        }
        finally {
            conn.uendTransaction();
        }
    }


    public static VersionSeqPair getLastUnitTypeVersion(SQLiteUserDatabaseWrapper conn) {
        return selectLastVersionSeq(conn, "UnitType");
    }


    /**
     * Returns every unit type, requested sorted by id; an empty table yields an empty list rather
     * than null.
     */
    public static List<UnitType> findAllUnitTypes(SQLiteUserDatabaseWrapper db) {

        List<UnitType> list = new ArrayList<>();


        Cursor cursor = null;
        try
        {

            String[] columns = {"id", "displayName", "monetaryType", "decimalPlaces", "version" };

            cursor = db.uquery("UnitType",
                    columns, null, null, null,
                    null, "id");



            while (cursor.moveToNext()) {
                UnitType item = new UnitType();

                if (!cursor.isNull(0)) {
                    item.setId(cursor.getString(0));
                }
                if (!cursor.isNull(1)) {
                    item.setDisplayName(cursor.getString(1));
                }
                if (!cursor.isNull(2)) {
                    item.setMonetaryType(cursor.getInt(2) > 0);
                }
                if (!cursor.isNull(3)) {
                    item.setDecimalPlaces(cursor.getInt(3));
                }
                if (!cursor.isNull(4)) {
                    item.setVersion(new Timestamp(cursor.getLong(4)));
                }

                list.add(item);

            }
        }
        finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        return  list;
    }
}
