/*
 * Applies and reverts an upgrade pack through the DefaultPostProcessor lifecycle. preInstall and
 * preRevert store the "mode" flag and the previous build number, and the later install and revert
 * steps read both. installPatch always migrates conf files, but runs the database steps only when
 * PostInvocationUtil.allowDBChanges agrees; revertPatch undoes the same steps in reverse order.
 * Before a revert, checks on a running server, write access, a live wrapper process and MSSQL
 * health end the JVM with System.exit(-1), showing a dialog only in GUI mode. Most conf-side
 * failures are printed and skipped, while database migration failures are rethrown.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.util.FwaMigrationHandler;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.cp.TxMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class OpmPatchPostProcessor extends DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    /**
     * Previous build number, set by preInstall or preRevert and passed to every migration and
     * allowDBChanges call. It stays 0 if neither of those ran first.
     */
    private int buildNumber;

    /**
     * Static and shared by every instance. The value "true" makes the checks show a Swing warning
     * dialog before exiting. Any other value, or null, only logs the problem.
     */
    private static String mode = null;

    /**
     * Sets JVM properties before the build number is looked up and before ProcessorBasedMigration
     * runs. A ProcessorBasedMigration failure is printed and the install goes on. The server role
     * is set before super.preInstall, which gets the original properties.
     */
    @Override
    public int preInstall(final Properties p) throws Exception {
        LOGGER.log(Level.INFO, "Entering Into :: OpmPatchPostProcessor :: preInstall");
        mode = p.getProperty("mode");

        System.setProperty("JAVAHOME", "dummy");
        System.setProperty("skipOpmPreProcessor", "true");
        final String subProductName = UpdateManager.getSubProductName("conf");
        if (subProductName != null) {
            System.setProperty("subProductName", subProductName);
        }

        LOGGER.log(Level.INFO, "OpmPatchPostProcessor Properties ::::" + p);
        final String patchVersion = p.getProperty("patchversion");
        final String context = p.getProperty("context", "BE");
        // A missing "context" defaults to "BE". The stored number decides which conf and database
        // changes installPatch applies later.
        this.buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, patchVersion);
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor buildNumber ::::" + this.buildNumber);

        try {
            new ProcessorBasedMigration().updateChanges(null, null, null, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        OpmPostInvocationUtil.getInstance().removeUnWatedFiles(new File(PureUtils.rootDir));
        initializeServerRole();
        return super.preInstall(p);
    }

    /**
     * Maps the "serverRole" class name from NmsUtil's interfaces list to a role number: 2 for the
     * probe class, 1 for the central class, 0 otherwise. A missing or unknown value also gives 0.
     */
    private void initializeServerRole() {
        final Properties p = NmsUtil.loadInterfacesList();
        final String serverRoleImpl = p.getProperty("serverRole");
        if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)) {
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Probe");
            NmsUtil.setServerRole(2);
        } else if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Central");
            NmsUtil.setServerRole(1);
        } else {
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager StandAlone");
            NmsUtil.setServerRole(0);
        }
    }

    /**
     * The conf-files.xml backup copy is made before doConfMigration, so it is taken before that
     * step runs. The REST API tables are emptied before FwaMigrationHandler and super.installPatch
     * run, and doDataBaseMigration runs last inside the guard. Its exception is the only one here
     * that aborts the install. Ancillary HTML files are copied whether or not database changes
     * were allowed.
     */
    @Override
    public void installPatch(final Properties p) throws Exception {
        copyConfFileXML();
        doConfMigration(p);
        if (PostInvocationUtil.getInstance().allowDBChanges(1, this.buildNumber, new Properties())) {
            deleteTables();
            FwaMigrationHandler.getInstance().installChanges(p);
            super.installPatch(p);
            doDataBaseMigration();
        }
        OpmPostInvocationUtil.getInstance().copyAncillaryHtmlFiles();

    }

    /**
     * Removes the named jar from lib if it is present. The result of delete is ignored, so a
     * locked file stays in place without an error.
     */
    @Override
    public void postInstall(final Properties p, final int returnVal) throws Exception {
        String filePath = PureUtils.rootDir + File.separator + "lib" + File.separator + "itext-1.2.jar";
        File delFile = new File(filePath);
        if (delFile.exists()) {
            delFile.delete();
        }
        super.postInstall(p, returnVal);
    }

    /**
     * Returns the largest value of the column inside a window that starts just above batchStartID,
     * rounded up to a multiple of 300. It returns 0 when no row matches or the maximum is null or
     * not positive, and -1 when the query fails.
     */
    protected long getColumnMaxValue(final String tableName, final String columnName, final long batchStartID)
            throws Exception {
        long maxValue = 0;
        try {
            // The upper bound is batchStartID + 9,999,900,000. For example, a start of 0 gives
            // 9999900000.
            final Long maxBatchID = batchStartID + 10000000000L - 100000L;
            final Table table = Table.getTable(tableName);
            final SelectQuery sq = new SelectQueryImpl(table);
            // The first criterion compares the column with that upper bound using comparator code
            // 7. It is combined with a strict greater-than on batchStartID, so the start value
            // itself is excluded.
            Criteria crit = new Criteria(new Column(tableName, columnName), maxBatchID, 7);
            crit = crit
                    .and(new Criteria(new Column(tableName, columnName), batchStartID, Criteria.GREATER_THAN));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
            Connection c = null;
            DataSet ds = null;
            try {
                final RelationalAPI rel = RelationalAPI.getInstance();
                c = rel.getConnection();
                ds = rel.executeQuery(sq, c);
                while (ds.next()) {
                    final Object maxVal = ds.getValue(1);
                    // Integer division means an exact multiple still moves up. A maximum of 601
                    // gives (2 + 1) * 300 = 900, and a maximum of 600 also gives 900.
                    if (maxVal != null && Long.parseLong(maxVal.toString()) > 0) {
                        // round up to the next multiple of 300
                        maxValue = ((Long.parseLong(maxVal.toString()) / 300) + 1) * 300;
                    }
                }
            } finally {
                // The DataSet is closed before its Connection, and each close runs only if that
                // step was reached.
                if (ds != null) {
                    ds.close();
                }
                if (c != null) {
                    c.close();
                }
            }
        } catch (final Exception ex) {
            maxValue = -1;
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor error while getting max for ::::" + tableName);
            ex.printStackTrace();
        }

        return maxValue;
    }

    /**
     * Passing a null Criteria to DataAccess.delete targets every row of the three REST API tables.
     * Both installPatch and revertPatch call this.
     */
    private void deleteTables() throws Exception {
        DataAccess.delete("RestApiLCPFilters", (Criteria) null);
        DataAccess.delete("RestApiOperation", (Criteria) null);
        DataAccess.delete("RestApiConfig", (Criteria) null);
    }

    /**
     * Copies conf/OpManager/conf-files.xml under the "server.dir" system property into the same
     * relative path under the update backup directory. If "server.dir" is unset, both paths begin
     * with "null". Any failure is printed and the install goes on.
     */
    private void copyConfFileXML() {
        try {
            String serverDir = System.getProperty("server.dir");
            String srcPath = serverDir + File.separator + "conf" + File.separator + "OpManager" + File.separator
                    + "conf-files.xml";
            String destPath = serverDir + File.separator + UpdateManagerUtil.getBackUpDir() + File.separator + "conf"
                    + File.separator + "OpManager" + File.separator + "conf-files.xml";
            OpmPostInvocationUtil.getInstance().copyFile(srcPath, destPath, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites conf/netflow/Locale.txt with the LOCALE_LANGUAGE system property, or "en" if it
     * is unset, using the platform default charset. Errors are printed, not thrown.
     */
    private void setLocaleParams() {
        FileWriter fw = null;
        final String language = System.getProperty("LOCALE_LANGUAGE", "en");
        try {
            final File localeFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow"
                    + File.separator + "Locale.txt");
            fw = new FileWriter(localeFile);
            fw.write(language);
            fw.flush();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on a clone, so the caller's properties keep their original "mode". "mode" is forced to
     * "false" only when the key already exists, and the original properties are what gets logged.
     * Any failure is printed and skipped, so installPatch goes on to the database steps.
     */
    private void doConfMigration(final Properties props) {
        try {
            final Properties prp = (Properties) props.clone();
            if (prp.getProperty("mode") != null) {
                prp.setProperty("mode", "false");
            }

            LOGGER.log(Level.INFO, "ConfMigration Properties ::::" + props);
            new ConfFileChanges().updateChanges(this.buildNumber, prp);
        } catch (final Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Reads "databasename" from conf/database_params.conf and hands the lowercased, trimmed value
     * to DatabaseMigration together with the stored build number. For example, " MSSQL " becomes
     * "mssql".
     */
    private void doDataBaseMigration() throws Exception {
        try {
            final File rootDir = new File(PureUtils.rootDir);

            // getConfigurationProps returns null when the file cannot be opened. That null, a
            // missing "databasename" or a failed migration is printed and thrown on, so the
            // install fails.
            final Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf"
                    + File.separator + "database_params.conf");

            final String dbType = (String) dbProps.get("databasename");

            new DatabaseMigration().updateChanges(this.buildNumber, dbType.toLowerCase().trim());
        } catch (final Exception x) {
            x.printStackTrace();
            throw x;
        }
    }

    /**
     * Reverse of installPatch. The database migration is reverted before the tables are emptied
     * and before the FWA and superclass reverts. The conf revert sits outside the allowDBChanges
     * guard, so it runs even when database changes are refused. An exception from
     * revertDataBaseMigration skips it.
     */
    @Override
    public void revertPatch(final Properties p) throws Exception {
        if (PostInvocationUtil.getInstance().allowDBChanges(0, this.buildNumber, new Properties())) {
            final TxMgr txMgr = DataAccess.getTransactionManager();
            // Raises the transaction timeout before the long-running revert steps.
            txMgr.setTransactionTimeout(600000);
            LOGGER.log(Level.INFO,
                    "The transaction timeout is increased to 600000 seconds for both transaction global and current");
            revertDataBaseMigration();
            deleteTables();
            FwaMigrationHandler.getInstance().revertChanges(p);
            super.revertPatch(p);
        }
        revertConfMigration(p);
    }

    /**
     * Same cloning and "mode" handling as doConfMigration, but calls
     * ConfFileChanges.revertChanges. Failures are printed and ignored.
     */
    private void revertConfMigration(final Properties props) {
        try {
            final Properties prp = (Properties) props.clone();
            if (prp.getProperty("mode") != null) {
                prp.setProperty("mode", "false");
            }
            LOGGER.log(Level.INFO, "RevertConfMigration Properties ::::" + props);
            new ConfFileChanges().revertChanges(this.buildNumber, prp);
        } catch (final Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Same lookup as doDataBaseMigration, but calls DatabaseMigration.revertChanges.
     */
    private void revertDataBaseMigration() throws Exception {
        try {
            final File rootDir = new File(PureUtils.rootDir);

            // As in doDataBaseMigration, an unreadable file, a missing "databasename" or a failed
            // revert is printed and thrown on, so the revert fails.
            final Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf"
                    + File.separator + "database_params.conf");

            final String dbType = (String) dbProps.get("databasename");

            new DatabaseMigration().revertChanges(this.buildNumber, dbType.toLowerCase().trim());
        } catch (final Exception x) {
            x.printStackTrace();
            throw x;
        }
    }

    /**
     * A running server ends the JVM here, with a dialog only when mode is exactly "true".
     * Otherwise stdout and stderr are redirected before the pre-checks, so every later
     * printStackTrace goes to the logger. Any exception that is not handled inside returns 1
     * instead of the superclass result.
     */
    @Override
    public int preRevert(final Properties p) {
        try {
            // Unlike preInstall, a missing "mode" becomes "false" here, so the later dialog checks
            // never see null after this line.
            mode = p.getProperty("mode", "false");
            final String rootDir = PureUtils.rootDir;
            String serverRunMsg = "";
            if (PostInvocationUtil.getInstance().isServerRunning(rootDir)) {
                try {
                    final String localMsg = PostInvocationUtil.getInstance().getErrorMessage();
                    serverRunMsg = "Kindly uninstall the patch after shutting down the " + localMsg;
                    LOGGER.log(Level.INFO, serverRunMsg);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                if (mode != null && mode.equals("true")) {
                    JOptionPane.showMessageDialog(null, serverRunMsg, "Warning", JOptionPane.WARNING_MESSAGE);
                }
                System.exit(-1);
            }
            redirectOutErrLog();
            doPreCheck(rootDir);

            System.setProperty("JAVAHOME", "dummy");
            final String context = p.getProperty("context", "BE");
            // The build number is set only after the pre-checks pass, and revertPatch relies on
            // it.
            this.buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context,
                    p.getProperty("patchversion"));
            System.setProperty("skipOpmPreProcessor", "true");
            return super.preRevert(p);
        } catch (final Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO, "Error while reverting");
            return 1;
        }

    }

    /**
     * Each stream gets its own LoggingOutputStream at INFO level. The PrintStreams auto-flush, so
     * each println reaches the logger right away.
     */
    private void redirectOutErrLog() {
        LoggingOutputStream los = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setOut(new PrintStream(los, true));
        LoggingOutputStream los1 = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setErr(new PrintStream(los1, true));
    }

    /**
     * The database connection properties are loaded on every OS, but all the checks run only when
     * os.name contains "windows". Each failed check ends the JVM with -1, so a return from this
     * method means every check passed.
     */
    private void doPreCheck(String rootDir) throws Exception {
        final String osName = System.getProperty("os.name").trim().toLowerCase();
        final Properties dbProps = PostInvocationUtil.getInstance().getDBConnectionProps(rootDir);
        if (osName.indexOf("windows") != -1) {

            // probe write access to the lib directory by copying a file into a test folder
            String srcFileName = rootDir + File.separator + "lib" + File.separator + "WMIData.dll";
            String destFileName = rootDir + File.separator + "lib" + File.separator + "test" + File.separator
                    + "WMIData.dll";
            String errorMessage = "";
            if (!OpmPostInvocationUtil.getInstance().copyFile(srcFileName, destFileName, true)) {
                if (mode != null && mode.equalsIgnoreCase("true")) {
                    errorMessage = "You do not have the administrator permission or full control access to '"
                            + rootDir + "' directory  to install the upgrade pack";
                    LOGGER.log(Level.INFO, errorMessage);
                    JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                    System.exit(-1);
                } else {
                    LOGGER.log(Level.INFO, "You do not have the Administrator Permission or  Full Control Access to '"
                            + rootDir + "' directory  to install the upgrade pack");
                    System.exit(-1);
                }
            }
            try {
                PostInvocationUtil.getInstance()
                        .deleteDirectory(rootDir + File.separator + "lib" + File.separator + "test");
            } catch (Exception ex) {
                ex.printStackTrace();
                if (mode != null && mode.equalsIgnoreCase("true")) {
                    errorMessage = "You do not have the administrator permission or full control access to '" + rootDir
                            + "' directory  to install the upgrade pack";
                    LOGGER.log(Level.INFO, errorMessage);
                    JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                    System.exit(-1);
                } else {
                    LOGGER.log(Level.INFO, "You do not have the Administrator Permission or  Full Control Access to '"
                            + rootDir + "' directory  to install the upgrade pack");
                    System.exit(-1);
                }
            }
            // The WMI query returns the path of a running wrapper.exe. The install is blocked only
            // when that path equals this install's bin/wrapper.exe, ignoring case, so a wrapper
            // from another install does not count.
            String productWrapperPath = PostInvocationUtil.getInstance()
                    .checkWrapperPath("select ExecutablePath from Win32_Process where Name='wrapper.exe'");
            String opmWrapperPath = rootDir + File.separator + "bin" + File.separator + "wrapper.exe";
            if (productWrapperPath != null && !productWrapperPath.equals("")
                    && productWrapperPath.equalsIgnoreCase(opmWrapperPath)) {
                errorMessage = "OpManager -  wrapper.exe process is still in running state. Kill the wrapper.exe process before applying this Service Pack";
                if (mode != null && mode.equals("true")) {
                    JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                } else {
                    LOGGER.log(Level.INFO, errorMessage);
                }
                System.exit(-1);
            }
            // The key "dbName" is read here, which differs from the "databasename" key used by the
            // migration steps, and the comparison ignores case.
            if (dbProps.get("dbName") != null && ((String) dbProps.get("dbName")).equalsIgnoreCase("mssql")) {
                mssqlDBCheck(rootDir, dbProps);
            }
        }
    }

    /**
     * A failed connection, a transaction log more than 85 percent full, or a changed collation
     * each end the JVM. A log size of -1 is treated as unknown and skipped. Any other exception is
     * printed and swallowed, so the revert goes on. When System.exit runs, the finally block that
     * closes the connection does not.
     */
    private void mssqlDBCheck(String rootDir, Properties dbProps) {
        Connection conn = null;
        try {
            conn = PostInvocationUtil.getInstance().isDBinRunningState(rootDir, (String) dbProps.get("url"),
                    (String) dbProps.get("user"), (String) dbProps.get("password"));
            String errorMessage = "";

            if (conn == null) {
                errorMessage = "Please start the MSSQL Server before applying the upgrade pack.";
                if (mode != null && mode.equalsIgnoreCase("true")) {
                    LOGGER.log(Level.INFO,
                            "Unable to connect to MSSQL Database. Start MSSQL Server before applying the upgrade pack.");
                    JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                    System.exit(-1);
                } else {
                    LOGGER.log(Level.INFO,
                            "Unable to connect to MSSQL Database. Start MSSQL Server before applying the upgrade pack.");
                    System.exit(-1);
                }

            } else {
                // Reads "databaseName", a different key from "dbName" checked by the caller. For
                // example, a logPercent of 86 exits, and 85 passes.
                String databaseName = (String) dbProps.get("databaseName");
                int logPercent = PostInvocationUtil.getInstance().getLogSize(conn, databaseName);

                if (logPercent != -1 && logPercent > 85) {
                    errorMessage = "Transaction log is going to be full for the database - '" + databaseName
                            + "'. Clear the logs and then proceed with the upgrade or contact  OpManager support for assistance";
                    if (mode != null && mode.equalsIgnoreCase("true")) {
                        LOGGER.log(Level.INFO, errorMessage);
                        JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                        System.exit(-1);
                    } else {
                        LOGGER.log(Level.INFO, errorMessage);
                        System.exit(-1);
                    }
                }
                if (PostInvocationUtil.getInstance().isDatabaseCollationChanged(conn, databaseName)) {
                    errorMessage = "Database collation mismatch found for OpManager database - '" + databaseName
                            + "'.Contact OpManager support for assistance";
                    if (mode != null && mode.equalsIgnoreCase("true")) {
                        LOGGER.log(Level.INFO, errorMessage);
                        JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                        System.exit(-1);
                    } else {
                        LOGGER.log(Level.INFO, errorMessage);
                        System.exit(-1);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null only when the file cannot be opened. If load fails after opening, the
     * Properties object is still returned, holding whatever was read before the error. Either way
     * the cause is logged, not thrown.
     */
    private Properties getConfigurationProps(final String confFile) {
        Properties prop = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(confFile));
            prop = new Properties();
            prop.load(fis);
        } catch (final Exception e) {
            LOGGER.log(Level.INFO, "Failed to read the {0} file...{1}", new Object[] { confFile, e.getMessage() });
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final Exception e1) {
            }
        }
        return prop;
    }

    /**
     * Reads WORKING_MODE from conf/netflow/nfa.properties under homeDir. The result is -1 when the
     * file is missing, the key is absent (parseInt(null) throws) or the value is not an integer.
     */
    private int getWorkingMode(final String homeDir) {
        LOGGER.info("Getting working mode..!!");
        int wkMode = -1;
        final String opmPath = homeDir + File.separator + "conf" + File.separator + "netflow" + File.separator
                + "nfa.properties";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(opmPath);
            final Properties p = new Properties();
            p.load(fis);
            wkMode = Integer.parseInt(p.getProperty("WORKING_MODE"));
        } catch (final Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final Exception ee1) {
                ee1.printStackTrace();
            }
        }
        LOGGER.info("WorkMode = " + wkMode);
        return wkMode;
    }
}
