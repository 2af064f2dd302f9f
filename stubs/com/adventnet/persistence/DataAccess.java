// Stand-in for the persistence library's data access: reads rows into DataObjects and writes their changes, over JDBC through RelationalAPI.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.cp.TxMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A row is found again for an update or a delete by its primary key as the database defines it
 * (by all the values it was read with when the table has none). Each write call runs in one JDBC
 * transaction.
 */
public class DataAccess {

    private static final Logger LOG = Logger.getLogger(DataAccess.class.getName());
    private static final TxMgr TX_MGR = new TxMgr();

    public static TxMgr getTransactionManager() {
        return TX_MGR;
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The rows of every selected table ("*" for all its columns); rows read more than once are kept once. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            SelectQuery explicit = new SelectQueryImpl(query.getBaseTable());
            List<String> leftJoined = new ArrayList<>();
            for (Join join : query.getJoins()) {
                explicit.addJoin(join);
                if (join.getJoinType() == Join.LEFT_JOIN) {
                    leftJoined.add(lower(join.getReferencedTableName()));
                }
            }
            explicit.setCriteria(query.getCriteria());
            Map<String, String> tables = new LinkedHashMap<>();
            for (Column column : query.getSelectColumns()) {
                tables.putIfAbsent(lower(column.getTableName()), column.getTableName());
                if ("*".equals(column.getColumnName())) {
                    for (String name : columnNames(c, column.getTableName())) {
                        explicit.addSelectColumn(new Column(column.getTableName(), name));
                    }
                } else {
                    explicit.addSelectColumn(column);
                }
            }
            WritableDataObject dobj = new WritableDataObject();
            for (String table : tables.values()) {
                dobj.setPrimaryKey(table, primaryKey(c, table));
            }
            List<Object> params = new ArrayList<>();
            String sql = generator().getSQLForSelect(explicit, params);
            Map<List<Object>, Row> seen = new HashMap<>();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                List<Column> columns = explicit.getSelectColumns();
                while (rs.next()) {
                    Map<String, Row> line = new LinkedHashMap<>();
                    for (String table : tables.values()) {
                        Row row = new Row(table);
                        boolean allNull = true;
                        for (int i = 0; i < columns.size(); i++) {
                            if (columns.get(i).getTableName().equalsIgnoreCase(table)) {
                                Object value = rs.getObject(i + 1);
                                row.set(columns.get(i).getColumnName(), value);
                                allNull &= value == null;
                            }
                        }
                        if (allNull && leftJoined.contains(lower(table))) {
                            continue;
                        }
                        List<Object> key = rowKey(row, dobj.getPrimaryKey(table));
                        Row known = seen.get(key);
                        if (known == null) {
                            row.markStored();
                            dobj.addReadRow(row);
                            seen.put(key, row);
                            known = row;
                        }
                        line.put(lower(table), known);
                    }
                    if (line.size() > 1) {
                        dobj.addJoinedLine(line);
                    }
                }
            }
            return dobj;
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the rows: " + e.getMessage(), e);
        }
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The rows equal to the given row in each of its non-null values. */
    public static DataObject get(String tableName, Row pattern) throws DataAccessException {
        Criteria criteria = null;
        for (String column : pattern.getColumns()) {
            Object value = pattern.get(column);
            if (value != null) {
                Criteria c = new Criteria(new Column(tableName, column), value, Criteria.EQUAL);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        return get(tableName, criteria);
    }

    /** Inserts every row of the DataObject. */
    public static void add(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        write(dobj, c -> {
            for (String table : dobj.getTableNames()) {
                for (Row row : dobj.tableRows(table)) {
                    insert(c, row);
                }
            }
        });
    }

    /** Deletes the deleted rows, updates the changed ones and inserts the added ones. */
    public static void update(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        write(dobj, c -> {
            for (Row row : dobj.getDeletedRows()) {
                List<Object> params = new ArrayList<>();
                String where = whereStored(dobj, row, params);
                run(c, "DELETE FROM " + generator().getDBSpecificTableName(row.getTableName()) + " WHERE " + where, params);
            }
            for (String table : dobj.getTableNames()) {
                for (Row row : dobj.tableRows(table)) {
                    if (dobj.isAdded(row)) {
                        insert(c, row);
                    } else if (dobj.isUpdated(row)) {
                        updateStored(c, dobj, row);
                    }
                }
            }
        });
    }

    /** Deletes the rows of the table that meet the criteria; every row when it is null. */
    public static void delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = generator().getSQLForDelete(tableName, criteria, params);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            int count = run(c, sql, params);
            LOG.log(Level.INFO, "Deleted {0} rows of {1}", new Object[]{count, tableName});
        } catch (SQLException e) {
            throw new DataAccessException("Cannot delete from " + tableName + ": " + e.getMessage(), e);
        }
    }

    /** Deletes from the table of the criteria's column. */
    public static void delete(Criteria criteria) throws DataAccessException {
        delete(criteria.getColumn().getTableName(), criteria);
    }

    /** Creates the table with its keys and indexes, and registers its definition under the module. */
    public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        try {
            String sql = generator().getSQLForCreateTable(tableDefinition);
            LOG.log(Level.INFO, "Creating table: {0}", sql);
            RelationalAPI.getInstance().execute(sql);
            MetaDataUtil.addTableDefinition(moduleName, tableDefinition);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot create " + tableDefinition.getTableName() + ": " + e.getMessage(), e);
        }
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        try {
            String sql = generator().getSQLForAlterTable(query);
            LOG.log(Level.INFO, "Altering table: {0}", sql);
            RelationalAPI.getInstance().execute(sql);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot alter " + query.getTableName() + ": " + e.getMessage(), e);
        }
    }

    /** The name of the table's column at the 1-based position. */
    static String columnName(String tableName, int index) {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            List<String> names = columnNames(c, tableName);
            if (index < 1 || index > names.size()) {
                throw new IndexOutOfBoundsException("Table " + tableName + " has no column " + index);
            }
            return names.get(index - 1);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the columns of " + tableName + ": " + e.getMessage(), e);
        }
    }

    private interface Work {
        void run(Connection c) throws SQLException;
    }

    private static void write(WritableDataObject dobj, Work work) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            try {
                work.run(c);
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
            dobj.changesStored();
        } catch (SQLException e) {
            throw new DataAccessException("Cannot store the rows: " + e.getMessage(), e);
        }
    }

    /** Inserts the row's columns; the row then holds every column as stored (defaults included). */
    private static void insert(Connection c, Row row) throws SQLException {
        List<String> columns = row.getColumns();
        List<Object> params = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (String column : columns) {
            params.add(row.get(column));
            marks.add("?");
        }
        String sql = "INSERT INTO " + generator().getDBSpecificTableName(row.getTableName())
                + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", marks) + ")";
        LOG.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.set(md.getColumnLabel(i), rs.getObject(i));
                    }
                }
            }
        }
    }

    private static void updateStored(Connection c, WritableDataObject dobj, Row row) throws SQLException {
        Map<String, Object> stored = row.getStoredValues();
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String column : row.getColumns()) {
            Object value = row.get(column);
            if (stored == null || !stored.containsKey(lower(column)) || !Objects.equals(stored.get(lower(column)), value)) {
                sets.add(column + " = ?");
                params.add(value);
            }
        }
        if (sets.isEmpty()) {
            return;
        }
        String where = whereStored(dobj, row, params);
        run(c, "UPDATE " + generator().getDBSpecificTableName(row.getTableName()) + " SET "
                + String.join(", ", sets) + " WHERE " + where, params);
    }

    /** Matches the stored row: its primary key as read with it, else every stored column. */
    private static String whereStored(WritableDataObject dobj, Row row, List<Object> params) {
        Map<String, Object> stored = row.getStoredValues();
        List<String> columns = dobj.getPrimaryKey(row.getTableName());
        if (columns.isEmpty()) {
            columns = row.getColumns();
        }
        List<String> conditions = new ArrayList<>();
        for (String column : columns) {
            Object value = stored != null ? stored.get(lower(column)) : row.get(column);
            if (value == null) {
                conditions.add(column + " IS NULL");
            } else {
                conditions.add(column + " = ?");
                params.add(value);
            }
        }
        return String.join(" AND ", conditions);
    }

    private static int run(Connection c, String sql, List<Object> params) throws SQLException {
        LOG.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        ps.setQueryTimeout(TX_MGR.getTransactionTimeout());
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    private static List<String> columnNames(Connection c, String tableName) throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + generator().getDBSpecificTableName(tableName) + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i));
            }
        }
        return names;
    }

    private static List<String> primaryKey(Connection c, String tableName) throws SQLException {
        Map<Integer, String> columns = new TreeMap<>();
        try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, c.getSchema(), lower(tableName))) {
            while (rs.next()) {
                columns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        return new ArrayList<>(columns.values());
    }

    /** The row's primary-key values, or all its values when the table has no primary key. */
    private static List<Object> rowKey(Row row, List<String> pk) {
        List<Object> key = new ArrayList<>();
        key.add(lower(row.getTableName()));
        for (String column : pk.isEmpty() ? row.getColumns() : pk) {
            key.add(row.get(column));
        }
        return key;
    }

    private static SQLGenerator generator() {
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
