// Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * An SQLite error. A database opened with the wrong key fails with the message SQLCipher gives,
 * "file is encrypted or is not a database".
 */
public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
