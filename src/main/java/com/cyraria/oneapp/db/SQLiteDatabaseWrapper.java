package com.cyraria.oneapp.db;

import android.content.ContentValues;
import android.os.Environment;

import com.cyraria.oneapp.RedRoseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SQLiteDatabaseWrapper {

	
	/**
	 * Same numbering as SQLiteDatabase's conflictAlgorithm codes, for xupdateWithOnConflict.
	 */
	public static final int CONFLICT_ABORT = 2;
	public static final int CONFLICT_FAIL = 3;
	public static final int CONFLICT_IGNORE = 4;
	public static final int CONFLICT_NONE = 0;
	public static final int CONFLICT_REPLACE = 5;
	public static final int CONFLICT_ROLLBACK = 1;
	
	protected RedRoseApp app;
	protected static final String DATABASE_PASSWORD = "DB_PASSWORD_PLACEHOLDER";
	
    SQLiteDatabase internal = null;
	SQLiteOpenHelper dbhelper = null;
	
	public SQLiteDatabaseWrapper(RedRoseApp app)
	{
		this.app = app;
	}
	
	public abstract SQLiteDatabaseWrapper getWritableDatabase();
	

	public RedRoseApp getApp() {
		return app;
	}


	/**
	 * DB Encryption stuff 
	 * ENCRYPTION HOWTO:
	 * 1 -Pick a fresh file in the local cache dir for the encrypted copy.
	 * 2 -In the EXISTING DB, already opened, attach the new DB (eg: ATTACH DATABASE 'path/to/new/encrypted.db' AS encrypted KEY 'SQLCipher';)
	 * 3 -Then call sqlcipher_export('encrypted') to copy tables and data to new DB
	 * 4 -Then detach the encrypted DB (eg: DETACH DATABASE encrypted;)
	 * 5 -Then close the first opened DB yourself
	 * 6 -Then copy the new file over the old one
	 */
	protected void encryptDatabase(String dbFileName, String password)
	{
		synchronized(this)
		{
			//1 -create a file in the local cache dir: 
			File tcache = new File(app.getCacheDir().getAbsolutePath() + File.separator + "dbcrypttmp");
			tcache.mkdirs();
			File encDbLocal = new File(tcache.getAbsolutePath() + File.separator + dbFileName);
			// A leftover copy from an interrupted run is removed so the attach starts from an
			// empty file. A copy is also left behind when the copy step below throws.
			if(encDbLocal.exists())
				encDbLocal.delete();
			
			//2,3,4
			try
			{
				//Save user_version of the original DB and export it
				final Long ujv = DBGenericCommon.selectScalarLong(this, "PRAGMA user_version", null);
				internal.execSQL("ATTACH DATABASE ? as encrypted KEY ?;", 
								 new Object[] { encDbLocal.getAbsolutePath(), password });
				internal.rawExecSQL("SELECT sqlcipher_export('encrypted');");
				
				if(ujv != null)
					internal.rawExecSQL("PRAGMA encrypted.user_version = "+ujv);
			}
			finally
			{
				//disconnect the new database
				internal.rawExecSQL("DETACH DATABASE encrypted;");
			}
			// The detach in the finally block frees the alias even when the export fails; in that
			// case the exception leaves the original file untouched. The handle is closed before
			// the copy overwrites its file, and the wrapper stays closed until it is reopened.
			xclose();
			
			//5-6
			File orgDb = new File(getDBFolder(),	dbFileName);
			try {
				copyFile(encDbLocal, orgDb);
			} catch (IOException e) { throw new RuntimeException(e); }
			if(encDbLocal.exists())
				encDbLocal.delete();
			
		}
	}

	/** Same as above, but attaches an empty db to the current opened DB and copies the contents */
	protected void decryptDatabase(String path)
	{
		// Writes a plaintext copy to path. The current handle stays open and no file is replaced.
		synchronized(this)
		{
			
			try
			{
				//save user_version of the encrypted db and restore it
				final Long ujv = DBGenericCommon.selectScalarLong(this, "PRAGMA user_version", null);
				// An empty key attaches the target without encryption.
				internal.execSQL("ATTACH DATABASE ? as plaintext KEY '';",
								 new Object[] { path });
				internal.rawExecSQL("SELECT sqlcipher_export('plaintext');");
				if(ujv != null)
					internal.rawExecSQL("PRAGMA plaintext.user_version = "+ujv);				
			}
			finally{
			//disconnect the new database
			internal.rawExecSQL("DETACH DATABASE plaintext;");
			}
		}
	}

	public File getDBFolder()
	{
		File sdcard = Environment.getDataDirectory();
		// directory for database
		File newb = new File(sdcard, "/data/" + app.getPackageName() + "/databases/");
		return newb;
	}
	
	/**
	 * Overwrites the destination in full and creates missing parent folders, so callers need not
	 * create target folders.
	 */
	protected static void copyFile(File sourceFile, File destinationFile) throws IOException {
        if (!destinationFile.exists()) {
        	destinationFile.getParentFile().mkdirs();
            
            destinationFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        FileInputStream sourceStream = null;
        FileOutputStream destinationStream = null;
        
        try {
            sourceStream = new FileInputStream(sourceFile);
			source = sourceStream.getChannel();
            destinationStream = new FileOutputStream(destinationFile);
			destination = destinationStream.getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
            if(sourceStream != null)
            	sourceStream.close();
            if(destinationStream != null)
            	destinationStream.close();
        }
    }

	

	/**
	 * The helper is dropped too. The subclass builds a helper only when none exists, so the next
	 * open picks up the current member's file name.
	 */
	public void xclose() {
		synchronized(this)
		{
			if(internal != null)
			{
				internal.close();
				internal = null;
			}
			if(dbhelper != null)
			{
				dbhelper = null;
			}
		}
	}

	/* Some methods for external classes to use!*/
	
	public Cursor xrawQuery(String sql, String[] selectionArgs)
	{
		return internal.rawQuery(sql, selectionArgs);
	}
	
	public Cursor xrawQuery (String sql, String[] selectionArgs, int initialRead, int maxRead)
	{
		return internal.rawQuery(sql, selectionArgs, initialRead, maxRead);
	}
	
	public long xinsertOrThrow (String table, String nullColumnHack, ContentValues values) throws SQLException
	{
		return internal.insertOrThrow(table, nullColumnHack, values);
	}
	
	public int xupdateWithOnConflict (String table, ContentValues values,String whereClause, String[] whereArgs, int conflictAlgorithm)
	{
		return internal.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
	}
	
	public void xexecSQL(String sql)
	{
		internal.execSQL(sql);
	}
	
	
	
	public abstract String backupDatabaseToSdCard() throws IOException;
	
	public abstract void autoRestoreDB() throws IOException ;
	
	
}
