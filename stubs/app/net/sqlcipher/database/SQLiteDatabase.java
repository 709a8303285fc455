// Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

/**
 * A database opened with a key. Android's own SQLite ({@code android.database.sqlite}) does the
 * work and the file itself stays plain SQLite; what is kept from SQLCipher is the key check:
 * <ul>
 * <li>An empty key means a plain database.</li>
 * <li>A new (absent or empty) file opened with a non-empty key gets the key's salted SHA-256 hash
 * in table {@value #KEY_TABLE}; it then opens only with that key.</li>
 * <li>A wrong key, no key for a keyed database, or a key for an existing plain database fails with
 * {@link SQLiteException} "file is encrypted or is not a database", as SQLCipher does.</li>
 * </ul>
 * The statements SQLCipher adds to SQL are interpreted: {@code ATTACH [DATABASE] file AS name
 * [KEY key]} (without KEY the main database's key is used) and {@code SELECT
 * sqlcipher_export('name')}, which copies the main database's schema and rows (not its
 * user_version) into the attached one.
 */
public class SQLiteDatabase {

    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_ROLLBACK = 1;
    public static final int CONFLICT_ABORT = 2;
    public static final int CONFLICT_FAIL = 3;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;

    /** Holds the salt and the hash of the key of a keyed database. */
    static final String KEY_TABLE = "sqlcipher_keycheck";

    private static final String NOT_A_DATABASE = "file is encrypted or is not a database";

    private static final String SQL_LITERAL = "'(?:[^']|'')*'";
    private static final Pattern ATTACH = Pattern.compile("^\\s*ATTACH\\s+(?:DATABASE\\s+)?(\\?|" + SQL_LITERAL
            + ")\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+(\\?|" + SQL_LITERAL + "))?\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    /** The head of the SQL that sqlite_master keeps for an object, up to its name. */
    private static final Pattern CREATE_HEAD = Pattern.compile("^CREATE (?:UNIQUE |VIRTUAL )?(?:TABLE|INDEX|VIEW|TRIGGER) ");

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Keeps a damaged file: Android's default handler would delete it. */
    private static final DatabaseErrorHandler KEEP_FILE = dbObj -> { };

    /** Wraps the query results; for SQLCipher's own class this is where its cursors come from. */
    public interface CursorFactory {
        /**
         * In this stub the factory is handed a finished Android cursor to wrap, unlike SQLCipher,
         * whose newCursor takes the cursor driver, edit table and query and builds the cursor from
         * them.
         */
        Cursor newCursor(SQLiteDatabase db, android.database.Cursor cursor);
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private final CursorFactory factory;
    private String key;
    private int maxSqlCacheSize = 25; // Android's default

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String key, CursorFactory factory) {
        this.db = db;
        this.key = key;
        this.factory = factory;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs nothing loaded. */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the file, creating it when absent, and checks the key.
     *
     * @throws SQLiteException "file is encrypted or is not a database" when the key does not fit
     */
    static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        final String key = password == null ? "" : password;
        final boolean fresh = !file.exists() || file.length() == 0;
        final android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
                            | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, KEEP_FILE);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
        try {
            // SQLCipher keeps a rollback journal: the file alone then holds the whole database
            // whenever no transaction is open, which file copies of it rely on.
            db.disableWriteAheadLogging();
            // Unlike SQLCipher, which encrypts every page of the file with the key, this stub
            // leaves the file as readable plain SQLite and only compares the key with the salted
            // hash row that writeKey stored, and that key table shows up in sqlite_master.
            checkKey(db, "main", key, fresh);
        } catch (RuntimeException e) {
            db.close();
            throw e instanceof android.database.sqlite.SQLiteException
                    ? translate((android.database.sqlite.SQLiteException) e) : e;
        }
        return new SQLiteDatabase(db, key, factory);
    }

    static SQLiteException translate(android.database.sqlite.SQLiteException e) {
        return new SQLiteException(e.getMessage(), e);
    }

    private static void checkKey(android.database.sqlite.SQLiteDatabase db, String schema, String key, boolean fresh) {
        String[] stored = readKey(db, schema);
        if (stored == null) {
            if (key.isEmpty())
                return;
            if (!fresh)
                throw new SQLiteException(NOT_A_DATABASE);
            writeKey(db, schema, key);
        } else if (key.isEmpty() || !stored[1].equals(hash(stored[0], key))) {
            throw new SQLiteException(NOT_A_DATABASE);
        }
    }

    /** @return salt and hash, or null for a plain database */
    private static String[] readKey(android.database.sqlite.SQLiteDatabase db, String schema) {
        if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema
                + ".sqlite_master WHERE type = 'table' AND name = ?", new String[] { KEY_TABLE }) == 0)
            return null;
        try (android.database.Cursor c = db.rawQuery("SELECT salt, hash FROM " + schema + "." + KEY_TABLE, null)) {
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
        }
    }

    private static void writeKey(android.database.sqlite.SQLiteDatabase db, String schema, String key) {
        byte[] saltBytes = new byte[16];
        RANDOM.nextBytes(saltBytes);
        String salt = hex(saltBytes);
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + schema + "." + KEY_TABLE
                    + " (salt TEXT NOT NULL, hash TEXT NOT NULL)");
            db.execSQL("DELETE FROM " + schema + "." + KEY_TABLE);
            db.execSQL("INSERT INTO " + schema + "." + KEY_TABLE + " (salt, hash) VALUES (?, ?)",
                    new Object[] { salt, hash(salt, key) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String hash(String salt, String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return hex(sha.digest((salt + ":" + key).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * Sets a new key (SQLCipher's rekey). As with SQLCipher, a plain database stays plain: it is
     * encrypted by exporting it into a keyed attached database instead.
     */
    public void changePassword(String password) throws SQLiteException {
        if (key.isEmpty())
            return;
        if (password == null || password.isEmpty())
            throw new SQLiteException("An encrypted database cannot be given an empty key");
        try {
            // Only the salted hash row is replaced here and the file stays plain, whereas
            // SQLCipher's rekey re-encrypts every page of the file with the new key.
            writeKey(db, "main", password);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
        key = password;
    }

    public void changePassword(char[] password) throws SQLiteException {
        changePassword(password == null ? null : new String(password));
    }

    /* SQL */

    public void execSQL(String sql) throws net.sqlcipher.SQLException {
        exec(sql, null);
    }

    public void execSQL(String sql, Object[] bindArgs) throws net.sqlcipher.SQLException {
        if (bindArgs == null)
            throw new IllegalArgumentException("Empty bindArgs");
        exec(sql, bindArgs);
    }

    /** Runs SQL as it is, a SELECT too (its rows are dropped). */
    public void rawExecSQL(String sql) {
        if (DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_SELECT && !EXPORT.matcher(sql).matches()) {
            try (android.database.Cursor c = db.rawQuery(sql, null)) {
                c.moveToFirst();
            } catch (android.database.sqlite.SQLiteException e) {
                throw translate(e);
            }
            return;
        }
        exec(sql, null);
    }

    private void exec(String sql, Object[] bindArgs) {
        try {
            Matcher m = ATTACH.matcher(sql);
            if (m.matches()) {
                attach(m, bindArgs);
                return;
            }
            m = EXPORT.matcher(sql);
            if (m.matches()) {
                export(m.group(1));
                return;
            }
            if (bindArgs == null)
                db.execSQL(sql);
            else
                db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    private void attach(Matcher m, Object[] bindArgs) {
        int nextArg = 0;
        String path;
        if ("?".equals(m.group(1)))
            path = String.valueOf(bindArg(bindArgs, nextArg++));
        else
            path = unquote(m.group(1));
        String alias = m.group(2);
        String attachKey = key;
        if (m.group(3) != null) {
            Object k = "?".equals(m.group(3)) ? bindArg(bindArgs, nextArg) : unquote(m.group(3));
            attachKey = k == null ? "" : k.toString();
        }

        File file = new File(path);
        boolean fresh = !file.exists() || file.length() == 0;
        db.execSQL("ATTACH DATABASE ? AS " + alias, new Object[] { path });
        try {
            checkKey(db, alias, attachKey, fresh);
        } catch (RuntimeException e) {
            db.execSQL("DETACH DATABASE " + alias);
            throw e;
        }
    }

    private static Object bindArg(Object[] bindArgs, int index) {
        if (bindArgs == null || index >= bindArgs.length)
            throw new IllegalArgumentException("Too few bind arguments");
        return bindArgs[index];
    }

    private static String unquote(String literal) {
        return literal.substring(1, literal.length() - 1).replace("''", "'");
    }

    /** SQLCipher's sqlcipher_export: tables, indexes, rows, AUTOINCREMENT counters, views, triggers. */
    private void export(String alias) {
        List<String> tables = new ArrayList<>();
        List<String> tableSql = new ArrayList<>();
        List<String> indexSql = new ArrayList<>();
        List<String> laterSql = new ArrayList<>();
        try (android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name != ? ORDER BY rowid",
                new String[] { KEY_TABLE })) {
            while (c.moveToNext()) {
                String type = c.getString(0);
                String sql = c.getString(2);
                if ("table".equals(type)) {
                    if (sql.startsWith("CREATE VIRTUAL TABLE"))
                        throw new SQLiteException("sqlcipher_export: virtual table " + c.getString(1) + " is not supported");
                    tables.add(c.getString(1));
                    tableSql.add(sql);
                } else if ("index".equals(type)) {
                    indexSql.add(sql);
                } else {
                    laterSql.add(sql);
                }
            }
        }
        boolean hasSequence = DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0;

        db.beginTransaction();
        try {
            for (String sql : tableSql)
                db.execSQL(inSchema(sql, alias));
            for (String sql : indexSql)
                db.execSQL(inSchema(sql, alias));
            for (String table : tables) {
                String name = "\"" + table.replace("\"", "\"\"") + "\"";
                db.execSQL("INSERT INTO " + alias + "." + name + " SELECT * FROM main." + name);
            }
            if (hasSequence) {
                db.execSQL("DELETE FROM " + alias + ".sqlite_sequence");
                db.execSQL("INSERT INTO " + alias + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            for (String sql : laterSql)
                db.execSQL(inSchema(sql, alias));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Puts the schema name before the object's name in the SQL that sqlite_master keeps. */
    private static String inSchema(String createSql, String schema) {
        Matcher m = CREATE_HEAD.matcher(createSql);
        if (!m.find())
            throw new SQLiteException("sqlcipher_export: cannot copy " + createSql);
        return createSql.substring(0, m.end()) + schema + "." + createSql.substring(m.end());
    }

    /* queries */

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return rawQueryWithFactory(null, sql, selectionArgs, null);
    }

    /** SQLCipher's window sizes; Android's cursor window sizes itself. */
    public Cursor rawQuery(String sql, String[] selectionArgs, int initialRead, int maxRead) {
        return rawQuery(sql, selectionArgs);
    }

    public Cursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable) {
        return wrap(cursorFactory, db.rawQueryWithFactory(null, sql, selectionArgs, editTable));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return queryWithFactory(null, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] columns,
                                   String selection, String[] selectionArgs, String groupBy, String having,
                                   String orderBy, String limit) {
        return wrap(cursorFactory, db.queryWithFactory(null, distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    private Cursor wrap(CursorFactory cursorFactory, android.database.Cursor cursor) {
        CursorFactory f = cursorFactory != null ? cursorFactory : factory;
        return f != null ? f.newCursor(this, cursor) : new CursorWrapper(cursor);
    }

    /* writes */

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws net.sqlcipher.SQLException {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return db.replace(table, nullColumnHack, initialValues);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) throws net.sqlcipher.SQLException {
        return db.replaceOrThrow(table, nullColumnHack, initialValues);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                    int conflictAlgorithm) {
        return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public SQLiteStatement compileStatement(String sql) throws net.sqlcipher.SQLException {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    /* transactions */

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void beginTransactionWithListener(final SQLiteTransactionListener transactionListener) {
        db.beginTransactionWithListener(transactionListener == null ? null
                : new android.database.sqlite.SQLiteTransactionListener() {
                    @Override
                    public void onBegin() {
                        transactionListener.onBegin();
                    }

                    @Override
                    public void onCommit() {
                        transactionListener.onCommit();
                    }

                    @Override
                    public void onRollback() {
                        transactionListener.onRollback();
                    }
                });
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isDbLockedByCurrentThread() {
        return db.isDbLockedByCurrentThread();
    }

    @SuppressWarnings("deprecation")
    public boolean isDbLockedByOtherThreads() {
        // Android's isDbLockedByOtherThreads is deprecated and always returns false, so this stub
        // never reports a lock held by another thread, unlike SQLCipher, which checks its own
        // lock.
        return db.isDbLockedByOtherThreads();
    }

    @Deprecated
    public boolean yieldIfContended() {
        return db.yieldIfContended();
    }

    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }

    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        return db.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    /* the rest */

    @SuppressWarnings("deprecation")
    public Map<String, String> getSyncedTables() {
        return db.getSyncedTables();
    }

    @SuppressWarnings("deprecation")
    public void markTableSyncable(String table, String deletedTable) {
        db.markTableSyncable(table, deletedTable);
    }

    @SuppressWarnings("deprecation")
    public void markTableSyncable(String table, String foreignKey, String updateTable) {
        db.markTableSyncable(table, foreignKey, updateTable);
    }

    public void close() {
        db.close();
    }

    /** The user_version pragma. */
    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public long getMaximumSize() {
        return db.getMaximumSize();
    }

    public long setMaximumSize(long numBytes) {
        return db.setMaximumSize(numBytes);
    }

    public long getPageSize() {
        return db.getPageSize();
    }

    public void setPageSize(long numBytes) {
        db.setPageSize(numBytes);
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean needUpgrade(int newVersion) {
        return db.needUpgrade(newVersion);
    }

    public final String getPath() {
        return db.getPath();
    }

    public void setLocale(Locale locale) {
        db.setLocale(locale);
    }

    /** Android keeps its compiled statements per connection and does not tell which. */
    public boolean isInCompiledSqlCache(String sql) {
        // This always throws in this stub, unlike SQLCipher, which returns whether the SQL is held
        // in its compiled-statement cache.
        throw new UnsupportedOperationException("Android's SQLite does not expose its compiled statement cache");
    }

    /** Android's statement cache evicts its entries itself; nothing to do. */
    public void purgeFromCompiledSqlCache(String sql) {
    }

    /** Android's statement cache evicts its entries itself; nothing to do. */
    public void resetCompiledSqlCache() {
    }

    public int getMaxSqlCacheSize() {
        return maxSqlCacheSize;
    }

    public void setMaxSqlCacheSize(int cacheSize) {
        db.setMaxSqlCacheSize(cacheSize);
        maxSqlCacheSize = cacheSize;
    }

    public void acquireReference() {
        db.acquireReference();
    }

    public void releaseReference() {
        db.releaseReference();
    }

    @SuppressWarnings("deprecation")
    public void releaseReferenceFromContainer() {
        db.releaseReferenceFromContainer();
    }

    /** SQLCipher's sqlite3_status; Android's SQLite has no such call. */
    public int status(int operation, boolean reset) {
        // This always throws in this stub, unlike SQLCipher, which returns the sqlite3_status
        // counter for the operation.
        throw new UnsupportedOperationException("sqlite3_status is not available through Android's SQLite");
    }

    @SuppressWarnings("deprecation")
    public void setLockingEnabled(boolean lockingEnabled) {
        // Android's setLockingEnabled does nothing, so the argument has no effect here, unlike
        // SQLCipher, which turns its locking on or off.
        db.setLockingEnabled(lockingEnabled);
    }
}
