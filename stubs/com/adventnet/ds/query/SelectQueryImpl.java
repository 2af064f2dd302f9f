// Stand-in for the persistence library's select query implementation.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }
}
