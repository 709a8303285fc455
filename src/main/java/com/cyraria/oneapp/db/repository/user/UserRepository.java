/*
 * Reads and writes rows of the User table in the user database, turning each row into a User
 * object and back. The three lookups by id all go through findUsers, which builds a parameterised
 * SELECT with either an id filter or a (version, id) paging filter and maps each column by its
 * position. saveUsers writes a batch of users inside one transaction through a TurboPersister and
 * reports whether the logged-in user's row was updated. The remaining methods drop and create the
 * table's indexes and delete its rows.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.AccountStatus;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRepository extends DBGenericCommon {
private static Logger logger = LoggerFactory.getLogger(UserRepository.class);

    public static VersionSeqPair getLastUserVersion(SQLiteUserDatabaseWrapper ddb) {
        return selectLastVersionSeq(ddb, "User");
    }

    /**
     * Fetches at most one row by id; returns null when no row matches, otherwise the stored
     * password, which is itself null when that column is NULL.
     */
    public static String findPasswordById(SQLiteUserDatabaseWrapper ddb, String id){
        ArrayList<User> users=findUsers(ddb, id, null, 1);
        if(users== null || users.size()==0){
            return null;
        }
        return users.get(0).getPassword();
    }

    public static User findUserById(SQLiteUserDatabaseWrapper ddb, String id){
        ArrayList<User> users=findUsers(ddb, id, null, 1);
        if(users== null || users.size()==0){
            return null;
        }
        return users.get(0);
    }

    /**
     * Returns null both when no user has this id and when the user has no rights, because a NULL
     * or blank rights column leaves getRights() unset. Each stored name goes through
     * Right.valueOf, so it must match an enum constant exactly, including case, or an
     * IllegalArgumentException is thrown.
     */
    public static ArrayList<Right> findRights(SQLiteUserDatabaseWrapper ddb, String id){
        ArrayList<User> users=findUsers(ddb, id, null, 1);
        if(users== null || users.size()==0){
            return null;
        }
        String[] strRights=users.get(0).getRights();
        if(strRights==null) {
            return null;
        }
        ArrayList<Right> rights=new ArrayList<>();
        for(int i =0; i<strRights.length; i++){
            rights.add(Right.valueOf(strRights[i]));
        }

        return rights;
    }

    /**
     * Runs in one of two modes: with a non-null id it filters on that id alone and versionSeqPair
     * is not read; with a null id it needs versionSeqPair and returns rows after that position,
     * ordered by (version, id). A null limit leaves the row count unbounded.
     */
    private static ArrayList<User> findUsers(SQLiteUserDatabaseWrapper ddb, String id, VersionSeqPair versionSeqPair, Integer limit) {
        StringBuilder whereCond=new StringBuilder();

        List<String> params=new ArrayList<>();
        String orderBy= "";

        // The cursor is read by column index, so this order fixes indexes 0 to 13 below; it is
        // also the same order as the columns array in saveUsers.
        String fields = "version, deleted, accountStatus, fullName, password, username, rights, gh_id, memberType, shortCode, iqId, shopName, supervisor, id ";

        if(id!=null){
            whereCond.append(" id = ?");
            params.add(id);
        }else{
            // Pages by version, then id. For example, with version 1000 and seq "u5", it returns
            // every row with a version above 1000, plus rows at exactly 1000 whose id sorts after
            // "u5". The ORDER BY on the same two keys lets the last row's pair serve as the next
            // start.
            whereCond.append(" (u.version > ? or (u.version = ? and u.id > ?))");
            params.add(Long.toString(versionSeqPair.getVersion()));
            params.add(Long.toString(versionSeqPair.getVersion()));
            params.add(versionSeqPair.getSeq());
            orderBy = " u.version, u.id";
        }
        String sql= "select " + fields +
                " from User u " +
                " where " +
                whereCond;
        if (StringUtils.isNotEmpty(orderBy)){
            sql += " order by " + orderBy;
        }
        if(limit!=null) {
            // The limit goes in as a bound parameter, not spliced into the text, so it is added to
            // params after all the WHERE parameters to keep placeholder order.
            sql += " limit ? ";
            params.add(Integer.toString(limit));
        }
        Cursor resultSet=null;
        ArrayList<User> objs=new ArrayList<>();
        try {
            resultSet = ddb.urawQuery(sql, params.toArray(new String[params.size()]));

            while (resultSet.moveToNext()) {
                User obj = new User();

                // Versions are stored as epoch milliseconds and turned back into a Timestamp; a
                // NULL leaves the field unset.
                if (!resultSet.isNull(0))
                    obj.setVersion(new Timestamp(resultSet.getLong(0)));

                if (!resultSet.isNull(1))
                    obj.setDeleted(resultSet.getInt(1)>0);

                if (!resultSet.isNull(2))
                    obj.setAccountStatus(AccountStatus.valueOf(resultSet.getString(2)));

                if (!resultSet.isNull(3))
                    obj.setFullName(resultSet.getString(3));

                if (!resultSet.isNull(4))
                    obj.setPassword(resultSet.getString(4));

                if (!resultSet.isNull(5))
                    obj.setUsername(resultSet.getString(5));

                if (!resultSet.isNull(6)) {
                    String rights= resultSet.getString(6);
                    // Splits the comma-joined list and trims each part; for example, "ADMIN,
                    // SALES" becomes ["ADMIN", "SALES"]. A blank string leaves rights null rather
                    // than an empty array.
                    if(StringUtils.isNotBlank(rights)){
                        String[] strRights=rights.split(",");
                        for(int i=0; i<strRights.length; i++){
                            strRights[i]=strRights[i].trim();
                        }
                        obj.setRights(strRights);
                    }
                }

                if (!resultSet.isNull(7))
                    obj.setGh_id(resultSet.getLong(7));

                if (!resultSet.isNull(8))
                    obj.setMemberType(VoucherStockCompact4.MemberTypes.valueOf(resultSet.getString(8)));

                if (!resultSet.isNull(9))
                    obj.setShortCode(resultSet.getString(9));

                if (!resultSet.isNull(10))
                    obj.setIqId(resultSet.getString(10));

                if (!resultSet.isNull(11))
                    obj.setShopName(resultSet.getString(11));

                if (!resultSet.isNull(12))
                    obj.setSupervisor(resultSet.getInt(12)>0);

                if (!resultSet.isNull(13))
                    obj.setId(resultSet.getString(13));

                objs.add(obj);
            }
        } finally {
            // Closes the cursor even when mapping a row throws; the cursor is null only if
            // urawQuery itself failed.
            if(resultSet!=null){
                resultSet.close();
            }
        }
        return objs;
    }

    /**
     * Either every user in the array is written or none is, because all writes share one
     * transaction. loggedInUserDataChangeDetected is an out-parameter: on return it is true only
     * if a persist ran in UPDATE mode for the row whose id equals loggedInUserId.
     */
    public static void saveUsers(SQLiteUserDatabaseWrapper ddb, User[] users, boolean dataLoadedFromServer, String loggedInUserId, MutableBoolean loggedInUserDataChangeDetected) {
        ddb.ubeginTransaction();
        String[] columns = new String[]{"version", "deleted", "accountStatus", "fullName", "password", "username", "rights", "gh_id", "memberType", "shortCode", "iqId", "shopName", "supervisor", "id"};
        // Reset before any binding so the flag reflects only this call, not an earlier one.
        loggedInUserDataChangeDetected.setFalse();
        try {
            TurboPersister<User> turbo = new TurboPersister<User>(ddb, "User", columns, "id",
                    new TurboPersister.StatementBinder<User>() {
                        @Override
                        public void bindParameters(SQLiteStatement statement, User user, String[] columns, String primaryKeyInColumns, TurboPersister.StatementExecutionMode mode) {
                            // Only UPDATE mode counts, so inserting the logged-in user's row for
                            // the first time does not raise the flag.
                            if (mode == TurboPersister.StatementExecutionMode.UPDATE) {
                                if (user.getId().equals(loggedInUserId)) {
                                    loggedInUserDataChangeDetected.setTrue();
                                }
                            }
                            // Parameter indexes 1 to 14 follow the columns array one for one. A
                            // null version is stored as 0.
                            statement.bindLong(1, user.getVersion() == null ? 0 : user.getVersion().getTime());
                            statement.bindLong(2, user.isDeleted() ? 1 : 0);
                            if (user.getAccountStatus() != null)
                                statement.bindString(3, user.getAccountStatus().name());
                            else
                                statement.bindNull(3);
                            statement.bindString(4, user.getFullName());
                            if (user.getPassword() != null)
                                statement.bindString(5, user.getPassword());
                            else
                                statement.bindNull(5);
                            if (user.getUsername() != null)
                                statement.bindString(6, user.getUsername());
                            else
                                statement.bindNull(6);
                            if (user.commaSeparatedRights() != null)
                                statement.bindString(7, user.commaSeparatedRights());
                            else
                                statement.bindNull(7);
                            if (user.getGh_id() != null)
                                statement.bindLong(8, user.getGh_id());
                            else
                                statement.bindNull(8);
                            statement.bindString(9, user.getMemberType().name());
                            if (user.getShortCode() != null)
                                statement.bindString(10, user.getShortCode());
                            else
                                statement.bindNull(10);
                            if (user.getIqId() != null)
                                statement.bindString(11, user.getIqId());
                            else
                                statement.bindNull(11);
                            if (user.getShopName() != null)
                                statement.bindString(12, user.getShopName());
                            else
                                statement.bindNull(12);
                            statement.bindLong(13, user.isSupervisor() ? 1 : 0);
                            // The id is bound last, at 14, because it is the last entry in
                            // columns; bindPrimaryKey binds it again at whatever index
                            // TurboPersister chooses.
                            statement.bindString(14, user.getId());
                        }

                        @Override
                        public void bindPrimaryKey(SQLiteStatement statement, int index, User user) {
                            statement.bindString(index, user.getId());
                        }
                    });
            try {
                for (int i = 0; i <users.length ; i++) {
                    turbo.persist(users[i], dataLoadedFromServer);
                }
                // Marked successful only after every persist returns. If any persist throws,
                // uendTransaction ends the transaction without this mark and the batch is rolled
                // back.
                ddb.usetTransactionSuccessful();
            } finally {
                // The persister is closed before the transaction ends, whether or not the loop
                // threw.
                turbo.close();
            }
        } finally {
            ddb.uendTransaction();
        }
    }


    /**
     * The id index is kept unless includeId is set; createUserIndexes rebuilds only the other
     * five, and createUserIdIndexes rebuilds the id index.
     */
    public static void dropUserIndexes(SQLiteUserDatabaseWrapper ddb, boolean includeId) {
        ddb.uexecSQL("DROP INDEX IF EXISTS [IDX_User_version_id]");
        ddb.uexecSQL("DROP INDEX IF EXISTS [IDX_User_deleted]");
        ddb.uexecSQL("DROP INDEX IF EXISTS [IDX_User_username]");
        ddb.uexecSQL("DROP INDEX IF EXISTS [IDX_User_shortCode]");
        ddb.uexecSQL("DROP INDEX IF EXISTS [IDX_User_iqId]");
        if(includeId) {
            ddb.uexecSQL("DROP INDEX IF EXISTS [IDX_User_id]");
        }
    }

    public static void createUserIdIndexes(SQLiteUserDatabaseWrapper ddb) {
        ddb.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_User_id ON User (id)");
    }

    public static void createUserIndexes(SQLiteUserDatabaseWrapper ddb) {
        // The (version, id) index matches the WHERE and ORDER BY of the paging query in findUsers.
        ddb.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_User_version_id ON User (version, id)");
        ddb.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_User_deleted on User (deleted)");
        ddb.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_User_username on User (username)");
        ddb.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_User_shortCode on User (shortCode)");
        ddb.uexecSQL("CREATE INDEX IF NOT EXISTS IDX_User_iqId on User (iqId)");
    }

    public static void truncateData(SQLiteUserDatabaseWrapper ddb){
        // Removes every row but leaves the table and its indexes; it runs outside any transaction.
        ddb.uexecSQL("DELETE From User");
    }
}
