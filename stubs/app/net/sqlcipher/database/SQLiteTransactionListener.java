// Stand-in for net.sqlcipher.database.SQLiteTransactionListener of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher.database;

/**
 * Told when a transaction begun with
 * {@link SQLiteDatabase#beginTransactionWithListener(SQLiteTransactionListener)} begins, commits
 * or rolls back.
 */
public interface SQLiteTransactionListener {

    void onBegin();

    void onCommit();

    void onRollback();
}
