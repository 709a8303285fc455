/*
 * Stores CFW2Site rows and each site's white list of member UUIDs, and loads them back.
 * saveCFW2Sites sends each site through TurboPersister with a local binder whose parameter
 * positions follow the columns array, then rewrites that site's CFW2WhiteListItem rows.
 * readCFW2SiteById and findCFW2SitesToList map rows back through fromCursor, which reads by the
 * same positions. A white list moves between the entity and the table as one packed byte array of
 * 16-byte entries, each split into two long columns: the most significant half first, then the
 * least.
 */
package com.cyraria.oneapp.db.repository.user;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.CFW2Site;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Encapsulates all CFW2Site database access logic.
 */
public class CFW2SiteRepository extends DBGenericCommon {

    /**
     * The order here is a contract shared by three places: binder parameter n binds columns[n-1],
     * fromCursor reads cursor index n-1, and findCFW2SitesToList builds its select list from this
     * array. Adding, removing or reordering a name means updating all three.
     */
    private static String[] columns = new String[]{
            "version",
            "deleted",
            "name",
            "description",
            "address",
            "latitude",
            "longitude",
            "altitude",
            "locationAccuracy",
            "siteManagers_id",//uuid
            "minHoursPerPeriod",
            "gh_id",
            "id"//last
    };

    public static VersionNumericIdPair getLastCFW2SiteVersion(SQLiteUserDatabaseWrapper db){
        return selectLastVersionNumericId(db, "CFW2Site");
    }

    /**
     * All sites and their white lists are written inside one transaction. It is marked successful
     * only after the whole loop finishes, and uendTransaction in the finally block ends it on both
     * paths.
     */
    public static void saveCFW2Sites(SQLiteUserDatabaseWrapper db, CFW2Site[] cfw2Sites){        
        db.ubeginTransaction();
        try{
            // The binder fills parameters 1 to 13 in the order of columns, binding SQL NULL
            // wherever a nullable property is null.
            class MyBinder implements TurboPersister.StatementBinder<CFW2Site>{
                @Override
                public void bindPrimaryKey(SQLiteStatement statement, int paramPosition, CFW2Site cfw2Site) {
                    statement.bindLong(paramPosition, cfw2Site.getId());
                }
                @Override
                public void bindParameters(SQLiteStatement statement, CFW2Site cfw2Site, String[] columns, String primaryKey, TurboPersister.StatementExecutionMode executionMode) {
                    // The version Timestamp is stored as epoch milliseconds; fromCursor rebuilds
                    // it with new Timestamp(long).
                    if(cfw2Site.getVersion() == null){
                        statement.bindNull(1);
                    }else{
                        statement.bindLong(1, cfw2Site.getVersion().getTime());
                    }
                    // The deleted flag is stored as 1 or 0, and fromCursor treats any value above
                    // 0 as true.
                    statement.bindLong(2, (cfw2Site.isDeleted() ? 1 : 0));
                    if(cfw2Site.getName() == null){
                        statement.bindNull(3);
                    }else{
                        statement.bindString(3, cfw2Site.getName());
                    }
                    if(cfw2Site.getDescription() == null){
                        statement.bindNull(4);
                    }else{
                        statement.bindString(4, cfw2Site.getDescription());
                    }
                    // A null Location nulls all five location columns. fromCursor turns a row
                    // whose five location columns are all null back into a null Location, so the
                    // round trip keeps null.
                    if( cfw2Site.getLocation() == null){
                        statement.bindNull(5);
                        statement.bindNull(6);
                        statement.bindNull(7);
                        statement.bindNull(8);
                        statement.bindNull(9);
                    }else{
                        if(cfw2Site.getLocation().getAddress() == null){
                            statement.bindNull(5);
                        }else{
                            statement.bindString(5, cfw2Site.getLocation().getAddress());
                        }
                        if(cfw2Site.getLocation().getLatitude() == null){
                            statement.bindNull(6);
                        }else{
                            statement.bindDouble(6, cfw2Site.getLocation().getLatitude());
                        }
                        if(cfw2Site.getLocation().getLongitude() == null){
                            statement.bindNull(7);
                        }else{
                            statement.bindDouble(7, cfw2Site.getLocation().getLongitude());
                        }
                        if(cfw2Site.getLocation().getAltitude() == null){
                            statement.bindNull(8);
                        }else{
                            statement.bindDouble(8, cfw2Site.getLocation().getAltitude());
                        }
                        // Accuracy is bound as a double here, but fromCursor reads it back with
                        // getFloat.
                        if(cfw2Site.getLocation().getLocationAccuracy() == null){
                            statement.bindNull(9);
                        }else{
                            statement.bindDouble(9, cfw2Site.getLocation().getLocationAccuracy());
                        }
                    }
                    if(cfw2Site.getSiteManagers_id() == null){
                        statement.bindNull(10);
                    }else{
                        statement.bindString(10, cfw2Site.getSiteManagers_id());
                    }
                    // toPlainString also avoids exponent notation: a value held as 1E+2 is written
                    // as "100".
                    if(cfw2Site.getMinHoursPerPeriod() == null){
                        statement.bindNull(11);
                    }else{
                        statement.bindString(11, cfw2Site.getMinHoursPerPeriod().toPlainString());//Saved as string to preserve the number of decimal places in the local storage
                    }
                    if(cfw2Site.getGh_id() == null){
                        statement.bindNull(12);
                    }else{
                        statement.bindLong(12, cfw2Site.getGh_id());
                    }
                    // The primary key is bound last, matching "id" as the last entry of columns.
                    statement.bindLong(13, cfw2Site.getId());
                }
            }
            try(TurboPersister persister = new TurboPersister<>(db, "CFW2Site", columns, "id", new MyBinder())){
                for(int i=0; i<cfw2Sites.length; i++){
                    persister.persist(cfw2Sites[i], false);
                    // Only a site carrying a non-empty raw array has its white list rewritten. For
                    // a null or empty array saveWhiteLists is not called, so the site's existing
                    // CFW2WhiteListItem rows are left as they are.
                    if(cfw2Sites[i].getRawWhiteListMemberIds() != null && cfw2Sites[i].getRawWhiteListMemberIds().length > 0){
                        saveWhiteLists(db, cfw2Sites[i].getId(), cfw2Sites[i].getRawWhiteListMemberIds());
                    }
                }
                db.usetTransactionSuccessful();
            }
        }finally {
            db.uendTransaction();
        }
    }

    /**
     * Replaces a site's white list: it deletes every existing row for siteId, then inserts one row
     * for each 16 bytes. For example, 32 bytes give two rows. The length should be a multiple of
     * 16. Otherwise getLong throws BufferUnderflowException after the complete pairs are inserted,
     * and the transaction is not marked successful.
     */
    public static void saveWhiteLists(SQLiteUserDatabaseWrapper db, long siteId, byte[] rawWhiteListMemberIds){
        db.ubeginTransaction();
        try{
            String sql = "INSERT INTO CFW2WhiteListItem (" +
                    "siteId, " +
                    "rawMemberIdM, " +
                    "rawMemberIdL" +
                    ") values (?, ?, ?)";
            // The delete runs even when the array is null or empty, so calling this with an empty
            // array clears the site's list.
            db.udelete("CFW2WhiteListItem", "siteId = ?", new String[]{Long.toString(siteId)});
            if(rawWhiteListMemberIds != null && rawWhiteListMemberIds.length > 0){
                // A wrapped ByteBuffer is big-endian by default, so bytes 0–7 of each entry become
                // the most significant long and bytes 8–15 the least.
                ByteBuffer buffer = ByteBuffer.wrap(rawWhiteListMemberIds);
                SQLiteStatement statement = null;
                try{
                    statement = db.ucompileStatement(sql);
                    long uuidM, uuidL;
                    while(buffer.hasRemaining()){
                        uuidM = buffer.getLong();
                        uuidL = buffer.getLong();
                        // One compiled statement is reused for every pair; the bindings are
                        // cleared and rebound before each insert.
                        statement.clearBindings();
                        statement.bindLong(1, siteId);
                        statement.bindLong(2, uuidM);
                        statement.bindLong(3, uuidL);
                        statement.executeInsert();
                    }
                }finally {
                    // Closing in finally releases the statement even when an insert or getLong
                    // throws.
                    if(statement != null){
                        statement.close();
                        statement = null;
                    }
                }
            }
            db.usetTransactionSuccessful();
        }finally {
            db.uendTransaction();
        }
    }

    /**
     * Rebuilds the packed array in the same layout that saveWhiteLists reads: for each row, 8
     * big-endian bytes of rawMemberIdM, then 8 of rawMemberIdL. With no rows it returns a
     * zero-length array. The query has no order clause, so entry order is whatever the cursor
     * yields.
     */
    public static byte[] readWhiteLists(SQLiteUserDatabaseWrapper db, long siteId){
        try{
            String[] whiteListColumns = new String[]{
                    "rawMemberIdM",
                    "rawMemberIdL"
            };
            try(Cursor cc = db.uquery("CFW2WhiteListItem", whiteListColumns, "siteId = ?", new String[]{Long.toString(siteId)}, null, null, null, null);){
                try(ByteArrayOutputStream baos = new ByteArrayOutputStream()){
                    // One 8-byte buffer is reused for both halves. putLong(0, …) is an absolute
                    // write that overwrites it in place, and array() hands the whole backing array
                    // to the stream each time.
                    ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
                    long uuidM, uuidL;
                    while(cc.moveToNext()){
                        uuidM = cc.getLong(0);
                        uuidL = cc.getLong(1);
                        buffer.putLong(0, uuidM);
                        baos.write(buffer.array());
                        buffer.putLong(0, uuidL);
                        baos.write(buffer.array());
                    }
                    return baos.toByteArray();
                }
            }
        }catch(IOException e){
            // ByteArrayOutputStream.write(byte[]) inherits a checked IOException from
            // OutputStream, so it is rethrown unchecked here.
            throw new RuntimeException(e);
        }
    }

    /**
     * memberId must be a UUID string; UUID.fromString throws IllegalArgumentException otherwise.
     * The UUID is split into the same two longs that saveWhiteLists stores, so a direct match is a
     * single row lookup on siteId plus both halves.
     */
    public static boolean isMemberWhiteListed(SQLiteUserDatabaseWrapper db, long cfwSiteId, String memberId){
        final UUID predefinedUUID;
        final long rawMemberIdM, rawMemberIdL;
        predefinedUUID = UUID.fromString(memberId);
        rawMemberIdM = predefinedUUID.getMostSignificantBits();
        rawMemberIdL = predefinedUUID.getLeastSignificantBits();
        long whitelistCount = selectScalarLong(
                db,
                "select count(*) from CFW2WhiteListItem where siteId = ? and rawMemberIdM = ? and rawMemberIdL = ?",
                new String[]{Long.toString(cfwSiteId), Long.toString(rawMemberIdM), Long.toString(rawMemberIdL)}
        );
        if(whitelistCount > 0){
            return true;
        }else{
            //a site without any white list entries accepts every member
            whitelistCount = selectScalarLong(
                    db,
                    "select count(*) from CFW2WhiteListItem where siteId = ?",
                    new String[]{Long.toString(cfwSiteId)}
            );
            // A member who is absent from a site that has at least one entry gets false.
            return whitelistCount <= 0;
        }
    }

    /**
     * Returns the first row with this id, with its white list loaded, because skipRawWhiteList is
     * false. Returns null when no row matches.
     */
    public static CFW2Site readCFW2SiteById(SQLiteUserDatabaseWrapper db, long siteId){
        try(net.sqlcipher.Cursor cc = db.uquery("CFW2Site", columns, "id = ?", new String[]{Long.toString(siteId)}, null, null, null, null)){
            while(cc.moveToNext()){
                return fromCursor(db, cc, false);
            }
        }
        return null;
    }

    /**
     * Returns the sites whose siteManagers_id group contains the user through UserGroup_User,
     * leaving out sites whose deleted column is 1. Results are ordered by name, and white lists
     * are not loaded. The select list is built from columns with the "cfws." prefix, e.g. "select
     * cfws.version, cfws.deleted, …, cfws.id", so fromCursor's positional reads still line up.
     */
    public static ArrayList<CFW2Site> findCFW2SitesToList(SQLiteUserDatabaseWrapper db, String associatedUserId){
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select ");
        for (int i = 0; i < columns.length; i++) {
            sqlSB.append("cfws.");
            sqlSB.append(columns[i]);
            // No comma is appended after the last column.
            if(i < columns.length - 1){
                sqlSB.append(", ");
            }
        }
        sqlSB.append("\nfrom CFW2Site cfws\n");
        sqlSB.append("inner join UserGroup_User ugu on ugu.userGroup_id = cfws.siteManagers_id\n");
        sqlSB.append("where ugu.user_id = ? and (cfws.deleted is null or cfws.deleted = 0) \n");
        sqlSB.append("order by cfws.name\n");
        ArrayList<CFW2Site> orm2SitesObj = new ArrayList<>();
        try(Cursor cc = db.urawQuery(sqlSB.toString(), new String[]{associatedUserId});){
            while (cc.moveToNext()){
                orm2SitesObj.add(fromCursor(db, cc, true));
            }
            return orm2SitesObj;
        }
    }

    /**
     * Maps one row laid out in columns order into a CFW2Site, skipping null columns so the entity
     * keeps its defaults for them. When skipRawWhiteList is false it makes one more query per row
     * to load the white list.
     */
    private static CFW2Site fromCursor(SQLiteUserDatabaseWrapper db, android.database.Cursor cc, boolean skipRawWhiteList){
        CFW2Site cfw2Site = new CFW2Site();
        if(!cc.isNull(0)){
            cfw2Site.setVersion(new Timestamp(cc.getLong(0)));
        }
        if(!cc.isNull(1)){
            cfw2Site.setDeleted(cc.getInt(1) > 0);
        }
        if(!cc.isNull(2)){
            cfw2Site.setName(cc.getString(2));
        }
        if(!cc.isNull(3)){
            cfw2Site.setDescription(cc.getString(3));
        }
        Location location = new Location();
        if(!cc.isNull(4)){
            location.setAddress(cc.getString(4));
        }
        if(!cc.isNull(5)){
            location.setLatitude(cc.getDouble(5));
        }
        if(!cc.isNull(6)){
            location.setLongitude(cc.getDouble(6));
        }
        if(!cc.isNull(7)){
            location.setAltitude(cc.getDouble(7));
        }
        if(!cc.isNull(8)){
            location.setLocationAccuracy(cc.getFloat(8));
        }
        // A Location is attached only when at least one of its five columns holds a value, which
        // mirrors the binder writing five nulls for a null Location.
        if(location.getAddress() == null && location.getLatitude() == null && location.getLongitude() == null && location.getAltitude() == null && location.getLocationAccuracy() == null){
            cfw2Site.setLocation(null);
        }else{
            cfw2Site.setLocation(location);
        }
        if(!cc.isNull(9)){
            cfw2Site.setSiteManagers_id(cc.getString(9));
        }
        if(!cc.isNull(10)){
            // The amount is parsed from the stored plain string, so its scale comes back as
            // written, e.g. "1.50" stays at scale 2.
            cfw2Site.setMinHoursPerPeriod(new BigDecimal(cc.getString(10)));
        }
        if(!cc.isNull(11)){
            cfw2Site.setGh_id(cc.getLong(11));
        }
        if(!cc.isNull(12)){
            cfw2Site.setId(cc.getLong(12));
        }
        // This runs after index 12 has been read, because readWhiteLists looks rows up by getId().
        if(!skipRawWhiteList){
            cfw2Site.setRawWhiteListMemberIds(readWhiteLists(db, cfw2Site.getId()));
        }
        return cfw2Site;
    }

    /**
     * Empties both the site table and the white list table. It opens no transaction of its own.
     */
    public static void truncateData(SQLiteUserDatabaseWrapper db){
        db.uexecSQL("DELETE FROM CFW2Site");
        db.uexecSQL("DELETE FROM CFW2WhiteListItem");
    }

}
