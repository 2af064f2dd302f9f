// Stand-in for the persistence library's metadata registry: table definitions added at run time, else read from the database's own metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names are looked up ignoring case. A definition read from the database keeps the name it was
 * asked for; its column names come back upper case, as the project's code names them.
 */
public class MetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());

    private static final Map<String, TableDefinition> ADDED = new ConcurrentHashMap<>();

    public static void addTableDefinition(String moduleName, TableDefinition tableDefinition) {
        tableDefinition.setModuleName(moduleName);
        ADDED.put(tableDefinition.getTableName().toLowerCase(Locale.ROOT), tableDefinition);
        LOGGER.log(Level.INFO, "Table definition added for {0} in module {1}", new Object[] {tableDefinition.getTableName(), moduleName});
    }

    /** The added definition of that table, else the one the database describes, else null. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        TableDefinition td = ADDED.get(tableName.toLowerCase(Locale.ROOT));
        if (td != null) {
            return td;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // stored lower case, as PostgreSQL folds unquoted names
            String dbName = tableName.toLowerCase(Locale.ROOT);
            if (!RelationalAPI.getInstance().getDBAdapter().getTables(conn, conn.getSchema()).contains(dbName)) {
                return null;
            }
            return readDefinition(conn.getMetaData(), conn.getSchema(), tableName, dbName);
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of " + tableName, e);
        }
    }

    /** The name as a metadata search pattern that matches only itself. */
    private static String pattern(DatabaseMetaData md, String name) throws SQLException {
        String esc = md.getSearchStringEscape();
        return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    private static TableDefinition readDefinition(DatabaseMetaData md, String schema, String tableName, String dbName) throws SQLException {
        TableDefinition td = new TableDefinition(tableName);
        try (ResultSet rs = md.getColumns(null, schema, pattern(md, dbName), null)) {
            while (rs.next()) {
                ColumnDefinition cd = new ColumnDefinition();
                cd.setTableName(tableName);
                cd.setColumnName(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
                // PostgreSQL reports text as VARCHAR of the largest size
                int sqlType = "text".equals(rs.getString("TYPE_NAME")) ? Types.LONGVARCHAR : rs.getInt("DATA_TYPE");
                cd.setSQLType(sqlType);
                cd.setDataType(dataType(sqlType));
                if (sqlType == Types.VARCHAR || sqlType == Types.CHAR) {
                    cd.setMaxLength(rs.getInt("COLUMN_SIZE"));
                }
                cd.setNullable(!"NO".equals(rs.getString("IS_NULLABLE")));
                cd.setDefaultValue(defaultValue(rs.getString("COLUMN_DEF")));
                td.addColumnDefinition(cd);
            }
        }
        String pkName = null;
        try (ResultSet rs = md.getPrimaryKeys(null, schema, dbName)) {
            Map<Integer, String> cols = new TreeMap<>();
            while (rs.next()) {
                pkName = rs.getString("PK_NAME");
                cols.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
            }
            if (pkName != null) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(pkName);
                for (String col : cols.values()) {
                    pk.addColumnName(col);
                    td.getColumnDefinitionByName(col).setKey(true);
                }
                td.setPrimaryKey(pk);
            }
        }
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, schema, dbName)) {
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME");
                ForeignKeyDefinition fk = fks.get(fkName);
                if (fk == null) {
                    fk = new ForeignKeyDefinition();
                    fk.setName(fkName);
                    fk.setMasterTableName(rs.getString("PKTABLE_NAME"));
                    if (rs.getInt("DELETE_RULE") == DatabaseMetaData.importedKeyCascade) {
                        fk.setConstraints(ForeignKeyDefinition.ON_DELETE_CASCADE);
                    }
                    fks.put(fkName, fk);
                }
                ColumnDefinition master = new ColumnDefinition();
                master.setTableName(fk.getMasterTableName());
                master.setColumnName(rs.getString("PKCOLUMN_NAME").toUpperCase(Locale.ROOT));
                ForeignKeyColumnDefinition fkcd = new ForeignKeyColumnDefinition();
                fkcd.setLocalColumnDefinition(td.getColumnDefinitionByName(rs.getString("FKCOLUMN_NAME")));
                fkcd.setReferencedColumnDefinition(master);
                fk.addForeignKeyColumns(fkcd);
            }
        }
        fks.values().forEach(td::addForeignKey);
        Map<String, UniqueKeyDefinition> uks = new LinkedHashMap<>();
        Map<String, IndexDefinition> indexes = new LinkedHashMap<>();
        try (ResultSet rs = md.getIndexInfo(null, schema, dbName, false, false)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                String col = rs.getString("COLUMN_NAME");
                if (name == null || col == null || name.equalsIgnoreCase(pkName)) {
                    continue;
                }
                col = col.toUpperCase(Locale.ROOT);
                if (rs.getBoolean("NON_UNIQUE")) {
                    indexes.computeIfAbsent(name, n -> {
                        IndexDefinition idx = new IndexDefinition();
                        idx.setName(n);
                        return idx;
                    }).addColumn(col);
                } else {
                    uks.computeIfAbsent(name, n -> {
                        UniqueKeyDefinition uk = new UniqueKeyDefinition();
                        uk.setName(n);
                        return uk;
                    }).addColumn(col);
                }
            }
        }
        uks.values().forEach(td::addUniqueKey);
        indexes.values().forEach(td::addIndex);
        return td;
    }

    /** The data-dictionary type name of a JDBC type (the names ElementTransformer reads). */
    private static String dataType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DOUBLE";
            case Types.REAL:
                return "FLOAT";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.DATE:
                return "DATE";
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return "TEXT";
            default:
                return "CHAR";
        }
    }

    /**
     * The plain value of a column default as PostgreSQL reports it: 'abc'::character varying gives
     * abc, 0 gives 0; a sequence call (nextval) gives null.
     */
    private static String defaultValue(String columnDef) {
        if (columnDef == null || columnDef.startsWith("nextval(")) {
            return null;
        }
        String value = columnDef;
        int cast = value.lastIndexOf("::");
        if (cast > 0) {
            value = value.substring(0, cast);
        }
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }
}
