/*
 * Runs the firewall module's patch steps in opposite orders: installChanges applies the conf
 * changes before the database migration, and revertChanges reverts the database before the conf
 * changes. Both first check that conf/FirewallAnalyzer exists, then read the previous build from
 * the patch's About.properties, with context defaulting to BE. Each step has its own try, so when
 * one fails it is logged and the other still runs.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.me.opmanager.operations.server.ConfFileChanges;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The firewall module's share of a patch: its conf changes (conf/FirewallAnalyzer/ConfFileChanges_N.xml)
 * and database migration (conf/FirewallAnalyzer/&lt;dbType&gt;/DatabaseMigration_N.sql) for the builds
 * above the previous one, run only when the module is installed (its conf folder exists).
 */
public final class FwaMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(FwaMigrationHandler.class.getName());
    private static final FwaMigrationHandler INSTANCE = new FwaMigrationHandler();
    private static final String MODULE = "FirewallAnalyzer";

    private FwaMigrationHandler() {
    }

    public static FwaMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void installChanges(Properties p) {
        if (!isInstalled()) {
            return;
        }
        // getPreviousBuildNumber gives -1 when About.properties is missing or bad, and then every
        // numbered file counts as above it. With build 11500, files 11600 and 11700 both run,
        // 11600 first.
        int build = previousBuild(p);
        try {
            new ConfFileChanges(MODULE).updateChanges(build, p);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Firewall module conf changes failed", ex);
        }
        try {
            // dbType() is called inside the try, so a database_params.conf without a databasename
            // line ends here as a logged failure.
            new DatabaseMigration(MODULE).updateChanges(build, dbType());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Firewall module database migration failed", ex);
        }
    }

    public void revertChanges(Properties p) {
        if (!isInstalled()) {
            return;
        }
        int build = previousBuild(p);
        try {
            // Reverting the database before the conf changes undoes the install in reverse order.
            new DatabaseMigration(MODULE).revertChanges(build, dbType());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Firewall module database revert failed", ex);
        }
        try {
            new ConfFileChanges(MODULE).revertChanges(build, p);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Firewall module conf revert failed", ex);
        }
    }

    private static boolean isInstalled() {
        boolean installed = new File(PureUtils.rootDir + "conf" + File.separator + MODULE).isDirectory();
        LOGGER.info("Firewall module installed :: " + installed);
        return installed;
    }

    private static int previousBuild(Properties p) {
        return PostInvocationUtil.getInstance().getPreviousBuildNumber(p.getProperty("context", "BE"),
                p.getProperty("patchversion"));
    }

    /** The databasename line of conf/database_params.conf, lower case. */
    private static String dbType() {
        return PostInvocationUtil.getInstance().getDBConnectionProps(PureUtils.rootDir).getProperty("dbName").toLowerCase();
    }
}
