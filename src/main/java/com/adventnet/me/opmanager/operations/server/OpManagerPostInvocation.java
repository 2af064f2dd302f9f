/*
 * Runs during patch installation, before the database step of DefaultPreProcessor, and returns at
 * once if autoUpgrade.tmp exists in the install root. Otherwise it reads the database type into
 * dbName, starts a DoProgress thread that moves the installer progress bar, and applies
 * ConfFileChanges for the build read from the patch's About.properties. For PostgreSQL with
 * autovacuum not reported as on, it rewrites postgres_ext.conf to turn it on. It then deletes
 * scripts for the other operating system, moves backup scripts into the conf backup directory and
 * runs the superclass install. The volatile postCompleted flag, set last, is the only signal that
 * stops the progress thread early.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstallProgress;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class OpManagerPostInvocation extends DefaultPreProcessor {

    int buildNumber;
    /**
     * Written by installPatch on the calling thread and polled by the DoProgress thread, so it is
     * volatile to make the write visible across threads.
     */
    private volatile boolean postCompleted = false;
    private String fs = File.separator;
    String dbName = "";
    String rootDir = PureUtils.rootDir;

    @Override
    public void installPatch(Properties p) throws Exception {
        // The presence of this marker file alone skips every step, including the superclass
        // install.
        String autoSP = rootDir + File.separator + "autoUpgrade.tmp";
        if (new File(autoSP).exists()) {
            return;
        }
        // Must run before checkAutoVacuumInDB, which reads dbName.
        dbName = getDatabaseName();

        String osName = System.getProperty("os.name").toLowerCase();
        String srcbkFile = FileConstants.BIN_BACKUP_DIR;
        String descbkFile = FileConstants.CONF_BACKUP_DIR + "scripts_removed" + File.separator;

        String patchVersion = p.getProperty("patchversion");
        String context = p.getProperty("context", "BE");
        UpdateManager.getSubProductName("conf");
        String mode = p.getProperty("mode");
        // System.setProperty rejects a null value with NullPointerException, so the properties
        // must contain "mode".
        System.setProperty("ui.mode", mode);

        Thread progressThread = new DoProgress();
        progressThread.start();

        buildNumber = this.getPreviousBuildNumber(context, patchVersion);

        // Unlike the post-processor, a failure here propagates and stops the remaining steps,
        // while the progress thread keeps running.
        new ConfFileChanges().updateChanges(buildNumber, p);

        //Check whether the auto vacuum is disabled or enabled, and switch it on when it is off.
        if (checkAutoVacuumInDB()) {
            doAutoVaccumChanges();
        }

        OpmPostInvocationUtil.getInstance().copyAncillaryHtmlFiles();
        deleteExesFromLinux(osName);
        removeUnWatedFiles(new File(rootDir));
        fileMigration(srcbkFile, descbkFile);
        super.installPatch(p);
        postCompleted = true;
    }

    private boolean checkAutoVacuumInDB() {
        // Any other database type, including the empty string returned when dbparams could not be
        // read, skips the autovacuum change.
        if (!(dbName.equalsIgnoreCase("POSTGRESQL"))) {
            return false;
        }
        ResultSet rs = null;
        Statement stmt = null;
        // Stays true when the query fails or returns no row, so an unreadable setting still leads
        // to rewriting the conf file; only an exact "on" returns false.
        boolean doAutoVacuum = true;
        String str = "select setting from pg_settings where name='autovacuum'";
        try {
            stmt = DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(str);
            if (rs.next()) {
                if (rs.getString(1).equals("on")) {
                    doAutoVacuum = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

        return doAutoVacuum;
    }

    /*
     *This method is used get the Installed Build number
     * @param context
     * @param patchVersion
     * @return buildNumber
     * */
    public int getPreviousBuildNumber(String context, String patchVersion) {
        int buildNumber = -1;
        // 7010 is the fallback when About.properties is missing or has no BUILD_NUMBER key; a
        // non-numeric value makes parseInt throw NumberFormatException to installPatch.
        String buildNo = "7010";
        String fileName = "." + File.separator + "Patch" + File.separator + patchVersion + File.separator + context + File.separator + "html" + File.separator + "About.properties";

        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(new File(fileName))) {
            prop.load(fis);
        } catch (Exception ex) {
            buildNo = "7010";
            ex.printStackTrace();
        }
        buildNo = prop.getProperty("BUILD_NUMBER", buildNo);
        buildNumber = Integer.parseInt(buildNo);
        return buildNumber;
    }

    /*
     *This method is used to set autovacuum value in postgres_ext.conf
     * 
     * */
    private void doAutoVaccumChanges() {
        FileInputStream fis = null;
        BufferedReader in = null;
        try {
            // The whole file is read into a Vector before writeFile truncates and rewrites the
            // same path.
            String destFile = FileConstants.PGSQL_DATA_DIR + "postgres_ext.conf";

            fis = new FileInputStream(destFile);

            in = new BufferedReader(new InputStreamReader(fis));
            Vector v = new Vector();
            String str = null;
            while (((str = in.readLine()) != null)) {
                Pattern p = Pattern.compile("autovacuum");
                Matcher autovacuumMatcher = p.matcher(str);
                // Any line containing "autovacuum" except the freeze_max_age one is replaced
                // whole, e.g. "#autovacuum = off" becomes "autovacuum = on"; all other lines are
                // kept as read.
                if (autovacuumMatcher.find() && str.indexOf("autovacuum_freeze_max_age", 0) == -1) {
                    str = "autovacuum = on";
                }
                v.addElement(str);
            }
            writeFile(v, destFile);
        } catch (Exception e) {//Catch exception if any
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /*
     * This method is used to write the vector element in to a file location
     * @param lines
     * @param destFile
     * */
    private void writeFile(Vector lines, String destFile) {
        try (FileWriter fw = new FileWriter(destFile)) {
            for (Enumeration e = lines.elements(); e.hasMoreElements();) {
                String s = (String) e.nextElement();
                // readLine drops the original terminators, so each line gets the platform line
                // separator back.
                fw.write(s + System.getProperty("line.separator"));
                fw.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * In case of linux environments we are deleting apache/ShutdownWebSvr.bat
     * 
     * */
    private void deleteExesFromLinux(String osName) {
        // Expects osName already lowercased by the caller.
        if (osName.indexOf("linux") != -1) {
            String deleteFilePath = rootDir + File.separator + "apache" + File.separator + "ShutdownWebSvr.bat";
            File deleteFile = new File(deleteFilePath);
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
        }
    }

    /*
     * Checks write access to the install directory by copying lib/WMIData.dll into lib/test
     * @return boolean
     * 
     * */
    private boolean checkUserPrivilege() {
        String srcFileName = rootDir + File.separator + "lib" + File.separator + "WMIData.dll";
        String destFileName = rootDir + File.separator + "lib" + File.separator + "test" + File.separator + "WMIData.dll";
        // Copy failure is taken as lacking write access to the install directory.
        if (!OpmPostInvocationUtil.getInstance().copyFile(srcFileName, destFileName, true)) {
            String uimode = System.getProperty("java.awt.headless");
            // In headless mode it only returns false; with a UI it shows a warning and ends the
            // JVM with status -1, so it never returns false.
            if (uimode != null && !uimode.equalsIgnoreCase("false")) {
            } else {
                String errorMessage = "You do not have administrator permission or  full control access to '" + rootDir + "' directory  to uninstall the upgrade pack";
                JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                System.exit(-1);
            }
            return false;
        }
        return true;

    }

    /*
     * We should check the size of SQL transaction log
     * If size percentage is greater than 85, downgrading should not be allowed
     * 
     * */
    private void checkSQLTransactionLogSize() throws Exception {

        Properties dbProps = PostInvocationUtil.getInstance().getDBConnectionProps(rootDir);
        //Checking the db type is running or not
        try (Connection conn = PostInvocationUtil.getInstance().isDBinRunningState(rootDir, (String) dbProps.get("url"), (String) dbProps.get("user"), (String) dbProps.get("password"))) {
            if (conn == null) {
                String uimode = System.getProperty("java.awt.headless");
                String errorMessage = "Please start the MSSQL Server before reverting the Hotfix.";
                if (uimode != null && !uimode.equalsIgnoreCase("false")) {
                    System.exit(-1);
                } else {
                    JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                    System.exit(-1);
                }
            } else {
                String databaseName = (String) dbProps.get("databaseName");
                int logPercent = PostInvocationUtil.getInstance().getLogSize(conn, databaseName);
                // -1 from getLogSize skips the check; any value above 85, e.g. 86, exits the JVM,
                // with a dialog only when not headless.
                if (logPercent != -1) {
                    if (logPercent > 85) {
                        String uimode = System.getProperty("java.awt.headless");
                        String errorMessage = "Transaction log is going to be full for the database - '" + databaseName + "'." + " Clear the logs and proceed with the downgrade or contact  OpManager support for assistance";
                        if (uimode != null && !uimode.equalsIgnoreCase("false")) {
                            System.exit(-1);
                        } else {
                            JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                            System.exit(-1);
                        }
                    }
                }
            }
        } catch (Exception x) {
            // Exceptions from the connection or log query are rethrown unchanged to the caller.
            throw x;
        }
    }

    /*
     * Removes the script files meant for the other operating system
     * @param dirName
     * */
    private void removeUnWatedFiles(File dirName) {
        // Errors while walking the tree are printed and the install continues.
        try {
            String extension = getUnwantedFileExtension();
            removeUnwatedFiles(dirName, extension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recursively remove unwanted script file of specified type from specified
     * binDir.
     */
    private void removeUnwatedFiles(File binDir, String extension) throws IOException {
        File scriptFile = null;

        String[] list = binDir.list();
        // list() returns null when binDir is not a directory or cannot be read, which ends that
        // branch of the recursion.
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            scriptFile = new File(binDir + File.separator + list[i]);
            if (scriptFile.isDirectory()) {
                removeUnwatedFiles(scriptFile, extension);
            } else {
                // Any file at any depth under rootDir whose name ends with the extension is
                // deleted, not only files in bin.
                if (list[i].endsWith(extension)) {
                    scriptFile.delete();
                }
            }
        }
    }

    private String getUnwantedFileExtension() {
        String os = System.getProperty("os.name");
        os = os.toLowerCase();

        // On Windows the .sh scripts are removed, elsewhere the .bat scripts; getFileExtension is
        // the mirror of this choice.
        if (os.indexOf("windows") != -1) {
            return ".sh";
        } else {
            return ".bat";
        }

    }

    public String getDatabaseName() {
        String dbType = "";
        Properties prop = new Properties();
        String fileName = FileConstants.DBPARAMS_CONF;
        try (FileInputStream fis = new FileInputStream(new File(fileName))) {
            prop.load(fis);
            // A missing databasename key throws NullPointerException on trim, which is caught,
            // leaving the empty string.
            dbType = prop.getProperty("databasename").trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dbType;
    }

    public String getPreviousVersionFromInstalledPatchesXML() {
        // Resolved from the working directory, not rootDir.
        String productConfHome = System.getProperty("user.dir");
        File f = new File(productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + "PatchInfo" + File.separator + "InstalledPatches.xml");
        XMLNode node = null;
        if (f.exists()) {
            XMLDataReader reader = new XMLDataReader(f.toString(), false);
            XMLNode root = reader.getRootNode();
            Vector v = root.getChildNodes();
            for (int i = 0; i < v.size(); i++) {
                node = (XMLNode) v.elementAt(i);
                // Only the first child that has the attribute is used; its last comma-separated
                // entry is returned, e.g. "a,b,c" gives "c". An absent file or no such child gives
                // "".
                if (node.getAttribute("installedversions") != null) {
                    String value_str = node.getAttribute("installedversions").toString();
                    StringTokenizer tok = new StringTokenizer(value_str, ",");
                    String str = "";
                    while (tok.hasMoreTokens()) {
                        str = tok.nextToken();
                    }
                    return str;
                }

            }
        }
        return "";
    }

    private void fileMigration(String src, String desc) {
        String[] fileToMove = {"BackupDB_Mysql", "BackupDB_Postgres", "CrossDBBackup", "BackupConfFiles", "BackupDB_Config", "BackupDB_MysqlConfig"};
        String fileExt = getFileExtension();
        for (int i = 0; i < fileToMove.length; i++) {
            // Names are built by plain concatenation, so src and desc must already end with a
            // separator; e.g. on Linux BackupDB_Mysql.sh is copied into scripts_removed.
            String srcFileName = src + fileToMove[i] + fileExt;
            String destFileName = desc + fileToMove[i] + fileExt;
            // The source is deleted only after copyFile reports success, so a failed copy leaves
            // the original in place.
            if (OpmPostInvocationUtil.getInstance().copyFile(srcFileName, destFileName, true)) {
                File f = new File(srcFileName);
                f.delete();
            }
        }

    }

    private String getFileExtension() {
        String os = System.getProperty("os.name");
        os = os.toLowerCase();

        if (os.indexOf("windows") != -1) {
            return ".bat";
        } else {
            return ".sh";
        }
    }

    /**
     * Walks the bar through fixed stages, each stage running only when the previous one ended
     * without seeing postCompleted; e.g. the first stage reports 0 to 10 in steps of 1 with 15 s
     * sleeps, about 165 s in all.
     */
    class DoProgress extends Thread {

        @Override
        public void run() {
            if (!doProgress(0, 10, 1, 15000)) {

                if (!doProgress(10, 40, 1, 2000)) {
                    if (!doProgress(40, 70, 2, 3000)) {
                        if (!doProgress(70, 80, 2, 50000)) {
                            if (!doProgress(80, 92, 1, 25000)) {
                                if (!doProgress(92, 98, 1, 90000)) {
                                    // Reached only when every stage has run out without
                                    // completion; it sets the bar to 100 without the success
                                    // message.
                                    doProgress(100);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    boolean doProgress(int i, int cond, int incr, long time) {
        // Reports the current value before checking the flag, then sleeps after the check, so
        // completion is noticed at most one sleep interval late; e.g. 40 to 70 in steps of 2 gives
        // 16 reports.
        for (; i <= cond; i += incr) {
            this.doProgress(i);
            if (postCompleted) {
                this.doProgressComplete();
                // On completion it shows the success message and 100 %, and true tells the caller
                // to skip all later stages.
                this.updatePercentage("100 % Completed", 100);
                return true;
            }

            try {
                Thread.sleep(time);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    void doProgress(final int addNo) {
        UpdateManagerUtil.updateInstallUIProgress(addNo, "This will take several minutes, please wait.....", "Migrating your existing data");

    }

    void doProgressComplete() {
        UpdateManagerUtil.updateInstallUIProgress(100, " ", "Service Pack installed successfully");
    }

    private void updatePercentage(final String msg, final int value) {
        InstallProgress.getInstance().setPercenLabelText(msg);
        InstallProgress.getInstance().setPercenStatus(value);

    }

    public static void main(String[] args) throws Exception {
        // Builds a sample set of installer properties, including the required mode, and runs
        // installPatch directly.
        final Properties p = new Properties();
        p.setProperty("version", "12.1");
        p.setProperty("patchversion", "AdventNet_ManageEngine_OpManager-12.0-SP-1.0.0");
        p.setProperty("context", "BE");
        p.setProperty("product", "AdventNet ManageEngine OpManager");
        p.setProperty("mode", "true");
        p.setProperty("home", "C:\\OpManager\\build\\12\\OpManager");
        p.setProperty("parentDialog", "com.adventnet.tools.update.installer.InstallUI[dialog0,428,188,425x425,invalid,layout=java.awt.BorderLayout,modal,title=Installation Wizard ,defaultCloseOperation=DO_NOTHING_ON_CLOSE,rootPane=javax.swing.JRootPane[,4,30,417x391,layout=javax.swing.JRootPane$RootLayout,alignmentX=0.0,alignmentY=0.0,border=,flags=16777673,maximumSize=,minimumSize=,preferredSize=],rootPaneCheckingEnabled=true]");
        new OpManagerPostInvocation().installPatch(p);
    }
}
