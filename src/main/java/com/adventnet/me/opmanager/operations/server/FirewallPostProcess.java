package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.CreateSchema;
import com.adventnet.netflow.smedia.SocialMediaDataHandler;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.installer.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Post-processor run by the update installer for the firewall module.
 */
public class FirewallPostProcess extends DefaultPostProcessor {
    private static final String CLASS_NAME = FirewallPostProcess.class.getName();
    private static Logger out = Logger.getLogger(CLASS_NAME);

    private static LoggingUtil logger = new LoggingUtil();

    String error = null;
    String backupDir = null;
    String dbServer = null;
    String portNo = null;
    String userName = null;
    String pwd = null;
    String dbName = null;
    String domain = null;
    String connectionUrl = null;
    String sqlServerName = null;
    String sqlDomainName = null;
    String sqlInstanceName = null;
    /**
     * "0" until replaceMsSQL first runs, then "1"; guards the one-time quoting of the credentials.
     */
    String isFirst = "0";
    boolean isCompleted;
    String dir = null;
    long startId = 1;
    /**
     * Replaced in preInstall by the number read from BuildProp.txt.
     */
    int preBuildNo = 8300;
    private boolean isAdminInstalll = false;
    String dbType = "mysql";

    String preServerType = null;

    String separator = File.separator;
    String osName = System.getProperty("os.name");
    String serverHome = System.getProperty("server.dir");

    LinkedList<String> rbbList = new LinkedList<>();
    LinkedList<String> rbbgList = new LinkedList<>();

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
        return "error";
    }

    private void executeSingleQuery(String query) {
        Connection conn = null;
        Statement stat = null;
        try {
            out.log(Level.INFO, "QUERY EXECUTION >>>>> Going to execute query:::::" + query);
            // Each call takes its own connection and closes it afterwards.
            conn = RelationalAPI.getInstance().getConnection();
            stat = conn.createStatement();
            stat.execute(query);
        } catch(Exception e) {
            // The failure is logged and not rethrown, so callers cannot tell whether the statement
            // ran.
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
                // A "#" counts as a comment only as the first non-blank character; text after an
                // inline "#" is sent as is.
                if(!(line.equals("")) && !(line.startsWith("#"))) {
                    // Only one trailing semicolon is dropped and every line is run on its own, so
                    // each statement in the file must fit on a single line.
                    if (line.endsWith(";")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    // bcp lines are never sent to the database; a failing command is logged and
                    // the loop moves on to the next line.
                    if (line.startsWith("bcp.exe")) {
                        // the unreplaced line is logged so that credentials stay out of the log
                        String rawLine = line;
                        line = replaceMsSQL(line);
                        try {
                            out.log(Level.FINE,"SQL TO EXECUTE :{0}", rawLine);
                            // The command is resolved against the bin folder under the working
                            // directory and run through cmd, so this path works only on Windows.
                            executeMsSQL("cmd /c .\\bin\\" + line);
                        } catch (Exception ex) {
                            logger.log("Problem SQL:::" + rawLine);
                            logger.fail("Problem occurred while executing the Query::::", ex);
                        }
                        continue;
                    }

                    // After the location is filled in, "load data" lines still fall through and
                    // run as ordinary SQL.
                    if (line.startsWith("load data")) {
                        line = replace(line);
                    }
                    // IDENTITY lines are not sent to the database either.
                    if (line.startsWith("IDENTITY")) {
                        handleMssqlRBBColumnIdentity();
                        continue;
                    }
                    try {
                        out.log(Level.INFO,"Going to Execute:::::::::::{0}",line);
                        // A failing statement is logged and skipped; only errors opening the
                        // connection or reading the file leave the method.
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
        // The three values are quoted only on the first call, while isFirst is "0", so that a "$"
        // or "\" in them is taken literally by replaceAll. Quoting again on later calls would
        // double the escapes and corrupt the password or names.
        if (isFirst.equals("0")) {

            pwd = Matcher.quoteReplacement(pwd);
            dbName = Matcher.quoteReplacement(dbName);
            userName = Matcher.quoteReplacement(userName);

        }
        if (dir == null) {
            String tempStr = "server" + File.separator + "conf" + File.separator;
            File dummy = new File(tempStr);
            dir = dummy.getAbsolutePath();
            // Backslashes become forward slashes because dir is passed unquoted as a replaceAll
            // replacement, where a backslash would be read as an escape. For example,
            // C:\App\server\conf becomes C:/App/server/conf.
            dir = dir.replace('\\', '/');
            logger.log("Load data file location :::" + dir);
        }
        line = line.replaceAll("\\$\\{location\\}", dir);
        line = line.replaceAll("\\$\\{dbName\\}", dbName);
        line = line.replaceAll("\\$\\{dbServer\\}", dbServer);
        // The pattern must match the bcp line's text exactly, including the quotes around the
        // password placeholder; if it does not, both placeholders stay unreplaced.
        if ("windows".equals(domain)) {
            // Windows authentication uses a trusted connection instead of user and password
            line = line.replaceAll("-U \\$\\{userName\\} -P \"\\$\\{pwd\\}\"", "-T");
        } else {
            line = line.replaceAll("\\$\\{userName\\}", userName);
            line = line.replaceAll("\\$\\{pwd\\}", pwd);
        }

        // Marks the quoting as done; it stays "1" for the life of this instance.
        isFirst = "1";
        return line;
    }

    /**
     * Runs the command and writes its output to logs/loadingRBB.log.
     */
    private void executeMsSQL(String command) throws Exception {
        BufferedReader in = null;
        // The log is opened without append, so it holds only the output of the latest command.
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
        String buildPropDetails = null;
        try {
            String buildPropFile = "Patch" + File.separator + "BuildProp.txt";
            File fileToRead = new File(buildPropFile);
            BufferedReader bfr = new BufferedReader(new FileReader(fileToRead));
            String detail = null;
            // Only the first line is read. An empty file leaves the result null and sets error,
            // while a missing file only logs and also returns null.
            if ((buildPropDetails = bfr.readLine()) != null) {
                logger.log("Just getting the string from BuildProp.txt");
            }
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
        if (filesLocation.isDirectory()) {
            File[] file = filesLocation.listFiles();
            for (int i = 0; i < file.length; i++) {
                copyFiles(file[i]);
            }
        } else {
            String source = filesLocation.getPath();
            // The part of the path after the backup-directory prefix is used as the destination,
            // relative to the working directory; paths no longer than the prefix are skipped.
            if (backupDir.length() + 1 < source.length()) {
                String destination = source.substring(backupDir.length() + 1, source.length());
                // Only files that still exist at the destination are overwritten; backed-up files
                // without a counterpart are not recreated.
                if (new File(destination).exists()) {
                    copyFile(new File(source), new File(destination));
                }
            }
        }
    }

    /**
     * Overwrites dst; I/O errors are printed and not passed to the caller.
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
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                try {
                    // The hook runs on any JVM exit, not only Ctrl-C, and restores the backup
                    // whenever isCompleted is still false.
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
            // The netflow tables are created after the base module update; any exception from
            // either is printed and swallowed so the installer goes on.
            super.updateModuleDO(modulePath);
            createNetflowSchemaTables();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int preInstall(Properties p) throws Exception {
        try {
            logger.init(null);
            out.log(Level.INFO, "Firewall Post Process invoked from preInstall()...........:");
            registerForShutDown();
            System.setProperty("skipOpmPreProcessor", "true");
            out.log(Level.INFO, "Going to check the dbType from preInstall()...........:");
            // dbType must be known before populateDBDetails and the database conf file steps
            // below, which receive it.
            dbType =    getActiveDBName();
            out.log(Level.INFO, "dbType from preInstall().............:"+ dbType);
            populateDBDetails(dbType);
            backupDir = "Patch" + File.separator + (String) p.get("patchversion") + File.separator + (String) p.get("context") + File.separator;
            String preBuildPropDetails = this.getPreviousBuildPropDetails();
            // A missing or empty BuildProp.txt leaves details empty, so details[0] throws and
            // preInstall returns 5. For example, "8300_abc" gives preBuildNo 8300 and
            // preServerType "abc". A line with no "_" leaves preServerType null, and a non-numeric
            // first part also ends in 5.
            String[] details = preBuildPropDetails != null ? preBuildPropDetails.split("_") : new String[] {};
            preBuildNo = Integer.parseInt(details[0]);
            preServerType = details.length >= 2 ? details[1] : null;
            System.out.println("Your Build Number...: " + preBuildNo);
            updateDBPortInOPMFiles();
            changeOPMDatabaseConfFiles(dbType);
            writeNewDatabaseConfFile();
            copyDatabaseConfFile();
            copyPPMSpecificModuleFiles();
            updateServerXMLfile();
            updateECTagValue();
            dbSpecificFileRenameHandling();
            opmIntallationActionForFWA(p);
            dllSoHandlingFor64bit(serverHome);
            // 1 signals success; any exception in the steps above skips the remaining ones and
            // returns 5.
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
            // is logged, not rethrown to the caller.
            super.installPatch(p);
            updateBuildProps();
            addNewSystemProperty("skipOpmPreProcessor", "true");
            // dbType is the value set by preInstall on this instance, or the "mysql" default if
            // preInstall has not run.
            addNewSystemProperty("DBType", dbType);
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
            updateFWAModuleBuildNoInDatabase();
            migrateExistingFWAUsers();
            syncExistingDevicesToOPM();
            createPPMSuccessFile(p, new File("ppmFile.txt"));
            SocialMediaDataHandler.addSMediaMetaTable();
            migrateMETrack();
            removeUnwantedJars(p);
            reInstallService();
            handleDirectDBQueries();
        } catch (Exception x) {
            logger.fail("ERROR while installing Patch:::", x);
            x.printStackTrace();
        }
    }

    private void createNetflowSchemaTables() {
        out.log(Level.INFO, "FirewallPostProcess...........createNetflowSchemaTables.....dbType.....:", dbType);
        // Any dbType other than "mssql", including the "mysql" default, uses the postgres schema.
        String dbDir = "mssql".equals(dbType)? "mssql":"postgres";
        String nfaSchema = serverHome+separator+"conf"+separator+"netflow"+separator+dbDir+separator+"DatabaseSchema.conf";
        try {
            CreateSchema cs = new CreateSchema(RelationalAPI.getInstance().getDataSource());
            File schemaFile = new File(nfaSchema);
            out.log(Level.INFO, "Netflow Schema file path.......:"+ schemaFile.getPath());
            // A missing schema file is only logged; no tables are created.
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
            String srcUpdateMgr = serverHome + separator + "server" + separator + "default" + separator + "log" + separator;
            String dstUpdateMgr = serverHome + separator + "logs" + separator;
            // A missing source log is printed by copyFile and does not fail postInstall.
            copyFile(new File(srcUpdateMgr + "updatemgrlog0.txt"), new File(dstUpdateMgr + "updatemgrlog0.txt"));
        } catch (Exception x) {
            logger.fail("ERROR while installing Patch:::", x);
            x.printStackTrace();
        }
    }
}
