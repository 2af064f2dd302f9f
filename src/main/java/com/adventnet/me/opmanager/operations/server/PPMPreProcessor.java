/*
 * Checks whether an upgrade pack may be installed and prepares the install folder, using the
 * DefaultPreProcessor hooks. The one-argument preInstall reads the current build from
 * About.properties under the home property and rejects builds outside the accepted range. It then
 * adds the native library folder to the library path and calls the two-argument preInstall with
 * runAllTask false, so only the checks run. If those pass, it checks the license edition and the
 * working mode, then calls the two-argument form again with true. That second pass repeats the
 * checks, renames old patch folders, deletes stale files and hands off to the superclass. A failed
 * check either ends the JVM with System.exit(-1) or makes preInstall return 2, and the static mode
 * field set to "true" also shows a Swing warning dialog.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DefaultPreProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * All state is held in static fields, so values written in the first preInstall pass are seen by
 * the second pass and by every check method.
 */
public class PPMPreProcessor extends DefaultPreProcessor {

    private static final Logger LOGGER = Logger.getLogger(PPMPreProcessor.class.getName());

    /**
     * A current build equal to this value stops the install with an "already in the latest build"
     * message; isValidBaseBuild tests it before the range below.
     */
    private static int ppmBuildNumber = 123009;

    /**
     * Inclusive lower and upper bounds for the current build; for example 50000 passes, while
     * 123010 is above the upper bound and exits with the range message.
     */
    private static int[] buildNumberRange = {12300, 123008};

    /**
     * Written first from About.properties in preInstall(Properties), then overwritten from
     * PostInvocationUtil in the two-argument preInstall; that second value names the renamed patch
     * folders.
     */
    private static int buildNumber = 0;
    
    /**
     * Decides whether a failure also shows a dialog: most checks require the exact string "true",
     * while some permission and MSSQL checks compare ignoring case; null or any other value only
     * prints or logs before exiting.
     */
    private static String mode = null;

    /**
     * Returns 2 when a step inside throws or when the check-only pass does not return 1; otherwise
     * returns what the full pass returns. Checks that call System.exit never return.
     */
    @Override
    public int preInstall(Properties prop) {
        try {

            System.setProperty("isMultiPdtSupported","true");
            // Defaults to "false" here, but the two-argument preInstall reads it again without a
            // default, so later checks can see null.
            mode = prop.getProperty("mode","false");

            // A missing About.properties or BUILD_NUMBER key gives 0, which isValidBaseBuild
            // rejects as below 12300.
            buildNumber = getBuildNumber(prop);

            this.isValidBaseBuild(buildNumber);

            this.deleteOldInstallSpecificFile();

            final String javaPath = System.getProperty("java.library.path");
            LOGGER.log(Level.INFO, "Current system property java path as :: {0}", javaPath);
            this.setJavaLibPath(javaPath);

           // First pass with runAllTask false runs the server, license, AMS and Windows checks and
           // deletes lib/AddOn.xml, but renames nothing; it returns 1 when they all pass.
           if (this.preInstall(prop, false) != 1) {
                return 2;
            }

            // Picking the edition
            String edition = LicenseUtil.getInstance().getLicenseTypeString();

            System.setProperty("proType", edition);
            System.out.println("PPMPreProcessor edition::::"+edition);
            
            // Continues only for the seven listed editions, matched case-sensitively, together
            // with a working mode of exactly 0. Because of short-circuiting, nfa.properties is
            // read only for a listed edition. For example, Enterprise with nfa.properties missing
            // gives mode -1 and exits.
            if (!(edition.equals("FIREWALL") || edition.equals("NFADE") || edition.equals("NETFLOW")
                    || edition.equals("NCM") || edition.equals("Essential") || edition.equals("Enterprise") || edition.equals("OPUTILS"))
                    || getWorkingMode() != 0) {

                final String errorMessage = "You can't apply this PPM in " + edition + " edition, please contact "
                        + "helpdesk@vendor.example";
                System.err.println(errorMessage);
                if(mode != null)
                {
                    if(mode.equals("true"))
                    {
                        JOptionPane.showMessageDialog(null,errorMessage,"Warning",JOptionPane.WARNING_MESSAGE);
                    }
                }
                System.exit(-1);
            }
            if ("NFADE".equalsIgnoreCase(edition)) {
                // Only NFADE sets sync.uks to false, in the same properties passed on to the full
                // pass and the superclass.
                prop.setProperty("sync.uks", "false");
            }

            // Second pass repeats every check, then does the file work and returns the superclass
            // result.
            return this.preInstall(prop, true);

        } catch (Exception ex) {
            ex.printStackTrace();
            return 2;
        }
    }

    /**
     * Runs the pre-install checks and, when runAllTask is true, the file changes before delegating
     * to the superclass. Returns 1 from the check-only pass, 2 when the server is running or a
     * step throws, and the superclass value otherwise.
     */
    public int preInstall(Properties p, boolean runAllTask) {
        
        try{
            System.getProperty("java.library.path");
            System.getProperty("os.name").trim().toLowerCase();
            // Overwrites the static mode without a default, so a missing mode property becomes
            // null from here on.
            mode = p.getProperty("mode");

        LOGGER.log(Level.INFO, "Entering Into :: PPMPatchPreProcessor :: preInstall");

        String msg = "Error while invoking preInstall .";
        final String rootDir = PureUtils.rootDir;

        PostInvocationUtil invokeUtil = PostInvocationUtil.getInstance();

        // This build number, not the About.properties one, is what checkAndRenamePatches appends
        // to the renamed folder names.
        buildNumber = invokeUtil.getCurrentBuildNumber();

        System.setProperty("skipOpmPreProcessor", "true");
        LOGGER.log(Level.INFO, "PPMPreProcessor BuildNumber ::::{0}", buildNumber);
        // From here on, System.out and System.err are replaced by streams bound to LOGGER at INFO,
        // so the System.err messages in later checks reach the log.
        try {

            // Redirecting sysout and syserr to the logger
            redirectOutErrLog();

            if (invokeUtil.isServerRunning(rootDir)) {
                try {
                    // Sits in its own try so that a failing getErrorMessage still returns 2.
                    String localMsg = invokeUtil.getErrorMessage();
                    msg = localMsg + " is running. Kindly install the patch after " + localMsg + " is stopped.";
                    LOGGER.log(Level.INFO, msg);
                    return 2;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 2;
                }
            }

            /**
            * Displays the message for Cracker License and exits the upgrade
            */
            crackerLicenseCheck(p);

            // Runs before the locale test below, which reads LOCALE_COUNTRY; if that property is
            // null, the equalsIgnoreCase call throws and the inner catch returns 2.
            invokeUtil.setLocaleParameters();

            /**
             * The AMS check is skipped for JP builds
             */
            if (!System.getProperty("LOCALE_COUNTRY").equalsIgnoreCase("jp")) {
                /**
                * Check whether the User has AMS license for Upgradation
                */
                doAMSCheck(p);
            }
            
            /**
            * Pre-check for Windows (WMIData.dll), DB auth (MSSQL/POSTGRESQL)
            */
            doPreCheck(rootDir);

            // Runs in both passes, so the check-only pass already changes the install folder.
            this.deleteOldAddOnFile(rootDir);

            if (!runAllTask) {
                return 1; // Only the checks are run in this mode
            }

            /**
             * Rename the existing patch folders and delete the devicepack folder
             */
            this.checkAndRenamePatches(rootDir, buildNumber);

            // Like the rename above, this runs only in the full pass.
            invokeUtil.deleteDirectory(rootDir+File.separator+"devicepack");

            /**
             * Delete Reinitialize db bat (OS dependent) while applying patches
             */
            this.deleteReinitializeDBFiles(rootDir);

            // Reached only in the full pass after every check and file step succeeded.
            return super.preInstall(p);
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO, msg);
            return 2;
        }
        }catch(Exception ex){
            // Outer catch covers the steps before the inner try, such as a failing
            // PostInvocationUtil call, and returns the same 2.
            ex.printStackTrace();
            String msg = "Error while invoking preInstall .";
            LOGGER.log(Level.INFO, msg);
            return 2;
        }
    }

    /**
     * Removes two leftover files if present; each sits in its own try, so a failure on the first
     * still lets the second be attempted.
     */
    private void deleteOldInstallSpecificFile(){
        File emFile = null;

        try {
            emFile = new File(PureUtils.rootDir+"empowernobackup.txt");
            if (emFile.exists()) {
                emFile.delete();
                LOGGER.log(Level.INFO, "empowernobackup.txt file from Home deleted successfully");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "WARNING >>>> unable to delete the empowernobackup.txt file from Home folder");
        }

        try {
            emFile = new File(PureUtils.rootDir + File.separator + "classes" + File.separator +  "vijava220090625.jar");
            if (emFile.exists()) {
                emFile.delete();
                LOGGER.log(Level.INFO, "vijava220090625.jar from classes deleted successfully");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO, "WARNING >>>> unable to delete the vijava220090625.jar from classes folder");
        }
    }

    /**
     * Delegates unchanged to DefaultPreProcessor.installPatch.
     */
    @Override
    public void installPatch(final Properties p) throws Exception {

        super.installPatch(p);
    }

    /**
     * Exits the JVM for three cases checked in order: below 12300, equal to ppmBuildNumber, or
     * outside buildNumberRange; any other value returns normally. For example, 11000 hits the
     * first case, 123009 the second, 123010 the third, and 50000 passes.
     */
    private void isValidBaseBuild(final int buildNumber) {

        if (buildNumber < 12300) {
            final String errorMessage = "This patch can be applied only over 12300 or higher version builds";
            LOGGER.log(Level.INFO, "This patch can be applied only over 12300 or higher version builds");
            System.err.println("This patch can be applied only over 12300 or higher version builds");
            if(mode != null)
            {
                if(mode.equals("true"))
                {
                    JOptionPane.showMessageDialog(null,"This patch can be applied only over 12300 or higher version builds",
                            "Warning",JOptionPane.WARNING_MESSAGE);
                }
            }
            System.exit(-1);
        } else if (buildNumber == ppmBuildNumber) {
            final String errorMessage = "You are already in the latest build";
            LOGGER.log(Level.INFO, errorMessage);
            System.err.println(errorMessage);
            if(mode != null)
            {
                if(mode.equals("true"))
                {
                    JOptionPane.showMessageDialog(null,errorMessage,"Warning",JOptionPane.WARNING_MESSAGE);
                }
            }
            System.exit(-1);
        } else if (buildNumber < buildNumberRange[0] || buildNumber > buildNumberRange[1]) {
            final String errorMessage = "Your current build number is " + buildNumber
                    + ". This patch can be applied between " + buildNumberRange[0] + " and " + buildNumberRange[1];
            LOGGER.log(Level.INFO, errorMessage);
            System.err.println(errorMessage);
            if(mode != null)
            {
                if(mode.equals("true"))
                {
                    JOptionPane.showMessageDialog(null,errorMessage,"Warning",JOptionPane.WARNING_MESSAGE);
                }
            }
            System.exit(-1);
        }
    }

    /**
     * Parses <home>/html/About.properties as whitespace-separated pairs, one line at a time, and
     * returns the BUILD_NUMBER value; a missing file or any read or parse failure returns 0.
     */
    private int getBuildNumber(final Properties prop) {

        final String homeDir = prop.getProperty("home");
        final File f = new File(homeDir + File.separator + "html" + File.separator + "About.properties");
        int buildNumber = 0;
        if (f.exists()) {
            Hashtable hash = new Hashtable();
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(f);
                // Reads the file in a single read sized by available(), then decodes the bytes
                // with the platform default charset.
                byte[] ch = new byte[fin.available()];
                fin.read(ch);
                String string = new String(ch);
                final StringTokenizer st = new StringTokenizer(string, "\n");
                while (st.hasMoreTokens()) {
                    StringTokenizer st1 = new StringTokenizer(st.nextToken().trim(), " ");
                    // Takes tokens two at a time, so "BUILD_NUMBER 123005" maps BUILD_NUMBER to
                    // 123005 and a third token on a line is dropped. A line like
                    // "BUILD_NUMBER=123005" is a single token and adds nothing.
                    while (st1.countTokens() > 1) {
                        hash.put(st1.nextToken(), st1.nextToken());
                    }
                }
                // A missing key passes null to the Integer constructor, which throws
                // NumberFormatException; the catch then leaves buildNumber at 0.
                buildNumber = new Integer((String) hash.get("BUILD_NUMBER"));
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return buildNumber;
    }

    /**
     * Sets System.out and System.err to autoflushing print streams over two LoggingOutputStream
     * instances bound to LOGGER at INFO. It runs in each pass of the two-argument preInstall,
     * replacing the streams each time.
     */
    private void redirectOutErrLog() {

        final LoggingOutputStream los = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setOut(new PrintStream(los, true));

        final LoggingOutputStream los1 = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setErr(new PrintStream(los1, true));
    }

    /**
     * Exits the JVM when isCrackerLicense flags the license details; it reads mode from p into a
     * local that shadows the static field.
     */
    private void crackerLicenseCheck(final Properties p) {

        // The LicenseDetails module properties may be null, which isCrackerLicense treats as not
        // flagged.
        final Properties licensePrp = LicenseUtil.getInstance().getModuleProperties("LicenseDetails");
        final boolean isCrackerLicense = this.isCrackerLicense(licensePrp);
        final String mode = p.getProperty("mode");
        if (isCrackerLicense) {
            final String errorMessage = "Exception occured during RightPanelList.xml updation, please contact helpdesk@vendor.example";
            System.err.println(errorMessage);
            if(mode != null)
            {
                if(mode.equals("true"))
                {
                    JOptionPane.showMessageDialog(null,errorMessage,"Warning",JOptionPane.WARNING_MESSAGE);
                }
            }
            System.exit(-1);
        }

    }

    /**
     * Returns true only when license details exist, the user is not a new evaluation user, and
     * CustomerID or LicenseID is missing; null details or a new evaluation user give false.
     */
    private boolean isCrackerLicense(final Properties licensePrp) {

        if (licensePrp != null) {
            if (!LicenseUtil.getInstance().isEvaluationUserNew()) {
                final String customerId = licensePrp.getProperty("CustomerID");
                final String licenseId = licensePrp.getProperty("LicenseID");
                if (customerId != null && licenseId != null) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The remaining-days string "false" means no count, and then only non-evaluation users whose
     * license type differs from the free one are stopped. Any number at or below 0, for example
     * "0" or "-3", exits. A non-numeric value other than "false" makes parseLong throw, which the
     * caller's catch turns into 2.
     */
    private void doAMSCheck(final  Properties p)throws Exception {

        String errorMessage = "";

        String remDays = LicenseUtil.getInstance().getAmsRemainingdays();
        LOGGER.log(Level.INFO, "Number of AMS remaining day ::::{0}", remDays);

        if(!remDays.equals("false")) {

            long days = Long.parseLong(remDays);
            if(days <= 0) {
                errorMessage = "Your AMS license has been expired. Please Renew to upgrade";
                LOGGER.log(Level.INFO, errorMessage);
                System.err.println(errorMessage);
                if(mode != null)
                {
                    if(mode.equals("true"))
                    {
                        JOptionPane.showMessageDialog(null,errorMessage,"Warning",JOptionPane.WARNING_MESSAGE);
                    }
                }
                System.exit(-1);
            }
        }
        else {
            // The free type is the localized webclient.lic.free string from NmsUtil, compared
            // exactly against the license type.
            if ((!LicenseUtil.getInstance().isEvaluationUser())&&(!LicenseUtil.getInstance().getLicenseType().equals(NmsUtil.GetString("webclient.lic.free")))){
                errorMessage = "Unable to upgrade. Need to buy a AMS license to avail all latest features";
                LOGGER.log(Level.INFO, errorMessage);
                System.err.println(errorMessage);
                if(mode != null)
                {
                    if(mode.equals("true"))
                    {
                        JOptionPane.showMessageDialog(null,errorMessage,"Warning",JOptionPane.WARNING_MESSAGE);
                    }
                }
                System.exit(-1);
            }
        }
    }

    /**
     * Every check sits inside the Windows branch, so on other systems only the database properties
     * are read. On Windows it tests write access by copying lib/WMIData.dll into lib/test and then
     * removing lib/test. It also refuses to continue while this install's bin/wrapper.exe runs,
     * and finally checks the database named by dbName.
     */
    private void doPreCheck(final String rootDir) throws Exception {

        final String osName = System.getProperty("os.name").trim().toLowerCase();
        /**
        * Pre check for Windows
        */
        final PostInvocationUtil invocation = PostInvocationUtil.getInstance();
        // Read before the OS test, so getDBConnectionProps runs on every system, and a throw from
        // it reaches preInstall's catch.
        final Properties dbProps = invocation.getDBConnectionProps(rootDir);
        if (osName.indexOf("windows") != -1) {

            String srcFileName = rootDir + File.separator  +  "lib" + File.separator  + "WMIData.dll";
            String destFileName = rootDir + File.separator  +  "lib" + File.separator  + "test" + File.separator + "WMIData.dll";

            // A false result from copyFile is treated as missing write access to rootDir.
            if (!OpmPostInvocationUtil.getInstance().copyFile(srcFileName, destFileName, true)) {
                if (mode != null && mode.equalsIgnoreCase("true")) {

                    String errorMessage = "You do not have the administrator permission or full control access to '"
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
                // Removes the test copy; a throw here is treated as the same permission failure.
                invocation.deleteDirectory(rootDir + File.separator  +  "lib" + File.separator  +  "test");
            } catch (Exception ex) {
                ex.printStackTrace();
                if (mode != null && mode.equalsIgnoreCase("true")) {

                    String errorMessage = "You do not have the administrator permission or full control access to '"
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

            // Checking the wrapper.exe process
            final String productWrapperPath = invocation
                    .checkWrapperPath("select ExecutablePath from Win32_Process where Name='wrapper.exe'");
            final String opmWrapperPath = rootDir + File.separator  +  "bin" + File.separator
                    + "wrapper.exe";
            // The WMI query yields an executable path; only a match with rootDir/bin/wrapper.exe,
            // ignoring case, exits, so a wrapper.exe from another folder is allowed.
            if (productWrapperPath != null && !productWrapperPath.equals("")) {
                if (productWrapperPath.equalsIgnoreCase(opmWrapperPath)) {
                    final String errorMessage = "OpManager -  wrapper.exe process is still in running state. Kill the wrapper.exe process before applying this Service Pack";
                    if (mode != null && mode.equals("true")) {
                        JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                    } else {
                        LOGGER.log(Level.INFO, errorMessage);
                    }
                    System.exit(-1);
                }

            }

            // dbName is matched ignoring case; any value other than mssql or POSTGRESQL skips the
            // database checks.
            if (dbProps.get("dbName") != null && ((String) dbProps.get("dbName")).equalsIgnoreCase("mssql")) {
                /**
                 * Pre-check for MSSQL
                 */
                this.mssqlDBCheck(rootDir, dbProps);
            } else if (dbProps.get("dbName") != null && ((String) dbProps.get("dbName")).equalsIgnoreCase("POSTGRESQL")) {
                final String url = (String) dbProps.get("url");
                // Exits when the port taken from the PostgreSQL URL is already in use.
                final boolean isDBPortOccupied = PostInvocationUtil.getInstance().isDBPortOccupied(url);
                if (isDBPortOccupied) {
                    final String errorMessage = "Another instance of postgres might be running, Please stop postgress db server.";
                    System.err.println(errorMessage);
                    if (mode != null) {
                        if (mode.equals("true")) {
                            JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                    System.exit(-1);
                }
            }
        }
    }

    /**
     * Opens a connection through isDBinRunningState and exits when it is null, when transaction
     * log use is above 85 percent, or when the collation has changed. Exceptions are printed and
     * swallowed, so preInstall continues; the finally closes the connection on a normal return.
     */
    private void mssqlDBCheck(final String rootDir, final Properties dbProps) {

        Connection conn = null;
        try {
            conn = PostInvocationUtil.getInstance()
                    .isDBinRunningState(rootDir, (String) dbProps.get("url"), (String) dbProps.get("user"),
                            (String) dbProps.get("password"));
            if (conn == null) {
                final String errorMessage = "Please start the MSSQL Server before applying the upgrade pack.";
                if (mode != null && mode.equalsIgnoreCase("true")) {
                    LOGGER.log(Level.INFO, "Unable to connect to MSSQL Database. Start MSSQL Server before applying the upgrade pack.");
                    JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                    System.exit(-1);
                } else {
                    LOGGER.log(Level.INFO, "Unable to connect to MSSQL Database. Start MSSQL Server before applying the upgrade pack.");
                    System.exit(-1);
                }
            } else {
                final String databaseName = (String) dbProps.get("databaseName");
                final int logPercent = PostInvocationUtil.getInstance().getLogSize(conn, databaseName);
                // -1 from getLogSize skips this test; otherwise 86 exits and 85 passes.
                if (logPercent != -1 && logPercent > 85) {
                    final String errorMessage = "Transaction log is going to be full for the database - '"
                            + databaseName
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
                // Checked only after the log-size test passed, over the same open connection.
                if (PostInvocationUtil.getInstance().isDatabaseCollationChanged(conn, databaseName)) {
                    final String errorMessage = "Database collation mismatch found for OpManager database - '" + databaseName + "'."
                            + "Contact OpManager support for assistance";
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
	 * Deletes lib/AddOn.xml when present; the log line records only whether it existed, and
	 * exceptions are printed and ignored.
	 */
	private void deleteOldAddOnFile(final String rootDir) {

		try {
			File addonFile = new File(
					rootDir + File.separator + "lib" + File.separator + "AddOn.xml");
			if (addonFile.exists()) {
				addonFile.delete();
				LOGGER.log(Level.INFO, "AddOn file exists.");
			} else {
				LOGGER.log(Level.INFO, "AddOn file not exists.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Picks reinitializeDB.bat when the lowercased os.name starts with win and reinitializeDB.sh
     * otherwise, so Linux gives bin/reinitializeDB.sh. The success line is logged whenever
     * deleteFile returns without throwing.
     */
    private void deleteReinitializeDBFiles(String rootDir) {

        try {
            String osName = System.getProperty("os.name").trim().toLowerCase();
            String extn = osName.startsWith("win") ? "bat" : "sh";
            String fileToDelete = rootDir + File.separator + "bin" + File.separator + "reinitializeDB." + extn;

            OpmPostInvocationUtil.getInstance().deleteFile(fileToDelete);
            LOGGER.log(Level.INFO, "PPMPreProcessor :::: " + fileToDelete + " sucessfully deleted ");
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO, "PPMPreProcessor :::: Error while deleting reinitializeDB.bat/sh");
        }
    }

    /**
     * Turns any rename failure into the permission message and exits, so the remaining full-pass
     * steps do not run after a partial rename.
     */
    private void checkAndRenamePatches(final String rootDir, final int buildNumber) {

        try {
            this.renamePatchDirectory(rootDir, buildNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
            final String errorMessage = "You do not have the administrator permission or full control access to '"
                    + rootDir + "' directory  to install the upgrade pack";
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

    /**
     * Moves each of lib/fix/com, lib/fix/net and lib/fix/jdbc that exists to
     * classes/<name>_<buildNumber>; for build 123005, lib/fix/com becomes classes/com_123005.
     * Absent folders are skipped, and the first failed renameTo throws, leaving earlier renames in
     * place.
     */
    private void renamePatchDirectory(final String rootDir, final int buildNumber) throws Exception {

        final String[] folderName = {"com", "net", "jdbc"};
        // Holds a single patch location; the outer loop walks this array.
        final String[] patchLoc = {"lib" + File.separator  +  "fix"};
        for (int j = 0; j < patchLoc.length; j++) {
            for (int i = 0; i < folderName.length; i++) {
                final File comFolder = new File(rootDir + File.separator + patchLoc[j] + File.separator + folderName[i]);
                if (comFolder.exists()) {
                    File newFile = new File(
                            rootDir + File.separator  +  "classes" + File.separator  +  folderName[i] + "_" + buildNumber);
                    if (!comFolder.renameTo(newFile)) {
                        throw new Exception("Unable to rename " + comFolder + " to " + newFile);
                    }
                    LOGGER.log(Level.INFO, "{0} patch folder renamed successfully .... ", folderName[i]);
                }
            }
        }
    }

    /**
     * Appends ./lib/native with the OS path separator unless the path already contains lib/native
     * not followed by a double quote, then stores the result in three path properties. On Windows,
     * "C:\x" becomes "C:\x;.\lib\native;".
     */
    private void setJavaLibPath(String javaPath) {

        if (javaPath.contains("lib" + File.separator + "native") && !javaPath.contains("lib" + File.separator + "native" + "\"")) {
            LOGGER.log(Level.INFO, "Java library path already contains native directory hence skipping...");
            return;
        }

        final String osName = System.getProperty("os.name");
        if (osName.toLowerCase().indexOf("win") != -1) {
            javaPath += ";" + "." + File.separator + "lib" + File.separator + "native;";
        } else {
            javaPath += ":" + "." + File.separator + "lib" + File.separator + "native:";
        }

        LOGGER.log(Level.INFO, "Updating java path as :: {0}", javaPath);

        System.setProperty("java.library.path", javaPath);
        System.setProperty("jna.library.path", javaPath);
        System.setProperty("jni.library.path", javaPath);
        try {
            // Clearing ClassLoader.sys_paths makes the JVM rebuild its native search path from
            // java.library.path on the next library load; on JVMs without that field, the
            // exception is printed and only the properties change.
            final Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
            LOGGER.log(Level.INFO, "Java library path updated successfully...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Only records the build from About.properties under the home property and always returns 1;
     * no check runs before a revert.
     */
    public int preRevert(final Properties properties) throws Exception {

        buildNumber = this.getBuildNumber(properties);

        return 1;
    }

    /**
     * Delegates unchanged to DefaultPreProcessor.revertPatch.
     */
    @Override
    public void revertPatch(final Properties properties) throws Exception {

        super.revertPatch(properties);
    }
    
    /**
     * Reads WORKING_MODE from conf/netflow/nfa.properties under rootDir. A missing file or key, or
     * a non-integer value, is printed and leaves -1, which preInstall treats as a wrong mode.
     */
    private int getWorkingMode(){
        
        LOGGER.info("Getting working mode..!!");
        
	int wkMode = -1;
        String opmPath = PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator +"nfa.properties";
	FileInputStream fis = null;
        try  {
            fis = new FileInputStream(opmPath);
            Properties p = new Properties();
            p.load(fis);
            wkMode = Integer.parseInt(p.getProperty("WORKING_MODE"));
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        finally
        {
            try
            {
                if(fis!=null)
                {
                    fis.close();
                }
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
        }
        LOGGER.info("WorkMode = "+wkMode);
        return wkMode;
    }
}
