// Stand-in for the persistence library's query column: a table's column, "*" for all of them, or its maximum.
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;
    private final String function;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, null);
    }

    private Column(String tableName, String columnName, String function) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.function = function;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    /** The MAX of this column, as a select column. */
    public Column maximum() {
        return new Column(tableName, columnName, "MAX");
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The aggregate applied to the column ("MAX"), or null. */
    public String getFunction() {
        return function;
    }
}
