// Stand-in for the persistence library's table definition: a plain bean of a table's columns, keys and indexes.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

    private String tableName;
    private String moduleName;
    private boolean createTable = true;
    private final List<ColumnDefinition> columnList = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition() {
    }

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /** False: a schema listener's veto of the creation. */
    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    public boolean isCreateTable() {
        return createTable;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columnList.add(column);
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    /** The column of that name, ignoring case, or null. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columnList) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeyList.add(fk);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeyList;
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        uniqueKeys.add(uk);
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }
}
