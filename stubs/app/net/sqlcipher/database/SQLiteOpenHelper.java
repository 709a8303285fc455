// Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher.database;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Opens a database of the app in the app's databases folder (data/&lt;package&gt;/databases under
 * {@link Environment#getDataDirectory()}, the folder Android's own helper uses and the app lists),
 * with a key, and creates or upgrades it by the version kept in PRAGMA user_version.
 */
public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;

    private SQLiteDatabase database = null;
    private boolean initializing = false;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    /**
     * Opens the database with the given key (the one already open is returned as it is): a new
     * database is created by {@link #onCreate}, one of another version is brought to this helper's
     * version by {@link #onUpgrade}, then {@link #onOpen} runs.
     *
     * @throws SQLiteException "file is encrypted or is not a database" when the key does not fit
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen())
            return database;
        if (initializing)
            throw new IllegalStateException("getWritableDatabase called recursively");

        SQLiteDatabase db = null;
        boolean success = false;
        initializing = true;
        try {
            // A null name gives a file named "null" here; SQLCipher's helper opens an in-memory
            // database for it.
            File path = new File(Environment.getDataDirectory(), "data/" + context.getPackageName() + "/databases/" + name);
            File dir = path.getParentFile();
            if (dir != null)
                dir.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(path, password, factory);

            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0)
                        onCreate(db);
                    else
                        onUpgrade(db, version, newVersion);
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            success = true;
            return db;
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        } finally {
            initializing = false;
            if (success) {
                database = db;
            } else if (db != null) {
                db.close();
            }
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
