// Stand-in for the persistence library's row: the column values of one table row, names matched ignoring case.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Values keep the types JDBC gives (bigint Long, integer Integer, ...). A row read from the
 * database also keeps the values it was read with, so that DataAccess can find it again for an
 * update or a delete. get(int)/set(int) take the 1-based position of the column in the table as
 * the database defines it.
 */
public class Row implements Cloneable {

    private final String tableName;
    private List<String> columns = new ArrayList<>();
    private List<Object> values = new ArrayList<>();
    private Map<String, Object> original;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        int i = indexOf(columnName);
        return i < 0 ? null : values.get(i);
    }

    public Object get(int columnIndex) {
        return get(DataAccess.columnName(tableName, columnIndex));
    }

    public void set(String columnName, Object value) {
        int i = indexOf(columnName);
        if (i < 0) {
            columns.add(columnName);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public void set(int columnIndex, Object value) {
        set(DataAccess.columnName(tableName, columnIndex), value);
    }

    @Override
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.columns = new ArrayList<>(columns);
            copy.values = new ArrayList<>(values);
            copy.original = original == null ? null : new HashMap<>(original);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    List<String> getColumns() {
        return columns;
    }

    /** Records the current values as the ones stored in the database. */
    void markStored() {
        original = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            original.put(columns.get(i).toLowerCase(Locale.ROOT), values.get(i));
        }
    }

    /** The values last read from or written to the database, by lower-case name; null if never. */
    Map<String, Object> getStoredValues() {
        return original;
    }

    private int indexOf(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }
}
