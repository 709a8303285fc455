// Stand-in for net.sqlcipher.SQLException of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher;

/**
 * An error while running SQL. It extends {@link android.database.SQLException}, so catches of
 * either type see the errors of the SQLCipher stand-in.
 */
public class SQLException extends android.database.SQLException {

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
