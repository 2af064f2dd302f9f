// Stand-in for the persistence library's SQL generator: SQL text for select, delete, create-table and alter-table queries.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import java.util.ArrayList;
import java.util.List;

/**
 * Names are written as given, unquoted, so that they meet the tables of the callers' raw SQL.
 * Values go into the params list, one per "?", for a PreparedStatement. Several statements are
 * joined with "; ".
 */
public abstract class SQLGenerator {

    public abstract String getDBSpecificTableName(String tableName);

    /** The column's SQL type, from its data-dictionary type and length. */
    protected abstract String getDBSpecificType(ColumnDefinition column);

    public String getSQLForSelect(SelectQuery query, List<Object> params) {
        List<String> columns = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            columns.add(columnText(column));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns));
        sql.append(" FROM ").append(getDBSpecificTableName(query.getBaseTable().getTableName()));
        for (Join join : query.getJoins()) {
            sql.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT OUTER JOIN ");
            String base = getDBSpecificTableName(join.getBaseTableName());
            String ref = getDBSpecificTableName(join.getReferencedTableName());
            sql.append(ref).append(" ON ");
            String[] baseCols = join.getBaseTableColumns();
            String[] refCols = join.getReferencedTableColumns();
            for (int i = 0; i < baseCols.length; i++) {
                sql.append(i == 0 ? "" : " AND ").append(base).append('.').append(baseCols[i])
                        .append(" = ").append(ref).append('.').append(refCols[i]);
            }
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(getSQLForCriteria(query.getCriteria(), params));
        }
        return sql.toString();
    }

    public String getSQLForCriteria(Criteria criteria, List<Object> params) {
        if (criteria.getOperator() != null) {
            return "(" + getSQLForCriteria(criteria.getLeftCriteria(), params) + ") " + criteria.getOperator()
                    + " (" + getSQLForCriteria(criteria.getRightCriteria(), params) + ")";
        }
        String column = columnText(criteria.getColumn());
        Object value = criteria.getValue();
        if (criteria.getComparator() == Criteria.IN) {
            List<String> marks = new ArrayList<>();
            for (Object v : (Object[]) value) {
                params.add(v);
                marks.add("?");
            }
            return column + " IN (" + String.join(", ", marks) + ")";
        }
        if (value == null && criteria.getComparator() == Criteria.EQUAL) {
            return column + " IS NULL";
        }
        params.add(value);
        return column + switch (criteria.getComparator()) {
            case Criteria.EQUAL -> " = ?";
            case Criteria.LIKE -> " LIKE ?";
            case Criteria.GREATER_EQUAL -> " >= ?";
            case Criteria.GREATER_THAN -> " > ?";
            default -> " < ?"; // 7, less than
        };
    }

    public String getSQLForDelete(String tableName, Criteria criteria, List<Object> params) {
        String sql = "DELETE FROM " + getDBSpecificTableName(tableName);
        return criteria == null ? sql : sql + " WHERE " + getSQLForCriteria(criteria, params);
    }

    public String getSQLForAlterTable(AlterTableQuery query) {
        String table = getDBSpecificTableName(query.getTableName());
        List<String> statements = new ArrayList<>();
        for (Object[] op : query.getOperations()) {
            String alter = "ALTER TABLE " + table;
            switch ((Integer) op[0]) {
                case AlterTableQuery.RENAME_TABLE:
                    statements.add(alter + " RENAME TO " + getDBSpecificTableName((String) op[1]));
                    table = getDBSpecificTableName((String) op[1]);
                    break;
                case AlterTableQuery.MODIFY_PRIMARY_KEY:
                    statements.add(alter + " DROP CONSTRAINT " + op[1] + ", ADD " + primaryKey((PrimaryKeyDefinition) op[2]));
                    break;
                case AlterTableQuery.ADD_FOREIGN_KEY:
                    statements.add(alter + " ADD " + foreignKey((ForeignKeyDefinition) op[1]));
                    break;
                case AlterTableQuery.ADD_UNIQUE_KEY:
                    statements.add(alter + " ADD " + uniqueKey((UniqueKeyDefinition) op[1]));
                    break;
                case AlterTableQuery.DROP_CONSTRAINT:
                    statements.add(alter + " DROP CONSTRAINT " + op[1]);
                    break;
                case AlterTableQuery.ADD_INDEX:
                    statements.add(index((IndexDefinition) op[1], table));
                    break;
                case AlterTableQuery.DROP_INDEX:
                    statements.add("DROP INDEX " + op[1]);
                    break;
            }
        }
        return String.join("; ", statements);
    }

    /** CREATE TABLE with its columns and keys, then one CREATE INDEX per index. */
    public String getSQLForCreateTable(TableDefinition td) {
        String table = getDBSpecificTableName(td.getTableName());
        List<String> parts = new ArrayList<>();
        for (ColumnDefinition cd : td.getColumnList()) {
            StringBuilder col = new StringBuilder(cd.getColumnName()).append(' ').append(getDBSpecificType(cd));
            if (cd.getDefaultValue() != null) {
                col.append(" DEFAULT '").append(cd.getDefaultValue().toString().replace("'", "''")).append('\'');
            }
            if (!cd.isNullable()) {
                col.append(" NOT NULL");
            }
            parts.add(col.toString());
        }
        if (td.getPrimaryKey() != null) {
            parts.add(primaryKey(td.getPrimaryKey()));
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            parts.add(uniqueKey(uk));
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            parts.add(foreignKey(fk));
        }
        List<String> statements = new ArrayList<>();
        statements.add("CREATE TABLE " + table + " (" + String.join(", ", parts) + ")");
        for (IndexDefinition id : td.getIndexes()) {
            statements.add(index(id, table));
        }
        return String.join("; ", statements);
    }

    private String columnText(Column column) {
        String text = getDBSpecificTableName(column.getTableName()) + "." + column.getColumnName();
        return column.getFunction() == null ? text : column.getFunction() + "(" + text + ")";
    }

    private String primaryKey(PrimaryKeyDefinition pk) {
        return "CONSTRAINT " + pk.getName() + " PRIMARY KEY (" + String.join(", ", pk.getColumnList()) + ")";
    }

    private String uniqueKey(UniqueKeyDefinition uk) {
        return "CONSTRAINT " + uk.getName() + " UNIQUE (" + String.join(", ", uk.getColumns()) + ")";
    }

    private String foreignKey(ForeignKeyDefinition fk) {
        List<String> local = new ArrayList<>();
        List<String> referenced = new ArrayList<>();
        for (ForeignKeyColumnDefinition fkcd : fk.getForeignKeyColumns()) {
            local.add(fkcd.getLocalColumnDefinition().getColumnName());
            referenced.add(fkcd.getReferencedColumnDefinition().getColumnName());
        }
        String sql = "CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", local) + ") REFERENCES "
                + getDBSpecificTableName(fk.getMasterTableName()) + " (" + String.join(", ", referenced) + ")";
        return fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_CASCADE ? sql + " ON DELETE CASCADE" : sql;
    }

    private String index(IndexDefinition id, String table) {
        return "CREATE INDEX " + id.getName() + " ON " + table + " (" + String.join(", ", id.getColumns()) + ")";
    }
}
