// Stand-in for net.sqlcipher.CursorWrapper of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher;

/**
 * A {@link Cursor} over a cursor of Android's own SQLite, which does the work.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
