// Stand-in for the persistence library's PostgreSQL SQL generator: PostgreSQL names and column types.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;

/**
 * Names are returned as given, unquoted: PostgreSQL folds them to lower case, as it does for the
 * names in the callers' own SQL.
 */
public class PostgresSQLGenerator extends SQLGenerator {

    @Override
    public String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    public String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    @Override
    protected String getDBSpecificType(ColumnDefinition column) {
        String type = column.getDataType() == null ? "CHAR" : column.getDataType().toUpperCase();
        switch (type) {
            case "CHAR":
            case "NCHAR":
            case "SCHAR":
            case "VARCHAR":
                return column.getMaxLength() > 0 ? "VARCHAR(" + column.getMaxLength() + ")" : "VARCHAR";
            case "TINYINT":
            case "SMALLINT":
                return "SMALLINT";
            case "INT":
            case "INTEGER":
                return "INTEGER";
            case "FLOAT":
            case "REAL":
                return "REAL";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "DATETIME":
                return "TIMESTAMP";
            case "BLOB":
            case "SBLOB":
                return "BYTEA";
            case "CLOB":
            case "NTEXT":
                return "TEXT";
            default:
                return type;
        }
    }
}
