// Stand-in for net.sqlcipher.database.SQLiteStatement of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher.database;

/**
 * A compiled statement, run by a statement of Android's own SQLite. Bind indexes start at 1.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    /** @return the number in the first column of the first row; fails when there is no row */
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    /** @return the row id of the inserted row, or -1 when none was inserted */
    public long executeInsert() {
        return statement.executeInsert();
    }

    /** @return the number of rows changed */
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}
