/*
 * Reads and writes biometric template rows in the BiometricInfo table and decides where a member's
 * templates come from. Reads run in two modes through one private query builder: by member,
 * returning non-deleted rows ordered by bioId, or after a (version, id) position for paged export
 * with an optional total count. Writes go through TurboPersister inside one transaction.
 * getBiometricInfoData combines the member read with BiometricRegistrationRepository as a fallback
 * source and the member repository for the display name. The two static helpers then classify or
 * filter the resulting list by BiometricType.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.entities.pseudo.BiometricRegistrationCompact;
import com.cyraria.oneapp.entities.pseudo.ExternalizablePack;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.StringUtils;

public class BiometricInfoRepository extends DBGenericCommon {

    /**
     * Delegates to the inherited helper with this table name; the returned pair has the same type
     * findBiometricInfos takes as its paging start.
     */
    public static VersionNumericIdPair getLastBiometricInfoVersion(SQLiteUserDatabaseWrapper db) {
        return selectLastVersionNumericId(db, "BiometricInfo");
    }

    public static Integer countBiometricInfosByVersion(SQLiteUserDatabaseWrapper db, VersionNumericIdPair vnidp) {
        return countByVersionNumericId(db, "BiometricInfo", vnidp);
    }

    /**
     * Member lookup with no paging, so totalCount stays null and only items is used. The cast
     * holds because the private method fills items from a BiometricInfoCompact2[].
     */
    public static BiometricInfoCompact2[] findBiometricInfos(SQLiteUserDatabaseWrapper db, String memberId) {
        final ExternalizablePack<BiometricInfoCompact2> pack = findBiometricInfos(db, memberId, null, null);
        return (BiometricInfoCompact2[]) pack.items;
    }

    public static ExternalizablePack<BiometricInfoCompact2> findBiometricInfos(SQLiteUserDatabaseWrapper db, VersionNumericIdPair vnidp, Integer limit) {
        return findBiometricInfos(db, null, vnidp, limit);
    }

    /**
     * Shared query behind both public lookups. A non-null memberId selects member mode, and vnidp
     * plays no part in the filter. Otherwise only rows strictly after the (version, id) pair are
     * returned, in that order, which gives keyset paging. Example: with version 5 and id 12, rows
     * with version 6 or more are returned, plus version 5 rows with id 13 or more. Values go into
     * params in the same order as the "?" marks in the SQL.
     */
    private static ExternalizablePack<BiometricInfoCompact2> findBiometricInfos(SQLiteUserDatabaseWrapper db, String memberId, VersionNumericIdPair vnidp, Integer limit) {
        final ExternalizablePack<BiometricInfoCompact2> result = new ExternalizablePack<>();

        final StringBuilder cond = new StringBuilder();
        final List<String> params = new ArrayList<>();

        String orderBy = "";

        if (memberId != null) {
            cond.append(" (deleted is null or deleted = 0) and (memberIdM = ? and memberIdL = ?)");
            // The member UUID is stored as two signed 64-bit columns, so the string is split into
            // its high and low halves. A malformed memberId makes UUID.fromString throw
            // IllegalArgumentException before any query runs.
            final UUID tmpMemberId = UUID.fromString(memberId);
            params.add(Long.toString(tmpMemberId.getMostSignificantBits()));
            params.add(Long.toString(tmpMemberId.getLeastSignificantBits()));
            // Member mode hides rows whose deleted flag is set; a NULL flag counts as not deleted.
            orderBy = " bio.bioId";
        } else {
            // A missing pair is replaced by a default VersionNumericIdPair, so the position
            // comparison still gets its three bound values.
            if (vnidp == null) vnidp = new VersionNumericIdPair();
            cond.append(" (bio.version > ? or (bio.version = ? and bio.id > ?))");
            params.add(Long.toString(vnidp.getVersion()));
            params.add(Long.toString(vnidp.getVersion()));
            params.add(Long.toString(vnidp.getId()));
            orderBy = " bio.version, bio.id";
        }


        final StringBuilder sql = new StringBuilder();
        sql.append("select version, memberIdM, memberIdL, bioId, template, biometricType, deleted, id ");
        sql.append(" from BiometricInfo bio ");
        sql.append(" where ");
        sql.append(cond);
        if (StringUtils.isNotEmpty(orderBy)) {
            sql.append(" order by ");
            sql.append(orderBy);
        }

        Integer totalCount = null;
        // With a limit, totalCount is counted separately for the same pair, so callers can see the
        // full size beyond this page. The limit value is added last because " limit ?" is the last
        // placeholder.
        if (limit != null) {
            totalCount = countBiometricInfosByVersion(db, vnidp);
            sql.append(" limit ? ");
            params.add(Integer.toString(limit));
        }

        final List<BiometricInfoCompact2> tmps = new ArrayList<>();
        Cursor rs = null;
        try {
            rs = db.urawQuery(sql.toString(), params.toArray(new String[params.size()]));

            // Column indices follow the select list. A NULL column leaves the matching field at
            // its default. The type column is narrowed to a byte, and deleted becomes true for any
            // positive stored value.
            while (rs.moveToNext()) {
                final BiometricInfoCompact2 bc = new BiometricInfoCompact2();


                if (!rs.isNull(0)) {
                    bc.setRawVersion(rs.getLong(0));
                }
                if (!rs.isNull(1)) {
                    bc.setRawMemberIdM(rs.getLong(1));
                }
                if (!rs.isNull(2)) {
                    bc.setRawMemberIdL(rs.getLong(2));
                }
                if (!rs.isNull(3)) {
                    bc.setBioId(rs.getString(3));
                }
                if (!rs.isNull(4)) {
                    bc.setTemplate(rs.getBlob(4));
                }
                if (!rs.isNull(5)) {
                    bc.setRawBiometricType((byte) rs.getInt(5));
                }
                if (!rs.isNull(6)) {
                    bc.setDeleted(rs.getInt(6) > 0);
                }
                if (!rs.isNull(7)) {
                    bc.setId(rs.getLong(7));
                }

                tmps.add(bc);
            }
        } finally {
            // The cursor is closed even when the query or a getter throws.
            if (rs != null) rs.close();
        }
        result.items = tmps.toArray(new BiometricInfoCompact2[tmps.size()]);
        result.totalCount = totalCount;

        return result;
    }

    /**
     * Counts this member's rows with a non-zero deleted flag. Rows where deleted is NULL fail the
     * <> comparison in SQL and are not counted. A null count is treated as false.
     */
    public static boolean hasAnyDeletedData(SQLiteUserDatabaseWrapper db, String memberId) {
        final StringBuilder sql = new StringBuilder();
        sql.append("select count(*) ");
        sql.append(" from BiometricInfo ");
        sql.append(" where ");
        sql.append(" (deleted <> 0) and (memberIdM = ? and memberIdL = ?)");
        final UUID tmpMemberId = UUID.fromString(memberId);
        final Long count = selectScalarLong(db, sql.toString(), new String[]{
                Long.toString(tmpMemberId.getMostSignificantBits()),
                Long.toString(tmpMemberId.getLeastSignificantBits())
        });
        return count != null && count > 0;
    }


    /**
     * Writes every element of bics through one TurboPersister in a single transaction, passing
     * overwrite to each persist call. If any persist throws, usetTransactionSuccessful is skipped
     * and the finally only ends the transaction, so none of the batch is marked successful. The
     * try-with-resources closes the persister before the finally ends the transaction.
     */
    public static void saveBiometricInfos(SQLiteUserDatabaseWrapper db, BiometricInfoCompact2[] bics, boolean overwrite) {
        db.ubeginTransaction();

        final String[] columns = {"version", "memberIdM", "memberIdL", "bioId", "template", "biometricType", "deleted", "id",};
        final TurboPersister.StatementBinder<BiometricInfoCompact2> statementBinder = new TurboPersister.StatementBinder<BiometricInfoCompact2>() {

            @Override
            public void bindParameters(SQLiteStatement statement, BiometricInfoCompact2 o, String[] columns, String idname, TurboPersister.StatementExecutionMode executionMode) {
                statement.bindLong(1, o.getRawVersion());
                statement.bindLong(2, o.getRawMemberIdM());
                statement.bindLong(3, o.getRawMemberIdL());
                statement.bindString(4, o.getBioId());
                statement.bindBlob(5, o.getTemplate());
                statement.bindLong(6, o.getRawBiometricType());
                statement.bindLong(7, o.isDeleted() ? 1 : 0);
                statement.bindLong(8, o.getId());
            }

            @Override
            public void bindPrimaryKey(SQLiteStatement statement, int index, BiometricInfoCompact2 o) {
                statement.bindLong(index, o.getId());
            }

        };

        try (final TurboPersister<BiometricInfoCompact2> biometricInfoPersister = new TurboPersister<>(db, "BiometricInfo", columns, "id", statementBinder))
        {
            for (int i = 0; i < bics.length; i++) {
                biometricInfoPersister.persist(bics[i], overwrite);
            }


            db.usetTransactionSuccessful();
        } finally {
            db.uendTransaction();
        }


    }

    public static void truncateData(SQLiteUserDatabaseWrapper db) {
        // Removes every row but keeps the table and its indexes.
        java.lang.String sql = "DELETE From BiometricInfo";
        db.uexecSQL(sql);
    }

    /**
     * IF EXISTS makes repeat calls harmless. The id index is dropped only on request, so callers
     * can keep it while the other two go. createBiometricInfoIdIndexes and
     * createBiometricInfoIndexes restore the two groups separately.
     */
    public static void dropBiometricInfoIndexes(SQLiteUserDatabaseWrapper db, boolean dropIdIndex) {
        java.lang.String sql = "DROP INDEX IF EXISTS [IDXBiometricInfo_version_id]";
        db.uexecSQL(sql);

        sql = "DROP INDEX IF EXISTS [IDXBiometricInfo_memberId]";
        db.uexecSQL(sql);

        if (dropIdIndex) {
            sql = "DROP INDEX IF EXISTS [IDXBiometricInfo_id]";
            db.uexecSQL(sql);
        }
    }

    public static void createBiometricInfoIdIndexes(SQLiteUserDatabaseWrapper db) {
        java.lang.String sql = "CREATE INDEX IF NOT EXISTS [IDXBiometricInfo_id] ON [BiometricInfo] (id)";
        db.uexecSQL(sql);
    }

    public static void createBiometricInfoIndexes(SQLiteUserDatabaseWrapper db) {
        // The version/id index matches the paging order, and the memberId pair index matches
        // member lookups.
        java.lang.String sql = "CREATE INDEX IF NOT EXISTS [IDXBiometricInfo_version_id] ON [BiometricInfo] (version, id)";
        db.uexecSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS [IDXBiometricInfo_memberId] ON [BiometricInfo] (memberIdM, memberIdL)";
        db.uexecSQL(sql);
    }



    /**
     * Returns the member's templates plus a display name. The BiometricRegistration fallback runs
     * only when BiometricInfo has no active rows and no deleted rows for the member. A member
     * whose rows are all flagged deleted therefore gets an empty list rather than registration
     * data.
     */
    public static BiometricInfoResult getBiometricInfoData(RedRoseApp app, String finalMemberId) {
        final ArrayList<BiometricInfoCompact2> fingerprintTemplates = new ArrayList<>();

        // Load fingerprints from BiometricInfo table
        BiometricInfoCompact2[] bics = BiometricInfoRepository.findBiometricInfos(app.getDb(), finalMemberId);

        // If there are fingerprints in BiometricInfo table then use this as data source.
        // If there are NO fingerprints in BiometricInfo table then use BiometricRegistration table
        // as data source.

        boolean shouldFallbackToBiometricRegistration = (bics == null || bics.length == 0) && !hasAnyDeletedData(app.getDb(), finalMemberId);

        if (!shouldFallbackToBiometricRegistration) {
            fingerprintTemplates.addAll(Arrays.asList(bics));
        } else {
            // Fall-back logic (if no fingerprint is recorded in BiometricInfo table)
            List<BiometricRegistrationCompact> fingerprintTemplatesOld = BiometricRegistrationRepository.findByMemberId(app.getDb(), finalMemberId);
            if (fingerprintTemplatesOld != null && fingerprintTemplatesOld.size() > 0) {
                for (BiometricRegistrationCompact brc : fingerprintTemplatesOld) {

                    // Converted entries carry only bioId, memberId, template and type; version, id
                    // and deleted keep their defaults.
                    BiometricInfoCompact2 bic = new BiometricInfoCompact2();
                    bic.setBioId(brc.getBioId());
                    bic.setMemberId(brc.getMemberId());
                    bic.setTemplate(brc.getTemplate());
                    bic.setBiometricType(brc.getBiometricType());

                    fingerprintTemplates.add(bic);
                }
            }
        }

        // Isolate beneficiaries fullnames:
        String fullName = RepositoryFactory.getInstance().getMemberRepository2().findFullNameByMemberId(app.getDb(), finalMemberId);

        // A missing name is replaced by a localized placeholder string, so fullNameFinal is never
        // null.
        String fullNameToUse = (fullName == null) ? app.getString(R.string.name_not_available) : fullName;

        BiometricInfoResult result = new BiometricInfoResult();
        result.fullNameFinal = fullNameToUse;
        result.fingerprintTemplates = fingerprintTemplates;
        return result;
    }

    /**
     * Sets one flag per modality seen, and several types map to the same flag. A type without a
     * case throws, and so does a null type, since switching on a null enum throws
     * NullPointerException. One bad entry fails the whole call. Empty input returns all flags
     * false.
     */
    public static BiometricInfoTypes extractBiometricInfoTypes(List<BiometricInfoCompact2> biometricInfos) {
        final BiometricInfoTypes result = new BiometricInfoTypes();
        for (BiometricInfoCompact2 biometricInfo : biometricInfos) {
            switch (biometricInfo.getBiometricType()) {

                case SecugenFP_SG400:
                    result.hasFinger = true;
                    break;
                case SecugenFP_ANSI378:
                    result.hasFinger = true;
                    break;
                case SecugenFP_ISO19794:
                    result.hasFinger = true;
                    break;
                case EvbefenIris_UNENCRYPTED:
                    result.hasIris = true;
                    break;
                case EvbefenIris_ENCRYPTED:
                    result.hasIris = true;
                    break;
                case RRFace_V1:
                    result.hasFace = true;
                    break;
                default:
                    throw new IllegalStateException("Unknown biometric info type!");
            }
        }
        return result;
    }

    /**
     * Keeps input order. The break stops a row from being added twice when biometricTypes repeats
     * a value. With no types given, the result is empty.
     */
    public static ArrayList<BiometricInfoCompact2> filterByBiometricTypes(ArrayList<BiometricInfoCompact2> biometricInfos, BiometricType... biometricTypes) {
        ArrayList<BiometricInfoCompact2> result = new ArrayList<>();
        for (BiometricInfoCompact2 biometricInfo : biometricInfos) {
            for (BiometricType biometricType: biometricTypes) {
                if(biometricInfo.getBiometricType() == biometricType) {
                    result.add(biometricInfo);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Result of getBiometricInfoData; the template list may be empty but is never null.
     */
    public static class BiometricInfoResult {

        public String fullNameFinal;
        public ArrayList<BiometricInfoCompact2> fingerprintTemplates;
    }

    /**
     * Filled by extractBiometricInfoTypes; every flag is false until a matching type is seen.
     */
    public static class BiometricInfoTypes {
        public boolean hasFace;
        public boolean hasIris;
        public boolean hasFinger;
    }
}
