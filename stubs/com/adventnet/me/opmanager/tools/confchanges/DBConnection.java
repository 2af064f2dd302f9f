// Stand-in for the conf-changes tools' database connection: one JDBC connection to the server's database, kept for the run.
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnection {

    private static DBConnection instance;

    private Connection connection;

    public static synchronized DBConnection getInstance() {
        if (instance == null) {
            instance = new DBConnection();
        }
        return instance;
    }

    /** A new statement on the shared connection (opened on first use); the caller closes the statement. */
    public synchronized Statement getStatement() throws SQLException {
        if (connection == null) {
            connection = RelationalAPI.getInstance().getConnection();
        }
        return connection.createStatement();
    }
}
