/*
 * Stores vendor groups and their vendor membership in the user database. For each group it upserts
 * the VendorGroup row, then replaces all of that group's VendorGroup_Vendor rows with the current
 * vendor id list. The whole batch runs in one transaction, and truncateData clears both tables
 * together.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.pseudo.VendorGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.BooleanUtils;

public class VendorGroupRepository extends DBGenericCommon {

    public static VersionSeqPair getLastVendorGroupVersion(SQLiteUserDatabaseWrapper ddb) {
        return DBGenericCommon.selectLastVersionSeq(ddb, "VendorGroup");
    }

    public static void saveVendorGroups(SQLiteUserDatabaseWrapper ddb, VendorGroupCompact[] pVendorGroups) {
        ddb.ubeginTransaction();
        try {
            for (VendorGroupCompact vendorGroup : pVendorGroups) {
                // Returns the existing id, or null when the group is new; persist receives this
                // value along with the row values.
                String id = selectScalarString(ddb, "SELECT id FROM VendorGroup WHERE id = ?", new String[]{vendorGroup.getId()});
                ContentValues cv = new ContentValues();
                cv.put("id", vendorGroup.getId());
                SQLiteStatement statement = null;
                cv.put("version", vendorGroup.getVersion()==null ? null : vendorGroup.getVersion().getTime());
                // BooleanUtils maps a null flag to false, so an unknown deleted state is stored as
                // 0.
                cv.put("deleted", BooleanUtils.toBoolean(vendorGroup.isDeleted()) ? 1 : 0);
                persist(ddb, "VendorGroup", cv, id);

                //Delete VendorGroup_Vendors
                ddb.udelete("VendorGroup_Vendor", "vendorGroup_id = ?", new String[]{vendorGroup.getId()});

                //Insert VendorGroup_Vendors
                if (vendorGroup.getVendorIds() != null) {
                    try {
                        // One statement is compiled per group and reused for each of its vendor
                        // ids, then closed in the finally block even if an insert throws.
                        statement = ddb.ucompileStatement("INSERT INTO VendorGroup_Vendor (vendorGroup_id, vendor_id) values (?, ?)");
                        for (int i = 0; i < vendorGroup.getVendorIds().length; i++) {
                            // Clears the previous vendor's values before binding the next pair.
                            statement.clearBindings();
                            statement.bindString(1, vendorGroup.getId());
                            statement.bindString(2, vendorGroup.getVendorIds()[i].toString());
                            statement.executeInsert();
                        }
                    } finally {
                        if (statement != null) {
                            statement.close();
                        }
                    }
                }
            }
            // Reached only if every group and link row was written; otherwise uendTransaction
            // rolls the batch back.
            ddb.usetTransactionSuccessful();
        } finally {
            ddb.uendTransaction();
        }
    }

    public static void truncateData(SQLiteUserDatabaseWrapper ddb){
        // Both deletes share one transaction, so neither table is left emptied without the other.
        ddb.ubeginTransaction();
        try {
            ddb.uexecSQL("DELETE From VendorGroup_Vendor");
            ddb.uexecSQL("DELETE From VendorGroup");
            ddb.usetTransactionSuccessful();
        } finally {
            ddb.uendTransaction();
        }
    }
}
