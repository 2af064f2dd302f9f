// Stand-in for the persistence library's writable data object: the DataObject that DataAccess reads into and writes from.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {

    /** Rows by lower-case table name, in the order the tables came in. */
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    /** The rows read together from one result line of a joined query, by lower-case table name. */
    private final List<Map<String, Row>> joinedRows = new ArrayList<>();
    private final Map<String, List<String>> primaryKeys = new LinkedHashMap<>();
    private final Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Row> deleted = new ArrayList<>();

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(tableRows(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) {
        return getRows(tableName, criteria);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> found = matching(tableName, criteria);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) {
        return getRow(tableName, criteria);
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> list = tableRows(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Iterator<Object> get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        for (Row row : tableRows(tableName)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    @Override
    public void addRow(Row row) {
        rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
        added.add(row);
    }

    @Override
    public void updateRow(Row row) {
        Row member = member(row);
        if (member == null) {
            addRow(row);
            return;
        }
        if (member != row) {
            for (String column : row.getColumns()) {
                member.set(column, row.get(column));
            }
        }
        if (!added.contains(member)) {
            updated.add(member);
        }
    }

    @Override
    public void deleteRow(Row row) {
        Row member = member(row);
        if (member == null) {
            return;
        }
        tableRows(member.getTableName()).remove(member);
        updated.remove(member);
        if (!added.remove(member)) {
            deleted.add(member);
        }
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> list : rows.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** A row read by DataAccess. */
    void addReadRow(Row row) {
        rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    /** The rows of the tables read together from one result line of a joined query. */
    void addJoinedLine(Map<String, Row> lineRows) {
        joinedRows.add(lineRows);
    }

    void setPrimaryKey(String tableName, List<String> columns) {
        primaryKeys.put(key(tableName), columns);
    }

    /** The table's primary-key columns as DataAccess read them; empty when it has none or was not read. */
    List<String> getPrimaryKey(String tableName) {
        return primaryKeys.getOrDefault(key(tableName), List.of());
    }

    /** Table names (as first given) with rows in this object. */
    List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> list : rows.values()) {
            if (!list.isEmpty()) {
                names.add(list.get(0).getTableName());
            }
        }
        return names;
    }

    List<Row> tableRows(String tableName) {
        return rows.getOrDefault(key(tableName), new ArrayList<>());
    }

    boolean isAdded(Row row) {
        return added.contains(row);
    }

    boolean isUpdated(Row row) {
        return updated.contains(row);
    }

    List<Row> getDeletedRows() {
        return deleted;
    }

    /** After DataAccess has stored every change: the rows now stand as stored. */
    void changesStored() {
        for (List<Row> list : rows.values()) {
            for (Row row : list) {
                row.markStored();
            }
        }
        added.clear();
        updated.clear();
        deleted.clear();
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> found = new ArrayList<>();
        for (Row row : tableRows(tableName)) {
            if (criteria == null || matches(row, criteria)) {
                found.add(row);
            }
        }
        return found;
    }

    private boolean matches(Row row, Criteria criteria) {
        List<Map<String, Row>> contexts = new ArrayList<>();
        for (Map<String, Row> line : joinedRows) {
            if (line.get(key(row.getTableName())) == row) {
                contexts.add(line);
            }
        }
        if (contexts.isEmpty()) {
            contexts.add(Map.of(key(row.getTableName()), row));
        }
        for (Map<String, Row> context : contexts) {
            if (criteria.matches((table, column) -> {
                Row r = context.get(key(table));
                return r == null ? null : r.get(column);
            })) {
                return true;
            }
        }
        return false;
    }

    /** The row itself when it is in this object, else the one with the same primary key, or null. */
    private Row member(Row row) {
        List<Row> list = tableRows(row.getTableName());
        for (Row r : list) {
            if (r == row) {
                return r;
            }
        }
        List<String> pk = getPrimaryKey(row.getTableName());
        if (pk.isEmpty()) {
            return null;
        }
        for (Row r : list) {
            boolean same = true;
            for (String column : pk) {
                Object a = r.get(column);
                Object b = row.get(column);
                same &= a != null && b != null && a.toString().equals(b.toString());
            }
            if (same) {
                return r;
            }
        }
        return null;
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ROOT);
    }
}
