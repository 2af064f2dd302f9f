// Stand-in for the persistence library's relational API: JDBC connections to the database of conf/database_params.conf, and query execution.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.security.authorization.Coding;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.sql.DataSource;

/**
 * The database is read, for each new connection, from <server.dir>/conf/database_params.conf
 * (the working directory when server.dir is not set): lines "url ...", "username ..." and
 * "password ..." ("=" works as well as a space). The password may be stored encoded
 * (encryptedpassword, or password in Coding's form); it is decoded with Coding.convertFromBase.
 * Strings are sent untyped (stringtype=unspecified), so a text value meets a numeric column.
 */
public class RelationalAPI {

    private static final Logger LOG = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final DBAdapter dbAdapter = new DBAdapter();
    private final DataSource dataSource = new ConfDataSource();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A new connection in auto-commit mode; the caller closes it. */
    public Connection getConnection() throws SQLException {
        String root = System.getProperty("server.dir", System.getProperty("user.dir"));
        File conf = new File(root, "conf" + File.separator + "database_params.conf");
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            params.load(in);
        } catch (IOException e) {
            throw new SQLException("Cannot read " + conf + ": " + e.getMessage(), e);
        }
        String url = params.getProperty("url");
        if (url == null) {
            throw new SQLException("No url in " + conf);
        }
        String password = params.getProperty("encryptedpassword", params.getProperty("password"));
        Properties props = new Properties();
        props.setProperty("user", params.getProperty("username", "").trim());
        props.setProperty("password", password == null ? "" : Coding.convertFromBase(password.trim()));
        props.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(url.trim(), props);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    /** Runs the statement (or statements separated by ";") on a connection of its own. */
    public void execute(String sql) throws SQLException {
        LOG.log(Level.FINE, "Executing {0}", sql);
        try (Connection c = getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement st = connection.createStatement();
        try {
            return new DataSet(st, st.executeQuery(sql));
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = dbAdapter.getSQLGenerator().getSQLForSelect(query, params);
        LOG.log(Level.FINE, "Executing {0} with {1}", new Object[]{sql, params});
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return new DataSet(ps, ps.executeQuery());
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /** A plain DataSource giving the connections of getConnection(). */
    private static final class ConfDataSource implements DataSource {

        @Override
        public Connection getConnection() throws SQLException {
            return INSTANCE.getConnection();
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            return INSTANCE.getConnection();
        }

        @Override
        public PrintWriter getLogWriter() {
            return null;
        }

        @Override
        public void setLogWriter(PrintWriter out) {
        }

        @Override
        public void setLoginTimeout(int seconds) {
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new SQLException("Not a wrapper");
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) {
            return false;
        }
    }
}
