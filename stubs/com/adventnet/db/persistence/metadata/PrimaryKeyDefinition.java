// Stand-in for the persistence library's primary-key definition: a plain bean (name, table, column names in order).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {

    private String name;
    private String tableName;
    private final List<String> columnList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumnName(String columnName) {
        columnList.add(columnName);
    }

    public List<String> getColumnList() {
        return columnList;
    }
}
