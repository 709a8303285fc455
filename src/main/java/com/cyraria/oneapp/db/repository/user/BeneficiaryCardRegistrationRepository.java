/*
 * Stores locally captured card registration records and returns them in batches that are not yet
 * uploaded. A save inserts one record in a transaction and marks the user metadata dirty in that
 * same transaction through UserMetaRepository. A read returns only rows whose uploaded flag is
 * null or 0, ordered by version and capped by a limit. The mark and clear helpers pass this
 * table's name to the shared DBGenericCommon upload-flag routines. The class does not extend
 * DBGenericCommon and calls it statically.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardRegistrationData2;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BeneficiaryCardRegistrationRepository {

    /**
     * Counts only the records of this card owner that are not uploaded; a null or empty id returns
     * 0 without querying.
     */
    public static Long countBeneficiaryCardRegistrationDataByBeneficiaryId(SQLiteUserDatabaseWrapper database, String beneficiaryId) {
        if (StringUtils.isEmpty(beneficiaryId)) {
            return 0L;
        }
        
        return DBGenericCommon.selectScalarLong(database, "SELECT count(*) from BeneficiaryCardRegistrationData where cardOwner_id = ? and " +
                "(uploaded is null OR uploaded = 0)", new String[]{beneficiaryId});
    }

    /**
     * Insert only: a record whose id already exists makes uinsertOrThrow throw, and the
     * transaction rolls back.
     */
    public static void saveBeneficiaryCardRegistrationData(SQLiteUserDatabaseWrapper database, BeneficiaryCardRegistrationData2 item) {
        database.ubeginTransaction();

        try {
            ContentValues cv = new ContentValues();
            cv.put("id", item.getId());
            cv.put("cardOwner_id", item.getCardOwnerId());
            // creationDate, version, printedDate and deliverDate must be non-null: getTime() on a
            // null throws before the insert, and the transaction is then rolled back.
            cv.put("creationDate", item.getCreationDate().getTime());
            cv.put("version", item.getVersion().getTime());
            cv.put("chipId", item.getChipId());
            cv.put("chipIdExtension", item.getChipIdExtension());
            cv.put("pinCode", item.getPinCode());
            cv.put("printedDate", item.getPrintedDate().getTime());
            cv.put("printedBy_id", item.getPrintedBy_id());
            cv.put("deliverDate", item.getDeliverDate().getTime());
            cv.put("deliveredBy_id", item.getDeliveredBy_id());
            cv.put("uploaded", item.getUploaded());
            cv.put("printedText", item.getPrintedText());
            cv.put("cardTechnical", item.getCardTechnical());
            cv.put("serialNo", item.getSerialNo());

            database.uinsertOrThrow("BeneficiaryCardRegistrationData", null, cv);
            // This runs before usetTransactionSuccessful, so the dirty mark and the new row commit
            // or roll back together.
            UserMetaRepository.markDirty(database);

            database.usetTransactionSuccessful();
        } finally {
            database.uendTransaction();
        }
    }

    public static ArrayList<BeneficiaryCardRegistrationData2> findBeneficiaryCardRegistrationData(SQLiteUserDatabaseWrapper database, int limit) {
        final String[] col = {"id", "cardOwner_id", "creationDate", "version", "chipId", "chipIdExtension", "pinCode", "printedDate", "printedBy_id",
                "deliverDate", "deliveredBy_id", "uploaded", "printedText", "cardTechnical", "serialNo"};
        ArrayList<BeneficiaryCardRegistrationData2> out = new ArrayList<>();
        Cursor c = null;

        try {
            String whereClause = "";

            // argList stays empty because the upload filter has no parameters.
            List<String> argList = new ArrayList<>();

            whereClause += " (uploaded is null OR uploaded = 0)";

            String orderBy = "version";

            // The limit goes to SQLite as text, for example 50 becomes "50"; version ordering
            // returns the oldest pending records first.
            c = database.uquery("BeneficiaryCardRegistrationData", col, whereClause, argList.toArray(new String[argList.size()]), null, null, orderBy,
                    String.valueOf(limit));

            while (c.moveToNext()) {
                BeneficiaryCardRegistrationData2 beneficiaryCardRegistrationData = new BeneficiaryCardRegistrationData2();
                if (!c.isNull(0)) {
                    beneficiaryCardRegistrationData.setId(c.getString(0));
                }

                if (!c.isNull(1)) {
                    beneficiaryCardRegistrationData.setCardOwnerId(c.getString(1));
                }

                if (!c.isNull(2)) {
                    beneficiaryCardRegistrationData.setCreationDate(new Date(c.getLong(2)));
                }

                if (!c.isNull(3)) {
                    beneficiaryCardRegistrationData.setVersion(new Timestamp(c.getLong(3)));
                }

                if (!c.isNull(4)) {
                    beneficiaryCardRegistrationData.setChipId(c.getString(4));
                }

                if (!c.isNull(5)) {
                    beneficiaryCardRegistrationData.setChipIdExtension(c.getString(5));
                }

                if (!c.isNull(6)) {
                    beneficiaryCardRegistrationData.setPinCode(c.getString(6));
                }

                if (!c.isNull(7)) {
                    beneficiaryCardRegistrationData.setPrintedDate(new Date(c.getLong(7)));
                }

                if (!c.isNull(8)) {
                    beneficiaryCardRegistrationData.setPrintedBy_id(c.getString(8));
                }

                if (!c.isNull(9)) {
                    beneficiaryCardRegistrationData.setDeliverDate(new Date(c.getLong(9)));
                }

                if (!c.isNull(10)) {
                    beneficiaryCardRegistrationData.setDeliveredBy_id(c.getString(10));
                }

                if (!c.isNull(11)) {
                    // Any positive stored value reads as uploaded.
                    beneficiaryCardRegistrationData.setUploaded(c.getInt(11) > 0);
                }

                if (!c.isNull(12)) {
                    beneficiaryCardRegistrationData.setPrintedText(c.getString(12));
                }

                if (!c.isNull(13)) {
                    beneficiaryCardRegistrationData.setCardTechnical(c.getString(13));
                }

                if (!c.isNull(14)) {
                    beneficiaryCardRegistrationData.setSerialNo(c.getString(14));
                }

                out.add(beneficiaryCardRegistrationData);

            }

        } finally {
            if (c != null) {
                // Closing in finally releases the cursor even when mapping a row throws.
                c.close();
            }
        }

        return out;
    }

    public static void markBeneficiaryCardRegistrationDataAsUploaded(SQLiteUserDatabaseWrapper database, String[] ids) {
        // Passes this table's name to the shared helper together with the given ids.
        DBGenericCommon.markAsUploaded(database, ids, "BeneficiaryCardRegistrationData");
    }

    public static void clearBeneficiaryCardRegistrationDataUploadedFlags(SQLiteUserDatabaseWrapper database) {
        // Passes this table's name to the shared helper that clears the uploaded flags.
        DBGenericCommon.clearUploadedFlags(database, "BeneficiaryCardRegistrationData");
    }
}
