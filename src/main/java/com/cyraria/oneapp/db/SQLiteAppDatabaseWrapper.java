/*
 * Wraps the SQLCipher app database. It opens the file lazily under a key built from the device UID
 * and encrypts a file that opens only with an empty key. It also restores from, and backs up to,
 * the public Downloads folder, and forwards a long set of a-prefixed calls to the open handle. The
 * open helper passes create, upgrade and open events to every registered TableManager. The
 * inherited field internal stays null until getWritableDatabase succeeds, and the forwarding
 * methods use it directly, so they need a prior getWritableDatabase call.
 */
package com.cyraria.oneapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.security.SQLiteDecryptionFailedException;
import com.cyraria.oneapp.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import net.sqlcipher.database.SQLiteTransactionListener;

public class SQLiteAppDatabaseWrapper extends SQLiteDatabaseWrapper {

    /**
     * File name inside the database folder, also used as the base of the restore and backup file
     * names.
     */
    private String dbName;

    public SQLiteAppDatabaseWrapper(RedRoseApp app, String dbName) {
        super(app);

        this.dbName = dbName;
    }

    @Override
    public String toString() {
        // Reports the file path, not the connection; atoString gives the handle's own string.
        return "AppDB: " + getFullDBPath().getPath();
    }

    @Override
    public SQLiteAppDatabaseWrapper getWritableDatabase() {
        // The lock serializes the first open; the nested getWritableDatabase call from
        // internalEncryptDatabase re-enters this monitor on the same thread, which Java allows.
        synchronized (this) {
            // Builds the helper once; later calls return at once because dbhelper is already set.
            initAppDbHelper(app);

            // An existing handle is reused, so the key is applied only on the first open or after
            // internal has been cleared.
            if (internal == null) {
                // The key is the device UID plus a fixed suffix, so reopening depends on
                // Utils.getDeviceUID returning the same value each time.
                String password = Utils.getDeviceUID(app) + "!!redRose";

                try {
                    internal = dbhelper.getWritableDatabase(password);
                } catch (Exception e) {
                    // Retries with an empty key when the failure is not an SQLiteException, or
                    // when its message says the file is not a database; any other SQLiteException
                    // is rethrown unchanged.
                    if (!(e instanceof SQLiteException) || (e.getMessage() != null && e.getMessage().startsWith("file is encrypted or is not a database")) || e.getMessage().contains("file is not a database")) {
                        try {
                            internal = dbhelper.getWritableDatabase("");

                            // encrypt it
                            internalEncryptDatabase(password);

                        } catch (SQLiteException fatal_e) {
                            // If it can't be opened even without password, it is corrupted
                            xclose();

                            // Same message test on the second failure: a not-a-database message
                            // means neither key opened the file, and it is reported with the
                            // device UID as a decryption failure.
                            if ((fatal_e.getMessage() != null && fatal_e.getMessage().startsWith("file is encrypted or is not a database")) || fatal_e.getMessage().contains("file is not a database")) {
                                String message = "AppDatabase Decryption failed! Details: " + fatal_e.getMessage() + " DeviceUID: " + Utils.getDeviceUID(app);
                                throw new SQLiteDecryptionFailedException(message, fatal_e);
                            } else {
                                throw fatal_e;
                            }
                        }
                    } else {
                        throw e;
                    }
                }
            }

            return this;
        }
    }

    @Override
    public void autoRestoreDB() throws IOException {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File restoreFile = new File(downloadsDir, "Restore_" + dbName);

        if (restoreFile.exists()) {
            // The handle is closed before the copy so that no open connection still refers to the
            // old file.
            xclose();

            copyFile(restoreFile, new File(getDBFolder(), dbName));

            // Opening once can run the helper's create or upgrade, and the empty-key encryption
            // step, on the restored file before it is closed again.
            getWritableDatabase();
            xclose();

            // Deleting the restore file keeps the next autoRestoreDB call from restoring it again.
            restoreFile.delete();
        }

    }

    @Override
    public String backupDatabaseToSdCard() throws IOException {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only Downloads itself is checked for write access; the RedroseBackups subfolder is not
        // checked here.
        if (!downloadsDir.canWrite()) {
            throw new IOException("Cannot write to directory " + downloadsDir.toString());
        }

        File backup_dir = new File(downloadsDir, "RedroseBackups");

        // The backup uses the database file name unchanged, with no timestamp.
        final String backup_name = dbName;

        copyFile(new File(getDBFolder(), dbName), new File(backup_dir, backup_name));

        // Returns the folder, not the path of the copied file.
        return backup_dir.getAbsolutePath();
    }

    public String getDbName() {
        return dbName;
    }

    public File getFullDBPath() {
        return new File(getDBFolder(), dbName);
    }

    private void internalEncryptDatabase(String password) {
        // Re-keys the file through the inherited encryptDatabase, then calls getWritableDatabase
        // so that the handle is opened again if internal is null at that point.
        super.encryptDatabase(dbName, password);
        getWritableDatabase();
    }

    private void initAppDbHelper(Context context) {
        if (dbhelper != null) return;

        // Helper schema version 15; on a version change, onUpgrade runs each manager's onAppDbDrop
        // and then onAppDbCreate rather than onAppDbUpgrade.
        dbhelper = new SQLiteOpenHelper(context, dbName, null, 15) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                List<TableManager> manager = TableManager.getTableManagers();

                // All drops finish before any create, so no manager's drop can undo another
                // manager's new tables.
                for (TableManager t : manager)
                    t.onAppDbDrop(db);

                for (TableManager t : manager)
                    t.onAppDbCreate(db);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {

                List<TableManager> manager = TableManager.getTableManagers();

                for (TableManager t : manager)
                    t.onAppDbCreate(db);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                // Gives each manager a hook on every open, which the helper calls after any create
                // or upgrade.
                for (TableManager t : TableManager.getTableManagers()) {
                    t.onAppDbOpen(db);
                }
            }
        };
    }

    /**
     * From here on, each a-prefixed method forwards to the same call on internal without checks;
     * if internal has not been opened, the call throws NullPointerException.
     */
    public void aacquireReference() {
        internal.acquireReference();
    }

    public void areleaseReference() {
        internal.releaseReference();
    }

    public void areleaseReferenceFromContainer() {
        internal.releaseReferenceFromContainer();
    }

    public int astatus(int arg0, boolean arg1) {
        return internal.status(arg0, arg1);
    }

    /**
     * Changes the key of the open database file.
     */
    public void achangePassword(String arg0) throws SQLiteException {
        internal.changePassword(arg0);
    }

    public void achangePassword(char[] arg0) throws SQLiteException {
        internal.changePassword(arg0);
    }

    /**
     * aequals, ahashCode and atoString describe the handle, not this wrapper, whose own toString
     * is the path form above.
     */
    public boolean aequals(Object o) {
        return internal.equals(o);
    }

    public void asetLockingEnabled(boolean lockingEnabled) {
        internal.setLockingEnabled(lockingEnabled);
    }

    public int ahashCode() {
        return internal.hashCode();
    }

    /**
     * Usual order: abeginTransaction, the work, asetTransactionSuccessful, then aendTransaction in
     * a finally block; ending without the success mark rolls the work back.
     */
    public void abeginTransaction() {
        internal.beginTransaction();
    }

    public String atoString() {
        return internal.toString();
    }

    public void abeginTransactionWithListener(SQLiteTransactionListener transactionListener) {
        internal.beginTransactionWithListener(transactionListener);
    }

    public void aendTransaction() {
        internal.endTransaction();
    }

    public void asetTransactionSuccessful() {
        internal.setTransactionSuccessful();
    }

    public boolean ainTransaction() {
        return internal.inTransaction();
    }

    public boolean aisDbLockedByCurrentThread() {
        return internal.isDbLockedByCurrentThread();
    }

    public boolean aisDbLockedByOtherThreads() {
        return internal.isDbLockedByOtherThreads();
    }

    @Deprecated
    public boolean ayieldIfContended() {
        return internal.yieldIfContended();
    }

    public boolean ayieldIfContendedSafely() {
        return internal.yieldIfContendedSafely();
    }

    public boolean ayieldIfContendedSafely(long sleepAfterYieldDelay) {
        return internal.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    public Map<String, String> agetSyncedTables() {
        return internal.getSyncedTables();
    }

    /**
     * Closes the handle without clearing internal, the field that getWritableDatabase checks when
     * deciding whether to open.
     */
    public void aclose() {
        internal.close();
    }

    public int agetVersion() {
        return internal.getVersion();
    }

    public void asetVersion(int version) {
        internal.setVersion(version);
    }

    public long agetMaximumSize() {
        return internal.getMaximumSize();
    }

    public long asetMaximumSize(long numBytes) {
        return internal.setMaximumSize(numBytes);
    }

    public long agetPageSize() {
        return internal.getPageSize();
    }

    public void asetPageSize(long numBytes) {
        internal.setPageSize(numBytes);
    }

    public void amarkTableSyncable(String table, String deletedTable) {
        internal.markTableSyncable(table, deletedTable);
    }

    public void amarkTableSyncable(String table, String foreignKey, String updateTable) {
        internal.markTableSyncable(table, foreignKey, updateTable);
    }

    public SQLiteStatement acompileStatement(String sql) throws SQLException {
        return internal.compileStatement(sql);
    }

    public Cursor aquery(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return internal.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor aqueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return internal.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor aquery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return internal.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor aquery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return internal.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor arawQuery(String sql, String[] selectionArgs) {
        return internal.rawQuery(sql, selectionArgs);
    }

    public Cursor arawQueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable) {
        return internal.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
    }

    public Cursor arawQuery(String sql, String[] selectionArgs, int initialRead, int maxRead) {
        return internal.rawQuery(sql, selectionArgs, initialRead, maxRead);
    }

    /**
     * ainsert returns the new row id, or -1 on error, whereas ainsertOrThrow raises SQLException
     * instead.
     */
    public long ainsert(String table, String nullColumnHack, ContentValues values) {
        return internal.insert(table, nullColumnHack, values);
    }

    public long ainsertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return internal.insertOrThrow(table, nullColumnHack, values);
    }

    /**
     * areplace inserts the row, or replaces an existing row that clashes with it on a unique key.
     */
    public long areplace(String table, String nullColumnHack, ContentValues values) {
        return internal.replace(table, nullColumnHack, values);
    }

    public long areplaceOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return internal.replaceOrThrow(table, nullColumnHack, values);
    }

    public long ainsertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return internal.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    /**
     * adelete and aupdate return the number of rows affected.
     */
    public int adelete(String table, String whereClause, String[] whereArgs) {
        return internal.delete(table, whereClause, whereArgs);
    }

    public int aupdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return internal.update(table, values, whereClause, whereArgs);
    }

    public int aupdateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        return internal.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    /**
     * aexecSQL is for statements that return no rows; use the query methods to read data.
     */
    public void aexecSQL(String sql) throws SQLException {
        internal.execSQL(sql);
    }

    public void arawExecSQL(String sql) {
        internal.rawExecSQL(sql);
    }

    public void aexecSQL(String sql, Object[] bindArgs) throws SQLException {
        internal.execSQL(sql, bindArgs);
    }

    public boolean aisReadOnly() {
        return internal.isReadOnly();
    }

    public boolean aisOpen() {
        return internal.isOpen();
    }

    /**
     * True when the stored version is lower than newVersion.
     */
    public boolean aneedUpgrade(int newVersion) {
        return internal.needUpgrade(newVersion);
    }

    public final String agetPath() {
        return internal.getPath();
    }

    public void asetLocale(Locale locale) {
        internal.setLocale(locale);
    }

    public boolean aisInCompiledSqlCache(String sql) {
        return internal.isInCompiledSqlCache(sql);
    }

    public void apurgeFromCompiledSqlCache(String sql) {
        internal.purgeFromCompiledSqlCache(sql);
    }

    public void aresetCompiledSqlCache() {
        internal.resetCompiledSqlCache();
    }

    public int agetMaxSqlCacheSize() {
        return internal.getMaxSqlCacheSize();
    }

    /**
     * Sets how many compiled statements the handle keeps in its cache.
     */
    public void asetMaxSqlCacheSize(int cacheSize) {
        internal.setMaxSqlCacheSize(cacheSize);
    }
}
