/*
 * Reads and writes inventory parts in the user database, together with their unit-type and
 * translation rows. readInventoryPart loads one row by id, then fills the part's unit types (each
 * with its UnitType) and translations through the two protected readers, and can also pull in the
 * linked Image. saveInventoryParts writes a batch inside one transaction. For each part it writes
 * the main row, deletes and rewrites the child rows through the protected savers, then saves the
 * Image. Unit types keep their list position in an ORDER column that the reader sorts by, so their
 * order survives a save and reload.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.Image;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.InventoryPartTranslation;
import com.cyraria.oneapp.entities.InventoryPartUnitType;
import com.cyraria.oneapp.entities.MonetaryAttribute;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class InventoryPartRepository extends DBGenericCommon {

    /**
     * Delegates to the shared selectLastVersionSeq helper with the InventoryPart table name.
     */
    public static VersionSeqPair getLastInventoryPartVersion(SQLiteUserDatabaseWrapper database) {
        return selectLastVersionSeq(database, "InventoryPart");
    }

    /**
     * Returns null when no row has the given id. Otherwise it maps the first row, and columns that
     * are NULL leave the object's own defaults in place. The two child lists are always set, and
     * are empty when the part has none.
     */
    public static InventoryPart readInventoryPart(SQLiteUserDatabaseWrapper database, String inventoryPartId, boolean loadImage) {
        InventoryPart inventoryPart = null;
        final String[] PROJECTION = {"id", "version", "deleted", "description", "shortName", "shortNameLang2", "image_id", "monetaryAttribute", "sellable", "distributable", "category", "barcode"};
        String selection = "id = ?";
        String[] selectionArgs = {inventoryPartId};
        try (Cursor cursor = database.uquery("InventoryPart", PROJECTION, selection, selectionArgs, null, null, null)) {
            // Rows are matched by id, and the break below stops after the first one, so only that
            // row is used.
            while(cursor.moveToNext()) {
                inventoryPart = new InventoryPart();
                if (!cursor.isNull(0)) inventoryPart.setId(cursor.getString(0));
                // The version column holds epoch milliseconds, turned back into a Timestamp; for
                // example, 0 becomes the epoch itself.
                if (!cursor.isNull(1)) inventoryPart.setVersion(new Timestamp(cursor.getLong(1)));
                // Flags are stored as integers: any value above zero reads as true, and zero or a
                // negative value reads as false.
                if (!cursor.isNull(2)) inventoryPart.setDeleted(cursor.getInt(2) > 0);
                if (!cursor.isNull(3)) inventoryPart.setDescription(cursor.getString(3));
                if (!cursor.isNull(4)) inventoryPart.setShortName(cursor.getString(4));
                if (!cursor.isNull(5)) inventoryPart.setShortNameLang2(cursor.getString(5));
                if (!cursor.isNull(6)) inventoryPart.setImage_id(cursor.getString(6));
                if (!loadImage && !cursor.isNull(6)) {
                    inventoryPart.setImage(
                        ImageRepository.readImage(database, cursor.getString(6))
                    );
                }
                // valueOf needs the exact constant name that saveInventoryParts writes with
                // name(); any other text throws IllegalArgumentException.
                if (!cursor.isNull(7)) inventoryPart.setMonetaryAttribute(MonetaryAttribute.valueOf(cursor.getString(7)));
                if (!cursor.isNull(8)) inventoryPart.setSellable(cursor.getInt(8) > 0);
                if (!cursor.isNull(9)) inventoryPart.setDistributable(cursor.getInt(9) > 0);
                if (!cursor.isNull(10)) inventoryPart.setInventoryPartCategory(cursor.getString(10));
                if (!cursor.isNull(11)) inventoryPart.setBarcode(cursor.getString(11));

                // Children are looked up with the id passed in rather than the column value; the
                // two match because the row was selected by that id.
                inventoryPart.setInventoryPartUnitTypes(
                        readInventoryPartUnitTypesByInventoryPart(database, inventoryPartId)
                );
                inventoryPart.setInventoryPartTranslations(
                        readInventoryPartTranslationsByInventoryPart(database, inventoryPartId)
                );
                break;
            }
        }

        return inventoryPart;
    }

    /**
     * Everything runs in one transaction. If any part throws, the success mark is skipped, so
     * uendTransaction ends the transaction without it being marked successful. A null array throws
     * NullPointerException at the loop, and an empty array just opens and ends the transaction.
     */
    public static void saveInventoryParts(SQLiteUserDatabaseWrapper database, InventoryPart[] inventoryParts) {
        database.ubeginTransaction();
        try {
            for (InventoryPart inventoryPart : inventoryParts) {
                // existingId is null when no InventoryPart row has this part's id yet; it is
                // passed to persist together with the values.
                String existingId = selectScalarString(database,
                        "SELECT id FROM InventoryPart WHERE id = ?",
                                new String[]{inventoryPart.getId()}
                );

                // The part's own columns are added onto the values built by
                // createContentValuesFromBaseObject, and a single persist call writes them.
                ContentValues values = createContentValuesFromBaseObject(inventoryPart);
                values.put("description", inventoryPart.getDescription());
                values.put("shortName", inventoryPart.getShortName());
                values.put("shortNameLang2", inventoryPart.getShortNameLang2());
                // image_id is taken from the attached Image object, or from getImage_id when no
                // Image is attached, so a part with only an id keeps its image_id.
                values.put("image_id", inventoryPart.getImage() != null ? inventoryPart.getImage().getId() : inventoryPart.getImage_id());
                // The enum is stored by name so that readInventoryPart can turn it back with
                // valueOf; a null attribute is stored as NULL.
                values.put("monetaryAttribute", inventoryPart.getMonetaryAttribute() != null ? inventoryPart.getMonetaryAttribute().name() : null);
                values.put("sellable", inventoryPart.getSellable());
                values.put("distributable", inventoryPart.getDistributable());
                values.put("category", inventoryPart.getInventoryPartCategory());
                values.put("barcode", inventoryPart.getBarcode());
                persist(database, "InventoryPart", values, existingId);

                // Old unit-type rows are deleted before the current list is written, so entries
                // dropped from the list disappear and re-saving a part leaves no stale rows.
                database.udelete("InventoryPartUnitType", "inventoryPart_id = ?", new String[]{inventoryPart.getId()});
                if (inventoryPart.getInventoryPartUnitTypes() != null) {
                    for (int i = 0; i < inventoryPart.getInventoryPartUnitTypes().size(); i++) {
                        // The loop index becomes the ORDER value: a list of three unit types is
                        // written with 0, 1 and 2, which readInventoryPartUnitTypesByInventoryPart
                        // sorts by. The saver skips null entries, but they still use up an index.
                        saveInventoryPartUnitType(database,
                                inventoryPart,
                                inventoryPart.getInventoryPartUnitTypes().get(i),
                                i
                        );
                    }
                }
                // Translations are replaced the same way but have no order column, so their order
                // on reload is whatever the query returns.
                database.udelete("InventoryPartTranslation", "inventoryPart_id = ?", new String[]{inventoryPart.getId()});
                if (inventoryPart.getInventoryPartTranslations() != null) {
                    for (int i = 0; i < inventoryPart.getInventoryPartTranslations().size(); i++) {
                        saveInventoryPartTranslation(database,
                                inventoryPart,
                                inventoryPart.getInventoryPartTranslations().get(i)
                        );
                    }
                }
                ImageRepository.saveImage(database, inventoryPart.getImage());
            }
            database.usetTransactionSuccessful();
        } finally {
            database.uendTransaction();
        }
    }

    /**
     * Finds the id of a part whose shortNameLang2 equals the given text, ignoring rows flagged
     * deleted (a NULL flag counts as not deleted). It then loads that part in full through
     * readInventoryPart.
     */
    public static InventoryPart findInventoryPartByShortNameLang2(SQLiteUserDatabaseWrapper database, String shopName, boolean loadImage) {
        String query = "select id from InventoryPart where shortNameLang2 = ? and (deleted is null or deleted = 0) ";
                String inventoryPartId = selectScalarString(database, query, new String[]{shopName});
        return readInventoryPart(database, inventoryPartId, loadImage);
    }

    /**
     * Loads one unit-type row by its own id and returns null when none exists. Unlike the list
     * reader, it also sets the parent InventoryPart. That parent is read in full, so it carries
     * its own separate copies of all its unit types.
     */
    public static InventoryPartUnitType readInventoryPartUnitType(SQLiteUserDatabaseWrapper database,
                                                                  String inventoryPartUnitType_id, boolean loadImage) {
        final String[] PROJECTION = {"id", "unitValue", "unitType_id", "inventoryPart_id"};
        String selection = "id = ?";
        String[] selectionArgs = {inventoryPartUnitType_id};
        Cursor cursor = null;
        InventoryPartUnitType inventoryPartUnitType;
        try {
            cursor = database.uquery("InventoryPartUnitType", PROJECTION, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                inventoryPartUnitType = new InventoryPartUnitType();
                if (!cursor.isNull(0)) inventoryPartUnitType.setId(cursor.getString(0));
                // unitValue is stored as text written with toPlainString, so it parses back
                // without exponent form; for example, a value of 1E+3 is stored as "1000" and read
                // back as 1000.
                if (!cursor.isNull(1)) inventoryPartUnitType.setUnitValue(new BigDecimal(cursor.getString(1)));
                if (!cursor.isNull(2)) {
                    inventoryPartUnitType.setUnitType(UnitTypeRepository.readUnitType(database, cursor.getString(2)));
                }
                if (!cursor.isNull(3)) {
                    inventoryPartUnitType.setInventoryPart_id(cursor.getString(3));
                    inventoryPartUnitType.setInventoryPart(
                            readInventoryPart(database, cursor.getString(3), loadImage)
                    );
                }
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return inventoryPartUnitType;
    }

    /**
     * Returns an empty list, never null, when the part has no unit types, and returns rows sorted
     * by their saved list position. The parent link is left unset: readInventoryPart calls this
     * method, so setting the parent through readInventoryPart would call back into it.
     */
    protected static List<InventoryPartUnitType> readInventoryPartUnitTypesByInventoryPart(SQLiteUserDatabaseWrapper database,
                                                                                         String inventoryPartId) {
        List<InventoryPartUnitType> inventoryPartUnitTypes = new ArrayList<>();
        final String[] PROJECTION = {"id", "unitValue", "unitType_id"};
        String selection = "inventoryPart_id = ?";
        String[] selectionArgs = {inventoryPartId};
        Cursor cursor = null;
        try {
            cursor = database.uquery("InventoryPartUnitType", PROJECTION, selection, selectionArgs, null, null, "inventoryPartUnitTypes_ORDER");
            while (cursor.moveToNext()) {
                InventoryPartUnitType inventoryPartUnitType = new InventoryPartUnitType();
                if (!cursor.isNull(0)) inventoryPartUnitType.setId(cursor.getString(0));
                if (!cursor.isNull(1)) inventoryPartUnitType.setUnitValue(new BigDecimal(cursor.getString(1)));
                if (!cursor.isNull(2)) {
                    inventoryPartUnitType.setUnitType(UnitTypeRepository.readUnitType(database, cursor.getString(2)));
                }
                inventoryPartUnitTypes.add(inventoryPartUnitType);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return inventoryPartUnitTypes;
    }

    /**
     * Returns an empty list when the part has no translations. Each entry gets the given part id,
     * but the part object itself is not attached.
     */
    protected static List<InventoryPartTranslation> readInventoryPartTranslationsByInventoryPart(SQLiteUserDatabaseWrapper database,
                                                                                         String inventoryPartId) {
        List<InventoryPartTranslation> inventoryPartTranslations = new ArrayList<>();
        final String[] PROJECTION = {"id", "shortName", "language"};
        String selection = "inventoryPart_id = ?";
        String[] selectionArgs = {inventoryPartId};
        Cursor cursor = null;
        try {
            cursor = database.uquery("InventoryPartTranslation", PROJECTION, selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                InventoryPartTranslation inventoryPartTranslation = new InventoryPartTranslation();
                // Translation ids are read as long, unlike the string ids of parts and unit types.
                if (!cursor.isNull(0)) inventoryPartTranslation.setId(cursor.getLong(0));
                if (!cursor.isNull(1)) inventoryPartTranslation.setShortName(cursor.getString(1));
                if (!cursor.isNull(2)) inventoryPartTranslation.setLanguage(cursor.getString(2));
                inventoryPartTranslation.setInventoryPart_id(inventoryPartId);
                inventoryPartTranslations.add(inventoryPartTranslation);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return inventoryPartTranslations;
    }

    /**
     * Does nothing when either argument is null. It opens its own transaction, which sits inside
     * the caller's when called from saveInventoryParts.
     */
    protected static void saveInventoryPartUnitType(SQLiteUserDatabaseWrapper database, InventoryPart inventoryPart,
                                                    InventoryPartUnitType inventoryPartUnitType, int index) {
        if (inventoryPart == null || inventoryPartUnitType == null) return;
        database.ubeginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", inventoryPartUnitType.getId());
            values.put("unitValue", inventoryPartUnitType.getUnitValue() != null ? inventoryPartUnitType.getUnitValue().toPlainString() : null);
            values.put("unitType_id", inventoryPartUnitType.getUnitType() != null ? inventoryPartUnitType.getUnitType().getId() : null);
            // The foreign key comes from the parent part, not from the unit type's own
            // inventoryPart_id field.
            values.put("inventoryPart_id", inventoryPart.getId());
            values.put("inventoryPartUnitTypes_ORDER", index);
            // No existing id is passed, because saveInventoryParts deletes the part's previous
            // unit-type rows just before calling this.
            persist(database, "InventoryPartUnitType", values, null);
            database.usetTransactionSuccessful();
        } finally {
            database.uendTransaction();
        }
    }

    /**
     * Follows the same pattern as saveInventoryPartUnitType: it skips null arguments, takes the
     * parent id from the part, and passes no existing id, since saveInventoryParts has already
     * deleted the old translation rows.
     */
    protected static void saveInventoryPartTranslation(SQLiteUserDatabaseWrapper database, InventoryPart inventoryPart,
                                                    InventoryPartTranslation inventoryPartTranslation) {
        if (inventoryPart == null || inventoryPartTranslation == null) return;
        database.ubeginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", inventoryPartTranslation.getId());
            values.put("shortName", inventoryPartTranslation.getShortName());
            values.put("language", inventoryPartTranslation.getLanguage());
            values.put("inventoryPart_id", inventoryPart.getId());
            persist(database, "InventoryPartTranslation", values, null);
            database.usetTransactionSuccessful();
        } finally {
            database.uendTransaction();
        }
    }
}
