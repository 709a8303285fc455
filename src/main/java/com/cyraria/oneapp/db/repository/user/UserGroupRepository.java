/*
 * Stores user groups and their memberships in the user database. saveUserGroups upserts each group
 * row and then rebuilds its UserGroup_User rows from the member ids, all inside one transaction.
 * truncateData clears both tables, and getLastUserGroupVersion reads the table's version marker
 * through the shared helper.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.pseudo.UserGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.BooleanUtils;

public class UserGroupRepository extends DBGenericCommon {


    public static VersionSeqPair getLastUserGroupVersion(SQLiteUserDatabaseWrapper conn) {
        return selectLastVersionSeq(conn, "UserGroup");
    }

    /**
     * For each group, the row is upserted first, then all its memberships are deleted and
     * reinserted, so after a save the link table holds exactly the current member ids; a null
     * member array leaves the group with none.
     */
    public static void saveUserGroups(SQLiteUserDatabaseWrapper conn, UserGroupCompact[] arr) {

        conn.ubeginTransaction();
        try {

            for (UserGroupCompact item : arr) {

                String sysKey = selectScalarString(conn,
                        "SELECT id FROM UserGroup WHERE id = ?", new String[]{item.getId()});

                ContentValues cv = new ContentValues();

                SQLiteStatement statement = null;

                cv.put("id", item.getId());
                cv.put("version", item.getVersion() != null ? item.getVersion().getTime() : null);
                cv.put("deleted", BooleanUtils.toBoolean(item.isDeleted()) ? 1 : 0);

                persist(conn, "UserGroup", cv, sysKey);


                conn.udelete("UserGroup_User", "userGroup_id = ?", new String[] {item.getId()});

                if (item.getMemberIds() != null){
                    try {

                        // One statement is compiled per group and reused for every member;
                        // clearBindings resets the previous member's values before the next
                        // insert, and the finally block closes the statement even when an insert
                        // throws.
                        statement = conn.ucompileStatement("INSERT INTO UserGroup_User (userGroup_id, user_id) values (?, ?)");

                        for (int j = 0; j < item.getMemberIds().length; j++)
                        {


                            statement.clearBindings();
                            statement.bindString(1, item.getId());
                            // Member ids are stored in their toString form.
                            statement.bindString(2, item.getMemberIds()[j].toString());
                            statement.executeInsert();
                        }

                    } finally {
                        if (statement != null)
                            statement.close();
                    }
                }
            }

            conn.usetTransactionSuccessful();
        }
        finally {
            conn.uendTransaction();
        }
    }


    /**
     * Membership rows are removed before the groups they reference, both in one transaction.
     */
    public static void truncateData(SQLiteUserDatabaseWrapper conn) {

        conn.ubeginTransaction();
        try {

            conn.uexecSQL("DELETE From UserGroup_User");
            conn.uexecSQL("DELETE From UserGroup");

            conn.usetTransactionSuccessful();
        }
        finally {
            conn.uendTransaction();
        }
    }
}
