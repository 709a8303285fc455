package com.cyraria.oneapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TableManager {

    private static Logger log = LoggerFactory.getLogger(SQLiteDatabaseWrapper.class);

    private static List<TableManager> tableManagers = new ArrayList<>();

    public static List<TableManager> getTableManagers() {
        return tableManagers;
    }

    /**
     * Registering the same instance twice is a no-op; a different instance whose identifier
     * matches an existing one ignoring case throws instead.
     */
    public static void registerTableManager(TableManager mgr) {
        if (tableManagers.contains(mgr)) {
            // Objects are on the list! Don't try to re-add them!
            return;
        }

        for (TableManager existingMgr : tableManagers) {
            // Both identifiers are lowercased with Locale.US so the comparison does not shift with
            // the device locale.
            String existingId = existingMgr.getTablePackIdentifier().toLowerCase(Locale.US);
            String newId = mgr.getTablePackIdentifier().toLowerCase(Locale.US);
            if (StringUtils.equals(existingId, newId)) {
                throw new IllegalStateException(existingId
                        + " is duplicated! Each plugin should define a unique table pack identifier!");
            }
        }

        tableManagers.add(mgr);
    }

    /**
     * The context; used to load SQL scripts from resources
     */
    protected Context context;


    public TableManager(Context context) {
        this.context = context;
    }

    /* Invoked on app db creation. Should create tables and populate initial data */
    public abstract void onAppDbCreate(SQLiteDatabase db);


    /* Invoked on app db drop. Should usually drop tables created. */
    public abstract void onAppDbDrop(SQLiteDatabase db);


    /* Invoked on app db upgrade. Should handle SQL scripts based on the old version of their tables */
    public abstract void onAppDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /* Invoked on user db creation. Should create tables and populate initial data */
    public abstract void onUserDbCreate(SQLiteDatabase db);


    /* Invoked on user db drop. Should usually drop tables created. */
    public abstract void onUserDbDrop(SQLiteDatabase db);


    /* Invoked on user db upgrade. Should handle SQL scripts based on the old version of their tables */
    public abstract void onUserDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /* Invoked when the app db is opened, we can check the version of the pack and perform maintenance */
    public void onAppDbOpen(SQLiteDatabase db) {

        internalOnDbOpen(db, true);
    }

    /* Invoked when the user db is opened, we can check the version of the pack and perform maintenance */
    public void onUserDbOpen(SQLiteDatabase db) {

        internalOnDbOpen(db, false);
    }

    private void internalOnDbOpen(SQLiteDatabase db, boolean isAppDatabase) {
        String tableName = "UserDbVersionInfo";
        if (isAppDatabase) {
            tableName = "AppDbVersionInfo";
        }

        // Null means this pack has no row yet in the version table, i.e. it is seen for the first
        // time on this database.
        Integer currentVersion = getCurrentTablePackVersion(db, tableName);
        int newVersion;

        if (isAppDatabase) {
            newVersion = getAppTablePackVersion();
        } else {
            newVersion = getUserTablePackVersion();
        }

        // A first sighting only records the version; no upgrade callback runs, since the create
        // callback is expected to have built the tables.
        if (currentVersion == null) {
            saveNewTablePackVersion(db, tableName, currentVersion, newVersion);
        } else {
            // Any difference triggers the upgrade callback, including a lower new version, so
            // implementations receive downgrades too.
            if ((newVersion - currentVersion) != 0) {
                if (isAppDatabase) {
                    onAppDbUpgrade(db, currentVersion, newVersion);
                } else {
                    onUserDbUpgrade(db, currentVersion, newVersion);
                }
                // The version row is written only after the upgrade callback returns, so a failing
                // upgrade leaves the old version and is retried on the next open.
                saveNewTablePackVersion(db, tableName, currentVersion, newVersion);
            }
        }
    }

    private Integer getCurrentTablePackVersion(SQLiteDatabase db, String tableName) {
        String currentVersion;
        // The table name is concatenated into the SQL and only ever comes from the two fixed names
        // above; the identifier goes in as a bound argument.
        Cursor c = db.rawQuery("SELECT value FROM " + tableName + " WHERE name = ?",
                new String[]{getTablePackIdentifier()});

        try {
            if (c.moveToNext()) {
                currentVersion = c.getString(0);
            } else {
                return null;
            }
        } finally {
            c.close();
        }

        // The value column holds text, so a stored value that is not a decimal integer throws
        // NumberFormatException here.
        return Integer.parseInt(currentVersion);
    }

    private void saveNewTablePackVersion(SQLiteDatabase db, String tableName,
                                         Integer currentVersion, int newVersion) {
        // Zero or negative pack versions are rejected after any upgrade callback has already run,
        // so the upgrade is not recorded.
        if (newVersion > 0) {
            // Newly detected version of the table pack
            ContentValues cv = new ContentValues();
            cv.put("name", getTablePackIdentifier());
            cv.put("value", Integer.toString(newVersion));

            if (currentVersion == null) {
                // Insert for a first sighting, update for a known pack; insertOrThrow surfaces a
                // duplicate or constraint failure instead of silently skipping it.
                db.insertOrThrow(tableName, null, cv);
            } else {
                db.updateWithOnConflict(tableName, cv, "name = ?",
                        new String[]{Objects.toString(getTablePackIdentifier())},
                        SQLiteDatabase.CONFLICT_NONE);
            }
            return;
        }

        throw new IllegalArgumentException(
                "Table versions can only be > 0! Current version for table pack " + getTablePackIdentifier() + " is " +
                        newVersion);
    }

    /**
     * Executes the SQL statements of a string-array resource, skipping blank entries
     *
     * @param db Source database to be used to execute SQL statements against
     * @param resourceId The string-array resource ID holding the SQL statements
     */
    protected void executeScriptPackage(SQLiteDatabase db, int resourceId) {
        // Entries run in array order, each through execSQL, so each entry should hold a single
        // statement.
        String[] scriptArray = context.getResources().getStringArray(resourceId);

        for (int i = 0; i < scriptArray.length; i++) {
            if (!StringUtils.isBlank(scriptArray[i])) {
                log.info(scriptArray[i]);
                db.execSQL(scriptArray[i]);
            }
        }
    }

    /**
     * Provide a Table Pack identifier. This should be unique across the application!
     */
    protected abstract String getTablePackIdentifier();

    /**
     * Implement this to provide a current app table pack version. Must be > 0.
     */
    protected abstract int getAppTablePackVersion();

    /**
     * Implement this to provide a current user table pack version. Must be > 0.
     */
    protected abstract int getUserTablePackVersion();
}
