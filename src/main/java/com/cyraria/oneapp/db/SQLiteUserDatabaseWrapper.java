/*
 * Opens a per-member SQLCipher database whose key is built from the member id, the raw password, a
 * shared constant and the device UID, and exposes the open handle through thin delegating methods.
 * getWritableDatabase takes the credentials from the login info and calls getWritableDatabase2,
 * which builds the open helper lazily (the schema comes from the TableManager list) and tries the
 * derived key first. If that key is rejected, it reopens with an empty key and, when the stored
 * BCrypt hash matches, encrypts the file in place through the base class and reopens it. The
 * handle and helper are shared state: the u-methods need a prior successful open, and xclose
 * clears both, so the next open builds a fresh helper.
 */
package com.cyraria.oneapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.security.SQLiteDecryptionFailedException;
import com.cyraria.oneapp.util.BCrypt;
import com.cyraria.oneapp.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import net.sqlcipher.database.SQLiteTransactionListener;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLiteUserDatabaseWrapper extends SQLiteDatabaseWrapper {
    
    private static Logger logger = LoggerFactory.getLogger(SQLiteUserDatabaseWrapper.class);

	/**
	 * Every database file is named this prefix followed by a member id; backup, restore and
	 * getAssociatedMemberIds select files by it.
	 */
	private String dbPrefix = null;
	private SQLiteAppDatabaseWrapper appDB = null;
	/**
	 * Set to true after the derived key opens the file and to false when only the empty key works;
	 * a successful in-place encryption reopens with the derived key and so sets it back to true.
	 */
	private boolean previouslyEncrypted = true;
	
	public SQLiteUserDatabaseWrapper(RedRoseApp app, String dbPrefix, SQLiteAppDatabaseWrapper appDB)
	{
		super(app);
		this.appDB = appDB;
		this.dbPrefix = dbPrefix;
	}
	
	@Override
	public String toString()
	{
		try {
			// getDatabaseName throws IllegalStateException when nobody is logged in, which is
			// caught to give a readable placeholder.
			return "User DB: " + getDBFolder() + "/" + getDatabaseName();
		} catch (IllegalStateException e) {
			return "User DB: [USER NOT LOGGED IN YET!]";
		}
	}
	
	
	
	public SQLiteAppDatabaseWrapper getAppDB() {
		return appDB;
	}

	public boolean isPreviouslyEncrypted() {
		return previouslyEncrypted;
	}

	/** This DB gets a different password which is the user's & the app's */
	@Override
	public SQLiteUserDatabaseWrapper getWritableDatabase()
	{
		// Needs login info with a non-empty raw password; forceClose is false, so an already open
		// handle is returned unchanged.
		if(app.getLoginInfo() == null || StringUtils.isEmpty(app.getLoginInfo().getRawPassword()))
			throw new IllegalStateException("Trying to open database without logging in!");	
		return getWritableDatabase2(app.getLoginInfo().getMemberId(), 
									app.getLoginInfo().getRawPassword(), 
									false);
	}
	

	@Override
	public void autoRestoreDB() throws IOException
	{
		final File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);  
	    FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            // Only files named "Restore_" plus the prefix qualify; they are copied under the
	            // name with "Restore_" removed, so "Restore_u42" becomes "u42".
	            return name.startsWith("Restore_" + dbPrefix);
	        }
	    };
	    // listFiles returns null when the directory is missing or unreadable, which is why the
	    // loop is guarded.
	    File[] sources = sd.listFiles(filter);
	    
	   	if(sources != null)
	   	{
		    for(File source : sources)
	        {
	        	if(!source.exists())
	        		continue;
	        	
	        	// The open database is closed before its file may be overwritten.
	        	xclose();
	        	File destination = new File(getDBFolder(), source.getName().replace("Restore_", ""));
	  			copyFile(source, destination);
	  			// Deleting the source stops the same file from being restored again on a later
	  			// call.
	  			source.delete();
	        }
	    }		
	    
	}
	
	@Override
	public String backupDatabaseToSdCard() throws IOException {
		
		final File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);  
		
		if (sd.canWrite()) {
			
			// Backups go to a RedroseBackups folder in Downloads; copyFile creates the folder when
			// needed.
			File destFolder = new File(sd, "RedroseBackups");
				        
	        final File source = getDBFolder();
	        
	        FilenameFilter filter = new FilenameFilter() {
	            public boolean accept(File dir, String name) {
	                // Every file starting with the prefix is copied under its own name, including
	                // files of other members and any companion files; the open database is not
	                // closed first.
	                return name.startsWith(dbPrefix);
	            }
	        };
	        File[] sources = source.listFiles(filter);
	        
	        if(sources != null)
	        {
		        for(File s : sources)
		        {
		        	String fileName = s.getName();
		  			copyFile(s, new File(destFolder, fileName));
		        }
	        }
	        
	        // Returns the backup folder path even when no file matched.
	        return destFolder.getAbsolutePath();
		}
		else
			throw new IOException("Cannot write to directory " + sd.toString());
	}
	
	public SQLiteUserDatabaseWrapper getWritableDatabase2(String memberId, String rawPwd)
	{
		synchronized(this)
		{
			
			// Always closes first, so a change of member or password takes effect instead of the
			// current handle being reused.
			return getWritableDatabase2(memberId, rawPwd, true);
		}
	}
	
	private String generatePassword2(String memberId, String rawPassword) {
		// Null parts become empty strings; for member "42" and password "pw" the key starts with
		// "42-pw", followed by the shared constant and the device UID.
		return ((String)ObjectUtils.defaultIfNull(memberId, "")) +
				"-" +
				((String)ObjectUtils.defaultIfNull(rawPassword, "")) +
					DATABASE_PASSWORD + Utils.getDeviceUID(app);
	}
	
	public void changePassword2(String memberId, String password) {		
		// Rekeys the currently open handle with the newly derived key, so a database must already
		// be open.
		uchangePassword(generatePassword2(memberId, password));
	}
	
	/**
	 * RED-ROSE specific method!!
	 * returns a writable database, encrypting a still unencrypted one when the user's password matches.
	 * NOTE: normal operations should call getWritableDatabase() without password!
	 * @param memberId the member whose database is opened
	 * @param rawPassword the member's raw password
	 * @param forceClose close the currently opened database first
	 * @return this wrapper
	 */
	public SQLiteUserDatabaseWrapper getWritableDatabase2(String memberId, String rawPassword, boolean forceClose)
	{
		synchronized(this)
		{
			if(forceClose)
				xclose();

			// A no-op when a helper already exists, so a different memberId only takes effect
			// after xclose has cleared the helper.
			initUserDbHelper(app, memberId);
			// When a handle is already open, the credentials are ignored and the current handle is
			// returned.
			if(internal == null)
			{
				try
				{
					final String pwd = generatePassword2(memberId, rawPassword);
					internal = dbhelper.getWritableDatabase(pwd);	
					previouslyEncrypted = true;
				}
				catch(Exception e)
				{
					// A SQLiteException whose message does not signal a wrong key or a
					// non-database file is rethrown. Such key errors, and exceptions of any other
					// type, fall through to the empty-key attempt below.
					if (e instanceof SQLiteException && (e.getMessage() == null || !e.getMessage().startsWith("file is encrypted or is not a database")) && !e.getMessage().contains("file is not a database"))
						throw e;
					
				
					//fall back to an unencrypted database
					
					try
					{
						// An empty key opens the file as unencrypted SQLite.
						internal = dbhelper.getWritableDatabase("");
						previouslyEncrypted = false;

						/** RED-ROSE specific code!! forcefully encrypt this database if the stored password matches */
						String savedPassword = UserRepository.findPasswordById(this, memberId);
						// The file is converted only when the raw password matches the stored
						// BCrypt hash; otherwise it stays plaintext and open.
						if (savedPassword != null && BCrypt.checkpw(rawPassword, savedPassword))
							internalEncryptDatabase(memberId, rawPassword);
					} 
					catch(SQLiteException _e)
					{
						// Closing here leaves no half-open state, so the next call starts cleanly.
						xclose();

						//passcode auth errors!!
						if ( (_e.getMessage() != null && _e.getMessage().startsWith("file is encrypted or is not a database")) || _e.getMessage().contains("file is not a database") )
							throw new SQLiteDecryptionFailedException("UserDatabase Decryption failed! Details: " +
                                    _e.getMessage() + " memberId:" + memberId + " DeviceUID: " + Utils.getDeviceUID(app), _e);
						// A key failure on both attempts becomes SQLiteDecryptionFailedException,
						// whose message carries the member id and device UID; other SQLite errors
						// are rethrown unchanged.
						throw _e;
					}
				}
			}			
			return this;
		}
	}
	
	public String getDatabaseName(String memberId) {
		// With prefix "u" and member "42" the file name is "u42".
		return dbPrefix + memberId;
	}

    public String getDatabaseName() throws IllegalStateException {
        // Uses the same login check as getWritableDatabase, so the name always belongs to the
        // logged-in member.
        if(app.getLoginInfo() == null || StringUtils.isEmpty(app.getLoginInfo().getRawPassword()))
            throw new IllegalStateException("Trying to get database name without logging in!");
        
        return getDatabaseName(app.getLoginInfo().getMemberId());
    }

	public File getFullDBPath() throws IllegalStateException
	{
		// Throws IllegalStateException when nobody is logged in.
		return new File (getDBFolder(), getDatabaseName());
	}

	public String[] getAssociatedMemberIds()
	{
		// Every file starting with the prefix yields one entry, with each occurrence of the prefix
		// removed from its name.
		File[] dbfiles = getDBFolder().listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(dbPrefix);
			}});
		
		if(dbfiles == null)
			dbfiles = new File[0];
		
		String[] ret = new String[dbfiles.length];
		for(int i = 0 ;i < dbfiles.length; ++i)
		{
			ret[i] = dbfiles[i].getName().replace(dbPrefix, "");
		}
		
		return ret;
	}
	
	private void initUserDbHelper(Context context, String memberId)
	{
		if(dbhelper != null)
			return;
		
		 // Schema version 15: the helper calls onCreate for a new file and onUpgrade when the
		 // stored user_version is lower.
		 dbhelper = new SQLiteOpenHelper(context, getDatabaseName(memberId), null, 15) {
			 @Override
			 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// An upgrade drops the tables of every manager before any are recreated, so the
				// user data is discarded rather than migrated.
				final List<TableManager> tm = TableManager.getTableManagers();
				for(TableManager t : tm)
					t.onUserDbDrop(db);
				
				for(TableManager t : tm)
					t.onUserDbCreate(db);
			}
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				final List<TableManager> tm = TableManager.getTableManagers();
				for(TableManager t : tm)
					t.onUserDbCreate(db);
				
			}
			
			@Override
			public void onOpen(SQLiteDatabase db) {
				// Runs on every open, after any create or upgrade.
				final List<TableManager> tm = TableManager.getTableManagers();
				for(TableManager t : tm)
					t.onUserDbOpen(db);
			}
		};

	}
	
	
	private void internalEncryptDatabase(String memberId, String password)
	{
		// The base method exports to a temporary file under the derived key, keeps user_version so
		// the helper sees no upgrade, closes this wrapper and copies the result over the original
		// file.
		super.encryptDatabase(getDatabaseName(memberId), generatePassword2(memberId, password));
		// The reopen works because xclose cleared the helper; the derived key now succeeds, so the
		// fallback path is not entered again.
		getWritableDatabase2(memberId, password, false);
	}
	
	
	/************************
	 * WRAPPING METHODS... uXXX means it's to the internal DB object, while xXXX means custom method.
	 */
	
	
	public void uacquireReference() {
		// Every u-method delegates directly to the open handle; after xclose the handle is null
		// and the call throws NullPointerException.
		internal.acquireReference(); }
	public void ureleaseReference() {
		internal.releaseReference(); }
	public void ureleaseReferenceFromContainer() {
		internal.releaseReferenceFromContainer(); }
	
	public int ustatus(int operation, boolean clear) {
		return internal.status(operation, clear); }
	
	public void uchangePassword(String newPassword) throws SQLiteException {
		// Takes an already derived key, unlike changePassword2, which derives it from the member
		// id and password.
		internal.changePassword(newPassword); }
	public void uchangePassword(char[] newPassword) throws SQLiteException {
		 internal.changePassword(newPassword); }
	
	public boolean uequals(Object o){
		// Compares the underlying handle, not this wrapper.
		return internal.equals(o);}
	public void usetLockingEnabled(boolean lockingEnabled) {
		 internal.setLockingEnabled(lockingEnabled);
	}
	public int uhashCode() {
		 return internal.hashCode();
	}

	public void ubeginTransaction() {
		 // The usual order is begin, setTransactionSuccessful, then end in a finally block; end
		 // without the success mark rolls the transaction back.
		 internal.beginTransaction();
	}
	public String utoString() {
		 return internal.toString();
	}
	
	public void ubeginTransactionWithListener(SQLiteTransactionListener transactionListener) {
		internal.beginTransactionWithListener(transactionListener);
	}
	
	public void uendTransaction() {
		internal.endTransaction();
	}
	
	public void usetTransactionSuccessful() {
		internal.setTransactionSuccessful();
	}
	
	public boolean uinTransaction(){
		return internal.inTransaction();
	}
	
	public boolean uisDbLockedByCurrentThread(){
		return internal.isDbLockedByCurrentThread();
	}
	
	public boolean uisDbLockedByOtherThreads(){
		return internal.isDbLockedByOtherThreads();
	}
	
	@Deprecated
	public boolean uyieldIfContended() {
		return internal.yieldIfContended();
	}
	
	public boolean uyieldIfContendedSafely(){
		return internal.yieldIfContendedSafely();
	}
	
	public boolean uyieldIfContendedSafely(long sleepAfterYieldDelay) {
		return internal.yieldIfContendedSafely(sleepAfterYieldDelay);
	}
	
	public Map<String,String> ugetSyncedTables(){
		return internal.getSyncedTables();
	}
	
	public void uclose() {
		 // Unlike xclose, this keeps the handle reference and helper, so getWritableDatabase2
		 // without forceClose will not reopen the database.
		 internal.close();
	}
	
	public int ugetVersion() {
		// Reads the user_version that the helper compares against 15.
		return internal.getVersion();
	}
	
	public void usetVersion(int version) {
		 internal.setVersion(version);
	}
	
	public long ugetMaximumSize(){
		return internal.getMaximumSize();
	}
	
	public long usetMaximumSize(long numBytes){
		return internal.setMaximumSize(numBytes);
	}
	
	public long ugetPageSize(){
		return internal.getPageSize();
	}
	
	public void usetPageSize(long numBytes) {
		internal.setPageSize(numBytes);
	}
	
	
	public void umarkTableSyncable(String table, String deletedTable)
	{
		internal.markTableSyncable(table, deletedTable);
	}
	
	public void umarkTableSyncable(String table, String foreignKey, String updateTable)
	{
		internal.markTableSyncable(table, foreignKey, updateTable);
	}
	
	public SQLiteStatement ucompileStatement(String sql) throws SQLException {
		// The compiled statement is bound to this handle and becomes unusable once the database is
		// closed.
		return internal.compileStatement(sql);
	}
	
	public Cursor uquery (boolean distinct, String table, String[] columns,String selection, String[] selectionArgs, String groupBy, String having,String orderBy, String limit)
	{
		return internal.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	public Cursor uqueryWithFactory (SQLiteDatabase.CursorFactory cursorFactory, boolean distinct, String table, String[] columns,String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		return internal.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor uquery(String table, String[] columns,  String selection, String[] selectionArgs, String groupBy, String having,String orderBy )
	{
		return internal.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public Cursor uquery(String table, String[] columns,  String selection, String[] selectionArgs, String groupBy, String having,String orderBy, String limit )
	{
		return internal.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	public Cursor urawQuery(String sql, String[] selectionArgs)
	{
		return internal.rawQuery(sql, selectionArgs);
	}
	
	public Cursor urawQueryWithFactory (SQLiteDatabase.CursorFactory cursorFactory,String sql, String[] selectionArgs, String editTable)
	{
		return internal.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
	}
	
	public Cursor urawQuery (String sql, String[] selectionArgs, int initialRead, int maxRead)
	{
		return internal.rawQuery(sql, selectionArgs, initialRead, maxRead);
	}
	
	public long uinsert (String table, String nullColumnHack, ContentValues values)
	{
		// Returns -1 on failure, whereas uinsertOrThrow throws the SQLException.
		return internal.insert(table, nullColumnHack, values);
	}
	
	public long uinsertOrThrow (String table, String nullColumnHack, ContentValues values) throws SQLException
	{
		return internal.insertOrThrow(table, nullColumnHack, values);
	}

	public long ureplace (String table, String nullColumnHack, ContentValues initialValues)
	{
		// Deletes any conflicting row and inserts a new one, which can change rowids.
		return internal.replace(table, nullColumnHack, initialValues);
	}
	
	public long ureplaceOrThrow (String table, String nullColumnHack, ContentValues initialValues) throws SQLException
	{
		return internal.replaceOrThrow(table, nullColumnHack, initialValues);
	}
	
	public long uinsertWithOnConflict (String table, String nullColumnHack,ContentValues initialValues, int conflictAlgorithm)
	{
		// conflictAlgorithm takes one of the CONFLICT_ constants declared in the base class.
		return internal.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
	}
	
	public int udelete (String table, String whereClause, String[] whereArgs)
	{
		return internal.delete(table, whereClause, whereArgs);
	}
	
	public int uupdate (String table, ContentValues values,String whereClause, String[] whereArgs)
	{
		return internal.update(table, values, whereClause, whereArgs);
	}
	
	public int uupdateWithOnConflict (String table, ContentValues values,String whereClause, String[] whereArgs, int conflictAlgorithm)
	{
		return internal.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
	}
	
	public void uexecSQL(String sql) throws SQLException
	{
		internal.execSQL(sql);
	}

	public void urawExecSQL(String sql)
	{
		internal.rawExecSQL(sql);
	}
	public void uexecSQL(String sql, Object[] bindArgs) throws SQLException
	{
		// bindArgs fill the ? placeholders in order, as encryptDatabase does for the ATTACH path
		// and key.
		internal.execSQL(sql, bindArgs);
	}
	
	public boolean uisReadOnly() {
		return internal.isReadOnly();
	}
	
	public boolean uisOpen() {
		return internal.isOpen();
	}
	
	public boolean uneedUpgrade(int newVersion){
		return internal.needUpgrade(newVersion);
	}
	
	public final String ugetPath() {
		return internal.getPath();
	}
	
	public void usetLocale(Locale locale){
		internal.setLocale(locale);
	}
	
	public boolean uisInCompiledSqlCache(String sql){
		// Checks the handle's compiled-statement cache, which usetMaxSqlCacheSize bounds.
		return internal.isInCompiledSqlCache(sql);
	}
	
	public void upurgeFromCompiledSqlCache(String sql){
		internal.purgeFromCompiledSqlCache(sql);
	}
	
	public void uresetCompiledSqlCache(){
		internal.resetCompiledSqlCache();
	}
	
	public int ugetMaxSqlCacheSize(){
		return internal.getMaxSqlCacheSize();
	}
	
	public void usetMaxSqlCacheSize(int cacheSize) {
		internal.setMaxSqlCacheSize(cacheSize);
	}
	

}
