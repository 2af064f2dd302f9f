// Stand-in for the persistence library's index definition: a plain bean (name, column names in order).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition {

    private String name;
    private final List<String> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addColumn(String columnName) {
        columns.add(columnName);
    }

    public List<String> getColumns() {
        return columns;
    }
}
