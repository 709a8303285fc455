/*
 * Maintains the UserMeta table in the app database, linking member ids to usernames with a
 * syncNeeded flag stored as 0 or 1. It answers id-to-username lookups in both directions, lists
 * known users among a set of member ids, sets the flag when a user's data changes, and replaces a
 * user's row by username.
 */
package com.cyraria.oneapp.db.repository.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.pseudo.UserMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserMetaRepository extends DBGenericCommon {

    /**
     * A null or empty username skips the query and returns null; findUsernameByMemberId applies
     * the same rule to memberId.
     */
    public static String findMemberIdByUsername(SQLiteAppDatabaseWrapper db, String username) {
        String memberId = null;
        if (!StringUtils.isEmpty(username))
            memberId = selectScalarString(db, "SELECT id from UserMeta where username = ?", new String[]{username});
        return memberId;
    }

    public static String findUsernameByMemberId(SQLiteAppDatabaseWrapper db, String memberId) {
        String username = null;
        if (!StringUtils.isEmpty(memberId))
            username = selectScalarString(db, "SELECT username from UserMeta where id = ?", new String[]{memberId});
        return username;
    }

    /**
     * One placeholder is built per member id so all ids bind as arguments, and results come sorted
     * by username. A null or empty array returns an empty list, and reading stops at the first row
     * whose id is null.
     */
    public static List<UserMeta> findPreviouslyLoggedInUsers(SQLiteAppDatabaseWrapper db, String[] memberIds) {
        List<UserMeta> ret = new ArrayList<>();
        if (memberIds == null || memberIds.length == 0)
            return ret;
        Cursor cursor = null;
        try {
            cursor = db.xrawQuery("SELECT id, username, syncNeeded from UserMeta where id in (" + buildArgumentHolderForInQuery(memberIds.length) + ") order by username", memberIds);
            while (cursor.moveToNext()) {
                if (cursor.isNull(0))
                    break;
                UserMeta userMeta = new UserMeta();
                if (!cursor.isNull(0))
                    userMeta.setMemberId(cursor.getString(0));
                if (!cursor.isNull(1))
                    userMeta.setUsername(cursor.getString(1));
                if (!cursor.isNull(2))
                    userMeta.setSyncNeeded(cursor.getInt(2) != 0);
                ret.add(userMeta);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * The member id comes from the login info of the app behind the user database, and the flag is
     * written to the app database, not the user one.
     */
    public static void markDirty(SQLiteUserDatabaseWrapper db) {
        setDirtyFlag(db.getAppDB(), db.getApp().getLoginInfo().getMemberId(), true);
    }

    /**
     * Only the row whose id equals memberId is updated, with 1 for true and 0 for false.
     */
    public static void setDirtyFlag(SQLiteAppDatabaseWrapper db, String memberId, boolean syncNeeded) {
        db.abeginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("syncNeeded", syncNeeded ? 1 : 0);
            db.aupdateWithOnConflict("UserMeta", values, "id = ?", new String[]{memberId}, SQLiteDatabase.CONFLICT_NONE);
            db.asetTransactionSuccessful();
        } finally {
            db.aendTransaction();
        }
    }

    /**
     * Deleting by username before inserting, inside one transaction, makes the new row the only
     * one for that username once committed; ainsertOrThrow raises an error if the insert fails,
     * and the transaction then ends unmarked.
     */
    public static void setUserMeta(SQLiteAppDatabaseWrapper db, UserMeta userMeta) {
        db.abeginTransaction();
        try {
            db.adelete("UserMeta", "username = ?", new String[]{userMeta.getUsername()});
            ContentValues values = new ContentValues();
            values.put("id", userMeta.getMemberId());
            values.put("username", userMeta.getUsername());
            values.put("syncNeeded", userMeta.isSyncNeeded() ? 1 : 0);
            db.ainsertOrThrow("UserMeta", null, values);
            db.asetTransactionSuccessful();
        } finally {
            db.aendTransaction();
        }
    }

}
