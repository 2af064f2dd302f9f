// Stand-in for the persistence library's query result: a cursor over a JDBC result set.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closing it closes its statement and result set; the connection stays with the caller.
 */
public class DataSet {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of the 1-based column of the current row. */
    public Object getValue(int columnIndex) throws SQLException {
        return resultSet.getObject(columnIndex);
    }

    public Object getValue(String columnName) throws SQLException {
        return resultSet.getObject(columnName);
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
