// Stand-in for the persistence library's database adapter: the PostgreSQL SQL generator and the database's table list.
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter {

    private final SQLGenerator sqlGenerator = new PostgresSQLGenerator();

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    /** The names of the tables in the schema (every schema when null). */
    public List<String> getTables(Connection connection, String schema) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, schema, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }
}
