// Stand-in for the persistence library's schema browser: a table definition as rows of the TableDetails and ColumnDetails tables.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Rows written (the columns the project's code reads, TableDetails.TABLE_ID/TABLE_NAME and
 * ColumnDetails.TABLE_ID/COLUMN_ID/GENERATOR_NAME, plus the column's description):
 * <pre>
 * TableDetails  (TABLE_ID bigint, MODULE_NAME, TABLE_NAME)
 * ColumnDetails (COLUMN_ID bigint, TABLE_ID bigint, COLUMN_NAME, DATA_TYPE, MAX_SIZE integer,
 *                DEFAULT_VALUE, NULLABLE boolean, GENERATOR_NAME)
 * </pre>
 * TABLE_ID and COLUMN_ID continue from the largest ids already stored in those tables.
 */
public class SchemaBrowserUtil {

    public static void addTableDefinitionInDO(String moduleName, TableDefinition td, DataObject data) throws DataAccessException {
        long tableId;
        long columnId;
        try {
            tableId = maxValue("TableDetails", "TABLE_ID") + 1;
            columnId = maxValue("ColumnDetails", "COLUMN_ID");
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the schema tables: " + e.getMessage(), e);
        }
        Row tableRow = new Row("TableDetails");
        tableRow.set("TABLE_ID", tableId);
        tableRow.set("MODULE_NAME", moduleName);
        tableRow.set("TABLE_NAME", td.getTableName());
        data.addRow(tableRow);
        for (ColumnDefinition cd : td.getColumnList()) {
            Row colRow = new Row("ColumnDetails");
            colRow.set("COLUMN_ID", ++columnId);
            colRow.set("TABLE_ID", tableId);
            colRow.set("COLUMN_NAME", cd.getColumnName());
            colRow.set("DATA_TYPE", cd.getDataType());
            colRow.set("MAX_SIZE", cd.getMaxLength());
            colRow.set("DEFAULT_VALUE", cd.getDefaultValue() == null ? null : String.valueOf(cd.getDefaultValue()));
            colRow.set("NULLABLE", cd.isNullable());
            colRow.set("GENERATOR_NAME", cd.getUniqueValueGeneration() == null ? null : cd.getUniqueValueGeneration().getGeneratorName());
            data.addRow(colRow);
        }
    }

    /** The column's maximum value, 0 when the table has no non-null value; also OpManagerPostProcessor's. */
    static long maxValue(String table, String column) throws SQLException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT MAX(" + column + ") FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
