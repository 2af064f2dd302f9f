// Stand-in for the persistence library's data object: rows of one or more tables, filtered in memory, with their pending changes.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.util.Iterator;

/**
 * A criteria may name a column of another table of the same DataObject: a row then matches when
 * a row it was read joined with matches.
 */
public interface DataObject {

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    /** As getRows(tableName, criteria); the rows were already joined by the query that read them. */
    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    /** The first matching row, or null. */
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** As getRow(tableName, criteria); the rows were already joined by the query that read them. */
    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    /** The first row of the table, or null. */
    Row getFirstRow(String tableName) throws DataAccessException;

    /** The column's value in the first row of the table, or null. */
    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    /** The column's value in each row of the table. */
    Iterator<Object> get(String tableName, String columnName) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    /**
     * Marks the row changed. A row that is not in this object replaces the one with the same
     * primary key, or is added when there is none.
     */
    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    boolean isEmpty();
}
