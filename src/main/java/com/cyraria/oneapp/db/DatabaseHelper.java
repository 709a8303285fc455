/*
 * Owns the two databases of one installation, an app database and a user database, both named
 * after the host name, and routes access, restore and export through their wrappers. The user
 * wrapper receives the app wrapper when it is built, so both are created together here. Accessors
 * lock on the wrapper they return, and getPreviouslyLoggedInUsers obtains the app handle before it
 * takes the user lock. backupDatabases writes readable copies into the cache directory and may
 * strip rows from the user copy. It then zips both copies into memory and deletes them in a
 * finally block, whether or not the export succeeds.
 */
package com.cyraria.oneapp.db;

import android.database.sqlite.SQLiteDatabase;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.pseudo.UserMeta;
import com.cyraria.oneapp.util.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper {
    private static Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);
    private final SQLiteAppDatabaseWrapper appDbHandle;
    private final SQLiteUserDatabaseWrapper userDbHandle;
    private RedRoseApp app;


    public DatabaseHelper(RedRoseApp app) {
        super();
        this.app = app;

        // Both file names start with the sanitized host name, so databases for different hosts
        // stay apart on one device; a suffix S gives S_RedRose3App.db and S_RedRose3.db_.
        String datenbasename_suffix = Utils.convertStringToValidFilename(app.getHostName());

        appDbHandle = new SQLiteAppDatabaseWrapper(app, datenbasename_suffix + "_RedRose3App.db");
        // The user wrapper is handed the app wrapper, so appDbHandle has to be built first.
        userDbHandle = new SQLiteUserDatabaseWrapper(app, datenbasename_suffix + "_RedRose3.db_", appDbHandle);
    }

    public SQLiteAppDatabaseWrapper getAppDbHandle() {
        return appDbHandle;
    }

    public SQLiteUserDatabaseWrapper getUserDbHandle() {
        return userDbHandle;
    }

    /**
     * Failures are logged and swallowed per database, so a failed app restore still lets the user
     * restore run, and neither IOException reaches the caller.
     */
    public void autoRestoreDBs() {
        // restore app db
        try {
            appDbHandle.autoRestoreDB();
        } catch (IOException e) {
            logger.error("Could not restore app database");
        }

        // restore user db
        try {
            userDbHandle.autoRestoreDB();
        } catch (IOException e) {
            logger.error("Could not restore user database");
        }

    }

    /**
     * @return path to the saved Database as string
     */
    public String backupDatabasesToSdCard() throws IOException {

        // Both databases are copied, but only the user wrapper's path is returned; an IOException
        // from the app copy stops before the user copy is made.
        appDbHandle.backupDatabaseToSdCard();
        return userDbHandle.backupDatabaseToSdCard();
    }

    /**
     * returns a zip archive of databases
     *
     * @return a Byte stream for uploading
     */
    public byte[] backupDatabases() throws IOException {
        // The yyyyMMdd_HHmmss pattern gives a 15-character stamp, formatted in Locale.US so the
        // digits stay ASCII whatever the device locale; both entries of one export share it.
        final String suffix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date());

        File tempDir = new File(app.getCacheDir().getAbsolutePath() + File.separator + "dbexporttmp");

        tempDir.mkdirs();

        final String deviceUID = Utils.getDeviceUID(app);
        boolean remoteBackupDeleteReadonlyData = ClientSettingRepository.getDeleteReadonlyDataBeforeRemoteBackup(appDbHandle);

        ZipOutputStream ostream = null;
        ByteArrayOutputStream bao = null;
        File appDB = null;
        File userDB = null;
        try {
            appDB = new File(tempDir.getAbsolutePath() + File.separator + appDbHandle.getDbName());
            userDB = new File(tempDir.getAbsolutePath() + File.separator + userDbHandle.getDatabaseName());
            // remove leftovers of a previous export
            if (appDB.exists()) appDB.delete();
            if (userDB.exists()) userDB.delete();

            // The user copy is opened below with the platform SQLite rather than SQLCipher, so the
            // file written here must be readable without a key.
            appDbHandle.decryptDatabase(appDB.getAbsolutePath());
            userDbHandle.decryptDatabase(userDB.getAbsolutePath());

            // Remove readonly data from userdb if necessary
            if (remoteBackupDeleteReadonlyData) {
                SQLiteDatabase userDbWrap = null;
                try {
                    userDbWrap = SQLiteDatabase.openDatabase(userDB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

                    // Only the temporary copy is trimmed; the live user database keeps these rows.
                    userDbWrap.execSQL("delete from BeneficiaryCard");
                    userDbWrap.execSQL("delete from Fingerprint");
                    userDbWrap.execSQL("delete from Image");

                    // VACUUM rebuilds the file so that the pages freed by the deletes are not
                    // carried into the zip.
                    userDbWrap.execSQL("VACUUM");
                } finally {
                    if (userDbWrap != null) {
                        userDbWrap.close();
                    }
                }
            }

            bao = new ByteArrayOutputStream();
            ostream = new ZipOutputStream(new BufferedOutputStream(bao));


            // Entry names are deviceUID_stamp_dbName; for UID U, stamp T and app file D the entry
            // is U_T_D.
            addEntry(ostream, deviceUID + "_" + suffix + "_" + appDbHandle.getDbName(), appDB);
            addEntry(ostream, deviceUID + "_" + suffix + "_" + userDbHandle.getDatabaseName(), userDB);


            // The zip stream must be closed before toByteArray so that the last entry and the
            // archive directory have reached bao; reading earlier would give a truncated archive.
            ostream.flush();
            ostream.close();


            bao.flush();
            byte[] ossdata = bao.toByteArray();

            bao.close();

            // delete decrypted dbs
            if (appDB.exists()) appDB.delete();
            if (userDB.exists()) userDB.delete();

            return ossdata;

        } finally {
            if (ostream != null) {
                ostream.close();
            }
            if (bao != null) {
                bao.close();
            }
            // Runs on success and on failure, so readable copies are not left in the cache after
            // an exception.
            if (appDB != null && appDB.exists()) appDB.delete();
            if (userDB != null && userDB.exists()) userDB.delete();
        }
    }

    /**
     * Copies one file into a new zip entry in 4096-byte chunks; read returns -1 at end of file,
     * which ends the loop, and the entry is finished by the next putNextEntry or by closing the
     * stream.
     */
    private static void addEntry(ZipOutputStream ostream, String name, File inFile) throws IOException {

        FileInputStream istream = null;
        try {
            int BUFFER = 4096;

            byte data[] = new byte[BUFFER];
            int count;

            istream = new FileInputStream(inFile);

            ZipEntry ze = new ZipEntry(name);
            ostream.putNextEntry(ze);
            while ((count = istream.read(data, 0, BUFFER))
                    > 0) {
                ostream.write(data, 0, count);
            }
        } finally {
            if (istream != null) {
                istream.close();
            }
        }
    }


    @Override
    protected void finalize() throws Throwable {
        appDbHandle.xclose();
        userDbHandle.xclose();
        super.finalize();
    }

    public SQLiteAppDatabaseWrapper getAppDb() {
        // Locks on the same monitor that the app wrapper's getWritableDatabase uses, so opening
        // from different threads is serialized.
        synchronized (appDbHandle) {
            return appDbHandle.getWritableDatabase();
        }
    }

    public SQLiteUserDatabaseWrapper getUserDb() {
        synchronized (userDbHandle) {
            return userDbHandle.getWritableDatabase();
        }
    }

    /**
     * Uses the same lock as getUserDb and closeUserDb, so these calls on the user handle cannot
     * interleave.
     */
    public SQLiteUserDatabaseWrapper getUserDb2(String userId, String password) {
        synchronized (userDbHandle) {
            return userDbHandle.getWritableDatabase2(userId, password);
        }
    }

    public void closeUserDb() {
        synchronized (userDbHandle) {
            userDbHandle.xclose();
        }
    }

    /**
     * returns users that were previously logged in on this device
     */
    public List<UserMeta> getPreviouslyLoggedInUsers() {
        // The app handle is obtained, and its lock released, before the user lock is taken, so
        // this method never holds both locks at once.
        SQLiteAppDatabaseWrapper app_db = getAppDb();
        synchronized (userDbHandle) {
            return UserMetaRepository.findPreviouslyLoggedInUsers(app_db, userDbHandle.getAssociatedMemberIds());
        }
    }
}
