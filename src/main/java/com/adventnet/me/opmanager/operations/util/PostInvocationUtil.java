package com.adventnet.me.opmanager.operations.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.update.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks and facts about the install that the pre- and post-processors share: the installed and
 * previous builds, whether the server or the database is running, the database settings.
 */
public final class PostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(PostInvocationUtil.class.getName());
    private static final PostInvocationUtil INSTANCE = new PostInvocationUtil();
    /** The key of the server parameters file that holds the server's web port. */
    private static final String WEB_PORT_KEY = "WEBSERVER_PORT";

    private PostInvocationUtil() {
    }

    public static PostInvocationUtil getInstance() {
        return INSTANCE;
    }

    /** BUILD_NUMBER of ./Patch/&lt;version&gt;/&lt;context&gt;/html/About.properties, -1 when absent. */
    public int getPreviousBuildNumber(String context, String patchVersion) {
        return readBuildNumber("." + File.separator + "Patch" + File.separator + patchVersion + File.separator
                + context + File.separator + "html" + File.separator + "About.properties");
    }

    /** BUILD_NUMBER of &lt;root&gt;/html/About.properties, -1 when absent. */
    public int getCurrentBuildNumber() {
        return readBuildNumber(PureUtils.rootDir + "html" + File.separator + "About.properties");
    }

    private int readBuildNumber(String fileName) {
        Properties prop = load(fileName);
        try {
            return Integer.parseInt(prop.getProperty("BUILD_NUMBER", "-1").trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Bad BUILD_NUMBER in " + fileName, ex);
            return -1;
        }
    }

    /**
     * Whether the database steps may run: the previous build is known and the database answers.
     * @param operation 1 for install, 0 for revert (logged only)
     */
    public boolean allowDBChanges(int operation, int buildNumber, Properties props) {
        boolean allow = false;
        if (buildNumber != -1) {
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                allow = conn.isValid(10);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "The database does not answer", ex);
            }
        }
        LOGGER.info("allowDBChanges operation=" + operation + " build=" + buildNumber + " :: " + allow);
        return allow;
    }

    /** True while the web port named in the server parameters file accepts a connection. */
    public boolean isServerRunning(String rootDir) {
        String port = load(FileConstants.SERVERPARAMETERS_CONF).getProperty(WEB_PORT_KEY);
        if (port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", Integer.parseInt(port.trim())), 2000);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The server's display name for messages: PRODUCT_NAME of html/About.properties. */
    public String getErrorMessage() {
        return load(PureUtils.rootDir + "html" + File.separator + "About.properties")
                .getProperty("PRODUCT_NAME", "server").trim();
    }

    /**
     * url, user, password and dbName (the databasename line) of conf/database_params.conf, and
     * databaseName, the database named in the URL. Missing entries are left out.
     */
    public Properties getDBConnectionProps(String rootDir) {
        Properties conf = load(rootDir + File.separator + "conf" + File.separator + "database_params.conf");
        Properties props = new Properties();
        String[][] keys = {{"url", "url"}, {"username", "user"}, {"password", "password"}, {"databasename", "dbName"}};
        for (String[] key : keys) {
            String value = conf.getProperty(key[0]);
            if (value != null) {
                // the installer may append " AppModules..." to a value, as the processors strip it
                int cut = value.indexOf(" AppModules");
                props.setProperty(key[1], (cut == -1 ? value : value.substring(0, cut)).trim());
            }
        }
        String url = props.getProperty("url");
        if (url != null) {
            Matcher m = Pattern.compile("(?i)databaseName=([^;]*)").matcher(url);
            String name = m.find() ? m.group(1) : url.replaceFirst("^.*//[^/]*/?", "").replaceFirst("[;?].*$", "");
            if (!name.isEmpty()) {
                props.setProperty("databaseName", name);
            }
        }
        return props;
    }

    /** A connection to the database, or null when it cannot be reached. The caller closes it. */
    public Connection isDBinRunningState(String rootDir, String url, String user, String password) {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "The database at " + url + " is not reachable: " + ex.getMessage());
            return null;
        }
    }

    /** The share (percent) of the SQL Server transaction log in use, -1 when unknown. */
    public int getLogSize(Connection conn, String databaseName) {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("DBCC SQLPERF(LOGSPACE)")) {
            while (rs.next()) {
                if (rs.getString(1).equalsIgnoreCase(databaseName)) {
                    return (int) rs.getDouble(3);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Transaction log size unknown: " + ex.getMessage());
        }
        return -1;
    }

    /** Whether the SQL Server database's collation differs from the server's; false when unknown. */
    public boolean isDatabaseCollationChanged(Connection conn, String databaseName) {
        String sql = "SELECT CONVERT(varchar(128), DATABASEPROPERTYEX(?, 'Collation')), "
                + "CONVERT(varchar(128), SERVERPROPERTY('Collation'))";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, databaseName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null && !rs.getString(1).equalsIgnoreCase(rs.getString(2));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Database collation unknown: " + ex.getMessage());
            return false;
        }
    }

    /**
     * The path of a running wrapper.exe process, or "". The process table is read through
     * ProcessHandle; the WMI query the callers pass is only logged.
     */
    public String checkWrapperPath(String query) {
        LOGGER.fine("checkWrapperPath " + query);
        return ProcessHandle.allProcesses()
                .map(ph -> ph.info().command().orElse(""))
                .filter(cmd -> new File(cmd).getName().equalsIgnoreCase("wrapper.exe"))
                .findFirst().orElse("");
    }

    /** Deletes the folder and all it holds; a missing folder is left alone. */
    public void deleteDirectory(String path) throws IOException {
        if (!CommonUtil.deleteFiles(path)) {
            throw new IOException("Unable to delete " + path);
        }
    }

    /**
     * Sets LOCALE_LANGUAGE and LOCALE_COUNTRY from the LANGUAGE and COUNTRY entries of the
     * server parameters file, en and US by default.
     */
    public void setLocaleParameters() {
        Properties params = load(FileConstants.SERVERPARAMETERS_CONF);
        System.setProperty("LOCALE_LANGUAGE", params.getProperty("LANGUAGE", "en").trim());
        System.setProperty("LOCALE_COUNTRY", params.getProperty("COUNTRY", "US").trim());
    }

    /** Whether the port of the database URL (host:port) is already taken on this machine. */
    public boolean isDBPortOccupied(String url) {
        Matcher m = Pattern.compile("//[^/:;]+:(\\d+)").matcher(url == null ? "" : url);
        if (!m.find()) {
            return false;
        }
        try (ServerSocket socket = new ServerSocket(Integer.parseInt(m.group(1)))) {
            return false;
        } catch (IOException ex) {
            return true;
        }
    }

    private static Properties load(String fileName) {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(fileName)) {
            prop.load(fis);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Unable to read " + fileName + ": " + ex.getMessage());
        }
        return prop;
    }
}
