/*
 * Stores sales baskets that arrive as compact records in the local user database, and reads their
 * items back. saveSalesBaskets upserts each basket row inside one transaction. It then replaces
 * that basket's activity links and its SalesBasketItem2 rows; the item rows are written through a
 * TurboPersister whose binder follows the shared columns array. Each item's price ranges are
 * packed into one blob by encodePriceRanges and unpacked by decodePriceRanges, so the two must
 * keep the same field order. Queries join vendor groups, baskets, activity links and items to list
 * activity ids or commodity headers for a vendor, and findSalesBasketItemById rebuilds one item
 * through fromCursor.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.content.Context;

import com.cyraria.oneapp.components.LanguageHelper;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.PriceRange;
import com.cyraria.oneapp.entities.pseudo.SalesBasketItemHeader;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.BooleanUtils;

public class SalesBasketRepository2 extends DBGenericCommon {

    /**
     * The order of these columns fixes the statement parameter indexes 1 to 8 in
     * saveSalesBasketItems and the cursor indexes 0 to 7 in fromCursor; id must stay last, which
     * fromCursor checks.
     */
    private final static String[] columns = {
            "version", "deleted", "inventoryPart_id", "salesBasket_id", "barcode", "basketItemOrder", "priceRanges", "id"};

    /**
     * Reads the version/sequence marker of the SalesBasket table through the shared helper.
     */
    public static VersionSeqPair getLastSalesBasketVersion(SQLiteUserDatabaseWrapper conn) {
        return selectLastVersionSeq(conn, "SalesBasket");
    }

    /**
     * Empties all three basket tables in one transaction, deleting items and activity links before
     * the baskets they point to; if any delete throws, usetTransactionSuccessful is skipped and
     * uendTransaction still runs.
     */
    public static void truncateData(SQLiteUserDatabaseWrapper conn) {

        conn.ubeginTransaction();
        try {
            conn.uexecSQL("DELETE From SalesBasketItem2");

            conn.uexecSQL("DELETE From SalesBasket_Activity");
            conn.uexecSQL("DELETE From SalesBasket");

            conn.usetTransactionSuccessful();
        }
        finally {
            conn.uendTransaction();
        }
    }

    /**
     * Upserts every basket in arr within one transaction, together with its activity links and
     * items; if any step throws, usetTransactionSuccessful is skipped and uendTransaction runs
     * from the finally block.
     */
    public static void saveSalesBaskets(SQLiteUserDatabaseWrapper conn, SalesBasketCompact[] arr) {

        conn.ubeginTransaction();
        try {

            for (SalesBasketCompact item : arr) {


                // Holds the id of an existing row with this id, if one is found; persist receives
                // it as the key for this write.
                String sysKey = selectScalarString(conn,
                        "SELECT id FROM SalesBasket WHERE id = ?", new String[]{item.getId()});

                ContentValues cv = new ContentValues();


                cv.put("id", item.getId());
                // Versions are stored as epoch milliseconds; a null version is stored as NULL
                // here, unlike item versions, which are bound as 0.
                cv.put("version", item.getVersion() != null ? item.getVersion().getTime() : null);
                // BooleanUtils.toBoolean maps a null Boolean to false, so an unknown deleted flag
                // is stored as 0.
                cv.put("deleted", BooleanUtils.toBoolean(item.isDeleted()) ? 1 : 0);

                cv.put("unitType_id", item.getUnitTypeId());
                cv.put("vendorGroup_id", item.getVendorGroupId());



                persist(conn, "SalesBasket", cv, sysKey);
                // Children are written after the basket row, and each call first clears the
                // basket's previous children, so repeated syncs replace them rather than add to
                // them.
                saveActivities(conn, item.getId(), item.getActivityIds());
                saveSalesBasketItems(conn, item.getId(), item.getSalesBasketItems());
            }

            conn.usetTransactionSuccessful();
        }
        finally {
            conn.uendTransaction();
        }
    }


    /**
     * Replaces the basket's activity links: every existing link for salesBasketId is deleted, then
     * one row is inserted per UUID in its string form; a null array leaves the basket with no
     * links.
     */
    private static void saveActivities(SQLiteUserDatabaseWrapper conn, String salesBasketId, UUID[] activityIds) {
        conn.udelete("SalesBasket_Activity", "salesBasket_id = ?", new String[] {salesBasketId});
        if (activityIds != null){
            for (int i = 0; i < activityIds.length; i++) {

                ContentValues cv = new ContentValues();
                cv.put("salesBasket_id", salesBasketId);
                cv.put("activity_id", activityIds[i].toString());

                persist(conn, "SalesBasket_Activity", cv, null);
            }
        }
    }

    /**
     * Replaces all SalesBasketItem2 rows of basket sbId: existing rows are deleted, then each item
     * of list is handed to the TurboPersister, which binds values through the anonymous binder
     * below. The persister is closed by try-with-resources before the finally block ends the
     * transaction.
     */
    private static void saveSalesBasketItems(SQLiteUserDatabaseWrapper conn, String sbId, List<SalesBasketItemCompact> list) {
        conn.ubeginTransaction();

        conn.uexecSQL("delete from SalesBasketItem2 where salesBasket_id=?", new String[] { sbId } );

        try (TurboPersister<SalesBasketItemCompact> persister = new TurboPersister<>(
                conn,
                "SalesBasketItem2",
                columns,
                "id", new TurboPersister.StatementBinder<SalesBasketItemCompact>() {

            @Override
            public void bindPrimaryKey(SQLiteStatement statement, int pIndx, SalesBasketItemCompact item) {

                // pIndx is supplied by the persister, so the key's position does not depend on the
                // columns array.
                statement.bindString(pIndx, item.getId());
            }

            @Override
            public void bindParameters(SQLiteStatement statement, SalesBasketItemCompact item, String[] existingIds, String primaryKeyId, TurboPersister.StatementExecutionMode mode) {

                // A null version is bound as 0, so it reads back through fromCursor as
                // Timestamp(0) rather than null.
                statement.bindLong(1, item.getVersion() == null ? 0 : item.getVersion().getTime());
                statement.bindLong(2, item.isDeleted() ? 1 : 0);

                TurboPersister.nullSafeBindString(statement, 3, item.getInventoryPart_id());
                // The basket id comes from the enclosing sbId, not from the item, so every row
                // links to the basket being saved.
                statement.bindString(4, sbId);
                TurboPersister.nullSafeBindString(statement, 5, item.getBarcode());
                TurboPersister.nullSafeBindInteger(statement, 6, item.getBasketItemOrder());
                // Index 7 is the priceRanges column; a null or empty list encodes to null, and
                // fromCursor skips decoding when that column is NULL.
                TurboPersister.nullSafeBindBlob(statement, 7, encodePriceRanges(item.getPriceRanges()));

                // Index 8 matches id, the last entry of columns.
                statement.bindString(8, item.getId());
            }

        })) {
            for (int i = 0; i < list.size(); i++) {
                persister.persist(list.get(i), true);
            }
            conn.usetTransactionSuccessful();
        }
        finally {
            conn.uendTransaction();
        }
    }



    /**
     * Packs price ranges into a blob: an int count, then for each range the unit type id via
     * writeUTF and three prices (highest, lowest, recommended). Each price is a length byte
     * followed by the ASCII bytes of BigDecimal.toString. For example, a highest price of 12.50
     * becomes the byte 5 followed by the five bytes of "12.50", while a null price is the single
     * byte 0. decodePriceRanges reads the fields in exactly this order.
     */
    private static byte[] encodePriceRanges(List<PriceRange> list) {

        if (list == null || list.size() == 0) {
            return null;
        }

        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {

            // The ObjectOutputStream constructor writes a stream header, so decoding must go
            // through an ObjectInputStream as decodePriceRanges does.
            oos = new ObjectOutputStream(baos);
            oos.writeInt(list.size());

            Charset ascii = Charset.forName("ASCII");

            for (PriceRange item : list) {

                oos.writeUTF(item.getInventoryPartUnitType_id());
                if (item.getHighestPrice() != null) {
                    byte[] bytesHighest = item.getHighestPrice().toString().getBytes(ascii);
                    oos.writeByte(bytesHighest.length);
                    oos.write(bytesHighest);
                }
                else {
                    oos.writeByte(0);
                }

                if (item.getLowestPrice() != null) {
                    byte[] bytesLowest = item.getLowestPrice().toString().getBytes(ascii);
                    oos.writeByte(bytesLowest.length);
                    oos.write(bytesLowest);
                }
                else {
                    oos.writeByte(0);
                }

                if (item.getRecommendedPrice() != null) {
                    byte[] bytesRecommended = item.getRecommendedPrice().toString().getBytes(ascii);
                    oos.writeByte(bytesRecommended.length);
                    oos.write(bytesRecommended);
                }
                else {
                    oos.writeByte(0);
                }

            }


            // Flushing pushes buffered block data into baos; without it toByteArray could miss the
            // tail of the encoding.
            oos.flush();

            byte[] arrayContent = baos.toByteArray();
            return arrayContent;

        } catch (IOException ious) {
            // Any IOException surfaces as an unchecked RuntimeException that carries the original
            // cause.
            throw new RuntimeException("Unexpected IOException while encoding price ranges! Error details: " + ious.getMessage(), ious);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ious) {
                    throw new RuntimeException("Unexpected IOException while encoding price ranges! Error details: " + ious.getMessage(), ious);
                }
            }
        }
    }

    /**
     * Reverses encodePriceRanges: reads the count, then for each range the unit type id and three
     * length-prefixed ASCII prices; a length byte of 0 leaves that price null. A blob shorter than
     * its count or lengths promise makes readFully or readUTF throw, and the exception is rethrown
     * as a RuntimeException.
     */
    private static List<PriceRange> decodePriceRanges(byte[] arr) {

        ByteArrayInputStream bais = new ByteArrayInputStream(arr);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);

            int itemCount = ois.readInt();
            List<PriceRange> list = new ArrayList<>();

            Charset ascii = Charset.forName("ASCII");

            for (int i = 0; i < itemCount; i++) {

                PriceRange item = new PriceRange();
                item.setInventoryPartUnitType_id(ois.readUTF());

                byte numBytes =  ois.readByte();
                if (numBytes > 0) {
                    byte[] decodeContent = new byte[numBytes];
                    // readFully fills the whole buffer; the value is then
                    // parsed as a BigDecimal.
                    ois.readFully(decodeContent);

                    item.setHighestPrice(new BigDecimal(new String(decodeContent, ascii)));
                }

                numBytes =  ois.readByte();
                if (numBytes > 0) {
                    byte[] decodeContent = new byte[numBytes];
                    ois.readFully(decodeContent);

                    item.setLowestPrice(new BigDecimal(new String(decodeContent, ascii)));
                }

                numBytes =  ois.readByte();
                if (numBytes > 0) {
                    byte[] decodeContent = new byte[numBytes];
                    ois.readFully(decodeContent);

                    item.setRecommendedPrice(new BigDecimal(new String(decodeContent, ascii)));
                }


                list.add(item);
            }

            return list;
        } catch (IOException ious) {
            throw new RuntimeException("Unexpected IOException while decoding price ranges! Error details: " + ious.getMessage(), ious);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ious) {
                    throw new RuntimeException("Unexpected IOException while decoding price ranges! Error details: " + ious.getMessage(), ious);
                }
            }
        }
    }


    /**
     * Walks from the vendor to its vendor groups, to the baskets of those groups, to the
     * activities linked to them; DISTINCT collapses an activity reached through several baskets
     * into one id.
     */
    public static List<String> findActivityIdByVendor(SQLiteUserDatabaseWrapper conn, String vendorId) {

        String query = "Select \n" +
                "distinct sba.activity_id \n" +
                "from VendorGroup_Vendor vgv \n" +
                "inner join SalesBasket sb on sb.vendorGroup_id = vgv.vendorGroup_id \n" +
                "inner join SalesBasket_Activity sba on sba.salesBasket_id = sb.id \n" +
                "where vgv.vendor_id = ? \n";

        return selectScalarStringList(conn, query, vendorId);
    }

    /**
     * Lists the items of every basket that belongs to one of the vendor's groups and is linked to
     * activityId, one SalesBasketItemHeader per joined row, ordered by basket, item order and
     * short name.
     */
    public static List<SalesBasketItemHeader> findCommoditiesBy(
            Context context,
            SQLiteUserDatabaseWrapper conn,
            String activityId,
            String vendorId,
            String sortColumn,
            String sortDirection) {

        // The saved language code selects which InventoryPartTranslation short name fills the
        // translatedLanguage column.
        String languageCode = LanguageHelper.getSavedLanguageCode(context);

        List<SalesBasketItemHeader> list = new ArrayList<>();

        Cursor cursor = null;

        try {
            String query = "select \n" +
                    "sbi.id as salesBasketItemId,\n" +
                    "ip.id as inventoryPartId,\n" +
                    "ip.shortName as inventoryPartShortName,\n" +
                    "ip.shortNameLang2 as inventoryPartShortName2,\n" +
                    "(select shortName from InventoryPartTranslation ipt where ipt.inventoryPart_id = ip.id and ipt.language = ?) as translatedLanguage,\n" +
                    "sbi.barcode, \n" +
                    "ip.category \n" +
                    "from VendorGroup_Vendor vgv\n" +
                    "inner join SalesBasket sb on sb.vendorGroup_id = vgv.vendorGroup_id\n" +
                    "inner join SalesBasket_Activity sba on sba.salesBasket_id = sb.id\n" +
                    "inner join SalesBasketItem2 sbi on sbi.salesBasket_id = sb.id\n" +
                    "inner join InventoryPart ip on ip.id = sbi.inventoryPart_id\n" +
                    "where vgv.vendor_id = ? and sba.activity_id = ?  \n" +
                    "order by sb.id, sbi.basketItemOrder, ip.shortName;\n";

            // Parameters bind by position: the language code comes first because its placeholder
            // sits in the select-list subquery, then vendorId and activityId from the where
            // clause.
            cursor = conn.urawQuery(query, new String[] {languageCode, vendorId, activityId});

            while (cursor.moveToNext()) {
                SalesBasketItemHeader sbih = new SalesBasketItemHeader();

                // A NULL column leaves that header field at its default; for example, an inventory
                // part with no translation in the saved language yields NULL in column 4, so
                // translatedLanguage is not set.
                if (!cursor.isNull(0)) {
                    sbih.setSalesBasketItemId(cursor.getString(0));
                }
                if (!cursor.isNull(1)) {
                    sbih.setInventoryPartId(cursor.getString(1));
                }
                if (!cursor.isNull(2)) {
                    sbih.setInventoryPartShortName(cursor.getString(2));
                }
                if (!cursor.isNull(3)) {
                    sbih.setInventoryPartShortName2(cursor.getString(3));
                }
                if (!cursor.isNull(4)) {
                    sbih.setTranslatedLanguage(cursor.getString(4));
                }
                if (!cursor.isNull(5)) {
                    sbih.setBarcode(cursor.getString(5));
                }
                if (!cursor.isNull(6)) {
                    sbih.setCategory(cursor.getString(6));
                }

                list.add(sbih);
            }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;

    }



    /**
     * Returns the item whose id matches, or null when none does; only the first row of the cursor
     * is read.
     */
    public static SalesBasketItemCompact findSalesBasketItemById(SQLiteUserDatabaseWrapper conn, String id) {
        Cursor cursor = null;
        try {

            // Selecting with the shared columns array keeps the cursor indexes aligned with what
            // fromCursor expects.
            cursor = conn.uquery("SalesBasketItem2",
                    columns, "id = ?", new String[] {id}, null,
                    null, null);

            if (!cursor.moveToNext())
                return null;


            SalesBasketItemCompact record = fromCursor(conn, cursor, true);
            return record;
        }
        finally {

            if (cursor != null) {

                cursor.close();

            }

        }
    }



    /**
     * Builds an item from the current cursor row using the indexes of columns; index 3,
     * salesBasket_id, is not read. NULL columns leave fields unset, and deleted is true for any
     * stored value above 0.
     */
    private static SalesBasketItemCompact fromCursor(SQLiteUserDatabaseWrapper conn, Cursor cursor, boolean obtainChildData) {

        SalesBasketItemCompact item = new SalesBasketItemCompact();


        if (!cursor.isNull(0)) {
            item.setVersion(new Timestamp(cursor.getLong(0)));
        }
        if (!cursor.isNull(1)) {
            item.setDeleted(cursor.getInt(1) > 0);
        }
        if (!cursor.isNull(2)) {
            item.setInventoryPart_id(cursor.getString(2));
        }
        if (!cursor.isNull(4)) {
            item.setBarcode(cursor.getString(4));
        }
        if (!cursor.isNull(5)) {
            item.setBasketItemOrder(cursor.getInt(5));
        }
        if (!cursor.isNull(6)) {
            item.setPriceRanges(SalesBasketRepository2.decodePriceRanges(cursor.getBlob(6)));
        }
        if (!cursor.isNull(7)) {
            item.setId(cursor.getString(7));
        }




        // Confirms that columns still has id at index 7; if an entry is added or removed without
        // updating these indexes, every read throws IllegalStateException instead of returning
        // misaligned data.
        if (7 != columns.length-1) {
            throw new IllegalStateException("SalesBasketRepository2 -> Critical programming error detected! Column length do not match last index!");

        }

        return item;
    }




}
