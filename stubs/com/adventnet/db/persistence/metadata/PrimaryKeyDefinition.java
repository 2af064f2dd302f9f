// Stand-in for the persistence library's primary-key definition: a plain bean (name, column names in order).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {

    private String name;
    private final List<String> columnList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Nothing here reads the table back: the key belongs to the TableDefinition it is set on. */
    public void setTableName(String tableName) {
    }

    public void addColumnName(String columnName) {
        columnList.add(columnName);
    }

    public List<String> getColumnList() {
        return columnList;
    }
}
