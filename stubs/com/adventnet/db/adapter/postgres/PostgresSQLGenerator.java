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

    /** The types ElementTransformer and MetaDataUtil give; the others are PostgreSQL type names already. */
    @Override
    protected String getDBSpecificType(ColumnDefinition column) {
        switch (column.getDataType()) {
            case "CHAR":
            case "VARCHAR":
                return column.getMaxLength() > 0 ? "VARCHAR(" + column.getMaxLength() + ")" : "VARCHAR";
            case "FLOAT":
                return "REAL";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            default:
                return column.getDataType();
        }
    }
}
