/*
 * Reads and writes per-member setting overrides in the MemberClientSetting table, where each
 * member UUID is stored as two signed 64-bit columns, memberIdM and memberIdL. Lookups split the
 * string id into those halves and map one row into MemberClientSettingCompact2, hiding
 * soft-deleted rows unless asked. Saving writes a batch of such objects in one transaction,
 * matching existing rows by member halves and name.
 */
package com.cyraria.oneapp.db.repository.app;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.entities.pseudo.MemberClientSettingCompact2;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;

import java.sql.Timestamp;
import java.util.UUID;

public class MemberClientSettingRepository {

    public static VersionNumericIdPair getLastMemberClientSettingVersion(SQLiteAppDatabaseWrapper db) {
        return DBGenericCommon.selectLastVersionNumericId(db, "MemberClientSetting");
    }

    public static MemberClientSettingCompact2 readMemberClientSettingByNameAndMemberId(SQLiteAppDatabaseWrapper db, String name, String memberId) {
        return readMemberClientSettingByNameAndMemberId(db, name, memberId, false);
    }

    /**
     * A null memberId returns null without querying, while a string that is not a UUID makes
     * UUID.fromString throw IllegalArgumentException to the caller. The version column holds epoch
     * milliseconds rebuilt as a Timestamp, and deleted is true for any positive integer.
     */
    public static MemberClientSettingCompact2 readMemberClientSettingByNameAndMemberId(SQLiteAppDatabaseWrapper db, String name, String memberId, boolean allowDeleted) {
        MemberClientSettingCompact2 ret = null;
        Cursor cursor = null;
        if (memberId == null)
            return ret;
        String[] cols = {"id", "version", "memberIdM", "memberIdL", "name", "value", "deleted"};
        try {
            // The halves are bound as decimal text of the signed longs, so a half with its top bit
            // set becomes a negative number string, the same form saveMemberClientSettings writes
            // from getRawMemberIdM and getRawMemberIdL.
            UUID u = UUID.fromString(memberId);
            String memberIdM = Long.toString(u.getMostSignificantBits());
            String memberIdL = Long.toString(u.getLeastSignificantBits());
            cursor = db.aquery("MemberClientSetting", cols, "name = ? and memberIdM = ? and memberIdL = ?", new String[]{name, memberIdM, memberIdL}, null, null, null);
            // only the first matching row is considered
            if (cursor.moveToNext()) {
                ret = new MemberClientSettingCompact2();
                if (!cursor.isNull(0))
                    ret.setId(cursor.getLong(0));
                if (!cursor.isNull(1))
                    ret.setVersion(new Timestamp(cursor.getLong(1)));
                if (!cursor.isNull(2))
                    ret.setRawMemberIdM(cursor.getLong(2));
                if (!cursor.isNull(3))
                    ret.setRawMemberIdL(cursor.getLong(3));
                if (!cursor.isNull(4))
                    ret.setName(cursor.getString(4));
                if (!cursor.isNull(5))
                    ret.setValue(cursor.getString(5));
                if (!cursor.isNull(6))
                    ret.setDeleted(cursor.getInt(6) > 0);

                // Filtering happens after mapping the first match, so a deleted first row hides
                // the setting when allowDeleted is false.
                if (!allowDeleted && ret.isDeleted())
                    ret = null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * All items share one transaction; if any item throws, the finally block ends it without it
     * having been marked successful.
     */
    public static void saveMemberClientSettings(SQLiteAppDatabaseWrapper db, MemberClientSettingCompact2[] memberClientSettings) {
        db.abeginTransaction();
        try {
            for (MemberClientSettingCompact2 mcs : memberClientSettings) {
                // The id of an existing row for the same member halves and name, or null when none
                // matches, is passed to DBGenericCommon.persist together with values that include
                // the incoming id.
                String oldId = DBGenericCommon.selectScalarString(db, "SELECT id FROM MemberClientSetting WHERE memberIdM = ? and memberIdL = ? and [name] = ?", new String[]{Long.toString(mcs.getRawMemberIdM()), Long.toString(mcs.getRawMemberIdL()), mcs.getName()});
                ContentValues values = new ContentValues();
                values.put("id", mcs.getId());
                // A null version is stored as NULL, otherwise as epoch milliseconds, the form the
                // reader turns back into a Timestamp.
                values.put("version", mcs.getVersion() != null ? mcs.getVersion().getTime() : null);
                values.put("memberIdM", mcs.getRawMemberIdM());
                values.put("memberIdL", mcs.getRawMemberIdL());
                values.put("name", mcs.getName());
                values.put("value", mcs.getValue());
                values.put("deleted", mcs.isDeleted());

                DBGenericCommon.persist(db, "MemberClientSetting", values, oldId);
            }
            db.asetTransactionSuccessful();
        } finally {
            db.aendTransaction();
        }
    }

}
