package com.cyraria.oneapp.db;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds three statements compiled once for one table and reuses them for every entity, so it must
 * be closed to release them.
 */
public class TurboPersister<EntityType> implements Closeable {

    public interface StatementBinder<EntityType> {

        /**
         * Should bind the primary key to the prepared statement.
         *
         * @param stmt          prepared statement
         * @param parameterIdx  index starting with 1.
         * @param entity        the entity containing the values for binding
         */
        void bindPrimaryKey(SQLiteStatement stmt, int parameterIdx, EntityType entity);

        /**
         * This method has the responsibility of actually binding all the parameters to the prepared SQL statement.
         *
         * @param stmt         prepared statement
         * @param entity       the entity containing the values for binding
         * @param columnNames  columns to be persisted
         * @param primaryKeyColumnName name of primary key
         * @param mode         execution mode (insert or update)
         */
        void bindParameters(SQLiteStatement stmt, EntityType entity, String[] columnNames, String primaryKeyColumnName,
                            StatementExecutionMode mode);
    }

    public enum StatementExecutionMode {
        INSERT, UPDATE
    }

    private SQLiteStatement insertStmt = null;
    private SQLiteStatement updateStmt = null;
    private SQLiteStatement selectCountStmt = null;

    private String[] columns;
    private String primaryKeyColumnName;
    private StatementBinder<EntityType> binder;

    /**
     * Instantiates a new compiled statement manager.
     *
     * @param db                   database to be used for prepared statements creation.
     * @param tableName            table name to be used during statement generation.
     * @param columns              columns to be used in the statements. The primary key must be included in the
     *                             array of columns (last column)
     * @param primaryKeyColumnName name of primary key column. It must be the last entry of columns.
     * @param binder               strategy to be used to bind parameters to the prepared statement.
     */
    public TurboPersister(SQLiteUserDatabaseWrapper db, String tableName, String[] columns, String primaryKeyColumnName,
                          StatementBinder<EntityType> binder) {
        this.columns = columns;
        this.primaryKeyColumnName = primaryKeyColumnName;
        this.binder = binder;

        // The primary key must be last so the update statement, whose key placeholder is last, and
        // the insert statement share the same placeholder order; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        if (!StringUtils.equals(columns[columns.length - 1], primaryKeyColumnName)) {
            throw new IllegalArgumentException("Last column must be equal to the primary key column!");
        }

        StringBuilder stmtCreator = new StringBuilder();

        // Creates insert statement
        stmtCreator.append("INSERT INTO ");
        stmtCreator.append(tableName);
        // Column and table names are joined into the SQL text unescaped. For columns {name, age,
        // id} this yields INSERT INTO t (name,age,id)  values (?, ?, ?).
        stmtCreator.append(" (").append(StringUtils.join(columns, ',')).append(") ");
        stmtCreator.append(" values ").append("(");

        for (int i = 0; i < columns.length; i++) {
            stmtCreator.append("?");

            if (i < columns.length - 1) {
                stmtCreator.append(", ");
            }
        }

        stmtCreator.append(")");

        insertStmt = db.ucompileStatement(stmtCreator.toString());

        // Creates update statement
        stmtCreator.setLength(0);
        stmtCreator.append("UPDATE ");
        stmtCreator.append(tableName);
        stmtCreator.append(" set ");

        List<String> setList = new ArrayList<>();

        for (int i = 0; i < columns.length; i++) {
            // Every column except the key becomes a SET clause; with {name, age, id} this gives
            // UPDATE t set name = ? , age = ?  where id = ?, so placeholders 1 and 2 are the
            // values and 3 is the key.
            if (!StringUtils.equals(columns[i], primaryKeyColumnName)) {
                setList.add(columns[i] + " = ? ");
            }
        }

        stmtCreator.append(StringUtils.join(setList, ", "));
        stmtCreator.append(" where ");
        stmtCreator.append(primaryKeyColumnName).append(" = ?");

        updateStmt = db.ucompileStatement(stmtCreator.toString());

        // Create Select count statement
        stmtCreator.setLength(0);
        // Counts rows carrying the entity's key; any count above zero selects update mode in
        // persist.
        stmtCreator.append("SELECT count(").append(primaryKeyColumnName).append(") from ");
        stmtCreator.append(tableName);
        stmtCreator.append(" where ").append(primaryKeyColumnName).append(" = ?");

        selectCountStmt = db.ucompileStatement(stmtCreator.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Each statement is checked for null because the constructor can throw before all three
        // are compiled.
        if (insertStmt != null) {
            insertStmt.close();
        }

        if (updateStmt != null) {
            updateStmt.close();
        }

        if (selectCountStmt != null) {
            selectCountStmt.close();
        }
    }

    /**
     * With forceInsertion the existence check is skipped and an insert always runs, so an existing
     * key fails on a primary key conflict.
     */
    public void persist(EntityType entityToPersist, boolean forceInsertion /* true = insert, false = insert/update */) {
        long count = 0;

        if (!forceInsertion) {
            // Bindings are cleared before each use so values from the previous entity never leak
            // into this one.
            selectCountStmt.clearBindings();
            binder.bindPrimaryKey(selectCountStmt, 1, entityToPersist);
            count = selectCountStmt.simpleQueryForLong();
        }

        if (count > 0) { // UPDATE MODE
            updateStmt.clearBindings();
            binder.bindParameters(updateStmt, entityToPersist, columns, primaryKeyColumnName,
                    StatementExecutionMode.UPDATE);
            // The number of affected rows is not checked here.
            updateStmt.executeUpdateDelete();
        } else { // INSERTION MODE
            insertStmt.clearBindings();
            binder.bindParameters(insertStmt, entityToPersist, columns, primaryKeyColumnName,
                    StatementExecutionMode.INSERT);

            insertStmt.executeInsert();
        }
    }

    /**
     * Binds SQL NULL for a null wrapper so callers can pass nullable fields without unboxing,
     * which would throw NullPointerException.
     */
    public static void nullSafeBindInteger(SQLiteStatement stmt, int idx, Integer value) {
        if (value == null) {
            stmt.bindNull(idx);
        } else {
            stmt.bindLong(idx, value);
        }
    }

    public static void nullSafeBindLong(SQLiteStatement stmt, int idx, Long value) {
        if (value == null) {
            stmt.bindNull(idx);
        } else {
            stmt.bindLong(idx, value);
        }
    }

    public static void nullSafeBindString(SQLiteStatement stmt, int idx, String value) {
        if (value == null) {
            stmt.bindNull(idx);
        } else {
            stmt.bindString(idx, value);
        }
    }

    public static void nullSafeBindDouble(SQLiteStatement stmt, int idx, Double value) {
        if (value == null) {
            stmt.bindNull(idx);
        } else {
            stmt.bindDouble(idx, value);
        }
    }

    public static void nullSafeBindBlob(SQLiteStatement stmt, int idx, byte[] value) {
        if (value == null) {
            stmt.bindNull(idx);
        } else {
            stmt.bindBlob(idx, value);
        }
    }

}
