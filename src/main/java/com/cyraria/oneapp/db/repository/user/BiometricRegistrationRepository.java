/*
 * Stores and reads BiometricRegistration rows. These keep the member id as a string, the creation
 * date as epoch milliseconds and the biometric type as its enum name. Each insert sets uploaded to
 * false and marks the user database dirty, so findDataToUpload returns the row until
 * markAsUploaded flags it, and clearUploadedFlags makes rows eligible again. Every read maps rows
 * through fromCursor using the shared column list.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.pseudo.BiometricRegistrationCompact;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BiometricRegistrationRepository {

    /**
     * This order must match the index fromCursor reads for each field.
     */
    private static final String[] columns = new String[]{
            "id",
            "creationDate",
            "createdBy_id",
            "member_id",
            "bioId",
            "template",
            "biometricType",
            "latitude",
            "longitude",
            "altitude",
            "locationAccuracy"
    };

    /**
     * NULL columns leave fields unset. An unknown stored type name makes BiometricType.valueOf
     * throw IllegalArgumentException, which aborts the whole read.
     */
    private static BiometricRegistrationCompact fromCursor(Cursor rs) {
        final BiometricRegistrationCompact o = new BiometricRegistrationCompact();
        if(!rs.isNull(0)) o.setId(rs.getString(0));
        if(!rs.isNull(1)) o.setCreationDate(new Date(rs.getLong(1)));
        if(!rs.isNull(2)) o.setCreatedById(rs.getString(2));
        if(!rs.isNull(3)) o.setMemberId(rs.getString(3));
        if(!rs.isNull(4)) o.setBioId(rs.getString(4));
        if(!rs.isNull(5)) o.setTemplate(rs.getBlob(5));
        if(!rs.isNull(6)) o.setBiometricType(BiometricType.valueOf(rs.getString(6)));
        if(!rs.isNull(7)) o.setLatitude(rs.getDouble(7));
        if(!rs.isNull(8)) o.setLongitude(rs.getDouble(8));
        if(!rs.isNull(9)) o.setAltitude(rs.getDouble(9));
        if(!rs.isNull(10)) o.setLocationAccuracy(rs.getFloat(10));

        return o;
    }

    /**
     * The insert and markDirty share one transaction; if either throws, the transaction ends
     * without being marked successful. A null creationDate or type is stored as NULL.
     */
    public static void saveBiometricRegistration(SQLiteUserDatabaseWrapper db, BiometricRegistrationCompact bregc) {
        db.ubeginTransaction();
        try {
            final ContentValues cv = new ContentValues();
            cv.put("id", bregc.getId());
            cv.put("creationDate", bregc.getCreationDate() == null ? null : bregc.getCreationDate().getTime());
            cv.put("createdBy_id", bregc.getCreatedById());
            cv.put("member_id", bregc.getMemberId());
            cv.put("bioId", bregc.getBioId());
            cv.put("template", bregc.getTemplate());
            cv.put("biometricType", bregc.getBiometricType() == null ? null : bregc.getBiometricType().name());
            cv.put("latitude", bregc.getLatitude());
            cv.put("longitude", bregc.getLongitude());
            cv.put("altitude", bregc.getAltitude());
            cv.put("locationAccuracy", bregc.getLocationAccuracy());
            cv.put("uploaded", false);

            db.uinsertOrThrow("BiometricRegistration", null, cv);

            UserMetaRepository.markDirty(db);
            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }
    }


    public static List<BiometricRegistrationCompact> findByMemberId(SQLiteUserDatabaseWrapper db, String memberId) {
        return findByMemberId(db, memberId, null);
    }
    /**
     * A null type filters by member only; otherwise the type's toString() value is compared with
     * the stored column. No order is given, so result order is left to SQLite.
     */
    public static List<BiometricRegistrationCompact> findByMemberId(SQLiteUserDatabaseWrapper db, String memberId, BiometricType biometricType) {
        final List<BiometricRegistrationCompact> result = new ArrayList<BiometricRegistrationCompact>();

        Cursor rs = null;
        try {
            String selection = "member_id = ?";
            String[] selectionArgs = new String[] {memberId};

            if(biometricType != null) {
                selection += " and biometricType = ?";
                selectionArgs = new String[] {memberId, biometricType.toString()};
            }

            rs = db.uquery("BiometricRegistration", columns,
                    selection, selectionArgs,
                    null, null, null);


            while(rs.moveToNext()) {
                result.add(fromCursor(rs));
            }

            return result;
        } finally {
            if(rs != null) rs.close();
        }
    }

    /**
     * Returns at most limit rows whose uploaded flag is NULL or 0, in no stated order. The cursor
     * is closed in finally even when the read fails.
     */
    public static ArrayList<BiometricRegistrationCompact> findDataToUpload(SQLiteUserDatabaseWrapper db, int limit) {
        final ArrayList<BiometricRegistrationCompact> result = new ArrayList<>();

        Cursor rs = null;
        try {
            rs = db.uquery("BiometricRegistration", columns,
                    "(uploaded is null OR uploaded = 0)", new String[] {},
                    null, null, null, Integer.toString(limit));

            while(rs.moveToNext()) {
                result.add(fromCursor(rs));
            }


        } finally {
            if(rs != null) rs.close();
        }
        return result;
    }

    /**
     * Both upload-flag methods delegate to the shared DBGenericCommon helpers with this table
     * name.
     */
    public static void markAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
        DBGenericCommon.markAsUploaded(db, ids, "BiometricRegistration");
    }

    public static void clearUploadedFlags(SQLiteUserDatabaseWrapper db) {
        DBGenericCommon.clearUploadedFlags(db, "BiometricRegistration");
    }



}
