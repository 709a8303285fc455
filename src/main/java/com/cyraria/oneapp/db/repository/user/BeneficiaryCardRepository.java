/*
 * Stores beneficiary cards in compact raw form and reads them back by id, by chip id pair, or in
 * pages ordered by version and id. All reads go through one private query builder that returns an
 * ExternalizablePack; its totalCount is filled only for paged reads. Bulk saves run in one
 * transaction through TurboPersister, with a binder whose parameter positions follow a fixed
 * column list. Other helpers drop and recreate the table's indexes, delete all rows, and search a
 * card's wallets in memory.
 */
package com.cyraria.oneapp.db.repository.user;

import android.database.Cursor;

import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.TurboPersister;
import com.cyraria.oneapp.entities.BeneficiaryCardStatus;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardCompact3;
import com.cyraria.oneapp.entities.pseudo.ExternalizablePack;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.StringUtils;

/**
 * Beneficiary card repository.
 */
public class BeneficiaryCardRepository extends DBGenericCommon {

    public static VersionSeqPair getLastBeneficiaryCardVersion(SQLiteUserDatabaseWrapper database) {
        return selectLastVersionSeq(database, "BeneficiaryCard");
    }

    /**
     * Looks up a card by primary key and returns the first row or null.
     */
    public static BeneficiaryCardCompact3 readBeneficiaryCard(SQLiteUserDatabaseWrapper database, String cardId) {
        ExternalizablePack<BeneficiaryCardCompact3> my = findBeneficiaryCards(database, null, null, cardId, null, null);
        return my.items.length > 0 ? my.items[0] : null;
    }

    /**
     * Both chipId and chipIdExt must be non-null to select the chip lookup; otherwise the call
     * falls through to the paging branch.
     */
    public static BeneficiaryCardCompact3 readBeneficiaryCard(SQLiteUserDatabaseWrapper database, String chipId, String chipIdExt) {
        ExternalizablePack<BeneficiaryCardCompact3> my = findBeneficiaryCards(database, chipId, chipIdExt, null, null, null);
        return my.items.length > 0 ? my.items[0] : null;
    }

    /**
     * since must be non-null because its version and seq are bound as query arguments; a null
     * limit returns every row after that position.
     */
    public static ExternalizablePack<BeneficiaryCardCompact3> findBeneficiaryCards(SQLiteUserDatabaseWrapper database,
                                                                                   VersionSeqPair since, Integer limit) {
        return findBeneficiaryCards(database, null, null, null, since, limit);
    }

    /**
     * Filters apply in this order of precedence: defId, then the chip pair, then the since
     * position.
     */
    private static ExternalizablePack<BeneficiaryCardCompact3> findBeneficiaryCards(SQLiteUserDatabaseWrapper database,
                                                                                    String chipId, String chipIdExtension, String defId,
                                                                                    VersionSeqPair since, Integer limit) {
        ExternalizablePack<BeneficiaryCardCompact3> out = new ExternalizablePack<>();
        StringBuilder sSQL = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        Integer totalCount = null;
        String orderSql = "";

        if (defId != null) {
            sSQL.append(" id = ?");
            whereArgs.add(defId);

        } else if (chipId != null && chipIdExtension != null) {
            sSQL.append(" chipId = ? and chipIdExtension = ?");
            whereArgs.add(chipId);
            whereArgs.add(chipIdExtension);

        } else {

            // Keyset paging: for since = (version 10, seq "b"), this returns rows with version
            // above 10, plus rows with version 10 and an id sorting after "b". Each page therefore
            // starts strictly after the last row of the previous page.
            sSQL.append(" (bc.version > ? or (bc.version = ? and bc.id > ?))");
            whereArgs.add(Long.toString(since.getVersion()));
            whereArgs.add(Long.toString(since.getVersion()));
            whereArgs.add(since.getSeq());

            // totalCount comes from countByVersionSeq for the same since position and stays null
            // for single-card lookups.
            totalCount = countBeneficiaryCardsByVersionAndSeq(database, since);

            // Ordering by version and then id matches the keyset filter, so that paging is
            // consistent.
            orderSql = " bc.version, bc.id";
        }

        StringBuilder s = new StringBuilder();
        // This column order fixes the cursor indexes read below and matches colNames in
        // saveBeneficiaryCards.
        s.append("select version, availableFrom, availableTo, cardStatus, ownerIdM, ownerIdL, chipId, chipIdExtension, wallets, gh_id, id ");
        s.append(" from BeneficiaryCard bc ");
        s.append(" where ");
        s.append(sSQL);

        if (StringUtils.isNotEmpty(orderSql)) {
            s.append(" order by ");
            s.append(orderSql);
        }

        if (limit != null) {
            s.append(" limit ? ");
            // The limit is appended last, after the filter arguments, matching the position of its
            // placeholder in the SQL.
            whereArgs.add(Integer.toString(limit));
        }

        List<BeneficiaryCardCompact3> tmp = new ArrayList<>();

        // try-with-resources closes the cursor even if mapping a row throws.
        try (Cursor c = database.urawQuery(s.toString(), whereArgs.toArray(new String[whereArgs.size()]))) {
            while (c.moveToNext()) {
                BeneficiaryCardCompact3 r = new BeneficiaryCardCompact3();

                if (!c.isNull(0)) {
                    r.setRawVersion(c.getLong(0));
                }

                if (!c.isNull(1)) {
                    r.setRawAvailableFrom((short) c.getShort(1));
                }

                if (!c.isNull(2)) {
                    r.setRawAvailableTo((short) c.getShort(2));
                }

                if (!c.isNull(3)) {
                    // cardStatus is read as a short and narrowed to a byte, mirroring the raw byte
                    // that is bound on save.
                    r.setRawCardStatus((byte) c.getShort(3));
                }

                if (!c.isNull(4)) {
                    r.setRawOwnerIdM(c.getLong(4));
                }

                if (!c.isNull(5)) {
                    r.setRawOwnerIdL(c.getLong(5));
                }

                if (!c.isNull(6)) {
                    r.setChipId(c.getString(6));
                }

                if (!c.isNull(7)) {
                    r.setChipIdExt(c.getString(7));
                }

                if (!c.isNull(8)) {
                    r.setCommaSeparatedWallets(c.getString(8));
                }

                if (!c.isNull(9)) {
                    r.setGhId(c.getLong(9));
                }

                if (!c.isNull(10)) {
                    r.setId(c.getString(10));
                }

                tmp.add(r);

            }
        }

        // totalCount is left null for id and chip lookups.
        out.items = tmp.toArray(new BeneficiaryCardCompact3[tmp.size()]);
        out.totalCount = totalCount;
        return out;
    }

    public static String findFirstActiveBeneficiaryCardIdByMemberId(SQLiteUserDatabaseWrapper database, String memberId) {

        // Matches cards whose stored status byte equals the ordinal of
        // BeneficiaryCardStatus.Active.
        Byte cardStatus = (byte) BeneficiaryCardStatus.Active.ordinal();

        // the owner id is stored as the two halves of the member UUID
        UUID uuid = UUID.fromString(memberId);
        // UUID.fromString throws IllegalArgumentException for a malformed memberId.
        long idM = uuid.getMostSignificantBits();
        long idL = uuid.getLeastSignificantBits();

        // There is no ORDER BY, so when several active cards match, the id returned is whichever
        // row SQLite yields first.
        List<String> tmp = selectScalarStringList(database, "select id from BeneficiaryCard " +
                        "where ownerIdM = ? and ownerIdL = ? and cardStatus = ? ",
                new String[]{Long.toString(idM), Long.toString(idL), Byte.toString(cardStatus)});

        return tmp.size() > 0 ? tmp.get(0) : null;
    }

    /**
     * Scans the wallets linearly and returns the first wallet with this activity id, or null; each
     * wallet's activity id must be non-null for equals to be called on it.
     */
    public static BeneficiaryCardCompact3.WalletCompact2 resolveWalletByActivityId(BeneficiaryCardCompact3 card, String activityId) {
        if (card.getWallets() == null) {
            return null;
        }

        for (BeneficiaryCardCompact3.WalletCompact2 wc : card.getWallets()) {
            if (wc.getActivityId().equals(activityId)) {
                return wc;
            }
        }

        return null;
    }

    /**
     * Scans the wallets linearly and returns the first wallet with this numeric id, or null when
     * the card has no wallets.
     */
    public static BeneficiaryCardCompact3.WalletCompact2 resolveWalletByWalletId(BeneficiaryCardCompact3 card, int walletId) {
        if (card.getWallets() == null) {
            return null;
        }

        for (BeneficiaryCardCompact3.WalletCompact2 wc : card.getWallets()) {
            if (wc.getWalletId() == walletId) {
                return wc;
            }
        }

        return null;
    }

    public static Integer countBeneficiaryCardsByVersionAndSeq(SQLiteUserDatabaseWrapper database, VersionSeqPair since) {
        // Passes this table's name to the shared count helper.
        return countByVersionSeq(database, "BeneficiaryCard", since);
    }

    /**
     * useReplace is passed to the persister for every card; all cards share one transaction, so a
     * failure rolls back the whole array.
     */
    public static void saveBeneficiaryCards(SQLiteUserDatabaseWrapper database, BeneficiaryCardCompact3[] list, boolean useReplace) {
        database.ubeginTransaction();
        final String colNames[] = {"version"
                , "availableFrom"
                , "availableTo"
                , "cardStatus"
                , "ownerIdM"
                , "ownerIdL"
                , "chipId"
                , "chipIdExtension"
                , "wallets"
                , "gh_id"
                , "id"};

        try {
            // Parameter positions 1 to 11 follow the colNames order above, ending with id.
            TurboPersister.StatementBinder binder = new TurboPersister.StatementBinder<BeneficiaryCardCompact3>() {
                @Override
                public void bindPrimaryKey(SQLiteStatement statement, int position, BeneficiaryCardCompact3 entity) {
                    // Binds the id at whatever position the persister asks for.
                    statement.bindString(position, entity.getId());
                }

                @Override
                public void bindParameters(SQLiteStatement statement, BeneficiaryCardCompact3 entity, String[] colNames,
                                           String primaryKey, TurboPersister.StatementExecutionMode mode) {
                    statement.bindLong(1, entity.getRawVersion());
                    statement.bindLong(2, entity.getRawAvailableFrom());
                    statement.bindLong(3, entity.getRawAvailableTo());
                    statement.bindLong(4, entity.getRawCardStatus());
                    statement.bindLong(5, entity.getRawOwnerIdM());
                    statement.bindLong(6, entity.getRawOwnerIdL());
                    statement.bindString(7, entity.getChipId());
                    statement.bindString(8, entity.getChipIdExt());

                    String wallets = entity.getCommaSeparatedWallets();
                    // A null wallet list is stored as an empty string, not as NULL.
                    wallets = wallets == null ? "" : wallets;
                    statement.bindString(9, wallets);

                    // gh_id is the only column here bound as NULL when absent.
                    if (entity.getGhId() == null) {
                        statement.bindNull(10);
                    } else {
                        statement.bindLong(10, entity.getGhId());
                    }

                    statement.bindString(11, entity.getId());

                }
            };

            try (TurboPersister<BeneficiaryCardCompact3> persister = new TurboPersister<>(database, "BeneficiaryCard",
                    colNames, "id", binder)) {
                int len = list.length;

                for (int i = 0; i < len; i++) {
                    persister.persist(list[i], useReplace);
                }

                // The transaction is marked successful inside the persister block, so an exception
                // from persist leaves it unmarked and uendTransaction rolls it back.
                database.usetTransactionSuccessful();
            }
        } finally {
            database.uendTransaction();
        }
    }

    /**
     * Deletes SQL indexes on the BeneficiaryCard table.
     */
    public static void dropBeneficiaryCardIndexes(SQLiteUserDatabaseWrapper database, boolean dropById) {
        // IF EXISTS lets repeat calls succeed even when an index is already gone.
        database.uexecSQL("DROP INDEX IF EXISTS [IDXBCard_chipId_ciExt]");
        database.uexecSQL("DROP INDEX IF EXISTS [IDXBCard_version_id]");
        database.uexecSQL("DROP INDEX IF EXISTS [IDXBCard_ownerId]");

        // The id index is dropped only on request and otherwise stays in place for id lookups.
        if (dropById) {
            database.uexecSQL("DROP INDEX IF EXISTS [IDXBCard_id]");
        }
    }

    public static void createBeneficiaryCardIdIndexes(SQLiteUserDatabaseWrapper database) {
        // The id index is created here on its own, separately from the other three indexes.
        database.uexecSQL("CREATE INDEX IF NOT EXISTS [IDXBCard_id] ON [BeneficiaryCard] (id)");
    }

    public static void createBeneficiaryCardIndexes(SQLiteUserDatabaseWrapper database) {
        // These three indexes serve the chip lookup, the version and id paging order, and the
        // owner-id search.
        database.uexecSQL("CREATE INDEX IF NOT EXISTS [IDXBCard_chipId_ciExt] ON [BeneficiaryCard] (chipId, chipIdExtension)");
        database.uexecSQL("CREATE INDEX IF NOT EXISTS [IDXBCard_version_id] ON [BeneficiaryCard] (version, id)");
        database.uexecSQL("CREATE INDEX IF NOT EXISTS [IDXBCard_ownerId] ON [BeneficiaryCard] (ownerIdM, ownerIdL)");
    }

    public static void truncateData(SQLiteUserDatabaseWrapper database) {
        // Deletes every row but leaves the table and its indexes in place.
        database.uexecSQL("DELETE From BeneficiaryCard");
    }
}
