/*
 * Saves and reads BiometricVerification rows, storing the verification date as epoch milliseconds.
 * Saving also marks the user database dirty in the same transaction. The two public finders, one
 * by beneficiary and one for upload, share a private query that builds its WHERE clause from
 * optional filters and orders by validatedBioId. Upload flags are set and cleared through the
 * inherited helpers with this table name.
 */
package com.cyraria.oneapp.db.repository.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.entities.BiometricVerification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BiometricVerificationRepository extends DBGenericCommon {


    /**
     * The row is written through the inherited persist helper. If it or markDirty throws, the
     * transaction ends without being marked successful.
     */
    public static void saveBiometricVerification(SQLiteUserDatabaseWrapper db, BiometricVerification bv) {
        db.ubeginTransaction();
        try {
            final ContentValues cv = new ContentValues();
            cv.put("id", bv.getId());
            cv.put("beneficiary_id", bv.getBeneficiary_id());
            cv.put("beneficiaryCard_id", bv.getBeneficiaryCard_id());
            cv.put("validatedBioId", bv.getValidatedBioId());
            cv.put("chipId", bv.getChipId());
            cv.put("chipIdExtension", bv.getChipIdExtension());
            cv.put("latitude", bv.getLatitude());
            cv.put("longitude", bv.getLongitude());
            cv.put("deviceUID", bv.getDeviceUID());
            // A null date is stored as NULL rather than as a number.
            cv.put("verificationDate", bv.getVerificationDate() == null ? null : bv.getVerificationDate().getTime());
            cv.put("verifiedBy_Id", bv.getVerifiedBy_Id());


            persist(db, "BiometricVerification", cv, null);
            UserMetaRepository.markDirty(db);
            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }

    }

    /**
     * Returns all of this beneficiary's rows, with no limit (0) and no upload filter. A blank
     * beneficiaryId drops the filter, so every row is returned.
     */
    public static List<BiometricVerification> findBiometricVerifications(SQLiteUserDatabaseWrapper db, String beneficiaryId) {
        return internalFindBiometricVerifications(db, 0, null, beneficiaryId, "validatedBioId");
    }
    /**
     * Returns only rows with uploaded NULL or 0, at most limit of them; a limit of 0 or less means
     * no limit.
     */
    public static ArrayList<BiometricVerification> findBiometricVerificationsToUpload(SQLiteUserDatabaseWrapper db, int limit) {
        return internalFindBiometricVerifications(db, limit, false, null, "validatedBioId");
    }

    public static void markBiometricVerificationsAsUploaded(SQLiteUserDatabaseWrapper db, String[] ids) {
        markAsUploaded(db, ids, "BiometricVerification");
    }
    public static void clearBiometricVerificationsUploadedFlags(SQLiteUserDatabaseWrapper db) {
        clearUploadedFlags(db, "BiometricVerification");
    }

    /**
     * Each non-null filter adds one condition, joined with AND only after an earlier one. An
     * upload state of true matches any non-zero flag, and false matches NULL or 0. With neither
     * filter the WHERE string stays empty. The argument list holds values only for "?"
     * placeholders, so the upload condition adds none.
     */
    private static ArrayList<BiometricVerification> internalFindBiometricVerifications(SQLiteUserDatabaseWrapper db,
                                                                                       int limit,
                                                                                       Boolean uploaded,
                                                                                       String beneficiaryId,
                                                                                       String orderBy) {
        final String[] columns = new String[] {
                "id",
                "beneficiary_id",
                "beneficiaryCard_id",
                "validatedBioId",
                "chipId",
                "chipIdExtension",
                "latitude",
                "longitude",
                "deviceUID",
                "verificationDate",
                "verifiedBy_Id"
        };

        final ArrayList<BiometricVerification> result = new ArrayList<>();

        Cursor rs = null;
        try {

            final StringBuilder whereClause = new StringBuilder();
            final List<String> whereClauseArgs = new ArrayList<>();

            if(StringUtils.isNotBlank(beneficiaryId)) {
                if (whereClause.length() > 0) whereClause.append(" AND ");
                whereClause.append(" beneficiary_id = ? ");
                whereClauseArgs.add(beneficiaryId);
            }
            if(uploaded != null) {
                if (whereClause.length() > 0) whereClause.append(" AND ");
                if (uploaded) {
                    whereClause.append(" uploaded <> 0 ");
                } else {
                    whereClause.append(" (uploaded is null OR uploaded = 0) ");
                }
            }

            // The limit is passed as a string only when it is positive; otherwise null is passed.
            rs = db.uquery("BiometricVerification",
                    columns,
                    whereClause.toString(), whereClauseArgs.toArray(new String[0]),
                    null,
                    null,
                    orderBy, limit > 0 ? ("" + limit) : null
                    );


            // Indices follow the columns array, and NULL columns leave fields unset.
            while (rs.moveToNext()) {
                final BiometricVerification o = new BiometricVerification();
                if (!rs.isNull(0)) o.setId(rs.getString(0));
                if (!rs.isNull(1)) o.setBeneficiary_id(rs.getString(1));
                if (!rs.isNull(2)) o.setBeneficiaryCard_id(rs.getString(2));
                if (!rs.isNull(3)) o.setValidatedBioId(rs.getString(3));
                if (!rs.isNull(4)) o.setChipId(rs.getString(4));
                if (!rs.isNull(5)) o.setChipIdExtension(rs.getString(5));
                if (!rs.isNull(6)) o.setLatitude(rs.getDouble(6));
                if (!rs.isNull(7)) o.setLongitude(rs.getDouble(7));
                if (!rs.isNull(8)) o.setDeviceUID(rs.getString(8));
                if (!rs.isNull(9)) o.setVerificationDate(new Date(rs.getLong(9)));
                if (!rs.isNull(10)) o.setVerifiedBy_Id(rs.getString(10));

                result.add(o);
            }


        } finally {
            if (rs != null) rs.close();
        }
        return result;
    }

}
