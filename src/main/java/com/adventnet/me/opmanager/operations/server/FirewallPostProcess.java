/*
 * Migrates an existing firewall-log installation into the merged product while the update
 * installer runs, through the DefaultPostProcessor callbacks preInstall, updateModuleDO,
 * installPatch, postInstall, preRevert and revertPatch. preInstall reads the old settings kept
 * under the 8500_backup folder into instance fields: database type, server, port, name, user,
 * password, previous build and server type. It then rewrites start scripts, database parameters,
 * server.xml and customer-config.xml from those fields. installPatch reuses the same fields to
 * migrate users, roles, mail settings, licenses, system properties and devices, so both must run
 * on the same instance, preInstall first. A shutdown hook copies the files under backupDir back
 * unless postInstall or revertPatch has set isCompleted. Most helpers catch and print their own
 * exceptions, so one failed step usually lets the later ones run.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.CreateSchema;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.netflow.smedia.SocialMediaDataHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.security.authorization.Coding;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.tools.update.CommonUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.JarCompressor;
import com.adventnet.tools.update.installer.JarExtractor;
import com.adventnet.tools.update.installer.LoggingUtil;
import com.adventnet.tools.update.installer.PureUtils;
import com.manageengine.opmanager.server.util.DeviceSynchHandler;
import com.me.tools.zcutil.METrack;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Post-processor run by the update installer for the firewall module.
 */
public class FirewallPostProcess extends DefaultPostProcessor {
    private static final String CLASS_NAME = FirewallPostProcess.class.getName();
    /**
     * java.util.logging logger for most progress messages. copyFile, addNewSystemProperty and
     * copyFolder each declare a local named out, and inside those methods that name means an
     * output stream from its declaration onward.
     */
    private static Logger out = Logger.getLogger(CLASS_NAME);

    /**
     * Installer log helper that receives the text of failed SQL statements and failures;
     * preInstall and revertPatch call init(null) on it before their first use.
     */
    private static LoggingUtil logger = new LoggingUtil();

    /**
     * Set when BuildProp.txt yields no line or when the user aborts a revert; getErrorMsg returns
     * it, and preRevert answers 9 while it is non-null.
     */
    String error = null;
    /**
     * Prefix Patch/<patchversion>/<context>/ with a trailing separator. copyFiles cuts exactly
     * this many characters off each backup path to get the live path, so the trailing separator
     * matters.
     */
    String backupDir = null;
    /**
     * Parts of the old database connection, parsed by populateDBDetails from the backed-up
     * database_params.conf. replaceMsSQL, writeNewDatabaseConfFile and writeToNewFiles read them,
     * so they stay null until preInstall has run.
     */
    String dbServer = null;
    String portNo = null;
    String userName = null;
    String pwd = null;
    String dbName = null;
    /**
     * Becomes "windows" only when the mssql URL carries a Domain property. replaceMsSQL then swaps
     * the user and password options of a bcp line for the trusted-connection flag.
     */
    String domain = null;
    String connectionUrl = null;
    String sqlServerName = null;
    String sqlDomainName = null;
    String sqlInstanceName = null;
    /**
     * "0" until the first replaceMsSQL call, then "1". It makes the quoteReplacement escaping of
     * pwd, dbName and userName happen once, because escaping an already escaped value would double
     * its backslashes and dollar signs.
     */
    String isFirst = "0";
    /**
     * Read by the shutdown hook: while false, the backup is copied back when the JVM exits.
     * postInstall sets it from its return code, and revertPatch sets it after the revert SQL has
     * run.
     */
    boolean isCompleted;
    /**
     * Absolute path of server/conf with forward slashes. replace or replaceMsSQL computes it on
     * first use, and it is then reused for every ${location} placeholder.
     */
    String dir = null;
    /**
     * Seed for the identity column that handleMssqlRBBColumnIdentity adds; the value 1 selects the
     * plain IDENTITY form without a seed.
     */
    long startId = 1;
    /**
     * Build number of the old installation. preInstall overwrites this default with the number
     * before the underscore in BuildProp.txt, and updateFWAModuleBuildNoInDatabase stores it.
     */
    int preBuildNo = 8300;
    private boolean isAdminInstalll = false;
    /**
     * "mysql" only until preInstall or revertPatch replace it with the DBType read by
     * getActiveDBName. Most branches test "mssql".equals(dbType), so a null value takes the
     * non-mssql path.
     */
    String dbType = "mysql";

    /**
     * Text after the underscore in BuildProp.txt, or null when the line has none; updateBuildProps
     * writes it as server.type.
     */
    String preServerType = null;

    String separator = File.separator;
    /**
     * Operating system name. Code here treats any value starting with "Linux" as Linux and every
     * other value as Windows.
     */
    String osName = System.getProperty("os.name");
    /**
     * Install root taken from the server.dir system property. Many absolute paths are built from
     * it, while several helpers use paths relative to the working directory instead.
     */
    String serverHome = System.getProperty("server.dir");

    /**
     * Building block names and group names whose UVH patterns updateUVHValues refreshes; that
     * method sets both lists to null once it has finished.
     */
    LinkedList<String> rbbList = new LinkedList<>();
    LinkedList<String> rbbgList = new LinkedList<>();

    /**
     * Fills both name lists. updateUVHValues expects every name to exist both in
     * reportconfigurations.xml and in the database.
     */
    public FirewallPostProcess() {
        this.rbbList.add("Top Cloud Services");
        this.rbbList.add("Top Cloud Applications");
        this.rbbList.add("Top Cloud Users");
        this.rbbList.add("Top Cloud Category - Business");
        this.rbbList.add("Top Cloud Category - Social Media");
        this.rbbList.add("Top Cloud Category - File Sharing");
        this.rbbList.add("Cloud Service - Usage");
        this.rbbList.add("Cloud Service - Top Users");
        this.rbbList.add("Cloud Service - Top Applications");
        this.rbbList.add("Cloud Applications - Usage");
        this.rbbList.add("Cloud Applications - Top Users");
        this.rbbList.add("Cloud Applications - Top Services");
        this.rbbList.add("Cloud Users - Usage");
        this.rbbList.add("Cloud Users - Top Services");
        this.rbbList.add("Cloud Users - Top Applications");
        this.rbbList.add("Cloud Category-Service Drilldown Details");
        this.rbbList.add("Cloud Category Usage Graph");
        this.rbbList.add("Cloud Category Usage Table");
        this.rbbList.add("Cloud Category Usage Drilldown Details");
        this.rbbList.add("ReorderSuggestionInfo");
        this.rbbgList.add("CloudControl-Dashboard");
        this.rbbgList.add("Cloud Services Drilldown");
        this.rbbgList.add("Cloud Applications Drilldown");
        this.rbbgList.add("Cloud Users Drilldown");
        this.rbbgList.add("Cloud Category-Service Drilldown");
        this.rbbgList.add("Cloud Category Usage1");
        this.rbbgList.add("Cloud Category Usage2");
        this.rbbgList.add("Cloud Category Usage Drilldown");
        this.rbbgList.add("Policy Reorder Queries for PDF");
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public String getErrorMsg() {
        return error;
    }

    /**
     * Each call opens its own connection and closes it afterwards. A failure is logged at INFO
     * with the query text only and is not rethrown, so callers such as handleDirectDBQueries move
     * on to the next statement.
     */
    private void executeSingleQuery(String query) {
        Connection conn = null;
        Statement stat = null;
        try {
            out.log(Level.INFO, "QUERY EXECUTION >>>>> Going to execute query:::::" + query);
            conn = RelationalAPI.getInstance().getConnection();
            stat = conn.createStatement();
            stat.execute(query);
        } catch(Exception e) {
            out.log(Level.INFO, "QUERY EXECUTION >>>>> Problem while executing the query:::::" + query);
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Runs every statement of the given SQL file; bcp.exe lines are run as
     * external commands, IDENTITY lines are handled separately.
     */
    private void executeSQLFile(URL url) throws Exception {
        // Each non-blank line that does not start with # is taken as one whole statement, so a
        // statement must not span lines; a single trailing semicolon is cut off first. A failing
        // statement is logged and skipped, while a failure opening the URL or the connection
        // reaches the caller.
        URLConnection connection = url.openConnection();
        Connection conn = null;
        Statement stat = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stat = conn.createStatement();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if(!(line.equals("")) && !(line.startsWith("#"))) {
                    if (line.endsWith(";")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    // bcp lines never go to the database: after replaceMsSQL fills the
                    // placeholders, a line "bcp.exe X" runs as the shell command cmd /c
                    // .\bin\bcp.exe X, and any failure is logged so the next line still runs.
                    if (line.startsWith("bcp.exe")) {
                        // the unreplaced line is logged so that credentials stay out of the log
                        String rawLine = line;
                        line = replaceMsSQL(line);
                        try {
                            out.log(Level.FINE,"SQL TO EXECUTE :{0}", rawLine);
                            executeMsSQL("cmd /c .\\bin\\" + line);
                        } catch (Exception ex) {
                            logger.log("Problem SQL:::" + rawLine);
                            logger.fail("Problem occurred while executing the Query::::", ex);
                        }
                        continue;
                    }

                    // Bulk-load lines get ${location} replaced with the absolute server/conf path,
                    // so the data file is found relative to the install folder.
                    if (line.startsWith("load data")) {
                        line = replace(line);
                    }
                    // The text of this line is never executed. It only triggers the three fixed
                    // statements that renumber RBBCID in ReportBuildingBlockColumn_Temp.
                    if (line.startsWith("IDENTITY")) {
                        handleMssqlRBBColumnIdentity();
                        continue;
                    }
                    try {
                        out.log(Level.INFO,"Going to Execute:::::::::::{0}",line);
                        stat.execute(line);
                    } catch(Exception ee) {
                        logger.log("Problem SQL:::" + line);
                        logger.fail("Problem occurred while executing the Query::::", ee);
                    }
                }
            }
        } catch(Exception e) {
            throw e;
        } finally {
            if (stat != null) {
                stat.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Fills the location, database and credential placeholders of a bcp command line.
     */
    private String replaceMsSQL(String line) {
        // Runs on the first call only. The fields stay quoted afterwards and are reused as
        // replaceAll replacement strings by later bcp lines.
        if (isFirst.equals("0")) {

            pwd = Matcher.quoteReplacement(pwd);
            dbName = Matcher.quoteReplacement(dbName);
            userName = Matcher.quoteReplacement(userName);

        }
        if (dir == null) {
            String tempStr = "server" + File.separator + "conf" + File.separator;
            File dummy = new File(tempStr);
            dir = dummy.getAbsolutePath();
            dir = dir.replace('\\', '/');
            logger.log("Load data file location :::" + dir);
        }
        // Unlike the credentials, dbServer is used here without quoteReplacement, so a backslash
        // in it acts as an escape in the replacement text.
        line = line.replaceAll("\\$\\{location\\}", dir);
        line = line.replaceAll("\\$\\{dbName\\}", dbName);
        line = line.replaceAll("\\$\\{dbServer\\}", dbServer);
        if ("windows".equals(domain)) {
            // Windows authentication uses a trusted connection instead of user and password
            line = line.replaceAll("-U \\$\\{userName\\} -P \"\\$\\{pwd\\}\"", "-T");
        } else {
            line = line.replaceAll("\\$\\{userName\\}", userName);
            line = line.replaceAll("\\$\\{pwd\\}", pwd);
        }

        isFirst = "1";
        return line;
    }

    /**
     * Runs the command and writes its output to logs/loadingRBB.log.
     */
    private void executeMsSQL(String command) throws Exception {
        // Copies only the command's standard output, byte by byte, into logs/loadingRBB.log. The
        // file is opened without append, so each bcp line replaces the previous run's log, and the
        // method returns when the output stream ends without reading the exit code.
        BufferedReader in = null;
        FileOutputStream fos = new FileOutputStream("."+File.separator+"logs"+File.separator+"loadingRBB.log");
        Process pro = Runtime.getRuntime().exec(command);
        try {
            in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            int c;
            while ((c = in.read()) != -1) {
                fos.write(c);
            }
        } catch (IOException ioex) {
            System.out.println("Problem in loading the file");
            ioex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ee) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Fills only ${location}, caching the server/conf path in dir the same way replaceMsSQL does.
     * For a working directory C:\app the value is C:/app/server/conf, because File drops the
     * trailing separator and backslashes become slashes.
     */
    private String replace(String line) {
        if (dir == null) {
            String tempStr = "server" + File.separator + "conf" + File.separator;
            File dummy = new File(tempStr);
            dir = dummy.getAbsolutePath();
            dir = dir.replace('\\', '/');
            logger.log("Load data file location :::" + dir);
        }
        return line.replaceAll("\\$\\{location\\}", dir);
    }

    /**
     * Reads the first line of Patch/BuildProp.txt, holding "buildNumber_serverType".
     */
    private String getPreviousBuildPropDetails() {
        // Returns null and sets error when the file is empty; when the file is missing, the
        // exception is only logged and null comes back without error being set. For a first line
        // "8300_AB", preInstall takes 8300 as preBuildNo and AB as preServerType.
        String buildPropDetails = null;
        try {
            String buildPropFile = "Patch" + File.separator + "BuildProp.txt";
            File fileToRead = new File(buildPropFile);
            BufferedReader bfr = new BufferedReader(new FileReader(fileToRead));
            String detail = null;
            if ((buildPropDetails = bfr.readLine()) != null) {
                logger.log("Just getting the string from BuildProp.txt");
            }
            bfr.close();
            if (buildPropDetails == null) {
                logger.log("Unable to find the Build Number & server.type from BuildProp.txt");
                error = "Unable to find the Build Number & server.type from BuildProp.txt";
            }
        } catch (Exception e) {
            logger.log("Error while reading BuildNumber file.");
        }
        out.log(Level.FINER, "Previous Build Number_serverType from Installation :::::" + buildPropDetails);
        return buildPropDetails;
    }

    /**
     * Keeps the first four characters of buildnumber in troubleshooting/build.properties, so
     * 8300123 gives 8300. A missing file or key leaves the value null, and substring then throws.
     */
    private int getCurrentBuildNumber() {
        int buildNumber = -1;
        String buildFile = "troubleshooting/build.properties";
        FileInputStream fi = null;
        Properties buildProp = new Properties();
        try {
            fi = new FileInputStream(new File(buildFile));
            buildProp.load(fi);
        } catch (Exception e) {
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (Exception ee) {
            }
        }
        String buildNumberString = (String) buildProp.get("buildnumber");
        buildNumberString = buildNumberString.substring(0, 4);
        out.log(Level.FINER, "Current Build Number from Installation :::::" + buildNumber);
        buildNumber = Integer.parseInt(buildNumberString);
        return buildNumber;
    }

    /**
     * Copies backed-up files back to their original location, where that file still exists.
     */
    private void copyFiles(File filesLocation) throws Exception {
        // Walks the backup tree depth first. With backupDir Patch/v/c/, the file
        // Patch/v/c/conf/a.xml is copied to conf/a.xml relative to the working directory, and only
        // if that file still exists there, so files deleted since the backup are not recreated.
        if (filesLocation.isDirectory()) {
            File[] file = filesLocation.listFiles();
            for (int i = 0; i < file.length; i++) {
                copyFiles(file[i]);
            }
        } else {
            String source = filesLocation.getPath();
            // The part of the path after the backup-directory prefix (which ends with a separator)
            // is used as the destination, relative to the working directory.
            if (backupDir.length() < source.length()) {
                String destination = source.substring(backupDir.length(), source.length());
                if (new File(destination).exists()) {
                    copyFile(new File(source), new File(destination));
                }
            }
        }
    }

    /**
     * Overwrites dst with src in 1 KiB chunks. An IOException, such as a missing source or an
     * unwritable target, is printed and swallowed, so callers never learn that a copy failed.
     */
    private void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException eex) {
            eex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException erx) {
                erx.printStackTrace();
            }
        }
    }

    /**
     * Restores the backed-up files if the process is stopped before it completes.
     */
    private void registerForShutDown() {
        // preInstall and revertPatch each register a hook, so every call adds one more restore run
        // at exit. The hook reads backupDir only when it runs, so if backupDir is still null at
        // that point, new File(null) throws and the exception is only logged.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                try {
                    // The hook runs on any JVM exit, not only Ctrl-C, and restores the backup
                    // unless the install or revert has finished.
                    if (!isCompleted) {
                        copyFiles(new File(backupDir));
                    }
                } catch (Exception x) {
                    out.log(Level.INFO, "Problem while updating changes during Ctrl-C ", x);
                }
            }
        });
    }

    @Override
    protected void updateModuleDO(String modulePath) throws Exception {
        try {
            // The netflow tables are created after the base module update; an exception from the
            // base update is printed and rethrown, so the install fails.
            super.updateModuleDO(modulePath);
            createNetflowSchemaTables();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public int preInstall(Properties p) throws Exception {
        try {
            // Order matters: the database type and connection fields are loaded first because the
            // script, server.xml and database_params rewrites below read them. backupDir is set
            // only after those loads, so if either of them throws, the hook later runs with a null
            // backupDir.
            logger.init(null);
            out.log(Level.INFO, "Firewall Post Process invoked from preInstall()...........:");
            registerForShutDown();
            // Applies to this JVM only; installPatch also writes the same key into
            // system_properties.conf so that it is kept.
            System.setProperty("skipOpmPreProcessor", "true");
            out.log(Level.INFO, "Going to check the dbType from preInstall()...........:");
            dbType =    getActiveDBName();
            out.log(Level.INFO, "dbType from preInstall().............:"+ dbType);
            populateDBDetails(dbType);
            // For patchversion v and context c this gives Patch/v/c/ with the trailing separator
            // that copyFiles relies on.
            backupDir = "Patch" + File.separator + (String) p.get("patchversion") + File.separator + (String) p.get("context") + File.separator;
            String preBuildPropDetails = this.getPreviousBuildPropDetails();
            // When BuildProp.txt yields nothing, details is an empty array, so reading details[0]
            // below throws and preInstall returns 5.
            String[] details = preBuildPropDetails != null ? preBuildPropDetails.split("_") : new String[] {};
            preBuildNo = Integer.parseInt(details[0]);
            preServerType = details.length >= 2 ? details[1] : null;
            System.out.println("Your Build Number...: " + preBuildNo);
            // Rewrites the database port and home in the start scripts from portNo, which
            // populateDBDetails has just set.
            updateDBPortInOPMFiles();
            changeOPMDatabaseConfFiles(dbType);
            // writeNewDatabaseConfFile writes 8500_backup/database_params.conf, and
            // copyDatabaseConfFile on the next line copies that file into conf, so the two calls
            // must keep this order.
            writeNewDatabaseConfFile();
            copyDatabaseConfFile();
            copyPPMSpecificModuleFiles();
            updateServerXMLfile();
            // Carries the old ECTag into customer-config.xml; the same rewrite switches database
            // entries to mssql values when dbType is mssql.
            updateECTagValue();
            dbSpecificFileRenameHandling();
            opmIntallationActionForFWA(p);
            dllSoHandlingFor64bit(serverHome);
            // 1 reports success to the installer and 5 reports any failure; postInstall marks the
            // run complete only for 1.
            return 1;
        } catch (Exception x) {
            logger.fail("ERROR while installing Patch install():::", x);
            x.printStackTrace();
            return 5;
        }
    }

    @Override
    public void installPatch(Properties p) throws Exception {
        try {
            // The base installation runs first; an exception in any step stops all later steps and
            // is logged and rethrown, so the installer sees the install fail.
            super.installPatch(p);
            // updateBuildProps needs preServerType, and the DBType property below needs dbType,
            // both set by preInstall, so installPatch depends on preInstall having run on this
            // instance.
            updateBuildProps();
            addNewSystemProperty("skipOpmPreProcessor", "true");
            addNewSystemProperty("DBType", dbType);
            // License handling catches its own errors, so a failed license migration is printed
            // and the remaining steps still run.
            handleExistingLicense(p);
            createNewContextFolders();
            createNmapFolders();
            setFilePermission();
            updateNFALocaleFile();
            updateFWAMailServerSettings();
            deleteUnwantedFiles();
            deleteUnwantedDirectories();
            removeUnwantedExecutables("bin"+separator);
            removeUnwantedExecutables("lib"+separator);
            removeUnwantedExecutables("lib"+separator+"native"+separator);
            // Inserts the fixed ids 1001 and 1002; on a rerun these inserts fail and the error is
            // only printed.
            updateFWAModuleBuildNoInDatabase();
            // Role, social, time-zone, login-name and AD migrations, whose internal order matters
            // as described in migrateExistingFWAUsers.
            migrateExistingFWAUsers();
            syncExistingDevicesToOPM();
            createPPMSuccessFile(p, new File("ppmFile.txt"));
            SocialMediaDataHandler.addSMediaMetaTable();
            migrateMETrack();
            removeUnwantedJars(p);
            reInstallService();
            // Each query here gets its own connection, and a failed one does not stop the rest.
            handleDirectDBQueries();
        } catch (Exception x) {
            logger.fail("ERROR while installing Patch:::", x);
            x.printStackTrace();
            throw x;
        }
    }

    /**
     * Uses conf/netflow/mssql for mssql and conf/netflow/postgres for every other dbType,
     * including mysql and null. The netflow tables are created only when that DatabaseSchema.conf
     * exists, and errors are printed rather than rethrown, so updateModuleDO does not fail on
     * them.
     */
    private void createNetflowSchemaTables() {
        out.log(Level.INFO, "FirewallPostProcess...........createNetflowSchemaTables.....dbType.....:", dbType);
        String dbDir = "mssql".equals(dbType)? "mssql":"postgres";
        String nfaSchema = serverHome+separator+"conf"+separator+"netflow"+separator+dbDir+separator+"DatabaseSchema.conf";
        try {
            CreateSchema cs = new CreateSchema(RelationalAPI.getInstance().getDataSource());
            File schemaFile = new File(nfaSchema);
            out.log(Level.INFO, "Netflow Schema file path.......:"+ schemaFile.getPath());
            if(schemaFile.exists()){
                cs.createSchemas(true, false, new FileInputStream(schemaFile));
                cs.createTables("netflow");
            } else {
                out.log(Level.INFO, "Netflow SchemaFile Not available....:"+schemaFile.getPath());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the OPM module, but conf is resolved against the canonical working
     * directory rather than serverHome; a missing schema file is only logged.
     */
    private void createOPMSchemaTables() {
        try {
            CreateSchema cs = new CreateSchema(RelationalAPI.getInstance().getDataSource());
            File currentDir = new File(".");
            String installDir = currentDir.getCanonicalPath();
            String confOpm = installDir+File.separator+"conf"+File.separator+"OpManager"+File.separator;
            out.log(Level.INFO, "FirewallPostProcess...........createOPMSchemaTables()......:", dbType);
            File schemaFile = null;
            if("mssql".equals(dbType)){
                schemaFile =new File(confOpm+"MicrosoftSQL"+File.separator+"DatabaseSchema.conf");
            } else {
                schemaFile = new File(confOpm+"POSTGRESQL"+File.separator+"DatabaseSchema.conf");
            }
            if (schemaFile.exists()) {
                cs.createSchemas(true, true, new FileInputStream(schemaFile));
                cs.createTables("OpManager");
            } else {
                out.log(Level.INFO, "FirewallPostProcess..createOPMSchemaTables()...SchemaFile Not available....:", schemaFile.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postInstall(Properties p, int returnVal) throws Exception {
        try {
            // The update manager log is copied before completion is recorded. copyFile swallows
            // IOException, so a missing log does not keep isCompleted false.
            String srcUpdateMgr = serverHome + separator + "server" + separator + "default" + separator + "log" + separator;
            String dstUpdateMgr = serverHome + separator + "logs" + separator;
            copyFile(new File(srcUpdateMgr + "updatemgrlog0.txt"), new File(dstUpdateMgr + "updatemgrlog0.txt"));
            // Any return code other than 1 leaves isCompleted false, so the shutdown hook copies
            // the backup back when the JVM exits.
            isCompleted = returnVal == 1;
        } catch (Exception x) {
            logger.fail("ERROR while installing Patch:::", x);
            x.printStackTrace();
        }
    }

	/**
	 * Loads devices joined to their resources and existing credentials into one DataObject, adds
	 * credential rows by vendor type, and writes everything back with one DataAccess.update.
	 * Because both joins are inner joins, only devices that already have at least one credential
	 * row are seen.
	 */
	private void updateDeviceCredentialCmd()
	{
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("DeviceDetails"));
			Join fri2Resources = new Join("DeviceDetails","Resources",new String[]{"RID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
			Join fri2DeviceCredentials = new Join("DeviceDetails","DeviceCredentials",new String[]{"DDID"},new String[]{"DDID"},Join.INNER_JOIN);
			sql.addJoin(fri2Resources);
			sql.addJoin(fri2DeviceCredentials);
			sql.addSelectColumn(new Column("DeviceDetails","*"));
			sql.addSelectColumn(new Column("Resources","*"));
			sql.addSelectColumn(new Column("DeviceCredentials","*"));
			DataObject dataObject = DataAccess.get(sql);
			if(!dataObject.isEmpty()){
				// For the first vendor type, each device gains the credential
				// enableCommand=enable.
				Criteria crt = new Criteria(new Column("Resources", "VENDOR_TYPE"),"Cisco",Criteria.EQUAL );
				Iterator itr = dataObject.getRows("DeviceDetails",crt,fri2Resources);
				while(itr.hasNext()){
					// The vendor filter is on a Resources column, applied through the join, and the
					// rows come from DeviceDetails, so DDID belongs to the joined device.
					Long ddid = (Long)((Row)itr.next()).get("DDID");
					Row r = new Row("DeviceCredentials");
					r.set("DDID", ddid);
					r.set("CREDENTIAL_NAME", "enableCommand");
					r.set("CREDENTIAL_VALUE", "enable");
					Criteria crt1 = new Criteria(new Column("DeviceCredentials","CREDENTIAL_NAME"),"enableUserName",Criteria.EQUAL);
					Row r1 = dataObject.getRow("DeviceCredentials",crt1.and(new Criteria(new Column("DeviceCredentials","DDID"),ddid,Criteria.EQUAL)));
					// This device's enableUserName is cleared only when it is exactly "enable"; any
					// other value is kept.
					if((r1!=null)&&("enable".equals(r1.get("CREDENTIAL_VALUE")))){
						r1.set("CREDENTIAL_VALUE", null);
						dataObject.updateRow(r1);
					}
					dataObject.addRow(r);
				}
				// For the second vendor type, each device gains two rows, enableCommand=cli and
				// enablePrompt=>, and its enableUserName is not touched.
				crt = new Criteria(new Column("Resources", "VENDOR_TYPE"),"SRX Log Format",Criteria.EQUAL );
				itr = dataObject.getRows("DeviceDetails",crt,fri2Resources);
				while(itr.hasNext()){
					Long ddid = (Long)((Row)itr.next()).get("DDID");
					Row r = new Row("DeviceCredentials");
					r.set("DDID", ddid);
					r.set("CREDENTIAL_NAME", "enableCommand");
					r.set("CREDENTIAL_VALUE", "cli");
					dataObject.addRow(r);
					Row r1 = new Row("DeviceCredentials");
					r1.set("DDID", ddid);
					r1.set("CREDENTIAL_NAME", "enablePrompt");
					r1.set("CREDENTIAL_VALUE", ">");
					dataObject.addRow(r1);
				}
				DataAccess.update(dataObject);
			}

			// Device info profiles get the same enableCommand=enable row, again only for profiles
			// that already have a credential row; here a matching enableUserName of "enable"
			// becomes an empty string rather than null.
			sql = new SelectQueryImpl(new Table("DeviceInfoProfiles"));
			Join dpidJoin = new Join("DeviceInfoProfiles","DIPCredentials",new String[]{"DIPID"},new String[]{"DIPID"},Join.INNER_JOIN);
			sql.addJoin(dpidJoin);
			sql.addSelectColumn(new Column("DeviceInfoProfiles","*"));
			sql.addSelectColumn(new Column("DIPCredentials","*"));
			dataObject = DataAccess.get(sql);
			if(!dataObject.isEmpty())
			{
				Iterator itr = dataObject.get("DeviceInfoProfiles", "DIPID");
				while(itr.hasNext()){
					Long dipid = (Long)itr.next();
					Row r = new Row("DIPCredentials");
					r.set("DIPID", dipid);
					r.set("CREDENTIAL_NAME", "enableCommand");
					r.set("CREDENTIAL_VALUE", "enable");
					dataObject.addRow(r);
					Criteria crt1 = new Criteria(new Column("DIPCredentials","CREDENTIAL_NAME"),"enableUserName",Criteria.EQUAL);
					crt1 = crt1.and(new Criteria(new Column("DIPCredentials","DIPID"),dipid,Criteria.EQUAL));
					Row r1 = dataObject.getRow("DIPCredentials",crt1);
					if((r1!=null)&&("enable".equals(r1.get("CREDENTIAL_VALUE")))){
						r1.set("CREDENTIAL_VALUE", "");
						dataObject.updateRow(r1);
					}
				}
				DataAccess.update(dataObject);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 *  Refreshes the UVH patterns of the report building blocks and report building block groups
	 *  from reportconfigurations.xml.
	 **/
   private void updateUVHValues(Properties properties){
	  // For each listed name, it finds the building block in the XML, then that block's UVHValues
	  // row in the XML by GENVALUES = ORDERID, then the database UVHValues row through the join on
	  // RBBNAME. When the PATTERN values differ, the database row is replaced by a clone that
	  // carries the XML pattern.
	  try
	  {
		  String file=serverHome+ File.separator+"conf"+ File.separator+"FirewallAnalyzer"+ File.separator+"reportconfigurations.xml";
		  DataObject xmlObj = Xml2DoConverter.transform(file);
		  DataObject doo= DataAccess.constructDataObject();

		  //ReportBuildingBlock View
		  Table table1 = new Table("UVHValues");
		  Table table2 = new Table("ReportBuildingBlock");
		  SelectQuery dbQuery = new SelectQueryImpl(new Table("UVHValues"));
		  dbQuery.addSelectColumn(new Column("UVHValues","*"));
		  dbQuery.addSelectColumn(new Column("ReportBuildingBlock","*"));
		  Join join1 = new Join(table1,table2,new String[]{"GENVALUES"},new String[]{"ORDERID"},Join.INNER_JOIN);
		  dbQuery.addJoin(join1);
		  Criteria criteria = new Criteria(new Column("UVHValues","TABLE_NAME"),"ReportBuildingBlock",Criteria.EQUAL);
		  dbQuery.setCriteria(criteria);
		  DataObject dataObject = DataAccess.get(dbQuery);
		  for(String entry : rbbList){
			  Row r = xmlObj.getRow("ReportBuildingBlock",new Criteria(new Column("ReportBuildingBlock","RBBNAME"),entry,Criteria.EQUAL));
			  // A name missing from the XML leaves r null, so the next get throws and the outer
			  // catch ends the method before anything is written.
			  Row uvhRow = xmlObj.getRow("UVHValues",new Criteria(new Column("UVHValues","GENVALUES"),r.get("ORDERID"),Criteria.EQUAL));
			  Row dbRow = dataObject.getRow("UVHValues",new Criteria(new Column("ReportBuildingBlock","RBBNAME"),entry,Criteria.EQUAL),join1);

			  if(! dbRow.get("PATTERN").equals(uvhRow.get("PATTERN"))){
				  Row r1 =(Row)dbRow.clone();
				  r1.set("PATTERN", uvhRow.get("PATTERN"));
				 // The deletion is recorded in dataObject, whose update runs before
				 // DataAccess.add, so each old row is gone before its clone with the same key
				 // values is inserted.
				 dataObject.deleteRow(dbRow);
				  doo.addRow(r1);
			  }
		  }
		  DataAccess.update(dataObject);
		  DataAccess.add(doo);
		  // Cleared after use, so a second call on the same instance throws at the loop and only
		  // prints the trace.
		  rbbList=null;

		  //ReportBuildingBlockGroup View
		  DataObject dObj= DataAccess.constructDataObject();
		  Table table_1 = new Table("UVHValues");
		  Table table_2 = new Table("ReportBuildingBlockGroup");
		  SelectQuery db_Query = new SelectQueryImpl(new Table("UVHValues"));
		  db_Query.addSelectColumn(new Column("UVHValues","*"));
		  db_Query.addSelectColumn(new Column("ReportBuildingBlockGroup","*"));
		  // Groups join GENVALUES to RBBGID instead of ORDERID.
		  Join join_1 = new Join(table_1,table_2,new String[]{"GENVALUES"},new String[]{"RBBGID"},Join.INNER_JOIN);
		  db_Query.addJoin(join_1);
		  Criteria crit_1 = new Criteria(new Column("UVHValues","TABLE_NAME"),"ReportBuildingBlockGroup",Criteria.EQUAL);
		  db_Query.setCriteria(crit_1);
		  DataObject data_Object = DataAccess.get(db_Query);
		  for(String entry : rbbgList){
			  Row row = xmlObj.getRow("ReportBuildingBlockGroup",new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"),entry,Criteria.EQUAL));
			  Row uvh_Row = xmlObj.getRow("UVHValues",new Criteria(new Column("UVHValues","GENVALUES"),row.get("RBBGID"),Criteria.EQUAL));
			  Row db_Row = data_Object.getRow("UVHValues",new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"),entry,Criteria.EQUAL),join_1);

			  if(! db_Row.get("PATTERN").equals(uvh_Row.get("PATTERN"))){
				  Row r_1 =(Row)db_Row.clone();
				  r_1.set("PATTERN", uvh_Row.get("PATTERN"));
				  data_Object.deleteRow(db_Row);
				  dObj.addRow(r_1);
			  }
		  }
		  DataAccess.update(data_Object);
		  DataAccess.add(dObj);
		  rbbgList=null;
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }
   }

    /**
     * Maps XML UVHValues rows onto the ids the database uses. Each row names a table and a column
     * whose value equals its GENVALUES; that XML row is matched to a database row, GENVALUES takes
     * the database row's value in the same column, and the rewritten rows are inserted together at
     * the end.
     */
    private void getExistingUVHValues(URL url , Map pattern ){
	    try {
		   DataObject ob=DataAccess.constructDataObject();
		   DataObject xmlObj = Xml2DoConverter.transform(url,true,pattern);
		   Iterator uvhItr = xmlObj.getRows("UVHValues");
		   while(uvhItr.hasNext()){
			   Row uvhRow = (Row)uvhItr.next();
			   String table_name= (String)uvhRow.get("TABLE_NAME");
			   String column_name= ((String)uvhRow.get("COLUMN_NAME")).toUpperCase();
			   try {
				   Criteria crt = null;
				   Criteria crt1 = new Criteria(new Column(table_name,column_name), uvhRow.get("GENVALUES"), Criteria.EQUAL);
				   Row tableRow = xmlObj.getRow(table_name, crt1);
				   // RBBColumnOptions rows point at a column by RBBCID, so that id is first
				   // translated into the database's RBBCID through the referenced
				   // ReportBuildingBlockColumn row.
				   if("RBBColumnOptions".equals(table_name)){
					   Criteria crt2 = new Criteria(new Column("ReportBuildingBlockColumn","RBBCID"), tableRow.get("RBBCID"), Criteria.EQUAL);
					   Row dummy = xmlObj.getRow("ReportBuildingBlockColumn", crt2);
					   Object rbbcid = DataAccess.get("ReportBuildingBlockColumn", dummy).getFirstValue("ReportBuildingBlockColumn", "RBBCID");
					   tableRow.set("RBBCID", rbbcid);
				   }
				   // On mssql, parameter rows are matched by RBBNAME plus a LIKE on PARAMSQL
				   // rather than by the whole row.
				   if((("mssql".equals(dbType))&&("ReportBuildingBlockParams".equals(table_name)))){
					   Criteria crt2 = new Criteria(new Column("ReportBuildingBlockParams","RBBNAME"), tableRow.get("RBBNAME"), Criteria.EQUAL);
					   Criteria crt3 = new Criteria(new Column("ReportBuildingBlockParams","PARAMSQL"), tableRow.get("PARAMSQL"), Criteria.LIKE);
					   crt = crt2.and(crt3);
				   }
				   if("ReportBuildingBlock".equals(table_name)){
					   crt =new Criteria(new Column(table_name, "RBBNAME"),tableRow.get("RBBNAME"),Criteria.EQUAL);
				   }
				   // Without a special criterion, the XML row itself serves as the lookup
				   // template.
				   DataObject d = (crt == null)?DataAccess.get(table_name, tableRow):DataAccess.get(table_name,crt);
				   // When nothing matches, a second lookup uses a row holding only the value at
				   // column index 2 of the XML row.
				   if(d.isEmpty()){
					   Row modifiedRow = new Row(table_name);
					   modifiedRow.set(2, tableRow.get(2));
					   d=DataAccess.get(table_name,modifiedRow);
				   }
				   // Rows still unmatched are dropped; an exception on one row is logged and the
				   // loop goes on with the next.
				   if(!d.isEmpty()){
					   uvhRow.set("GENVALUES", d.getFirstValue(table_name, column_name));
					   ob.addRow(uvhRow);
				   }
			   } catch(Exception e){
				logger.log("Exception while getting Rows from Table :: "+table_name);
			   }
		   }
		   if(!ob.isEmpty()){
			   DataAccess.add(ob);
		   }
	  } catch(Exception ee){
		ee.printStackTrace();
	  }
   }
   
   /**
    * Carries the Device entries of one type from the installed DeviceCommand.xml into the patch
    * copy under Patch/<patchversion>/<context>/server/conf. It then writes the merged patch copy
    * over the installed file with an indentation of 8 spaces.
    */
   private void updateDeviceCommandXml(Properties properties){

	   // parsing both DeviceCommandxml
	   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	   DocumentBuilder            db = null;
	   Document                    doc = null;
	   Document                    doc2 = null;
	   try {
		   // Do not resolve external entities or DTDs
		   dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   dbf.setExpandEntityReferences(false);
		   db = dbf.newDocumentBuilder();
		   doc = db.parse(new File("."+File.separator+"server"+File.separator+"conf"+File.separator+"DeviceCommand.xml"));

		   doc2 = db.parse(new File("."+File.separator+"Patch"+ File.separator+properties.getProperty("patchversion")+ File.separator+properties.getProperty("context")+File.separator+"server"+File.separator+"conf"+File.separator+"DeviceCommand.xml"));
		   doc2.setXmlStandalone(true);

		   NodeList ndListFirstFile = doc.getElementsByTagName("Device");
		   NodeList ndListSecondFile = doc2.getElementsByTagName("Device");

		   TransformerFactory tFactory = TransformerFactory.newInstance();
		   Transformer transformer = tFactory.newTransformer();

		   transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	       transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "8");

		 // Walks the installed file's Device elements; each one whose type attribute equals the
		 // literal is deep-copied with importNode and appended under the patch document's root.
		 for(int i=0;i<ndListFirstFile.getLength();i++) {
			 Node node1 = ndListFirstFile.item(i);
			 Node node2 = ndListSecondFile.item(i);

			 Element ele1 = (Element)node1;
			 Element ele2 = (Element)node2;

			 String type = ele1.getAttribute("type");
			 // Carry the existing WatchGuard device entry over into the patched file
			 if("WatchGuard Firewall".equals(type)){
					Element e = doc2.getDocumentElement();
					e.appendChild(doc2.importNode(node1, true));
					doc2.replaceChild(e, e);
			 }
		 }
		DOMSource source= new DOMSource(doc2);
		StreamResult result = new StreamResult(new File("."+File.separator+"server"+File.separator+"conf"+File.separator+"DeviceCommand.xml"));
		transformer.transform(source, result);
	   } catch(Exception e) {
		e.printStackTrace();
	   }
   }

   /**
    * For each name, takes the first matching descendant of node2 and changes the cmd attribute
    * "set page 25" to "set output more" in its direct element children. Every name must be
    * present, because item(0) of an empty list is null.
    */
   private void updateCmd(Node node2,String[] arr){
	   for(String eleName : arr){
		   Node n = ((Element)node2).getElementsByTagName(eleName).item(0);
		   for(int j=0;j<n.getChildNodes().getLength();j++){
			   Node nn = n.getChildNodes().item(j);
			   if (nn.getNodeType() == Node.ELEMENT_NODE) {
					Element ee = (Element)nn;
					if("set page 25".equals(ee.getAttribute("cmd"))){
						ee.setAttribute("cmd","set output more");
					}
			   }
		   }
	   }
   }

   /**
    * Acts only for postgres when a bundled ./pgsql folder exists. It copies the Linux variant of
    * postgres_ext.conf on Linux and the other variant elsewhere, both to
    * pgsql/data/postgres_ext.conf.
    */
   private void updatePostgresExt(){
	   try{
		 if(("postgres".equals(dbType)) && (new File("."+ separator+"pgsql").exists())){
		   if(!osName.startsWith("Linux")){
			   copyFile(new File("."+ separator+"conf"+ separator+"postgres_ext.conf"), new File("."+ separator+"pgsql"+ separator+"data"+ separator+"postgres_ext.conf"));
		   } else {
			   copyFile(new File("."+ separator+"conf"+ separator+"postgres_ext_linux.conf"), new File("."+ separator+"pgsql"+ separator+"data"+ separator+"postgres_ext.conf"));
		   }
		 }
	   } catch(Exception e){
		 e.printStackTrace();
	   }
	}
	
    /**
     * Used to add the buildNo. of the migrated PPM version
     * in system_properties table.
     */
    public void updateFWAModuleBuildNoInDatabase() throws SQLException
    {
        // With preBuildNo 8300, the second row stores the text '8300' under
        // BUILD_MIGRATEDTO_OPM12. Both inserts share one try block, so if the first one fails, for
        // example because id 1001 already exists, the second is skipped and the error is only
        // printed.
        Connection conn = null;
        Statement stmt = null;
        try
        {
        	out.log(Level.INFO,"PPM Migration >>>> FirewallPostProcess.....Updating PPM information in system_Properties table");
        	String query1 = "insert into System_Properties values(1001, 'Application', 'MODULE_MIGRATEDTO_OPM12', 'FWA')";
        	String query2 = "insert into System_Properties values(1002, 'Application', 'BUILD_MIGRATEDTO_OPM12', '"+preBuildNo+"')";
        
        	conn = RelationalAPI.getInstance().getConnection();
        	stmt = conn.createStatement();
        	stmt.executeUpdate(query1); 
        	stmt.executeUpdate(query2);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	try
        	{
        		if (stmt != null)
        			stmt.close();
        		if (conn != null)
        			conn.close();
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }  
    
    /**
     * Queues each distinct IP address once, tagged FWA. Rows arrive in ascending RESOURCEID order,
     * so when resources 5 and 9 share an IP, only resource 5 and its display name are queued.
     */
    private void syncExistingDevicesToOPM()
	{
    	Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry ="select RESOURCEID,IPADDRESS,DISPLAYNAME from Resources order by RESOURCEID ASC";
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rst = stmt.executeQuery(qry);
			String dev_id = null;
			String dev_ip = null;
			String dis_name = null;
			List ipList = new ArrayList();  //Used to make sure each ip address is queued only once
			while(rst.next())
			{   
				dev_id = rst.getString("RESOURCEID");
				dev_ip = rst.getString("IPADDRESS");
				dis_name = rst.getString("DISPLAYNAME");
				if(!ipList.contains(dev_ip)){
					ipList.add(dev_ip);
					out.log(Level.INFO,"FWA_OPM device Sync. call for Device-name..........:>>>>>>>>>>>>>"+dev_ip);
					DeviceSynchHandler.getInstance().addDeviceInQueue(dev_ip, "FWA", new Long(dev_id), dis_name);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rst!=null)
					rst.close();
				if(stmt != null)
					stmt.close();
				if(conn != null)
					conn.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}	


	/**
	 * Migrates the users of the previous version.
	 */
	private void migrateExistingFWAUsers()
	{
		//Migrating user-"admin"
		migrateadminUserOnly();
		//Migrating all Administrator users except user "admin"
		migrateAllAdministratorUsersExceptadmin();
		//Migrating all previous version Operator(Guest) users
		migrateAllOldOperatorGuestUsers();
		updateSocialITMappingTable();
		// Gives every login except admin the JVM's default time zone.
		populateNFAuserTimeZoneTable();
        // Must stay after the role migrations and updateSocialITMappingTable, which select users
        // by FIRST_NAME values such as Administrator, Operator, Guest and trialuserlogin; this
        // step overwrites FIRST_NAME with the login name.
        updateAaaUserTable();	
        updateADUserDetailsToOPM();
	}


    /**
     * Reads both tables into maps keyed by USER_ID before any update. For each login, FIRST_NAME
     * becomes the login name, and DESCRIPTION becomes Administrator when the old FIRST_NAME was
     * exactly Administrator, otherwise Operator. Example: a user with FIRST_NAME Guest and login
     * x1 ends with FIRST_NAME x1 and DESCRIPTION Operator.
     */
    private void updateAaaUserTable(){
        Connection conn=null;
        java.sql.Statement stmt = null;
        ResultSet rst = null;
        String user_id = null;
        String user_name = null;
        String user_desc = null;
        try{
            HashMap aaaUserMap = new HashMap();
            HashMap aaaLoginMap = new HashMap();
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String qry = "select USER_ID,FIRST_NAME from AaaUser where FIRST_NAME!='trialuserlogin'";
            rst = stmt.executeQuery(qry);
            while(rst.next()) {
            	user_id = rst.getString("USER_ID");
                user_name = rst.getString("FIRST_NAME");
                aaaUserMap.put(user_id, user_name);
            }
            out.log(Level.INFO, "UserId_Description Map of AaaUser table >>>>>>>>>>>>>"+aaaUserMap);
            qry = "select USER_ID,NAME from AaaLogin where NAME!='trialuserlogin'";
            // Running a new query on the same Statement closes its previous ResultSet, which is
            // why the first result is read completely into a map beforehand.
            rst = stmt.executeQuery(qry);
            while(rst.next()) {
                user_id = rst.getString("USER_ID");
                user_name = rst.getString("NAME");
                aaaLoginMap.put(user_id, user_name);
            }
            out.log(Level.INFO, "UserId_Name Map of AaaLogin table >>>>>>>>>>>>>"+aaaLoginMap);
            Set keySet = aaaLoginMap.keySet();
            Iterator keySetIterator = keySet.iterator();
            while(keySetIterator.hasNext()){
            	String usr_id = ((String)keySetIterator.next()).trim();
            	String usr_name = ((String)aaaLoginMap.get(usr_id)).trim();
            	// Every login id needs an AaaUser row; a missing one makes trim throw and stops
            	// all remaining updates.
            	String usr_desc = ((String)aaaUserMap.get(usr_id)).trim();
            	String upQry_1 = "update AaaUser SET FIRST_NAME=? where USER_ID="+usr_id;
            	String upQry_2 = "update AaaUser SET DESCRIPTION='Administrator' where USER_ID="+usr_id;
            	if(!"Administrator".equals(usr_desc))
            	{
            		upQry_2 = "update AaaUser SET DESCRIPTION='Operator' where USER_ID="+usr_id;
            	}
            	// the login name is bound as a parameter so quotes in it cannot break the query
            	PreparedStatement pstmt = conn.prepareStatement(upQry_1);
            	try{
            		pstmt.setString(1, usr_name);
            		pstmt.execute();
            	}finally{
            		pstmt.close();
            	}
            	stmt.execute(upQry_2);
            }
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	try{
        		if(rst!=null){	 rst.close();}	
        		if(stmt!=null){ stmt.close();}
        		if(conn!=null){	 conn.close();}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
	
    /**
     * Marks every domain-mapped login with AUTH_METHOD=domain in AaaUserProperty, then adds an
     * ADInfo row with autologin off and SIP enabled for each ActiveDirectoryInfo domain. Ids are
     * collected into lists before inserting, because an update on the same Statement closes its
     * open ResultSet.
     */
    private void updateADUserDetailsToOPM()
	{
        Connection conn = null;
        Statement stmt=null;
        ResultSet rst = null;
        try{
        	conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String qry ="select LOGINID from LoginToDomainMapping";
			rst = stmt.executeQuery(qry);
			ArrayList loginIdlist = new ArrayList();
			while(rst.next())
			{
				loginIdlist.add(rst.getString(1));
			}
			for(int i=0;i<loginIdlist.size();i++)
			{
				String insertQuery = "insert into AaaUserProperty values("+loginIdlist.get(i)+",'AUTH_METHOD','domain')";
				stmt.executeUpdate(insertQuery);
			}
			if(loginIdlist.size()>0)
			{
				out.log(Level.INFO, "FWA-ADUsers population into AaaUserProperty table completed >>>>>>>>>>>>>>");
			}
			/* updating AD domains to ADInfo table */
			qry ="select AD_ID from ActiveDirectoryInfo";
			rst = stmt.executeQuery(qry);
			ArrayList adIdlist = new ArrayList();
			while(rst.next())
			{
				adIdlist.add(rst.getString(1));
			}
			for(int i=0;i<adIdlist.size();i++)
			{
				qry = "insert into ADInfo(AD_ID,AUTOLOGIN,SIPENABLED) values("+adIdlist.get(i)+",FALSE,TRUE)";
				if("mssql".equals(dbType))
				{
					// mssql bit columns take 0 and 1, since TRUE and FALSE are not literals there.
					qry = "insert into ADInfo(AD_ID,AUTOLOGIN,SIPENABLED) values("+adIdlist.get(i)+",0,1)";   
				}
				stmt.executeUpdate(qry);
			}
			if(adIdlist.size()>0)
			{
				out.log(Level.INFO, "FWA-AD domains are populated into ADInfo table successfully >>>>>>>>>>>>>>");
			}
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	try{
        		if(rst!=null){	 rst.close();}	
        		if(stmt!=null){ stmt.close();}
        		if(conn!=null){	 conn.close();}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Grants user 1 the role named AccessAllTables. With several matching roles the last ROLE_ID
	 * wins; with none, the insert reads values(1,null).
	 */
	private void migrateadminUserOnly()
	{
	    Connection conn = null;
	    Statement stmt=null;
	    ResultSet rst = null;
	    try{
	    	conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String qry = "select ROLE_ID from AaaRole where NAME='AccessAllTables'";
			rst = stmt.executeQuery(qry);
			String role_id = null;
			while(rst.next()) {
		        	role_id = rst.getString(1);
		    	}
			String qry1 = "insert into AaaAuthorizedRole values(1,"+role_id+")";
			out.log(Level.INFO, "admin USER Migration >>>>>>>>> admin user role query >>>>>"+qry1);
			stmt.executeUpdate(qry1);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	
	/**
	 * Adds a USERTOSOCIALITMAPPINGS row with the flag set for each user. On mssql every AaaUser
	 * row is taken, while elsewhere user 1 and the trialuserlogin user are skipped. Values are
	 * inserted by position, so the table must list the id before the flag.
	 */
	private void updateSocialITMappingTable()
	{
	    Connection conn = null;
	    Statement stmt=null;
	    ResultSet rst = null;
	    String qry = null;
	    try{
	    	conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			qry ="select USER_ID from AaaUser where USER_ID!=1 and FIRST_NAME!='trialuserlogin'";
			if("mssql".equals(dbType))
			{
				qry ="select USER_ID from AaaUser";
			}
			rst = stmt.executeQuery(qry);
			ArrayList userIdlist = new ArrayList();
			while(rst.next())
			{
				userIdlist.add(rst.getString(1));
			}
			for(int i=0;i<userIdlist.size();i++)
			{
				qry = "insert into USERTOSOCIALITMAPPINGS values("+userIdlist.get(i)+",TRUE)";
				if("mssql".equals(dbType))
				{
					qry = "insert into USERTOSOCIALITMAPPINGS values("+userIdlist.get(i)+",1)";   
				}
				stmt.executeUpdate(qry);
			}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Creates one Users_TZone row per login other than admin, all with the JVM's default zone id
	 * such as Europe/Berlin; nothing is written when no such login exists.
	 */
	private void populateNFAuserTimeZoneTable()
	{
	    Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			qry = "select NAME from AaaLogin where NAME!='admin'";
			rst = stmt.executeQuery(qry);
			ArrayList userNamelist = new ArrayList();
			while(rst.next())
			{
				userNamelist.add(rst.getString(1));
			}
			if(userNamelist.size()>0)
			{
						DataObject doo = DataAccess.constructDataObject();
						String myTZone=TimeZone.getDefault().getID(); 
						for(int i=0;i<userNamelist.size();i++)
						{
							Row tzoneRow=new Row("Users_TZone");
							tzoneRow.set("NAME", userNamelist.get(i));
							tzoneRow.set("ZONE_ID", myTZone);//zone id
							doo.addRow(tzoneRow);
						}
						DataAccess.add(doo);
			}
        }catch(Exception ex){
        ex.printStackTrace();
        }finally{
        	try{
        		if(rst!=null){	 rst.close();}	
        		if(stmt!=null){ stmt.close();}
        		if(conn!=null){	 conn.close();}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }

	}
	
	/**
	 * Builds one multi-row insert that grants every role named AccessAllTables or FullAccessAdmin
	 * to every Administrator user except id 1. With roles 10 and 11 and users 3 and 4 the text is
	 * values(3,10),(4,10),(3,11),(4,11): every pair ends with a comma except the very last one.
	 */
	private void migrateAllAdministratorUsersExceptadmin()
	{
	    Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			qry = "select ROLE_ID from AaaRole where NAME in('AccessAllTables','FullAccessAdmin')";
			rst = stmt.executeQuery(qry);
			ArrayList roleIdList = new ArrayList();
			while(rst.next()) {
		        roleIdList.add(rst.getString(1));
		    	}
			qry = "select USER_ID from AaaUser where FIRST_NAME='Administrator' and USER_ID!=1";
			rst = stmt.executeQuery(qry);
			ArrayList userIdList = new ArrayList();
			while(rst.next()) {
		        userIdList.add(rst.getString(1));
		    	}
			String qry1 = "insert into AaaAuthorizedRole values";
			for(int j=0;j<roleIdList.size();j++)
			{	
				for(int i=0;i<userIdList.size();i++)
				{
					if(j==roleIdList.size()-1 && i==userIdList.size()-1)
					{
						qry1 = qry1+"("+userIdList.get(i)+","+roleIdList.get(j)+")";
					}
					else
					{
						qry1 = qry1+"("+userIdList.get(i)+","+roleIdList.get(j)+"),";
					}
				}
			}
			out.log(Level.INFO, "All Administrator users ROLE_ID update queries :::::::: "+qry1);
			// Runs only when at least one user was found. With users but no role, the text ends at
			// "values" and the failure is only printed.
			if(userIdList.size()>0)
			{
				stmt.executeUpdate(qry1);
			}
		}catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Same cross product as the administrator migration, pairing the roles AccessAllTables and
	 * FullAccessUser with every user whose FIRST_NAME is Operator or Guest, user 1 included if it
	 * matches.
	 */
	private void migrateAllOldOperatorGuestUsers()
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			qry = "select ROLE_ID from AaaRole where NAME in('AccessAllTables','FullAccessUser')";
			rst = stmt.executeQuery(qry);
			ArrayList roleIdList = new ArrayList();
			while(rst.next()) {
		        roleIdList.add(rst.getString(1));
		    	}
			qry = "select USER_ID from AaaUser where FIRST_NAME='Operator' or FIRST_NAME='Guest'";
			rst = stmt.executeQuery(qry);
			ArrayList userIdList = new ArrayList();
			while(rst.next()) {
		        userIdList.add(rst.getString(1));
		    	}
			String qry1 = "insert into AaaAuthorizedRole values";
			for(int j=0;j<roleIdList.size();j++)
			{	
				for(int i=0;i<userIdList.size();i++)
				{
					if(j==roleIdList.size()-1 && i==userIdList.size()-1)
					{
						qry1 = qry1+"("+userIdList.get(i)+","+roleIdList.get(j)+")";
					}
					else
					{
						qry1 = qry1+"("+userIdList.get(i)+","+roleIdList.get(j)+"),";
					}
				}
			}
			out.log(Level.INFO, "OPERATOR and GUEST users ROLE_ID update queries :::::::: "+qry1);
			if(userIdList.size()>0)
			{
				stmt.executeUpdate(qry1);
			}
		}catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	
	/**
	 * Replaces ppmFile with the text "<patchversion> applied successfully" without a trailing
	 * newline. Failures go to the installer log and do not stop installPatch.
	 */
	private void createPPMSuccessFile(Properties p,File ppmFile)
	{
		PrintWriter pWriter=null;
		try
		{
			if(ppmFile.exists())
			{
				ppmFile.delete();
			}
			pWriter= new PrintWriter(new FileWriter(ppmFile), true);
			String patchName = (String)p.get("patchversion");
			pWriter.write(patchName);
			pWriter.write(" applied successfully");
		}catch(Exception e){
			logger.fail("ERROR while writting ppmFile.txt", e);
		}finally{
			if(pWriter != null)
				pWriter.close();
		}
	}
	
	/**
	 * Copies the two old tracking property files from server/conf into conf, each only when its
	 * old file exists. Before the first copy, an existing file of that name in conf is renamed to
	 * its _12000 name so it is kept. METrack.migrate on conf runs in every case.
	 */
	private void migrateMETrack()
	{
		try
		{
			File oldMETrackFile=new File(serverHome+separator+"server"+separator+"conf"+separator+"ZohoCreator.properties");
			File oldCdetfile=new File(serverHome+separator+"server"+separator+"conf"+separator+"cdet.properties");
			if(oldMETrackFile.exists()) {
				String zFile = serverHome+separator+"conf"+separator+"ZohoCreator.properties";
				File zoFile = new File(zFile);
				if(zoFile.exists()) {
					zoFile.renameTo(new File(serverHome+separator+"conf"+separator+"ZohoCreator_12000.properties"));	
				}
				
				out.log(Level.INFO, "METrack >>>>> Going to copy...:ZohoCreator.properties");
				filesCopy(oldMETrackFile,new File(zFile));
			}
			if(oldCdetfile.exists()) {
				out.log(Level.INFO, "METrack >>>>> Going to copy...:cdet.properties");
				filesCopy(oldCdetfile,new File(serverHome+separator+"conf"+separator+"cdet.properties"));
			}
			out.log(Level.INFO, "PPM >>>>> Migrating METrack...");
			METrack.migrate(serverHome+separator+"conf", "AdventNet ManageEngine Firewall Analyzer");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Deletes fixed file names under the home property's lib tree (native, native/64bit, iam,
	 * tomcat and lib itself) when they exist. A name listed twice is harmless because the second
	 * pass finds no file, and a null home gives paths under "null" that match nothing.
	 */
	private void removeUnwantedJars(Properties p) {
		try {
			ArrayList nativeJars = new ArrayList();
			nativeJars.add("DiscSpace.dll");
			nativeJars.add("TrayIcon12.dll");
			nativeJars.add("libDiscSpace.so");
			nativeJars.add("libws2ping.so");
			nativeJars.add("ws2ping.dll");
			for (int i = 0; i < nativeJars.size(); i++) {
				String fName = (String) nativeJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "native" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}

			ArrayList native64Jars = new ArrayList();
			native64Jars.add("ADAuth.dll");
			native64Jars.add("ADAuthWmi.dll");
			native64Jars.add("ADHandler.dll");
			native64Jars.add("ADUtil.dll");
			native64Jars.add("DiscSpace.dll");
			native64Jars.add("TrayIcon12.dll");
			native64Jars.add("libDiscSpace.so");
			for (int i = 0; i < native64Jars.size(); i++) {
				String fName = (String) native64Jars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "native" + File.separator + "64bit" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
			ArrayList iamJars = new ArrayList();
			iamJars.add("antisamy-1.4.4.jar");
			iamJars.add("ESAPI-1.4.4.jar");
			iamJars.add("jsoup-1.4.1.jar");
			for (int i = 0; i < iamJars.size(); i++) {
				String fName = (String) iamJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "iam" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
			ArrayList tomcatJars = new ArrayList();
			tomcatJars.add("commons-fileupload-1.2.1.jar");
			tomcatJars.add("jasper-jdt.jar");
			for (int i = 0; i < tomcatJars.size(); i++) {
				String fName = (String) tomcatJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "tomcat" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
			ArrayList libJars = new ArrayList();
			libJars.add("AdventNetInstallUtil.jar");
			libJars.add("AdventNetFramework.jar");
			libJars.add("AdventNetRssLibrary.jar");
			libJars.add("axis.jar");
			libJars.add("ant.jar");
			libJars.add("CherryUserClient.jar");
			libJars.add("commons-discovery-0.2.jar");
			libJars.add("commons-net-3.3.jar");
			libJars.add("commons-validator-1.3.0.jar");
			libJars.add("gson-1.3.jar");
			libJars.add("HTTPClient.jar");
			libJars.add("jboss-common-jdbc-wrapper.jar");
			libJars.add("jboss-compressed.jar");
			libJars.add("jboss-jca.jar");
			libJars.add("jboss-transaction.jar");
			libJars.add("jcommon.jar");
			libJars.add("jespa-1.0.11.jar");
			libJars.add("jfreechart.jar");
			libJars.add("jtds-1.2.jar");
			libJars.add("metrack.jar");
			libJars.add("mysql_connector.jar");
			libJars.add("mysql_connector.jar");
			libJars.add("postgresql_jdbc4.jar");
			libJars.add("postgresql_jdbc.jar");
			libJars.add("schemaSpy_5.0.0.jar");
			libJars.add("SMSLib.jar");
			libJars.add("SMSServer.jar");
			libJars.add("StrutsTlds.jar");
			libJars.add("taglibs-mailer.jar");
			libJars.add("trayicon.jar");
			libJars.add("WiFiMediation.jar");
			libJars.add("lucene-highlighter-2.2.0.jar");
			libJars.add("lucene-core-2.2.0.jar");
			libJars.add("lucene-queries-2.2.0.jar");
			libJars.add("lucene-demos-2.2.0.jar");

			for (int i = 0; i < libJars.size(); i++) {
				String fName = (String) libJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Linux, bin and troubleshooting are made executable with chmod runs that are not waited
	 * for. linkAsService.sh under serverHome then runs and is waited on through
	 * executeServiceLink.
	 */
	private void reInstallService() {
		try {

			if (!osName.startsWith("Linux")) {
				Runtime rn = Runtime.getRuntime();
				String[] cmdArr = { "cmd", "/c", ".\\bin\\service -r " };//No I18N
				Process pr = rn.exec(cmdArr);
				out.log(Level.INFO, "ManageEngine Firewall Analyzer Service Removed ::::::::::: ");
				// Waits for the old service to be removed before the new one is installed. The
				// install process below is not waited on.
				pr.waitFor();

				Runtime rn1 = Runtime.getRuntime();
				String cmdArr1[] = { "cmd", "/c", ".\\bin\\OpManagerService -i " };//No I18N
				rn1.exec(cmdArr1);
				out.log(Level.INFO, "ManageEngine OpManager Service Installed ::::::::::: ");
			}
			else {
				String binLoc = "./";
				Runtime.getRuntime().exec("chmod -R 755 bin/",null,new File("./"));
				Runtime.getRuntime().exec("chmod -R 755 troubleshooting/", null, new File("./"));
				List commandList = new ArrayList();
				commandList.add("/bin/sh");
				commandList.add(new File(serverHome + separator + "bin" + separator + "linkAsService.sh").getCanonicalPath());
				this.executeServiceLink(commandList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges standard error into standard output so that one reader drains both streams and the
	 * script cannot stall on a full pipe. Returns true once the process ends, whatever its exit
	 * code, and false only when starting or reading fails.
	 */
	private boolean executeServiceLink(List commandList){

		BufferedReader br = null;
		Process proc = null;
		String str = null;
		boolean permissionSuccess = false;
		StringBuilder strOutput= new StringBuilder();
		try {
			ProcessBuilder procB = new ProcessBuilder(commandList); 
			procB.redirectErrorStream(true);
			proc = procB.start();

			br = new BufferedReader(new InputStreamReader(proc.getInputStream()));  
			while ((str = br.readLine()) != null)  
			{  
				strOutput.append(str); 
			}
			br.close();
			proc.waitFor();
			permissionSuccess = true;
			out.log(Level.INFO, "PPM Service linked as ManageEngine OpManager::::::::" + strOutput.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return permissionSuccess;
	}

	/**
	 * indexSecurityLog is written as the opposite of the old indexTrafficLog: "true", which is
	 * also the default when no row exists, gives 'false', and any other value gives 'true'.
	 */
	private void handleDirectDBQueries() {
		ArrayList directQueries = new ArrayList();
		directQueries.add("TRUNCATE TABLE CountryCode");
		// Re-generate SQL
		directQueries.add("insert into SystemConfigurations values('regenerateSQL','true')");
		//Handling indexing of the security log based on the old traffic log setting
		String oldTrafficIndex = getIndexTrafficLogPropertyValue();
		if("true".equals(oldTrafficIndex)){
			directQueries.add("insert into SystemConfigurations values('indexSecurityLog','false')");
		}
		else{
			directQueries.add("insert into SystemConfigurations values('indexSecurityLog','true')");
		}

		// Old TFTP/SSHD should be set false
		directQueries.add("update SystemConfigurations SET CONF_VALUE='false' where CONF_NAME='tftp'");
		directQueries.add("update SystemConfigurations SET CONF_VALUE='false' where CONF_NAME='sshd'");
		directQueries.add("delete from SyslogCollectors where PORT=514");
		directQueries.add("update SeqGenState SET SEQNAME='FASyslogCollectors.SYSLOGCOLLECTOR_ID' where SEQNAME='SyslogCollectors.SYSLOGCOLLECTOR_ID'");

		for (int i = 0; i < directQueries.size(); i++) {
			String query = (String) directQueries.get(i);
			executeSingleQuery(query);
		}

	}

	/**
	 * Returns the last CONF_VALUE found for indexTrafficLog, or "true" when there is no row or the
	 * query fails.
	 */
	private String getIndexTrafficLogPropertyValue(){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String index_traffic="true";
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String qry = "select CONF_VALUE from SystemConfigurations where CONF_NAME='indexTrafficLog'";
			rst = stmt.executeQuery(qry);      
			while (rst.next()){
				index_traffic = rst.getString(1);
			}
			out.log(Level.INFO, "indexTrafficLog value in old-build installation >>>>>>>>>" + index_traffic);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(rst != null) rst.close();
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return index_traffic;
	}
	
	/**
	 * For server.type AS, each database folder's DatabaseSchema_as.conf becomes
	 * DatabaseSchema.conf and the old file is kept as DatabaseSchema_ds.conf. Otherwise
	 * persistence-configurations_ds.xml becomes the live file and the old one is kept as _as.
	 * Nothing happens when enterprise.txt is missing or empty, or when the variant file is absent.
	 */
	private void handleEnterpriseFiles() {
		try {
			// Handling enterprise files
			Properties eProps = getInstallProperties(new File("." + File.separator, "enterprise.txt"));
			if (eProps != null) {
				boolean isAdminServer = "AS".equals(eProps.getProperty("server.type"));
				if (isAdminServer) {
					isAdminInstalll = true;
					String app_path = "conf" + separator + "FirewallAnalyzer" + separator + "mysql" + separator;
					renameFile("ds", "as", app_path + "DatabaseSchema", ".conf");
					app_path = "conf" + separator + "FirewallAnalyzer" + separator + "mssql" + separator;
					renameFile("ds", "as", app_path + "DatabaseSchema", ".conf");
					app_path = "conf" + separator + "FirewallAnalyzer" + separator + "postgres" + separator;
					renameFile("ds", "as", app_path + "DatabaseSchema", ".conf");

				} else {
					String filePath = "conf" + separator + "Persistence" + separator;
					renameFile("as", "ds", filePath + "persistence-configurations", ".xml");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes UpgradeQueries_mssql.sql for mssql and UpgradeQueries.sql otherwise, from the
	 * classpath under server/default/conf; a missing resource makes executeSQLFile fail, which is
	 * only printed.
	 */
	private void migrationChangesHandling() {
		try {
			String upgradeQFile = "UpgradeQueries.sql";
            if ("mssql".equals(dbType)) {
            	upgradeQFile = "UpgradeQueries_mssql.sql";
            }
			URL altertbl = FirewallPostProcess.class.getClassLoader().getResource("server/default/conf/" + upgradeQFile);
			executeSQLFile(altertbl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only when images/rebrand exists. The first run creates RebrandBackup under the web
	 * images folder, and later runs copy that backup to images_old first. Each listed image is
	 * then moved into the backup and replaced by its rebrand version, so an image that has no
	 * rebrand version ends up absent from the images folder.
	 */
	private void handleRebranding(Properties p){
		String clientImgDir = "webapps"+File.separator+"fw"+File.separator+"images";
		String orgBackupDir = clientImgDir+File.separator+"RebrandBackup";
		String rebrandImgDir = "images"+File.separator+"rebrand";
		String [] rebrandImages = {"adv_logo.png", "firewall_login_logo.png", "cherry_fw_logo.png", "pdf.jpg", "foot.jpg", "tray_status_top.png","alerts-pdf.gif"};
		try{			
			File bkRebImgDir = new File(rebrandImgDir);
			if(bkRebImgDir.exists()){
				File bkDir = new File(orgBackupDir);
				if(!bkDir.exists()){
					bkDir.mkdirs();
				}
				else{
					copyFolder(bkDir, new File("webapps"+File.separator+"fw"+File.separator+"images_old"));
				}
				for(int i=0; i<rebrandImages.length; i++){
					String imageName = rebrandImages[i];
					String imgFile = clientImgDir+File.separator+imageName;
					String bkFile = orgBackupDir+File.separator+imageName;
					File dstFile = new File(imgFile);
					if(dstFile.exists()){
						PureUtils.moveFile(imgFile, bkFile);
					}
					String srcDir = rebrandImgDir+File.separator;
					String dstDir = clientImgDir+File.separator;
					takeFileBackup(srcDir, dstDir, imageName, imageName);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Paths are joined by plain concatenation, so srcDir and dstDir must end with a separator. A
	 * missing source is skipped silently, and an existing target is overwritten.
	 */
	private void takeFileBackup(String srcDir, String dstDir, String srcFile, String dstFile){
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			File src, dst;
			src = new File(srcDir+srcFile);
			dst = new File(dstDir+dstFile);
			if(src.exists()){
				fis = new FileInputStream(src);
				fos = new FileOutputStream(dst);
				byte[] buf = new byte[1024];
				int i = 0;
				while ((i = fis.read(buf)) != -1) {
					fos.write(buf, 0, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Loads the database table list through the DB adapter.
	 */
	public void prePopulateTableListForMickey() {
		// Opens a connection only to call the adapter's getTables with a null second argument; the
		// result is discarded and errors are printed.
		Connection c = null;
		try {
			c = RelationalAPI.getInstance().getConnection();
			RelationalAPI.getInstance().getDBAdapter().getTables(c, null);
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On Linux updates, replaces the pg_ctl start entry in the PostgreSQL start script.
	 */
	private void updateUserConfFiles(String action) {
		// Acts only for action "update" on Linux. It edits bin/startDB.sh when dbType is postgres,
		// otherwise bin/dbscript/startDB_postgres.sh, replacing the pg_ctl line that carries
		// -k${DB_HOME}/tmp with one that lacks that option, padded with blank lines.
		try {
			if ("update".equals(action) && osName.startsWith("Linux")) { //No I18N
				String file = "postgres".equals(dbType) ? "bin" + separator + "startDB.sh" : "bin" + separator + "dbscript" + separator + "startDB_postgres.sh";
				String newEntry = "\n\n"+"su -c \"${DB_HOME}/bin/pg_ctl -D ${DB_HOME}/data/ -l ${DB_HOME}/data/$HOSTNAME.err -o '-p${DB_PORT}'  start &\"  $(ls -ld ${DB_HOME}/data | awk '{print $3}')\n\n"; //No I18N
				String oldEntry = "su -c \"${DB_HOME}/bin/pg_ctl -D ${DB_HOME}/data/ -l ${DB_HOME}/data/$HOSTNAME.err -o '-p${DB_PORT} -k${DB_HOME}/tmp'  start &\"  $(ls -ld ${DB_HOME}/data | awk '{print $3}')"; //No I18N
				updateRevertEntries(action, file, newEntry, oldEntry, "replace");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates or reverts the jreCorrector and exception sorter entries in the wrapper,
	 * environment and database configuration files.
	 * @param action
	 */
	private void updateRevertMickeyLiteFileEntries(String action) {
		// On update, a block is appended after every line containing an anchor: the prelaunch
		// block after "Java Application" in wrapper.conf, the jreCorrector call after the
		// SERVER_HOME or DB_HOME line of the environment script, and an exception sorter after
		// transaction_isolation in both database parameter files. On revert, every line containing
		// the marker text is removed from those files.
		String wrapperFile = "server"+separator+"conf"+separator+"wrapper.conf";
		//wrapper file entries
		String wrapperEntry = "\nwrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\jreCorrector.bat\nwrapper.event.jvm_prelaunch.command.block=TRUE\nwrapper.event.jvm_prelaunch.command.block.timeout=20\nwrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE\nwrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE\n\n"; //No I18N
		String wrapperLine = "Java Application";  //No I18N

		//setcommonenv entries
		String setCommFile = "bin"+separator+"setCommonEnv.bat";
		String setCommonEntry = "\n\ncall \"%SERVER_HOME%\\bin\\jreCorrector.bat\"\n\n"; //No I18N
		String setCommLine = "set SERVER_HOME"; //No I18N 

		if ( osName.startsWith("Linux")) { //No I18N
			setCommFile = "bin"+separator+"setCommonEnv.sh";
			setCommonEntry = "\n\n. $SERVER_HOME/bin/jreCorrector.sh\n\n";
			setCommLine = "export DB_HOME";
		}

		//ExceptionSorter entries
		String dbFile = "conf"+separator+"database_params";
		String mysqlDBfile = dbFile+"_mysql.conf";
		String mssqlDBfile = dbFile+"_mssql.conf";

		// The active database's parameters live in database_params.conf and the others in
		// database_params_<db>.conf, so the file for the current dbType is redirected to the plain
		// name.
		if ("mysql".equals(dbType)) {
			mysqlDBfile = dbFile + ".conf";
		} else if ("mssql".equals(dbType)) {
			mssqlDBfile = dbFile + ".conf";
		} 

		if ("update".equals(action)) { //No I18N
			updateRevertEntries(action,wrapperFile, wrapperEntry, wrapperLine, "add"); 
			updateRevertEntries(action,setCommFile, setCommonEntry, setCommLine, "add");
			String excepSorter = "\n\n"+"exceptionsorterclassname=com.adventnet.db.adapter.";
			updateRevertEntries(action,mysqlDBfile, excepSorter+"mysql.MysqlExceptionSorter\n\n", "transaction_isolation", "add");
			updateRevertEntries(action,mssqlDBfile, excepSorter+"mssql.MssqlExceptionSorter\n\n", "transaction_isolation", "add");
		} else {
			updateRevertEntries(action,wrapperFile, "", "wrapper.event.jvm_prelaunch.command", "add"); 
			updateRevertEntries(action,setCommFile, "", "jreCorrector", "add");
			updateRevertEntries(action,mysqlDBfile, "", "exceptionsorterclassname", "add");
			updateRevertEntries(action,mssqlDBfile, "", "exceptionsorterclassname", "add");
		}
	}

	/**
	 * Handling of adding and replacing entries in the given file.
	 * Lines matching searchKey are dropped unless action is "update"; on update the
	 * line gets newEntry appended ("add") or is replaced by newEntry.
	 */
	private void updateRevertEntries(String action, String fileName, String newEntry, String searchKey,String opr) {
		// searchKey is matched as a literal substring (Pattern.quote with find) in the trimmed
		// line. With action update and opr add, a line "  key=1" is written as "key=1" followed by
		// newEntry; with any other action that line is dropped. Every line is written trimmed, and
		// a missing file is left untouched.
		BufferedReader br = null;
		PrintWriter pwrite = null;
		File micLiteFile = null;
		File micLiteTempFile = null;
		boolean renameFile = false;
		try {
			micLiteFile = new File(fileName);
			if (micLiteFile.exists()){
				micLiteTempFile = new File(micLiteFile.getAbsolutePath()+".temp");
				br = new BufferedReader(new FileReader(fileName));
				pwrite = new PrintWriter(new FileWriter(micLiteTempFile));
				Pattern searchPattern = Pattern.compile(Pattern.quote(searchKey));
				String line = null;
				while ((line = br.readLine()) != null) {
					String fileLineContent = line.trim();
					Matcher matcher = searchPattern.matcher(fileLineContent);
					if(matcher.find()){
						if("update".equals(action)){
							if("add".equals(opr)){
								fileLineContent += newEntry;
							} else {
								fileLineContent = newEntry;
							}
						} else {
							continue;
						}
					}
					pwrite.println(fileLineContent);
					pwrite.flush();
				}
				// Set only after every line has been copied, so a read or write error keeps the
				// original file and leaves the .temp copy behind.
				renameFile = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(br!=null){
					br.close();
				}
				if(pwrite!=null){
					pwrite.close();
				}
				if(renameFile){ 
					micLiteFile.delete();
					micLiteTempFile.renameTo(micLiteFile);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Renames the db specific report configuration xml file under conf/FirewallAnalyzer.
	 */
	private void dbSpecificFileRenameHandling() {
		// For mssql, reportconfigurations_mssql.xml becomes reportconfigurations.xml and the
		// previous file is kept as reportconfigurations_postgres.xml. For postgres both suffixes
		// are the same, so renameFile deletes reportconfigurations_postgres.xml and the main
		// file's content stays as it was.
		String currentDB = dbType;
		String defaultDB = "postgres";

		String fa_path = serverHome +separator+ "conf" + separator + "FirewallAnalyzer" + separator;
		String existing_file = "reportconfigurations";
		try {
			renameFile(defaultDB, currentDB, fa_path + existing_file, ".xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves reportconfigurations and two database variants from srcDir into dstDir. The variant
	 * suffixes leave out the current database: for mysql the _postgres and _mssql files move, for
	 * mssql the _mysql and _postgres files, and otherwise _mysql and _mssql.
	 */
	private void replaceFiles(String currentDB, String srcDir, String dstDir, String ext) {
		String confFile1 = "reportconfigurations";
		String confFile2 = "reportconfigurations_mysql";
		String confFile3 = "reportconfigurations_mssql";
		if("mysql".equals(currentDB)) {
			confFile2 = "reportconfigurations_postgres";
		} else if("mssql".equals(currentDB)) {
			confFile3 = "reportconfigurations_postgres";
		}
		new File(dstDir + confFile1 + ext).renameTo(new File(dstDir + confFile1 + ext));
		new File(dstDir + confFile2 + ext).renameTo(new File(dstDir + confFile2 + ext));
		new File(dstDir + confFile3 + ext).renameTo(new File(dstDir + confFile3 + ext));
		/* move db specific files from the source folder to the destination folder */
		new File(srcDir + confFile1 + ext).renameTo(new File(dstDir + confFile1 + ext));
		new File(srcDir + confFile2 + ext).renameTo(new File(dstDir + confFile2 + ext));
		new File(srcDir + confFile3 + ext).renameTo(new File(dstDir + confFile3 + ext));
	}

	/**
	 * When dstDir holds fileName_<currentDB>, the live srcDir file moves to dstDir as
	 * fileName_<moveDB>, and the _<currentDB> copy takes the live name in srcDir. For example,
	 * currentDB mssql with moveDB postgres swaps the mssql variant in. Without that copy nothing
	 * moves.
	 */
	private void renameDiffFolderFiles(String srcDir, String dstDir, String fileName, String currentDB, String moveDB, String fileExt) throws Exception{
		File currentFile = new File(srcDir + fileName + fileExt);
		File backupFile = new File(dstDir + fileName + "_" + currentDB + fileExt);
		File moveFile = new File(dstDir + fileName + "_" + moveDB + fileExt);

		if(backupFile.exists()) {
			currentFile.renameTo(moveFile);
			backupFile.renameTo(currentFile);
		}
	}

	/**
	 * Extracts the jar into tempDirPath and swaps each listed name.xml with its name_mssql.xml or
	 * name_mysql.xml variant, keeping the old file as name_postgres.xml. It then recompresses into
	 * the same jar and removes the temporary folder with a shell command. The File objects are
	 * built from the entries alone, relative to the working directory, so entries must include the
	 * path into tempDirPath.
	 */
	private void updateJars(String defaultDB, String currentDB, ArrayList fileList, String jarPath, String tempDirPath) throws Exception{
		File jarFile = new File(jarPath);
		if(jarFile.exists()) {
			// extract the jar, swap the db specific xml files, then compress it again
			JarExtractor.extract(new File(jarPath), new File(tempDirPath));

			for(int i = 0; i<fileList.size();i++){
				String fileName = (String)fileList.get(i);
				if("mssql".equals(currentDB)) {
					String pgFileName = fileName + "_postgres.xml";
					String sqlFileName = fileName + "_mssql.xml";
					File curFile = new File(fileName + ".xml");
					File pgFile = new File(pgFileName);
					File sqFile = new File(sqlFileName);
					curFile.renameTo(pgFile);
					sqFile.renameTo(curFile);
				}
				else if("mysql".equals(currentDB)) {
					String mysFileName = fileName + "_mysql.xml";
					String pgFileName = fileName + "_postgres.xml";
					File curFile = new File(fileName + ".xml");
					File mysFile = new File(mysFileName);
					File pgFile = new File(pgFileName);
					curFile.renameTo(pgFile);
					mysFile.renameTo(curFile);
				}
			}
			JarCompressor.compress(new File(tempDirPath), new File(jarPath));
			if(!osName.startsWith("Linux")) {
				executeCommand("cmd", "/c", "rd", "/s", "/q", tempDirPath);
			} else {
				executeCommand("rm", "-rf", tempDirPath);
			}
		}
	}

	/**
	 * Copies the command's standard output into logs/fwaserviceupdate.log, replacing earlier
	 * content, and returns when that stream ends; the exit code is not read.
	 */
	private void executeCommand(String... command) throws Exception{
		BufferedReader in = null;
		FileOutputStream fos = new FileOutputStream("logs" + separator + "fwaserviceupdate.log");
		Process p = Runtime.getRuntime().exec(command);
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int c;
			while((c = in.read()) != -1){
				fos.write(c);
			}
		} catch (IOException ioex) {
			System.out.println("Problem in renaming the xml files");
			ioex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
	}

	/**
	 * Renumbers RBBCID in ReportBuildingBlockColumn_Temp by adding an identity column, copying it
	 * into RBBCID and dropping it again. With startId 500, rows receive 500, 501, 502 and so on,
	 * in the order the database assigns identities. Each step runs on its own connection, and a
	 * failure is only logged.
	 */
	private void handleMssqlRBBColumnIdentity(){
		String identityQuery = "alter table ReportBuildingBlockColumn_Temp ADD TEMPID bigint IDENTITY NOT NULL";
		if(startId != 1){
			identityQuery = "alter table ReportBuildingBlockColumn_Temp ADD TEMPID bigint IDENTITY("+startId+",1) NOT NULL";
		}
		String[] sqlQueries = new String[]{
				identityQuery,
				"update ReportBuildingBlockColumn_Temp SET RBBCID=TEMPID",
				"alter table ReportBuildingBlockColumn_Temp DROP COLUMN TEMPID"
		};
		for(int i=0; i< sqlQueries.length; i++ ){
			executeSingleQuery(sqlQueries[i]);
		}

	}

	/**
	 * Throws when 8500_backup/conf/system_properties.conf is missing. Otherwise it returns the
	 * file's DBType value, which replaces the initial "postgres", so a file without that key
	 * yields null.
	 */
	private String getActiveDBName() throws Exception{
		String dbName = "postgres";
		String propfile = serverHome + separator +"8500_backup"+separator+"conf"+separator+"system_properties.conf";
		if (!(new File(propfile).isFile())){
			throw new Exception("database configuration file not found ["+propfile+"]");
		}
		FileInputStream fi = null;
		Properties dbParamsProp = new Properties();
		try{
			fi = new FileInputStream(new File(propfile));
			dbParamsProp.load(fi);

		}catch(Exception e){
			System.out.println( e.getMessage() );
			e.printStackTrace();
		}finally{
			try{
				if ( fi != null ){
					fi.close();
				}
			}catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		dbName = dbParamsProp.getProperty("DBType");
		return dbName;
	}

	private void populateDBDetails(String dbType) throws Exception {
		String dbfile = serverHome + separator +"8500_backup"+separator+"conf"+separator+"database_params.conf";
		if (!(new File(dbfile).isFile())){
			throw new Exception("database configuration file not found ["+dbfile+"]");
		}
		FileInputStream fi = null;
		Properties dbParamsProp = new Properties();
		try{
			fi = new FileInputStream(new File(dbfile));
			dbParamsProp.load(fi);
		}catch(Exception e){
			System.out.println( e.getMessage() );
			e.printStackTrace();
		}finally{
			try{
				if ( fi != null ){
					fi.close();
				}
			}catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		// A local variable is used, so the connectionUrl field is not set here. A URL with fewer
		// parts than the splitting below expects makes the indexing throw, which fails preInstall.
		String connectionUrl = dbParamsProp.getProperty("url");
		if("mysql".equals(dbType) || "postgres".equals(dbType)) {
			String[] tmp = connectionUrl.split(":");
			dbServer = tmp[2].substring(2);
			tmp = tmp[3].split("/");
			portNo = tmp[0];
			dbName = tmp[1];
			int ques = dbName.indexOf("?");
			if(ques > 0) {
				dbName = dbName.substring(0, ques);
			}
		} else if("mssql".equals(dbType)) {
			String [] tmp = connectionUrl.split(":");
			dbServer = tmp[3].substring(2);
			sqlServerName = dbServer;
			tmp = tmp[4].split(";");
			portNo = tmp[0];
			for (int i = 1; i < tmp.length; i++) {
				String [] tmp1 = tmp[i].split("=");
				if ("DatabaseName".equals(tmp1[0])) {
					dbName = tmp1[1];
				}
				else if ("Domain".equals(tmp1[0])) {
					domain = "windows";
					sqlDomainName = tmp1[1];
					logger.log("Windows Authentication..........:TRUE");
				}
				else if ("instance".equals(tmp1[0])) {
					// The instance is appended after two literal backslashes, so server db1 with
					// instance X becomes db1, two backslashes, X; replaceAll in replaceMsSQL turns
					// the pair into one backslash.
					dbServer = dbServer + "\\\\" + tmp1[1];
					sqlInstanceName = tmp1[1];
					logger.log("SQL Server Cluster setup ::::::::ClusterName..........:"+sqlInstanceName);
				}
			}
		}
		userName = dbParamsProp.getProperty("username");
		pwd = dbParamsProp.getProperty("password");
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database connectionUrl :::::::: "+connectionUrl);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database PortNo ::::::::::::::: "+portNo);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database dbServer ::::::::::::: "+dbServer);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database dbName ::::::::::::::: "+ dbName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database UserName ::::::::::::: "+userName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database pass ::::::::::::::::: "+(pwd != null ? "********" : null));
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database Server ::::::::::::::::: "+sqlServerName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database Domain ::::::::::::::::: "+sqlDomainName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database Instance ::::::::::::::::: "+sqlInstanceName);
	}

	/**
	 * Uses conf/FirewallAnalyzer/database_params_new.conf as a template and writes the filled-in
	 * result to 8500_backup/database_params.conf. With no template nothing is written, and
	 * copyDatabaseConfFile then copies whatever file is already there.
	 */
	private void writeNewDatabaseConfFile() {
		String newDBFileName = serverHome + separator + "conf" + separator + "FirewallAnalyzer" + separator+"database_params_new.conf";
		String dbUpdateFile = serverHome +separator+"8500_backup"+separator+"database_params.conf";
		BufferedReader br = null;
		PrintWriter pwrite = null;
		String dbURL = null;
		String changeDB_URL = null;
		File dbFile = null;

		try {

			dbFile = new File(newDBFileName);

			if (!dbFile.exists()) {
				out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> New database_params.conf not exists::::::: "+newDBFileName);
			} else {
				if("mssql".equals(dbType)) {
					dbURL = "jdbc:jtds:sqlserver://"+sqlServerName+":"+portNo+"/"+dbName;
					if(sqlDomainName != null) {
						dbURL = dbURL+";Domain="+sqlDomainName;
					}
					if(sqlInstanceName != null ) {
						dbURL = dbURL+";instanceName="+sqlInstanceName;
					}
					changeDB_URL = "jdbc:jtds:sqlserver://"+sqlServerName+":"+portNo+";DatabaseName="+dbName; 
					System.setProperty("sqlDBName", dbName);
					System.setProperty("PASSWORD", pwd);
				}
				else {
					dbURL = "jdbc:postgresql://"+dbServer+":"+portNo+"/"+dbName+
							"?dontTrackOpenResources=true&useUnicode=true&characterEncoding=utf8";
					changeDB_URL = "jdbc:postgresql://"+dbServer+":"+portNo+"/"+dbName;

				}
				out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> dbURL:::::::::::::: "+dbURL );
				out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> changeDB_URL::::::: "+changeDB_URL );
				br = new BufferedReader(new FileReader(newDBFileName));
				pwrite = new PrintWriter(new FileWriter(new File(dbUpdateFile)));

				String line = null;
				while ((line = br.readLine()) != null) {
					out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> dbURL:::::::::::::: "+dbURL );
					// Database-specific keys are rewritten first and skip the generic step. Every
					// other line falls through to the url and username rules, so template lines
					// starting with url or username are rewritten for both database kinds.
					if(("mssql".equals(dbType))) {
						if(line.startsWith("drivername")){
							pwrite.println("drivername net.sourceforge.jtds.jdbc.Driver");
							continue;
						}else if(line.startsWith("# password")){
							pwrite.println("password "+pwd);
							continue;
						}else if(line.startsWith("databasename")){
							pwrite.println("databasename MSSQL");
							continue;
						}else if(line.startsWith("mssql=")){
							pwrite.println("mssql="+changeDB_URL);
							continue;
						}else if(line.startsWith("mssqluser=")){
							pwrite.println("mssqluser="+userName);
							continue;
						}else if(line.startsWith("mssqlpwd=")){
							pwrite.println("mssqlpwd="+pwd);
							continue;
						}else if(line.startsWith("exceptionsorterclassname=")){
							pwrite.println("exceptionsorterclassname=com.adventnet.db.adapter.mssql.MssqlExceptionSorter");
							continue;
						}
					} else {
						if(line.startsWith("databasename")){
							pwrite.println("databasename POSTGRESQL");
							continue;
						}else if(line.startsWith("postgres=")){
							pwrite.println("postgres="+changeDB_URL);
							continue;
						}else if(line.startsWith("postgresuser=")){
							pwrite.println("postgresuser="+userName);
							continue;
						}
					}
					if(line.startsWith("url")){
						pwrite.println("url "+dbURL);
					} else if(line.startsWith("username")){
						pwrite.println("username "+userName);
					} else {
						pwrite.println(line);
					}
					pwrite.flush();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (pwrite != null) {
					pwrite.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();

			}
		}
	}

	/**
	 * Copies the file that writeNewDatabaseConfFile produced into conf. The old conf copy is
	 * deleted first, so when the source is missing the copy throws, the error is only printed, and
	 * conf is left without database_params.conf.
	 */
	private void copyDatabaseConfFile(){
		try{
			File dbfile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
			if(dbfile.exists()){
				out.log(Level.INFO,"Going to delete >>>>>>>"+dbfile.getName());
				dbfile.delete();
			}
			File srcFile = new File(serverHome +separator+"8500_backup"+separator+"database_params.conf");
			File dstFile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
			out.log(Level.INFO,"Going to copy database_params.conf>>>>>>>");
			Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * For each of three configuration files, the live file is renamed to its _8500 name, and only
	 * then, if a replacement exists, the replacement takes the live name. All three replacements
	 * are looked up in conf/FirewallAnalyzer, including the ones for the netflow and
	 * Authentication targets.
	 */
	private void copyPPMSpecificModuleFiles()
	{
		try
		{
			String confFWAdir = serverHome+separator+"conf"+separator+"FirewallAnalyzer";		
		
			File oldConfFile = new File(confFWAdir+separator+"conf-files.xml");
			File ppmConfFile = new File(confFWAdir+separator+"conf-files_ppm.xml");
			if(oldConfFile.exists()){
				out.log(Level.INFO, "Going to rename >>>>>>>"+oldConfFile.getName());
				oldConfFile.renameTo(new File(confFWAdir+separator+"conf-files_8500.xml"));						
				if(ppmConfFile.exists()){
					out.log(Level.INFO, "Going to rename >>>>>>>"+ppmConfFile.getName());
					ppmConfFile.renameTo(new File(confFWAdir+separator+"conf-files.xml"));
				}
			}
			
			String confNFAdir = serverHome+separator+"conf"+separator+"netflow";
			File oldNfaConfFile = new File(confNFAdir+separator+"conf-files.xml");
			File ppmNfaConfFile = new File(confFWAdir+separator+"conf-files_nfa.xml");
			if(oldNfaConfFile.exists()){
				out.log(Level.INFO, "Going to rename >>>>>>>"+oldNfaConfFile.getName());
				oldNfaConfFile.renameTo(new File(confNFAdir+separator+"conf-files_8500.xml"));
				if(ppmNfaConfFile.exists()){
					out.log(Level.INFO, "Going to rename >>>>>>>"+ppmNfaConfFile.getName());
					ppmNfaConfFile.renameTo(new File(confNFAdir+separator+"conf-files.xml"));
				}
			}
			
			String confAuthdir = serverHome+separator+"conf"+separator+"Authentication";
			File oldAuthFile = new File(confAuthdir+separator+"auth-conf.xml");
			File ppmAuthFile = new File(confFWAdir+separator+"auth-conf_ppm.xml");
			if(oldAuthFile.exists()){
				out.log(Level.INFO, "Going to rename >>>>>>>"+oldAuthFile.getName());
				oldAuthFile.renameTo(new File(confAuthdir+separator+"auth-conf_8500.xml"));
				if(ppmAuthFile.exists()){
					out.log(Level.INFO, "Going to rename >>>>>>>"+ppmAuthFile.getName());
					ppmAuthFile.renameTo(new File(confAuthdir+separator+"auth-conf.xml"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    /**
     * Reads the Connector attributes of the old 8500_backup/conf/server.xml into one map; with
     * several Connector elements the last one's values win. getAttribute returns an empty string,
     * not null, for attributes that are absent.
     */
    private void updateServerXMLfile() {
        HashMap serverMap = new HashMap();
        try {
            File oldXmlFile = new File(serverHome+separator+"8500_backup"+separator+"conf"+separator+"server.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(oldXmlFile);

            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("Connector");

            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);
                out.log(Level.INFO, "\nServerXML >>>>> Current Element :::::"+nNode.getNodeName());

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    serverMap.put("port", eElement.getAttribute("port"));
                    serverMap.put("redirectPort", eElement.getAttribute("redirectPort"));
                    serverMap.put("enableLookups", eElement.getAttribute("enableLookups"));
                    serverMap.put("SSLEnabled", eElement.getAttribute("SSLEnabled"));
                    serverMap.put("address", eElement.getAttribute("address"));
                    serverMap.put("keystoreFile", eElement.getAttribute("keystoreFile"));
                    serverMap.put("keystorePass", eElement.getAttribute("keystorePass"));
                    serverMap.put("secure", eElement.getAttribute("secure"));
                    serverMap.put("sslProtocol", eElement.getAttribute("sslProtocol"));
                    serverMap.put("protocol", eElement.getAttribute("protocol"));
                }
            }   
            updateNewServerXMLFile(serverMap);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }    
    /**
     * Uses HTTPS mode when the old connector had secure="true"; the live server.xml is then kept
     * as server_http.xml and replaced by server_xml_bkp/ssl_server.xml before editing. The old
     * values are then written into the first Connector of the live file, and the file is saved.
     */
    private void updateNewServerXMLFile(HashMap map) {
        try {
            // The keystore password is left out of the log
            HashMap logMap = new HashMap(map);
            logMap.remove("keystorePass");
            out.log(Level.INFO, "Old_Server.xml >>>>> Complete Map details :::::"+logMap);
            boolean httpsMode = false;          
            if(map.get("secure")!=null){
                String secure = (String) map.get("secure");
                if("true".equals(secure)){
                    httpsMode = true;
                }
            }    
            // An empty or missing old address leaves the default built from "0.0" twice, i.e.
            // 0.0.0.0.
            String localAdd = "0.0";
            String clientAddress = localAdd+"."+localAdd;
            if(map.get("address")!=null){
                String add = (String) map.get("address");
                if(!"".equals(add)) {
                    clientAddress = (String) map.get("address");
                }
            }
            if(httpsMode) {
                out.log(Level.INFO, "Old FWA installation WebServer setup >>>>>>>>>> https");
                File httpFile = new File(serverHome+separator+"conf"+separator+"server.xml");
                httpFile.renameTo(new File(serverHome+separator+"conf"+separator+"server_http.xml"));

                File httpsBkFile = new File(serverHome+separator+"server_xml_bkp"+separator+"ssl_server.xml");
                File httpsFile = new File(serverHome+separator+"conf"+separator+"server.xml");                
                filesCopy(httpsBkFile,httpsFile);
            } else {
                out.log(Level.INFO, "Old FWA installation WebServer setup >>>>>>>>>> http");
            }
    
            String serverXML = serverHome+separator+"conf"+separator+"server.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(serverXML);
            doc.getFirstChild();
            Node cntr = doc.getElementsByTagName("Connector").item(0);
            Element elmnt = (Element)doc.getElementsByTagName("Connector").item(0);
            NamedNodeMap attr = cntr.getAttributes();
            Node nodeAttr = null;
            // port, enableLookups and redirectPort change only when the live connector already has
            // them, whereas address and the HTTPS attributes are added when absent.
            nodeAttr = attr.getNamedItem("port");
            if(nodeAttr!=null) {
                nodeAttr.setTextContent((String) map.get("port"));            
            }
            nodeAttr = attr.getNamedItem("address");           
            if(nodeAttr!=null) {
                nodeAttr.setTextContent(clientAddress);
            }else{
                elmnt.setAttribute("address",clientAddress);
            }   
            nodeAttr = attr.getNamedItem("enableLookups");           
            if(nodeAttr!=null) {
                nodeAttr.setTextContent((String) map.get("enableLookups"));                
            }
            if(httpsMode) {
                    nodeAttr = attr.getNamedItem("SSLEnabled");           
                    if(nodeAttr!=null) {
                        nodeAttr.setTextContent((String) map.get("SSLEnabled"));
                    }else{
                        elmnt.setAttribute("SSLEnabled",(String) map.get("SSLEnabled"));
                    }   
                    nodeAttr = attr.getNamedItem("keystoreFile");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("keystoreFile"));
                    }else{
                        elmnt.setAttribute("keystoreFile",(String) map.get("keystoreFile"));
                    }   
                    
                    nodeAttr = attr.getNamedItem("keystorePass");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("keystorePass"));
                    }else{
                        elmnt.setAttribute("keystorePass",(String) map.get("keystorePass"));
                    }   
                    nodeAttr = attr.getNamedItem("secure");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("secure"));
                    }else{
                        elmnt.setAttribute("secure",(String) map.get("secure"));
                    } 
                    
                    nodeAttr = attr.getNamedItem("protocol");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("protocol"));
                    }else{
                        elmnt.setAttribute("protocol",(String) map.get("protocol"));
                    } 
                    
                    nodeAttr = attr.getNamedItem("sslProtocol");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("sslProtocol"));
                    }else{
                        elmnt.setAttribute("sslProtocol",(String) map.get("sslProtocol"));
                    } 
            } else {
                    nodeAttr = attr.getNamedItem("redirectPort");           
                    if(nodeAttr!=null) {
                        nodeAttr.setTextContent((String) map.get("redirectPort"));
                    }
            }            
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(serverXML));
            transformer.transform(source, result);
            out.log(Level.INFO, "New server.xml updated successfully >>>>>>>>");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * ECTag comes from the old persistence-configurations.xml when that file exists, and is
     * "MLite" otherwise; the result is inserted into customer-config.xml as one new configuration
     * line.
     */
    private void updateECTagValue() throws Exception {
		try { 
			String ecTag = "MLite";
			String oldFile = serverHome+separator+"8500_backup"+separator+"conf"+separator+"Persistence"+separator+"persistence-configurations.xml";
			if(new File(oldFile).exists()) {
				ecTag = getOldECTagValue(oldFile);
				out.log(Level.INFO, "ECTag value from old-file..............:" +ecTag);
			}
			String fileName = serverHome+separator+"conf"+separator+"customer-config.xml";
			String ecTagLine = "\n<configuration name=\"ECTag\" value=\""+ecTag+"\"/>";			
			out.log(Level.INFO, "Going to update ECTag value in customer-config.xml..............:" +ecTagLine);
			updateCusConFile(fileName,ecTagLine);    
			} catch (Exception e) {
				out.log(Level.INFO,"Exception while updating ECTag value in customer-config.xml");
                e.printStackTrace();
        }
    }
    
	/**
	 * Returns the value of the first configuration element named ECTag, or "MLite" when no such
	 * element exists or parsing fails.
	 */
	private String getOldECTagValue(String perFile) {
		try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // External entities resolve to an empty local file
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        new File("localhost.dtd").createNewFile(); 
                        return new InputSource(new FileInputStream("localhost.dtd"));
                    }catch(Exception e) {
                        e.printStackTrace();
						return null;
                    }
                }
            });
            Document doc = docBuilder.parse(new FileInputStream(perFile));
            NodeList configList = doc.getElementsByTagName("configuration"); 
			for(int i=0;i<configList.getLength();i++) {
				Element ele = (Element) configList.item(i);
				if("ECTag".equals(ele.getAttribute("name"))) {
					return ele.getAttribute("value");
				}
			}
			return "MLite";
        } catch (Exception e) {
			e.printStackTrace();
        }
		return "MLite";
	}

    /**
     * Renames customer-config.xml to customer_config_ppm.xml and writes a new customer-config.xml
     * from it line by line, inserting the ECTag line right after the DSAdapter line for every
     * database type. indexOf(...) > 0 finds a key anywhere after the first character, which holds
     * for lines that start with a tag.
     */
    private void updateCusConFile(String fileName, String ecTagLine)
	{
		BufferedReader br =null;
		PrintWriter pwrite = null;
		try
		{
			File cusFile = new File(fileName);
			File ppmCusFile = null;
			String line = null;
			out.log(Level.INFO, "old customer-config.xml file::::"+cusFile.getAbsolutePath());

			if(cusFile.exists())
			{
				ppmCusFile = new File(serverHome+separator+"conf"+separator+"customer_config_ppm.xml");
				cusFile.renameTo(ppmCusFile);
				br =new BufferedReader(new FileReader(ppmCusFile));
				pwrite = new PrintWriter(new FileWriter(new File(fileName)));			
				out.log(Level.INFO, "Going to write new customer-config.xml file::::::::DBType::::::"+dbType);

				while((line = br.readLine()) != null)
				{			
					// For mssql, the DBName, StartDBServer and DSAdapter lines get mssql values,
					// and the certificate and symmetric key lines get fixed names; a
					// treat.char.as.nchar property is written just before certificate.name.
					if("mssql".equals(dbType))
					{
						if(line.indexOf("DBName")>0){
							String db_name = "<configuration name=\"DBName\" value=\"mssql\"/>";
							pwrite.println(db_name);
						} else if(line.indexOf("StartDBServer")>0){
							String start_db = "<configuration name=\"StartDBServer\" value=\"false\"/>";
							pwrite.println(start_db);
						} else if(line.indexOf("DSAdapter")>0){
							String ds_adap = "<configuration name=\"DSAdapter\" value=\"mssql\"/>";
							pwrite.println(ds_adap);
							pwrite.println(ecTagLine);
						} else if(line.indexOf("certificate.name")>0){
							String nchar_val = "<property name=\"treat.char.as.nchar\" value=\"true\"/>";
							pwrite.println(nchar_val);
							String cert_name = "<property name=\"certificate.name\" value=\"ZOHO_CERT\"/>";
							pwrite.println(cert_name);
						} else if(line.indexOf("certificate.subject")>0){
							String cert_sub = "<property name=\"certificate.subject\" value=\"Created by Acme\"/>";
							pwrite.println(cert_sub);
						} else if(line.indexOf("symmetrickey.name")>0){
							String symm_key = "<property name=\"symmetrickey.name\" value=\"ZOHO_SYMM_KEY\"/>";
							pwrite.println(symm_key);	
						}
						else{
							pwrite.println(line);
						}
					}
					else
					{
						if(line.indexOf("DSAdapter")>0){
							pwrite.println(line);	
							pwrite.println(ecTagLine);	
						}
						else
							pwrite.println(line);	
					}
				}
				pwrite.flush();
				out.log(Level.INFO, "Writing of new customer-config.xml file completed::::::::");
			}
			else
				out.log(Level.INFO, "old customer-config.xml file not available ::::::::"+cusFile.getAbsolutePath());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(br !=null)
					br.close();
									
				if(pwrite !=null)
					pwrite.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}	
	
    @Override
    public int preRevert(Properties p) throws Exception {
        // Returns 9 to stop the revert and 1 to let it go on. In UI mode ("mode" equal to "true")
        // with no earlier error, the user is asked: Abort (option 0) sets error and gives 9, while
        // Continue or closing the dialog (-1) gives 1. An earlier error gives 9 without asking.
        out.log(Level.SEVERE,"Firewall Post Process invoked");
		
        String uiMode = p.getProperty("mode");
        System.out.println("::::mode::::::::"+uiMode);
		if("true".equals(uiMode) && error==null) {
			JDialog rvtParent = (JDialog) p.get("parentDialog");
			if(rvtParent==null){
				rvtParent = UpdateManagerUtil.getParent();
			}		
			Object rvtOptions[] ={"Abort", "Continue"};
			int rvtResult = JOptionPane.showOptionDialog(rvtParent.getContentPane(),"Service Pack revert will make this install into pevious version.", "Revert Warning",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE, null, rvtOptions, rvtOptions[0]);
			if(rvtResult ==0)
			{
				error = "Click Abort and contact support for uninstalling.";
			}
		}
		if(error != null){
            return 9;
        }
		return 1;
    }

	@Override
	public void revertPatch(Properties p){
		// backupDir is set before super.revertPatch, so the hook can restore from it if the JVM
		// exits mid-revert. The revert SQL file is chosen by the DBType in 8500_backup,
		// isCompleted becomes true only after that file has run, and errors are logged without
		// reaching the installer.
		try{
			logger.init(null);
			registerForShutDown();
			backupDir = "Patch"+File.separator+(String) p.get("patchversion")+File.separator+(String) p.get("context")+ File.separator;
			super.revertPatch(p);
			String revertQFile = "RevertQueries.sql";
			dbType=getActiveDBName();
			if("mssql".equals(dbType))
					revertQFile = "RevertQueries_mssql.sql";
			executeSQLFile(FirewallPostProcess.class.getClassLoader().getResource("server/default/conf/"+revertQFile));
			isCompleted = true;
		}
		catch(Exception x){
			out.log(Level.INFO,"Problem during the revertion of patch ",x);
		}
		finally{
			try {
				out.log(Level.SEVERE,"Going to stop the Database ");
			}
			catch(Exception e){
				out.log(Level.SEVERE,"Problem in stopping the Database ",e);
			}
		}
	}
	
	/**
	 * Runs as one batch: clears the zone columns in RuleDetails, saves INTERFACEID, RID and
	 * INTERFACE_NETWORK_ZONE into InterfaceDetails_Temp, then clears INTERFACE_NETWORK_ZONE. The
	 * copy has to come before that clearing, or the zone values are lost.
	 */
	private void handleDataTypeChange()
	{
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stat = conn.createStatement();
			// mysql builds the copy with CREATE TABLE ... AS SELECT, and every other type with
			// SELECT ... INTO.
			stat.addBatch("update RuleDetails set SRC_ZONE=NULL,DST_ZONE=NULL");
			if("mysql".equals(dbType))
			{
				stat.addBatch("create table InterfaceDetails_Temp as select INTERFACEID,RID,INTERFACE_NETWORK_ZONE from InterfaceDetails");
			}
			else
			{
				stat.addBatch("select INTERFACEID,RID,INTERFACE_NETWORK_ZONE into InterfaceDetails_Temp from InterfaceDetails");
			}
			stat.addBatch("update InterfaceDetails set INTERFACE_NETWORK_ZONE=null");
			stat.executeBatch();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(stat!= null)
					stat.close();
				if(rs!= null)
					rs.close();
				if(conn != null)
					conn.close();
			}
			catch(Exception ee){}
		}
	}

    // Drops the default constraint bound to each given table/column pair (SQL Server)
    private static void dropDFConstraintsOfNewModifyColumns(final String[] tableArray, final String[] columnArray) {
        // Pairs tableArray[j] with columnArray[j], so columnArray needs at least as many entries.
        // For each pair it finds default-value constraints (xtype D) on that column through
        // sysobjects, sysconstraints and syscolumns and drops the one found.
        Connection conn = null;
        Statement stat = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stat = conn.createStatement();
            for (int size = tableArray.length, j = 0; j < size; ++j) {
                stat.execute("SELECT name FROM sysobjects so JOIN sysconstraints sc ON so.id = sc.constid WHERE object_name(so.parent_obj) = '" + tableArray[j] + "' AND so.xtype = 'D' AND sc.colid = " + "(SELECT colid FROM syscolumns WHERE id = object_id('" + tableArray[j] + "') AND name = '" + columnArray[j] + "')");
                rs = stat.getResultSet();
                String constName;
                // The loop keeps the name from the last row; when the query returns no row,
                // constName stays the empty literal and no ALTER runs.
                for (constName = ""; rs.next(); constName = rs.getString("name")) {}
                if (constName != "") {
                    final String query = "ALTER TABLE " + tableArray[j] + " DROP CONSTRAINT " + constName;
                    stat.execute(query);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ee) {}
        }
    }
    
    /**
     * Returns null when the file is missing or yields no properties; a read error is printed and
     * treated like an empty file.
     */
    private static Properties getInstallProperties(final File enterpriseTxtFile) {
        if (enterpriseTxtFile.exists()) {
            final Properties eProps = new Properties();
            try (FileInputStream in = new FileInputStream(enterpriseTxtFile)) {
                eProps.load(in);
            }
            catch (Exception exp) {
                exp.printStackTrace();
            }
            if (eProps.size() > 0) {
                return eProps;
            }
        }
        return null;
    }
    
    /**
     * Promotes filePath_<newExt> to the live name when it exists, keeping the current file as
     * filePath_<oldExt> and replacing any earlier file of that name. For oldExt ds and newExt as,
     * DatabaseSchema_as.conf becomes DatabaseSchema.conf and the old live file becomes
     * DatabaseSchema_ds.conf. Without the _<newExt> file nothing changes.
     */
    private static void renameFile(final String oldExt, final String newExt, final String filePath, final String fileExtension) throws Exception {
        final File fileObj = new File(filePath + fileExtension);
        File renameExists = new File(filePath + "_" + oldExt + fileExtension);
        final File modifiedFile = new File(filePath + "_" + newExt + fileExtension);
        if (modifiedFile.exists()) {
            if (fileObj.exists()) {
                if (renameExists.exists()) {
                    renameExists.delete();
                }
                fileObj.renameTo(new File(filePath + "_" + oldExt + fileExtension));
            }
            renameExists = new File(filePath + fileExtension);
            if (renameExists.exists()) {
                renameExists.delete();
            }
            modifiedFile.renameTo(new File(filePath + fileExtension));
        }
    }

    /**
     * Acts only on a 64-bit JVM, and only when both 64bitfiles/lib/native/pull_evtsubscribe.dll
     * and the lib/native copy exist: the 32-bit file is deleted and the 64-bit one is moved into
     * its place.
     */
    private void handle32bit64bitFiles() {
        final String jreType = System.getProperty("sun.arch.data.model");
        if ("64".equals(jreType)) {
            try {
                final String bit64FileDir = "." + File.separator + "64bitfiles" + File.separator + "lib" + File.separator + "native" + File.separator;
                final File bit64File = new File(bit64FileDir + "pull_evtsubscribe.dll");
                if (bit64File.exists()) {
                    final String bit32FileDir = "." + File.separator + "lib" + File.separator + "native" + File.separator;
                    final File bit32File = new File(bit32FileDir + "pull_evtsubscribe.dll");
                    if (bit32File.exists()) {
                        bit32File.delete();
                        PureUtils.moveFile(bit64FileDir + "pull_evtsubscribe.dll", bit32FileDir + "pull_evtsubscribe.dll");
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites troubleshooting/build.properties, setting server.type to preServerType (the text
     * null when that is null) and buildtype to the JVM data model plus "bit", e.g. 64bit. A
     * missing key is appended, and buildtype is left alone when the data model property is absent.
     */
    public void updateBuildProps() {
        final File destinationFile = new File("." + File.separator + "troubleshooting" + File.separator, "build.properties");
        BufferedReader propReader = null;
        String line = null;
        final StringBuffer buffer = new StringBuffer();
        boolean add = true;
        boolean isBuildTypeExist = false;
        try {
            propReader = new BufferedReader(new FileReader(destinationFile));
            final String buildType = System.getProperty("sun.arch.data.model");
            while ((line = propReader.readLine()) != null) {
                if (line.indexOf("server.type") != -1) {
                    line = "server.type=" + this.preServerType;
                    add = false;
                }
                else if (line.indexOf("buildtype") != -1 && buildType != null) {
                    isBuildTypeExist = true;
                    line = "buildtype=" + buildType + "bit";
                }
                buffer.append(line);
                buffer.append("\n");
            }
            if (add) {
                buffer.append("server.type=" + this.preServerType);
                buffer.append("\n");
            }
            if (!isBuildTypeExist && buildType != null) {
                buffer.append("buildtype=" + buildType + "bit");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (propReader != null) {
                    propReader.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This write runs even when reading failed, so the file is then replaced by whatever lines
        // were gathered plus the appended keys.
        FileOutputStream fOut = null;
        try {
            final byte[] contents = buffer.toString().getBytes();
            fOut = new FileOutputStream(destinationFile);
            fOut.write(contents);
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            }
            catch (Exception exp2) {
                fOut = null;
            }
        }
    }
    
    /**
     * Flattens a tree into lib/: every file below filesLocation is moved to lib/<its name>, and
     * entries named conf are skipped at any depth. Files that share a name in different folders
     * all go to the same target.
     */
    private void moveFiles(final File filesLocation) throws Exception {
        final String libDir = "lib" + File.separator;
        if (filesLocation.isDirectory()) {
            final File[] file = filesLocation.listFiles();
            for (int i = 0; i < file.length; ++i) {
                if (!file[i].getName().equals("conf")) {
                    this.moveFiles(file[i]);
                }
            }
        }
        else {
            final String source = filesLocation.getPath();
            final String sourceName = filesLocation.getName();
            final String destination = libDir + sourceName;
            PureUtils.moveFile(source, destination);
        }
    }
    
    private void deleteFile(final String fileName) {
        try {
            final File ff = new File(fileName);
            if (ff.exists()) {
                out.log(Level.INFO, "Going to DELETE:::::::::::{0}", fileName);
                ff.delete();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void deleteDirectory(final String dirName) {
        try {
            final File dir = new File(dirName);
            if (dir.exists()) {
                CommonUtil.deleteFiles(dirName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Order: enable multi-product support for this JVM and in system_properties.conf, point
     * license handling at <home>/lib, validate, restore the old product.dat, migrate the license,
     * then register add-on modules. Any failure, including the exception for a failed license
     * migration, is printed and skips the later steps without failing installPatch.
     */
    private void handleExistingLicense(final Properties prop) {
        try {
            System.setProperty("isMultiPdtSupported", "true");
            this.addNewSystemProperty("isMultiPdtSupported", "true");
            LUtil.setLicenseDir(prop.getProperty("home") + File.separator + "lib");
            Wield.getInstance().validateInvoke("FIREWALL", prop.getProperty("home") + File.separator, false, "lib", false);
            final Wield wield = Wield.getInstance();
            this.copyNewProductDatFile();
            this.makeNewLicenseCompatible(wield);
            this.applyAddOnDefaultModules(wield);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies product.dat from the installer backup's PostInstall conf_old folder into
     * serverHome/lib, replacing the shipped file; nothing happens when the old file is absent.
     */
    private void copyNewProductDatFile() throws Exception {
        FirewallPostProcess.out.log(Level.INFO, "Going to copy product.dat file");
        final File productDat = new File(com.adventnet.persistence.UpdateManagerUtil.getBackUpDir() + this.separator + "PostInstall" + this.separator + "conf" + this.separator + "OpManager" + this.separator + "conf_old" + this.separator + "product.dat");
        if (productDat.exists()) {
            final File f2 = new File(this.serverHome + this.separator + "lib" + this.separator + "product.dat");
            FirewallPostProcess.out.log(Level.INFO, "copying {0} to {1} ", new String[] { productDat.getAbsolutePath(), f2.getAbsolutePath() });
            Files.copy(productDat.toPath(), f2.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    /**
     * licenseMig reports success as a boolean; false is turned into an exception so that
     * handleExistingLicense skips the add-on registration.
     */
    private void makeNewLicenseCompatible(final Wield wield) throws Exception {
        final boolean result = wield.licenseMig("lib");
        FirewallPostProcess.out.log(Level.INFO, "PPM Migration >>>>>>> License  Migration status :::::::::: " + result);
        if (!result) {
            FirewallPostProcess.out.log(Level.INFO, "PPM Migration >>>>>>> Problem during License  Migration:::::::::: " + result);
            throw new Exception("Error : License Migration Failed!");
        }
    }
    
    /**
     * The add-on file is chosen from the current license type and registered only when it exists
     * under conf/FirewallAnalyzer; a failed registration throws.
     */
    private void applyAddOnDefaultModules(final Wield wield) throws Exception {
        final String addOnLicFileName = this.getFWAAddOnLicenseFileName(wield);
        final File addonFile = new File(this.serverHome + this.separator + "conf" + this.separator + "FirewallAnalyzer" + this.separator + addOnLicFileName);
        FirewallPostProcess.out.log(Level.INFO, "Going to update default license modules with " + addonFile.getAbsolutePath());
        if (addonFile.exists()) {
            FirewallPostProcess.out.log(Level.INFO, "Registering Add-On modules for FWA......");
            final Validation valid = Validation.getInstance();
            LUtil.setLicenseDir("lib");
            final boolean result = valid.doValidation(".", "AddOn User", addonFile.toString(), false);
            FirewallPostProcess.out.log(Level.INFO, "License Addon component registration status : " + result);
            if (!result) {
                throw new Exception("Error : " + addOnLicFileName + " Registration Failed!");
            }
        }
    }
    
    /**
     * Compares the license type ignoring case: Professional and Professional-NG get their own
     * files, and anything else, including null, gets the Premium file.
     */
    private String getFWAAddOnLicenseFileName(final Wield wield) {
        final String licTypeStr = wield.getLicenseTypeString();
        FirewallPostProcess.out.log(Level.INFO, "Current AdventNetLicense.xml LicenseType value..................:" + licTypeStr);
        String fName = "FWA_AddOn_Premium.xml";
        if ("Professional".equalsIgnoreCase(licTypeStr)) {
            fName = "FWA_AddOn_Professional.xml";
        }
        else if ("Professional-NG".equalsIgnoreCase(licTypeStr)) {
            fName = "FWA_AddOn_Professional-NG.xml";
        }
        FirewallPostProcess.out.log(Level.INFO, "AddOn License FileName ..................:" + fName);
        return fName;
    }
    
    /**
     * Loads conf/system_properties.conf, sets one key and stores the whole set back, so existing
     * comments are dropped and key order may change; ("DBType", "mssql") leaves the line
     * DBType=mssql. If the file cannot be opened, nothing is written.
     */
    private void addNewSystemProperty(final String keyName, final String keyValue) {
        final String newProp = keyName + "=" + keyValue;
        out.log(Level.INFO, "Going to add new System Property:::::::::::" + newProp);
        InputStream is = null;
        OutputStream out = null;
        File file = null;
        final Properties props = new Properties();
        try {
            file = new File(this.serverHome + this.separator + "conf" + this.separator + "system_properties.conf");
            is = new FileInputStream(file);
            props.load(is);
            is.close();
            props.setProperty(keyName, keyValue);
            out = new FileOutputStream(file);
            props.store(out, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * mkdir creates only the last level, so serverHome must exist; folders that already exist are
     * left as they are.
     */
    private void createNewContextFolders() {
        try {
            final String[] newWebContexts = { "IPAMPublish", "SPMHistory", "ScheduledReport" };
            for (final String contextName : newWebContexts) {
                final String conDir = this.serverHome + this.separator + contextName;
                final File contextDir = new File(conDir);
                if (!contextDir.exists()) {
                    out.log(Level.INFO, "Going to CREATE folder:::::::::::{0}", conDir);
                    contextDir.mkdir();
                }
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    /**
     * Nmap/Xml is created before its three scan subfolders because mkdir does not create parents.
     * Nmap itself must already exist, or every mkdir fails without an error.
     */
    private void createNmapFolders() {
        try {
            final String newXmlDir = this.serverHome + this.separator + "Nmap" + this.separator + "Xml";
            final File xmlDir = new File(newXmlDir);
            if (!xmlDir.exists()) {
                out.log(Level.INFO, "Going to CREATE folder:::::::::::{0}", newXmlDir);
                xmlDir.mkdir();
            }
            final String[] nmapDirs = { "V4Scan", "V6Scan", "V6Discovery" };
            for (final String dirName : nmapDirs) {
                final String subDir = this.serverHome + this.separator + "Nmap" + this.separator + "Xml" + this.separator + dirName;
                final File opDir = new File(subDir);
                if (!opDir.exists()) {
                    out.log(Level.INFO, "Going to CREATE folder:::::::::::{0}", subDir);
                    opDir.mkdir();
                }
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    /**
     * Linux only. The one-argument setExecutable, setReadable and setWritable calls change the
     * owner's bits, the logged booleans show whether each change succeeded, and missing files are
     * skipped.
     */
    private void setFilePermission() {
        if (this.osName.startsWith("Linux")) {
            final String file_1 = this.serverHome + this.separator + "Export" + this.separator + "phantomJs" + this.separator + "phantomJs";
            final String file_2 = this.serverHome + this.separator + "Nmap" + this.separator + "nmap";
            final ArrayList perFiles = new ArrayList();
            perFiles.add(file_1);
            perFiles.add(file_2);
            for (int i = 0; i < perFiles.size(); ++i) {
                final String filePath = (String) perFiles.get(i);
                out.log(Level.INFO, "File Permission Setting >>>>>>>Going to set permission for :::::" + filePath);
                try {
                    final File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }
                    out.log(Level.INFO, "File Permission Setting >>>>>>> Is executable :::::" + file.setExecutable(true));
                    out.log(Level.INFO, "File Permission Setting >>>>>>> Is readable   :::::" + file.setReadable(true));
                    out.log(Level.INFO, "File Permission Setting >>>>>>> Is writable   :::::" + file.setWritable(true));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Migrates only the first FAMailServerSettings row; its sender address fills the to, from and
     * both default address fields.
     */
    private void updateFWAMailServerSettings() {
        Long id = null;
        String from_address = null;
        String to_address = null;
        String mailServerName = null;
        String mailAccountName = null;
        String mailAccountPassword = null;
        String auth = null;
        Long mailPort = null;
        String toaddress = null;
        String fromaddress = null;
        String prot = null;
        try {
            final SelectQueryImpl query = new SelectQueryImpl(new Table("FAMailServerSettings"));
            final Column rawColumn = new Column("FAMailServerSettings", "*");
            query.addSelectColumn(rawColumn);
            DataObject dobj = null;
            dobj = DataAccess.get(query);
            final Iterator rows = dobj.getRows("FAMailServerSettings");
            Row row = null;
            if (rows.hasNext()) {
                row = (Row) rows.next();
                id = (Long) row.get("MAILSERVERID");
                from_address = (String) row.get("SENDER_MAILID");
                to_address = (String) row.get("SENDER_MAILID");
                mailServerName = (String) row.get("SMTPSERVER");
                mailPort = (Long) row.get("SMTPSERVERPORT");
                mailAccountName = (String) row.get("USERNAME");
                mailAccountPassword = (String) row.get("PASSWORD");
                auth = (String) row.get("AUTH_ON_EVERY_LOGIN");
                toaddress = (String) row.get("SENDER_MAILID");
                fromaddress = (String) row.get("SENDER_MAILID");
                prot = (String) row.get("ACTIVE_TLS");
                // The Long port is narrowed with intValueExact, so a null port or one outside the
                // int range throws here and nothing is migrated.
                final Integer port = new BigDecimal(mailPort).intValueExact();
                this.mailSettings(id, from_address, to_address, mailServerName, port, mailAccountName, mailAccountPassword, auth, toaddress, fromaddress, prot);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the 12-column MailServer row by position, then the MailServerSettings row, the second
     * only if the first insert succeeded. With AUTH_ON_EVERY_LOGIN YES, the MailServer password is
     * converted by Coding.convertToNewBase and auth becomes on, while the settings row keeps the
     * unconverted password. ACTIVE_TLS tls turns TLS on and keeps tls as the protocol; otherwise
     * the protocol is none.
     */
    private void mailSettings(final Long settId, final String from_address, final String to_address, final String mailServerName, final Integer mailPort, final String mailAccountName, String mailAccountPassword, final String auth, final String emailid, final String fromemailid, final String proto) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            new Coding();
            String securemode = "off";
            String tlsMode = "off";
            String newDBAuth = "off";
            String newProto = "none";
            final String orgPass = mailAccountPassword;
            if ("YES".equalsIgnoreCase(auth)) {
                mailAccountPassword = Coding.convertToNewBase(mailAccountPassword);
                newDBAuth = "on";
            }
            if ("tls".equalsIgnoreCase(proto)) {
                tlsMode = "on";
                newProto = proto;
            }
            final String sql = "insert into MailServer values (?,?,?,?,?,?,?,?,?,?,?,?)";
            out.log(Level.INFO, "Going to update MailServer table:::::::::::" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.setObject(1, settId);
            stmt.setString(2, mailServerName);
            stmt.setString(3, String.valueOf(mailPort));
            stmt.setString(4, auth);
            stmt.setString(5, mailAccountName);
            stmt.setString(6, mailAccountPassword);
            stmt.setString(7, emailid);
            stmt.setString(8, "0");
            stmt.setString(9, fromemailid);
            stmt.setString(10, securemode);
            stmt.setString(11, "10");
            stmt.setString(12, tlsMode);
            stmt.executeUpdate();
            this.updateNFAMailServerSettings(settId, mailServerName, mailPort, mailAccountName, orgPass, newDBAuth, emailid, fromemailid, newProto);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void updateNFAMailServerSettings(final Long settId, final String mailServerName, final Integer mailPort, final String mailAccountName, final String mailAccountPassword, final String auth, final String emailid, final String fromemailid, final String proto) {
        try {
            out.log(Level.INFO, "Going to update MailServerSettings table >>>>>>>>>");
            final DataObject dob = DataAccess.constructDataObject();
            final Row row = new Row("MailServerSettings");
            row.set("MAILSERVERID", settId);
            row.set("SMTPSERVER", mailServerName);
            row.set("SMTPSERVERPORT", mailPort);
            row.set("USERNAME", mailAccountName);
            row.set("PASSWORD", mailAccountPassword);
            row.set("AUTH_ON_EVERY_LOGIN", auth);
            row.set("DEFAULT_EMAIL_ADDR", emailid);
            row.set("DEFAULT_FROM_ADDR", fromemailid);
            row.set("ENCRYPTPROT", proto);
            dob.addRow(row);
            DataAccess.add(dob);
            out.log(Level.INFO, "MailServerSettings table updated successfully>>>>>>>>>");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites conf/netflow/Locale.txt with the bare language code, such as en, without a
     * newline.
     */
    private void updateNFALocaleFile() {
        BufferedWriter wrtr = null;
		try {
			String language = getFWAInstallLanguage();
			File nfaFile = new File(serverHome+separator+"conf"+separator+"netflow"+separator,"Locale.txt");
			wrtr = new BufferedWriter(new FileWriter(nfaFile));
			wrtr.write(language);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(wrtr != null){
					wrtr.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads language from server/conf/install_lang.txt and stays "en" when that file is missing or
	 * cannot be read.
	 */
	private String getFWAInstallLanguage() {
		String installLanguage = "en";
		try {
            Properties installProp = new Properties();
	            File installFile = new File(serverHome+separator+"server"+separator+"conf"+separator,"install_lang.txt");
	            if(installFile.exists()) {
	                try (FileInputStream in = new FileInputStream(installFile)) {
	                    installProp.load(in);
	                }
	                // Stays "en" when the file lacks a "language" key.
	                installLanguage = installProp.getProperty("language", installLanguage);
	            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installLanguage;
	}

	/**
	 * Paths are relative to the working directory, not to serverHome.
	 */
	private void deleteUnwantedFiles() {
		deleteFile("lib"+separator+"LogAnalyzerServer.jar");
		deleteFile("lib"+separator+"LogAnalyzerClient.jar");
		deleteFile("lib"+separator+"FirewallAnalyzerJSP.jar");
		deleteFile("lib"+separator+"AdventNetFramework.jar");
		deleteFile("lib"+separator+"json.jar");
		deleteFile("lib"+separator+"native"+separator+"DiscSpace.dll");
		deleteFile("lib"+separator+"native"+separator+"AdGroups.dll");
		deleteFile("lib"+separator+"native"+separator+"ADHandler.dll");
		deleteFile("lib"+separator+"native"+separator+"leamanager.dll");
		deleteFile("lib"+separator+"native"+separator+"pull_evtsubscribe.dll");
	}

	/**
	 * Removes old module folders and the old web applications, each through CommonUtil.deleteFiles
	 * and only when it exists.
	 */
	private void deleteUnwantedDirectories() {
		deleteDirectory("lib"+separator+"EnterpriseStartUp");
		deleteDirectory("lib"+separator+"FirewallAnalyzerJSP");
		deleteDirectory("lib"+separator+"FirewallService");
		deleteDirectory("lib"+separator+"LogAnalyzerServer");
		deleteDirectory("lib"+separator+"LogAnalyzerClient");
		deleteDirectory("webapps"+separator+"fw");
		deleteDirectory("webapps"+separator+"ROOT");
	}
	
	/**
	 * Native libraries are first copied from lib/native into lib. The 64-bit replacements from
	 * <insPath>/64bit follow only on a 64-bit JVM: DLLs on non-Linux systems, shared objects on
	 * Linux. A missing sun.arch.data.model property throws at once, and the exception is printed.
	 */
	private void dllSoHandlingFor64bit(String insPath) throws Exception {
		try {
			boolean is64bit = System.getProperty("sun.arch.data.model").equals("64");
            out.log(Level.INFO, "PPM Migration >>>>>> Installation is 64bit :::::::::::"+is64bit);
			boolean isWindows = !System.getProperty("os.name").startsWith("Linux");

			copyLibNativeFiles(isWindows, insPath);
			
            if(! is64bit){
            	return;
            }
			
            if(isWindows) {
            	dllHandling(insPath);
            } else {
            	soHandling(insPath);
            }
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the work to ProcessorBasedMigration.updateChanges with all four arguments null; any
	 * error is printed.
	 */
	private void folderCopyHandling64bit(){
		try{
			out.log(Level.INFO, "PPM Migration >>>>>> Going to call ProcessorBasedMigration():::::::::::");
			ProcessorBasedMigration pbm = new ProcessorBasedMigration();
            pbm.updateChanges(null, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies three DLLs on Windows, or libleamanager.so on Linux, from lib/native into lib under
	 * the same names; a missing source is printed by copyFile and skipped.
	 */
	private void copyLibNativeFiles(boolean isWindows, String insPath) throws Exception {
		File src = null;
		File dst = null;
        if(isWindows) {
        	String [] nativeFiles = {"leamanager.dll", "pull_evtsubscribe.dll", "wpcap.dll"};
        	for(String fileName : nativeFiles) {
        		src = new File(insPath, "lib"+separator+"native"+separator+fileName);
        		dst = new File(insPath, "lib"+separator+fileName);
        		filesCopy(src, dst);
        	}
        } else {
        	src = new File(insPath, "lib"+separator+"native"+separator+"libleamanager.so");
    		dst = new File(insPath, "lib"+separator+"libleamanager.so");
    		filesCopy(src, dst);
        }
	}
	
	/**
	 * Copies the Linux 64-bit binaries from <insPath>/64bit into the matching install folders;
	 * libDiscSpace.so goes to both lib and lib/native.
	 */
	private void soHandling(String insPath) throws Exception {
		File filesPath = new File(insPath+separator, "64bit");

		File src = null;
        File dst = null;
        
        src = new File(filesPath, "bin"+separator+"gettimezone");
		dst = new File(insPath, "bin"+separator+"gettimezone");
		filesCopy(src, dst);
        
        src = new File(filesPath, "lib"+separator+"libDiscSpace.so");
		dst = new File(insPath, "lib"+separator+"libDiscSpace.so");
		filesCopy(src, dst);
		
		dst = new File(insPath, "lib"+separator+"native"+separator+"libDiscSpace.so");
		filesCopy(src, dst);
		
		src = new File(filesPath, "lib"+separator+"librocksaw.so");
		dst = new File(insPath, "lib"+separator+"librocksaw.so");
		filesCopy(src, dst);
		
		src = new File(filesPath, "lib"+separator+"libws2ping.so");
		dst = new File(insPath, "lib"+separator+"libws2ping.so");
		filesCopy(src, dst);
		
		
		src = new File(filesPath, "lib"+separator+"native"+separator+"librxtxSerial.so");
		dst = new File(insPath, "lib"+separator+"native"+separator+"librxtxSerial.so");
		filesCopy(src, dst);
	}
	
	/**
	 * Copies the Windows 64-bit files from <insPath>/64bit. Two DLLs are each written three times:
	 * into lib, into lib/native, and into lib/native under a name ending in _64.
	 */
	private void dllHandling(String insPath) throws Exception {
		File filesPath = new File(insPath+separator, "64bit");
		
		File src = null;
        File dst = null;
        
        src = new File(filesPath, "bin"+separator+"gettimezone");
        dst = new File(insPath, "bin"+separator+"gettimezone");
        filesCopy(src, dst);
		
        src = new File(filesPath, "lib"+separator+"native"+separator+"AdventnetOper.dll");
        dst = new File(insPath, "lib"+separator+"AdventnetOper.dll");
        filesCopy(src, dst);
        
        dst = new File(insPath, "lib"+separator+"native"+separator+"AdventnetOper.dll");
        filesCopy(src, dst);
        
        dst = new File(insPath, "lib"+separator+"native"+separator+"AdventnetOper_64.dll");
        filesCopy(src, dst);
		
		src = new File(filesPath, "lib"+separator+"DiscSpace.dll");
		dst = new File(insPath, "lib"+separator+"DiscSpace.dll");
		filesCopy(src, dst);
		
		
		src = new File(filesPath, "lib"+separator+"pull_evtsubscribe.dll");
		dst = new File(insPath, "lib"+separator+"pull_evtsubscribe.dll");
		filesCopy(src, dst);
		

		src = new File(filesPath, "lib"+separator+"DHCPImplementation.dll");
		dst = new File(insPath, "lib"+separator+"DHCPImplementation.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"rocksaw.dll");
		dst = new File(insPath, "lib"+separator+"rocksaw.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"UniqueID.dll");
		dst = new File(insPath, "lib"+separator+"UniqueID.dll");
		filesCopy(src, dst);
		
		
		dst = new File(insPath, "lib"+separator+"native"+separator+"UniqueID.dll");
		filesCopy(src, dst);
		
		dst = new File(insPath, "lib"+separator+"native"+separator+"UniqueID_64.dll");
		filesCopy(src, dst);
		
 
		src = new File(filesPath, "lib"+separator+"ws2ping.dll");
		dst = new File(insPath, "lib"+separator+"ws2ping.dll");
		filesCopy(src, dst);
		

		src = new File(filesPath, "lib"+separator+"WMIData.dll");
		dst = new File(insPath, "lib"+separator+"WMIData.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"native"+separator+"rxtxSerial.dll");
		dst = new File(insPath, "lib"+separator+"native"+separator+"rxtxSerial.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"native"+separator+"ADAuth.dll");
		dst = new File(insPath, "lib"+separator+"native"+separator+"ADAuth.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"native"+separator+"ADAuthWmi.dll");
		dst = new File(insPath, "lib"+separator+"native"+separator+"ADAuthWmi.dll");
		filesCopy(src, dst);
	}
	
	/**
	 * Logs both absolute paths and passes the work to copyFile, which catches IOException itself,
	 * so a failed copy is printed rather than thrown.
	 */
	private void filesCopy(File src, File dst) throws Exception {
	    out.log(Level.INFO, "Replacing file{0} to {1}:::::::::::", new String[]{src.getAbsolutePath(), dst.getAbsolutePath()});
	    copyFile(src,dst);
    }
	
	
	/**
	 * For the environment script and the two database start and stop scripts, writeToNewFiles
	 * first writes a rewritten copy into 8500_backup, and replaceUpdatedOPMFiles then copies it
	 * into bin. The steps must keep this order; .sh names are used on Linux and .bat names
	 * elsewhere.
	 */
	private void updateDBPortInOPMFiles(){

	    if(osName.startsWith("Linux")){
	        writeToNewFiles("setCommonEnv.sh", "DB_PORT","DB_HOME", "DB_HOME=$SERVER");
	        writeToNewFiles("startPgSQL.sh","PGSQL_PORT","PGSQL_HOME", "PGSQL_HOME=$WORKING");
	        writeToNewFiles("stopPgSQL.sh","PGSQL_PORT","PGSQL_HOME", "PGSQL_HOME=$WORKING");
            replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin", "setCommonEnv.sh");
            replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","startPgSQL.sh");
            replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","stopPgSQL.sh");
        }else{
	        writeToNewFiles("setcommonenv.bat", "DB_PORT","DB_HOME","DB_HOME=%SERVER");
	        writeToNewFiles("startPgSQL.bat","PGSQL_PORT","PGSQL_HOME","PGSQL_HOME=..");
	        writeToNewFiles("stopPgSQL.bat","PGSQL_PORT","PGSQL_HOME","PGSQL_HOME=..");
	        replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin", "setcommonenv.bat");
	        replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","startPgSQL.bat");
	        replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","stopPgSQL.bat");
        }

    }

    /**
     * Copies srcDir/fileName over dstDir/fileName. When the source is missing, the copy throws and
     * is printed, and the live file stays in place.
     */
    private void replaceUpdatedOPMFiles(String srcDir, String dstDir, String fileName){
        try {
            out.log(Level.INFO, "SRC File >>>>>>>"+srcDir+fileName);
            out.log(Level.INFO, "DST File >>>>>>>"+dstDir+fileName);
            File oldfile = new File(dstDir+ separator +fileName);
            // The live script is deleted only when its rewritten copy exists to take its place.
            if(oldfile.exists() && new File(srcDir+ separator +fileName).exists()){
                out.log(Level.INFO, "Going to delete >>>>>>>"+oldfile.getAbsolutePath());
                oldfile.delete();
            }
            File srcFile = new File(srcDir+ separator +fileName);
            File dstFile = new File(dstDir+ separator +fileName);
            out.log(Level.INFO, "Going to copy >>>>>>>"+dstFile.getAbsolutePath());
            Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch(Exception e){
            e.printStackTrace();
        }
    }



	private void writeToNewFiles(String fileName, String key1, String key2 , String dbHomeLine){

        // Reads DB_HOME from the backed-up setCommonEnv file, then writes the given bin script
        // into the backup folder with the port key set to portNo and, when DB_HOME does not
        // refer to SERVER_HOME, the line containing dbHomeLine replaced by key2=DB_HOME.

        BufferedReader br = null;
        BufferedWriter wrtr = null;
        String thisLine = null;

        String db_home = null;
        boolean updateDBHome = false;
        try{
            String oldsetEnvFile = "setCommonEnv.bat";
            if(osName.startsWith("Linux")){
                oldsetEnvFile = "setCommonEnv.sh";
            }
            String setEnvF = serverHome + separator + "8500_backup"+ separator + "bin" + separator + oldsetEnvFile;
            File nFile = new File(setEnvF);
            if(nFile.exists()){
                BufferedReader buf = new BufferedReader(new FileReader(setEnvF));
                String strLine;
                while((strLine = buf.readLine()) != null){
                    // Only lines starting with DB_HOME= or set DB_HOME= count, and the last one
                    // wins. "set DB_HOME=C:\db" yields C:\db, and because that value lacks
                    // SERVER_HOME the home line is rewritten below.
                    if(strLine.startsWith("set DB_HOME=") || strLine.startsWith("DB_HOME=")){
                        db_home = strLine.substring((strLine.indexOf("=")+1));
                    }
                }
                buf.close();
                if(db_home != null){
                    if(db_home.indexOf("SERVER_HOME") < 0){
                        updateDBHome = true;
                    }
                }
                out.log(Level.INFO, "PPM Migration >>>>>> DB_HOME from old setEnv file :::::::::::"+db_home+">>>Update DB_HOME>>>>"+updateDBHome);
            }else{
                out.log(Level.INFO, "PPM Migration >>>>>> setCommonEnv.bat not exists in backup location :::::::");
                // With no backed-up environment script nothing is written, so
                // replaceUpdatedOPMFiles finds no source and the bin script stays as it is.
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            br = new BufferedReader(new FileReader(serverHome+ separator + "bin" + separator + fileName));
            wrtr = new BufferedWriter(new FileWriter(serverHome+ separator + "8500_backup"+ separator + fileName));


            while((thisLine = br.readLine()) != null){

                if(osName.startsWith("Linux")) {
                    // The home line is checked first. On Linux a port line such as DB_PORT=5432
                    // becomes DB_PORT=<portNo>, while DB_PORT=$OTHER is kept because it refers to
                    // a variable; every line ends with a bare \n.
                    if(updateDBHome && thisLine.contains(dbHomeLine)){
                        wrtr.write(key2+"="+db_home);
                        wrtr.write("\n");
                    }else if(thisLine.contains(key1+"=") && !thisLine.contains(key1+"=$")){
                        wrtr.write(key1+"="+portNo);
                        wrtr.write("\n");
                    }else{
                        wrtr.write(thisLine);
                        wrtr.write("\n");
                    }
                }else{
                    // On Windows the same rules apply with "set KEY=" lines, and a value starting
                    // with % counts as a variable reference and is kept.
                    if(updateDBHome && thisLine.contains(dbHomeLine)){
                        wrtr.write("set "+key2+"="+db_home);
                        wrtr.write("\n");
                    }
                    else if(thisLine.contains(key1+"=") && !thisLine.contains(key1+"=%")){
                        wrtr.write("set "+key1+"="+portNo);
                        wrtr.write("\n");
                    }else{
                        wrtr.write(thisLine);
                        wrtr.write("\n");
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if(br != null){
                    br.close();
                }
                if(wrtr != null){
                    wrtr.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	
	/**
	 * Acts only when dbType is mssql, ignoring case: the mssql-specific DatabaseSchema.conf and
	 * DataManagement.xml from their subfolder replace the generic ones in the OPM conf folder.
	 * Other types keep the generic files.
	 */
	private void changeOPMDatabaseConfFiles(String dbType)throws Exception{
		try{
			if("mssql".equalsIgnoreCase(dbType)){
				out.log(Level.INFO, "OPM-MsSQL >>>>>> Going to copy OPM-MSSQL-DatabaseSchema.conf file :::::::");
				File mssqlSchemaFile = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"MicrosoftSQL"+separator+"DatabaseSchema.conf");
				File schemaFile = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"DatabaseSchema.conf");
				Files.copy(mssqlSchemaFile.toPath(), schemaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				out.log(Level.INFO, "OPM-MsSQL >>>>>> Going to copy OPM-MSSQL-DataManagement.xml file :::::::");
				File mssqlDataMgmtFile = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"MicrosoftSQL"+separator+"DataManagement.xml");
				File dataMgmtFile = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"DataManagement.xml");
				Files.copy(mssqlDataMgmtFile.toPath(), dataMgmtFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only constructs PostInstallationAction with the install home, the locale from getFWALanguage
	 * and the fixed context BE; the object is not kept.
	 */
	private void opmIntallationActionForFWA(Properties prop) throws Exception {
		
		String home = prop.getProperty("home");
		String language = getFWALanguage();
		String context = "BE";
		out.log(Level.INFO, "PPMMigration >>>>> OpmInstallationAction updating with Home>>>"+home+"<<<Language>>>"+language+"<<<Context>>>"+context);
		PostInstallationAction post = new PostInstallationAction(home, language, context);
	}
	

	/**
	 * Maps the install language to a locale: ja gives ja_JP, zh gives zh_CN, and anything else,
	 * including the default en, gives en_US.
	 */
	private String getFWALanguage() throws Exception {
		
		String fwaLanguage = getFWAInstallLanguage();
			
		String language = "en_US";
		out.log(Level.INFO, "Firewall Analyzer install language >>>>>" + fwaLanguage);
			
		if("ja".equals(fwaLanguage)) {
			language = "ja_JP";
		}
		else if("zh".equals(fwaLanguage)) {
			language = "zh_CN";
		}
		 
		return language;
	}
	
	/**
	 * Deletes the other platform's files directly inside dir, not in subfolders: on Linux .bat in
	 * bin and .dll in any lib path, elsewhere .sh and .so. For lib/native/ on Linux every .dll
	 * there is removed, and a missing dir makes listFiles return null, which throws and is
	 * printed.
	 */
	private void removeUnwantedExecutables(String dir){
		String extn = null;
		if (osName.startsWith("Linux")) {
			extn = ".bat";
			if(dir.startsWith("lib")){
				extn = ".dll";
			}
		}else{
			extn = ".sh";
			if(dir.startsWith("lib")){
				extn = ".so";
			}
		}
		
		try{
			File[] filesToDelete = new File(dir).listFiles();
			for (int i=0; i<filesToDelete.length; i++) {
				File f = filesToDelete[i];
				if (f.getCanonicalPath().endsWith(extn)) {
					f.delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the index path from IndexConfigurations and maps the relative value "indexes" to
	 * server/default/indexes; the two 3.6.2 jars then move from lib into its lucene-core-3.6.2
	 * subfolder.
	 */
	private void moveLuceneJars(){
		try{
			 	String srcLoc="."+separator+"lib"+separator;
			 	
			 	DataObject doj = DataAccess.get("IndexConfigurations",
	         			new Criteria(new Column("IndexConfigurations","CONF_NAME"),"indexPath",Criteria.EQUAL));
			 	String dstLoc=(String)doj.getFirstValue("IndexConfigurations", "CONF_VALUE");
			 	
			 	if("indexes".equals(dstLoc)) {
			 		dstLoc = "."+separator+"server"+separator+"default"+separator+"indexes";
			 	}
			 	
			 	PureUtils.moveFile(srcLoc+"lucene-core-3.6.2.jar", dstLoc+separator+"lucene-core-3.6.2"+File.separator+"lucene-core-3.6.2.jar");
				PureUtils.moveFile(srcLoc+"lucene-analyzers-3.6.2.jar", dstLoc+separator+"lucene-core-3.6.2"+File.separator+"lucene-analyzers-3.6.2.jar");
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies src into dest recursively, creating each missing folder with mkdir and overwriting
	 * existing files; a failed file copy is printed and the remaining files still copy.
	 */
	private void copyFolder(File src, File dest){
    	if(src.isDirectory() && src.exists()){
    		if(!dest.exists()){
    			dest.mkdir();
    		}

    		String files[] = src.list();

    		for (String file : files) {
    			File srcFile = new File(src, file);
    			File destFile = new File(dest, file);
    			copyFolder(srcFile,destFile);
    		}
    	}else{
    		InputStream in = null;
    		OutputStream out = null;
    		try{
    			in = new FileInputStream(src);
    			out = new FileOutputStream(dest);
    			byte[] buffer = new byte[1024];
    			int length;

    			while ((length = in.read(buffer)) > 0){
    				out.write(buffer, 0, length);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			try{
    				if(in != null) {
    					in.close();
    				}
    				if(out != null) {
    					out.close();
    				}
    			}catch(Exception ee){
    				ee.printStackTrace();
    			}
    		}
    	}  	
	}
}
