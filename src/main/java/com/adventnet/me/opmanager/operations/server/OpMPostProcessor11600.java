package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.UserMigrationUtil;
import com.adventnet.me.opmanager.tools.confchanges.DeviceTemplateUpdation;
import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.mfw.service.Service;
import com.adventnet.netflow.dbutils.ChangeDBServer;
import com.adventnet.netflow.dbutils.NFInstallUtil;
import com.adventnet.netflow.migration.NFAOPMDataIntegration;
import com.adventnet.netutils.fw.OpUtils12Upgrade;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OpManagerPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.security.authorization.Coding;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstallProgress;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.utilities.file.FileUtils;
import com.manageengine.opmanager.server.ncm.migration.NCMDataMigrationImpl;
import com.manageengine.opmanager.server.util.DBConfPopulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpMPostProcessor11600 extends OpManagerPostProcessor {

    /**
     * Besides the class's own messages, this logger receives everything printed to System.out and
     * System.err once revert has called redirectOutErrLog, including the stack traces printed by
     * the catch blocks.
     */
    private static final Logger LOG = Logger.getLogger(OpMPostProcessor11600.class.getName());
    /**
     * Directory holding the pre-upgrade copies: the install steps read old conf, license, jar,
     * map.html and RXTX files from it, and the revert steps restore jars and wrapper.exe from it.
     * Like the lib paths in install, it is joined to PureUtils.rootDir with no separator in
     * between.
     */
    private static final String PRODUCTION_BACKUP_DIR = PureUtils.rootDir + "production_backup";
    /**
     * Cache service started by initializeCacheService for the installPatch data steps and stopped
     * by destroyCahceService in that method's finally block; it stays null until
     * initializeCacheService has created the instance, which is the condition destroyCahceService
     * checks.
     */
    Service cacheService = null;
    /**
     * Previous build number of the patch being applied or reverted. install and revert set it and
     * return early unless it equals 11600; installPatch and revertPatch pass it to allowDBChanges,
     * and the conf and database migrations receive it as their starting build.
     */
    private int buildNumber;

    /**
     * STARTID read from the BatchStartID table by doInstallChangesBeforeDDMigration before the
     * schema change. getColumnMaxValue uses it as the lower bound of its ID window and as the
     * result when that window is empty; it stays 0 when the read fails or the table has no row.
     */
    private Long batchStartID = 0L;

    /**
     * Tables for which getColumnMaxValue always defers to the base class, even on the server roles
     * that otherwise search only the batch window.
     */
    private static final List<String> TABLES_SEQGEN_UPDATE = new ArrayList<>();

    static {
        TABLES_SEQGEN_UPDATE.add("WMIClass");
        TABLES_SEQGEN_UPDATE.add("CustomFieldType");
        TABLES_SEQGEN_UPDATE.add("CustomFieldsDefinition");
        TABLES_SEQGEN_UPDATE.add("AvailabilityCategoryTable");
        TABLES_SEQGEN_UPDATE.add("DefVOIPJitterSettingsTemplate");
        TABLES_SEQGEN_UPDATE.add("VOIPJitterSettingsTemplate");
        TABLES_SEQGEN_UPDATE.add("FieldsMetaData");
        TABLES_SEQGEN_UPDATE.add("ServicesDefinition");
        TABLES_SEQGEN_UPDATE.add("UCSClass");
    }

    /**
     * Applies the file-level part of the upgrade and then the base install. Nothing is changed and
     * 1 is returned unless the previous build is 11600. The migrate calls run in a fixed sequence,
     * and most of them catch their own exceptions, so the base install usually runs even when some
     * of them failed.
     */
    @Override
    public int install(Properties p) {
        System.setProperty("JAVAHOME", "dummy");
        // The property is set only when UpdateManager returns a name, so a null leaves any earlier
        // subProductName value in place.
        String subProductName = UpdateManager.getSubProductName("conf");
        if (subProductName != null) {
            System.setProperty("subProductName", subProductName);
        }
        System.out.println("Properties :: " + p);
        String patchVersion = p.getProperty("patchversion");
        String context = p.getProperty("context", "BE");
        // getPreviousBuildNumber also stores the value in buildNumber itself; a missing
        // About.properties yields 11600, so the install then goes ahead.
        buildNumber = getPreviousBuildNumber(context, patchVersion);
        if (buildNumber != 11600) {
            return 1;
        }
        // On a 32-bit JVM each 32-bit native library is copied onto its _64 file name in
        // lib/native, replacing that file; on a 64-bit JVM the files stay as shipped.
        boolean is64Bit = System.getProperty("sun.arch.data.model").equals("64");
        if (!is64Bit) { // 32 bit
            OpmPostInvocationUtil.getInstance().copyBinaryFile(PureUtils.rootDir + "lib" + File.separator + "native" + File.separator + "AdventnetOper.dll", PureUtils.rootDir + "lib" + File.separator
                    + "native" + File.separator + "AdventnetOper_64.dll");
            OpmPostInvocationUtil.getInstance().copyBinaryFile(PureUtils.rootDir + "lib" + File.separator + "native" + File.separator + "UniqueID.dll", PureUtils.rootDir + "lib" + File.separator + "native"
                    + File.separator + "UniqueID_64.dll");
            OpmPostInvocationUtil.getInstance().copyBinaryFile(PureUtils.rootDir + "lib" + File.separator + "native" + File.separator + "libUniqueID.so", PureUtils.rootDir + "lib" + File.separator + "native"
                    + File.separator + "libUniqueID_64.so");
        }
        // A failure in checkIsLEE is printed and the install continues.
        try {
            NmsUtil.checkIsLEE();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Writes conf/database_params.conf from the backed-up copy; that is the file
        // doDataBaseMigration, doInstallChangesBeforeDDMigration, migrateInstanceData and
        // renameIndexes read to choose between SQL Server and PostgreSQL statements.
        this.doMigrateDBParams();

        // Merges the old memory, PermSize and extra JVM options into the new wrapper.conf; see
        // updateWrapperConf.
        this.doMigrateWrapperConf();

        // Rewrites conf/data-dictionary.xml in place with a fixed DOCTYPE line; main runs this
        // same step on its own.
        this.doMigrateDDXml();

        doMigrateMapHtml();

        // Copies the old license files into lib; renameLicense separately renames the copies left
        // in classes.
        doMigrateLicenses();

        this.doMigrateRxTxComm();

        // Locale.txt is written before the bundle below is reloaded; both use the LOCALE_LANGUAGE
        // system property with default en.
        setLocaleParams();

        renameOpUtilsPluginPropertiesFile();
        //================Reload the locale properties===========================>>
        try {
            // With LOCALE_LANGUAGE and LOCALE_COUNTRY unset this resolves to
            // EnglishToNative_en_US.properties under FileConstants.HTML_DIR; a missing file is
            // printed and the install continues.
            String localePropertiesFileName = FileConstants.HTML_DIR + "EnglishToNative" + "_" + System.getProperty("LOCALE_LANGUAGE", "en") + "_" + System.getProperty("LOCALE_COUNTRY", "US") + ".properties";
            InputStream inputstream = new FileInputStream(new File(localePropertiesFileName));
            NmsUtil.initializeResourceBundle(inputstream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Called with four null arguments; any exception is printed and does not stop the
            // install.
            new ProcessorBasedMigration().updateChanges(null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OpmPostInvocationUtil.getInstance().removeUnWatedFiles(new File(PureUtils.rootDir));

        // The base install result becomes this method's result.
        return super.install(p);
    }

    /**
     * Shows the wait message in the progress window when InstallProgress has an instance, or
     * prints it to the console otherwise; installPatch calls it right before the base
     * installPatch.
     */
    private void setInstallProgressMsg() {
        InstallProgress install = InstallProgress.getInstance();
        if (install != null) {
            install.setPercenLabelText("DB Migration will take several minutes,Please wait..."); //No I18N
        } else {
            ConsoleOut.println("DB Migration will take several minutes,Please wait..."); //No I18N
        }
    }

    /**
     * Reads BUILD_NUMBER from Patch/<patchVersion>/<context>/html/About.properties under the
     * working directory, e.g. ./Patch/P1/BE/html/About.properties for version P1 and context BE. A
     * missing or unreadable file, or a file without the key, gives 11600. A value that isn't an
     * integer makes parseInt throw NumberFormatException to the caller. The result is stored in
     * buildNumber as well as returned.
     */
    public int getPreviousBuildNumber(String context, String patchVersion) {
        String buildNo = "11600";
        String fileName = "." + File.separator + "Patch" + File.separator + patchVersion + File.separator + context + File.separator + "html" + File.separator + "About.properties";
        Properties prop = new Properties();
        try (FileInputStream fistream = new FileInputStream(new File(fileName))) {
            prop.load(fistream);
        } catch (Exception ex) {
            buildNo = "11600";
            ex.printStackTrace();
        }
        buildNo = prop.getProperty("BUILD_NUMBER", buildNo);
        buildNumber = Integer.parseInt(buildNo);
        return buildNumber;
    }

    /**
     * Runs ConfFileChanges on a clone of props, so the caller's mode value is untouched; in the
     * clone an existing mode is set to false, and an absent one stays absent. Exceptions are
     * printed and swallowed, so installPatch continues with the next step.
     */
    private void doConfMigration(Properties props) {
        try {
            Properties prp = (Properties) props.clone();
            if (prp.getProperty("mode") != null) { //No I18N
                prp.setProperty("mode", "false"); //No I18N
            }
            System.out.println(" prp ###### :: " + prp); //No I18N
            (new ConfFileChanges()).updateChanges(buildNumber, prp);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * The database type comes from the migrated conf/database_params.conf. If that file can't be
     * read, dbProps is null; that exception, like a failed migration, is printed and thrown on.
     */
    private void doDataBaseMigration() throws Exception {
        try {
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            // DatabaseMigration receives the name lower-cased and trimmed, e.g. "MSSQL " becomes
            // "mssql".
            String dbType = (String) dbProps.get("databasename");
            (new DatabaseMigration()).updateChanges(buildNumber, dbType.toLowerCase().trim());
        } catch (Exception x) {
            x.printStackTrace();
            throw x;
        }
    }

    /**
     * Counterpart of doConfMigration for revertPatch: same clone and mode handling, but calls
     * revertChanges. Errors are printed and do not stop the revert.
     */
    private void revertConfMigration(Properties props) {
        try {
            Properties prp = (Properties) props.clone();
            if (prp.getProperty("mode") != null) { //No I18N
                prp.setProperty("mode", "false"); //No I18N
            }
            System.out.println(" prp ###### :: " + prp); //No I18N
            (new ConfFileChanges()).revertChanges(buildNumber, prp);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Counterpart of doDataBaseMigration that calls revertChanges with the same lower-cased
     * database name. Its exceptions are rethrown, so in revertPatch a failure here skips the base
     * revertPatch and every later revert step.
     */
    private void revertDataBaseMigration() throws Exception {
        try {
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            String dbType = (String) dbProps.get("databasename");
            (new DatabaseMigration()).revertChanges(buildNumber, dbType.toLowerCase().trim());
        } catch (Exception x) {
            x.printStackTrace();
            throw x;
        }
    }

    /**
     * Gate for the revert. Output is redirected into LOG first, so everything printed afterwards,
     * stack traces included, ends up in the log. Unlike install, mode is set to false on the
     * caller's own properties and the previous build comes from PostInvocationUtil. Returns 1
     * without reverting unless that build is 11600; otherwise returns the base revert's result.
     */
    @Override
    public int revert(Properties p) {

        redirectOutErrLog();
        LOG.info("Inside the OpMPostProcessor revert props::::" + p);
        System.setProperty("JAVAHOME", "dummy");
        System.setProperty("skipOpmPreProcessor", "true");
        p.setProperty("mode", "false"); // No I18N
        String context = p.getProperty("context", "BE");
        buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, p.getProperty("patchversion"));
        LOG.info("OpMPostProcessor revert buildNumber :::: " + buildNumber);
        if (buildNumber != 11600) {
            return 1;
        }
        return super.revert(p);
    }

    /**
     * Each stream gets its own LoggingOutputStream at INFO, so stderr text is logged at INFO as
     * well; the PrintStreams flush automatically, so text reaches LOG without waiting for a close.
     * System.out and System.err stay redirected after this method returns.
     */
    private void redirectOutErrLog() {
        LoggingOutputStream los = new LoggingOutputStream(LOG, Level.INFO);  
        System.setOut(new PrintStream(los, true));
        LoggingOutputStream los1 = new LoggingOutputStream(LOG, Level.INFO);  
        System.setErr(new PrintStream(los1, true));
    }

    /**
     * After the base population the three RestApi tables are cleared with no criteria, in this
     * order: RestApiLCPFilters, RestApiOperation, then RestApiConfig. Any DataAccess failure
     * propagates to the caller.
     */
    @Override
    protected void populateOpManagerOldDD() throws Exception {
        super.populateOpManagerOldDD(); 
        //Backup table removal
        LOG.info("Going to clear RestApiLCPFilters and RestApiOperation table entries.");
        DataAccess.delete("RestApiLCPFilters", (Criteria) null);
        DataAccess.delete("RestApiOperation", (Criteria) null);
        DataAccess.delete("RestApiConfig", (Criteria) null);
    }

    /**
     * Renames the old tables and their constraints and indexes to OPM-prefixed names, takes data
     * backups, and only then runs the base DD migration. Constraints and indexes are renamed first
     * because each rename statement names its table by the old name from the first array. The
     * arrays are parallel, so element i of each gives one table, its old name and its new name;
     * e.g. Module_PK on Module becomes OPMModule_PK. A failing PK, unique or index rename throws
     * out of this method before the tables are renamed.
     */
    @Override
    public void applyPersistenceDDChanges() throws Exception {
        String[] tablePKs = {"Module", "Audit", "SPMVlan", "FDBTable", "ScheduleDetails"}; //No I18N
        String[] oldPKs = {"Module_PK", "Audit_PK", "SPMVlan_PK", "FDBTable_PK", "ScheduleDetails_PK"}; //No I18N
        String[] newPKs = {"OPMModule_PK", "OPMAudit_PK", "OPMSPMVlan_PK", "OPMFDBTable_PK", "OPMScheduleDetails_PK"}; //No I18N
        this.renamePKs(tablePKs, oldPKs, newPKs);
        // ScheduleDetails appears twice because two of its foreign keys, _FK and _FK1, are
        // renamed.
        String[] tableFKs = {"Module", "SPMVlan", "FDBTable", "ScheduleDetails", "ScheduleDetails"}; //No I18N
        String[] oldFKs = {"Module_FK", "SPMVlan_FK1", "FDBTable_FK1", "ScheduleDetails_FK", "ScheduleDetails_FK1"}; //No I18N
        String[] newFKs = {"OPMModule_FK", "OPMSPMVlan_FK1", "OPMFDBTable_FK1", "OPMScheduleDetails_FK", "OPMScheduleDetails_FK1"}; //No I18N
        this.renameFKs(tableFKs, oldFKs, newFKs);
        String[] tableUniques = {"Module"}; //No I18N
        String[] oldUniques = {"Module_UK0"}; //No I18N
        String[] newUniques = {"OPMModule_UK0"}; //No I18N
        this.renameUniques(tableUniques, oldUniques, newUniques);
        // Three indexes belong to Network and two to Printer; each entry is renamed on its own.
        String[] tableIndexes = {"Network", "Network", "Network", "Printer", "Printer"}; //No I18N
        String[] oldIndexes = {"Network0_ndx", "Network1_ndx", "Network2_ndx", "Printer0_ndx", "Printer1_ndx"}; //No I18N
        String[] newIndexes = {"OPMNetwork0_ndx", "OPMNetwork1_ndx", "OPMNetwork2_ndx", "OPMPrinter0_ndx", "OPMPrinter1_ndx"}; //No I18N
        this.renameIndexes(tableIndexes, oldIndexes, newIndexes);
        String tableNames[] = {"Module", "Audit", "Network", "Printer", "Schedule", "SPMVlan", "FDBTable", "ScheduleDetails"};
        String newTableNames[] = {"OPMModule", "OPMAudit", "OPMNetwork", "OPMPrinter", "OPMSchedule", "OPMSPMVlan", "OPMFDBTable", "OPMScheduleDetails"};
        // Schedule is renamed here although none of its constraints or indexes are renamed above.
        this.renameTables(tableNames, newTableNames);
        // Runs between the renames and the base migration: it reads batchStartID, empties the rate
        // tables, and copies InstanceData, ENGINETABLE and USMTABLE into backup tables before the
        // base class changes the schema.
        doInstallChangesBeforeDDMigration();
        super.applyPersistenceDDChanges();
    }

    /**
     * Inverse of applyPersistenceDDChanges, with the base revert run first and the renames after
     * it. Each array is the install-side array with old and new names swapped, so OPMModule_PK on
     * OPMModule becomes Module_PK and the tables get their old names back last. As on install,
     * only the FK renames catch their own failures.
     */
    @Override
    public void revertPersistenceDDChanges() throws Exception {
        LOG.info("OpMPostprocessor revertPersistenceDDChanges invoked ::::");
        super.revertPersistenceDDChanges();
        String[] tablePKs = {"OPMModule", "OPMAudit", "OPMSPMVlan", "OPMFDBTable", "OPMScheduleDetails"}; //No I18N
        String[] oldPKs = {"OPMModule_PK", "OPMAudit_PK", "OPMSPMVlan_PK", "OPMFDBTable_PK", "OPMScheduleDetails_PK"}; //No I18N
        String[] newPKs = {"Module_PK", "Audit_PK", "SPMVlan_PK", "FDBTable_PK", "ScheduleDetails_PK"}; //No I18N
        this.renamePKs(tablePKs, oldPKs, newPKs);
        String[] tableFKs = {"OPMModule", "OPMSPMVlan", "OPMFDBTable", "OPMScheduleDetails", "OPMScheduleDetails"}; //No I18N
        String[] oldFKs = {"OPMModule_FK", "OPMSPMVlan_FK1", "OPMFDBTable_FK1", "OPMScheduleDetails_FK", "OPMScheduleDetails_FK1"}; //No I18N
        String[] newFKs = {"Module_FK", "SPMVlan_FK1", "FDBTable_FK1", "ScheduleDetails_FK", "ScheduleDetails_FK1"}; //No I18N
        this.renameFKs(tableFKs, oldFKs, newFKs);
        String[] tableUniques = {"OPMModule"}; //No I18N
        String[] oldUniques = {"OPMModule_UK0"}; //No I18N
        String[] newUniques = {"Module_UK0"}; //No I18N
        this.renameUniques(tableUniques, oldUniques, newUniques);
        String[] tableIndexes = {"OPMNetwork", "OPMNetwork", "OPMNetwork", "OPMPrinter", "OPMPrinter"}; //No I18N
        String[] oldIndexes = {"OPMNetwork0_ndx", "OPMNetwork1_ndx", "OPMNetwork2_ndx", "OPMPrinter0_ndx", "OPMPrinter1_ndx"}; //No I18N
        String[] newIndexes = {"Network0_ndx", "Network1_ndx", "Network2_ndx", "Printer0_ndx", "Printer1_ndx"}; //No I18N
        this.renameIndexes(tableIndexes, oldIndexes, newIndexes);
        String tableNames[] = {"OPMModule", "OPMAudit", "OPMNetwork", "OPMPrinter", "OPMSchedule", "OPMSPMVlan", "OPMFDBTable", "OPMScheduleDetails"};
        String newTableNames[] = {"Module", "Audit", "Network", "Printer", "Schedule", "SPMVlan", "FDBTable", "ScheduleDetails"};
        this.renameTables(tableNames, newTableNames);
        LOG.info("OpMPostprocessor revertPersistenceDDChanges finished ::::");
    }

    /**
     * Reverts the upgrade. checkIsLEE and jar restoration run first; the database part (data
     * clean-up, DatabaseMigration revert, base revertPatch) runs only when allowDBChanges(0, ...)
     * permits. The remaining steps then run in sequence and each catches its own errors, but an
     * exception from checkIsLEE, revertDataBaseMigration or the base revertPatch leaves this
     * method before them.
     */
    @Override
    public void revertPatch(Properties props) throws Exception {
        LOG.info("OpMPostprocessor revertPatch invoked ::::");
        NmsUtil.checkIsLEE();
        this.restoreRemovedJars();

        // buildNumber here is the value revert stored before calling the base revert.
        if (PostInvocationUtil.getInstance().allowDBChanges(0, buildNumber, new Properties())) {
            doRevertChangesBeforeDDMigration();
            revertDataBaseMigration();
            super.revertPatch(props);
        }
        // From here on the steps run whether or not the database part above was allowed.
        this.moveWrapperExe();
        this.revertConfMigration(props);
        enableIntfPDForLEE();
        revertInstanceDataChanges();
        revertDefaultVOIPEntry();
        this.executeDropQueries();
        this.revertSNMPTables();
        this.renameIndex();
        LOG.info("OpMPostprocessor revertPatch finished ::::");
    }

    /**
     * Copies three persistence jars from production_backup/classes back into classes, logging and
     * skipping any that the backup lacks. The try wraps the whole loop, so an exception from one
     * copy stops the remaining jars.
     */
    private void restoreRemovedJars() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            File bkpDir = new File(PRODUCTION_BACKUP_DIR);
            String[] jars = {"AdventNetPersistence.jar", "AdventNetPersistenceSA.jar", "AdventNetNPrevalent.jar"};
            String srcJarDir = bkpDir.getCanonicalPath() + File.separator + "classes" + File.separator;
            String desJarDir = rootDir.getCanonicalPath() + File.separator + "classes" + File.separator;
            for (String jar : jars) {
                File jarFile = new File(srcJarDir + jar);
                if (jarFile.exists()) {
                    OpmPostInvocationUtil.getInstance().copyBinaryFile(srcJarDir + jar, desJarDir + jar);
                    LOG.info(jarFile + " Copied successfully");
                } else {
                    LOG.info(jarFile + " not exists in the location " + srcJarDir + ". Hence skipping this task....");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prepares the data for the base DD migration: records batchStartID, empties
     * DataCollectionRate and FaultRate, adds missing MANAGEDOBJECTID and IntfThresholdSeverity
     * rows, copies InstanceData into InstanceData_11600 and empties InstanceData, and copies
     * ENGINETABLE and USMTABLE into _OLD tables. A failure of either rate-table delete, or of
     * reading database_params.conf, ends the method in the outer catch and skips everything after
     * it, while each backup statement fails on its own. Nothing is rethrown.
     */
    private void doInstallChangesBeforeDDMigration() throws Exception {
        try {
            // Read before any table is changed; getColumnMaxValue relies on this field, which
            // stays 0 if the read fails.
            batchStartID = getBatchStartID();
            LOG.info("Install:: Going to clear DataCollectionRate table entries.");
            String deleteQuery = "delete from DataCollectionRate"; //No I18N
            String deleteQuery1 = "delete from FaultRate"; //No I18N
            RelationalAPI rel = RelationalAPI.getInstance();
            LOG.info("Install: Going to execute query :: " + deleteQuery);
            rel.execute(deleteQuery);
            LOG.info("Install: Going to execute query :: " + deleteQuery1);
            rel.execute(deleteQuery1);
            try {
                // Both inserts cover only non-subinterface objects joined to SnmpInterface by NAME
                // and skip MOIDs already present, so repeating them adds nothing twice. Each new
                // IntfThresholdSeverity row uses the MOID as ID with the fixed values listed in
                // the select.
                String[] queries = new String[]{
                    "Insert into MANAGEDOBJECTID(MOID) select MOID from ManagedObject mo inner join SnmpInterface si on mo.NAME=si.NAME where ISSUBINTERFACE='false' and MOID not in (select MOID from MANAGEDOBJECTID)",
                    "Insert into IntfThresholdSeverity(ID,UTILFAILURECOUNT,UTILTHSEVERITY,ERRFAILURECOUNT,ERRTHSEVERITY,DISCFAILURECOUNT,DISCTHSEVERITY) select MOID,0,5,0,5,0,5 from ManagedObject mo inner join SnmpInterface si on mo.NAME=si.NAME where ISSUBINTERFACE='false' and MOID not in (select ID from IntfThresholdSeverity)"
                };
                for (String qry : queries) {
                    try {
                        LOG.info("Install: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // DataCollectionLog is emptied only when the stored previous build is above 11600; a
            // failure here is printed and the method continues.
            if (buildNumber > 11600) {
                try {
                    String deleteQuery2 = "delete from DataCollectionLog"; //No I18N
                    LOG.info("Install: Going to execute query :: " + deleteQuery2);
                    rel.execute(deleteQuery2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            File rootDir = new File(PureUtils.rootDir);
            // If this file can't be read, dbProps is null and the databasename lookup below throws
            // into the outer catch, so none of the backup copies are made.
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");

            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                // SQL Server copies with SELECT INTO after dropping any earlier
                // InstanceData_11600; InstanceData is then emptied, and migrateInstanceData
                // refills it from this copy.
                String[] InstanceDataMigrationQueries = new String[]{
                    "IF EXISTS (select * from sysobjects where name='InstanceData_11600') drop table InstanceData_11600", //No I18N
                    "SELECT * INTO InstanceData_11600 FROM InstanceData", //No I18N
                    "Delete FROM InstanceData" //No I18N
                };

                for (String qry : InstanceDataMigrationQueries) {
                    try {
                        LOG.info("Install: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // On PostgreSQL the copy is created with CREATE TABLE ... LIKE, which carries over
                // defaults, constraints and indexes, and is then filled with INSERT ... SELECT
                // before InstanceData is emptied.
                String[] InstanceDataMigrationQueries = new String[]{
                    "DROP TABLE IF EXISTS InstanceData_11600", //No I18N
                    "CREATE TABLE InstanceData_11600 (like InstanceData INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)", //No I18N
                    "INSERT INTO InstanceData_11600 SELECT * FROM InstanceData", //No I18N
                    "DELETE FROM InstanceData" //No I18N
                };
                for (String qry : InstanceDataMigrationQueries) {
                    try {
                        LOG.info("Install: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // ENGINETABLE_OLD and USMTABLE_OLD become full copies of the current tables, replacing
            // any earlier copies; revertSNMPTables recreates the originals from them when those
            // are missing.
            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                String[] snmpQueries = new String[]{
                    "IF EXISTS (select * from sysobjects where name='ENGINETABLE_OLD') drop table ENGINETABLE_OLD", //No I18N
                    "SELECT * INTO ENGINETABLE_OLD FROM ENGINETABLE", //No I18N
                    "IF EXISTS (select * from sysobjects where name='USMTABLE_OLD') drop table USMTABLE_OLD", //No I18N
                    "SELECT * INTO USMTABLE_OLD FROM USMTABLE" //No I18N
                };

                for (String qry : snmpQueries) {
                    try {
                        LOG.info("Install: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                String[] snmpQueries = new String[]{
                    "DROP TABLE IF EXISTS ENGINETABLE_OLD", //No I18N
                    "CREATE TABLE ENGINETABLE_OLD (like ENGINETABLE INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)", //No I18N
                    "INSERT INTO ENGINETABLE_OLD SELECT * FROM ENGINETABLE", //No I18N
                    "DROP TABLE IF EXISTS USMTABLE_OLD", //No I18N
                    "CREATE TABLE USMTABLE_OLD (like USMTABLE INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)", //No I18N
                    "INSERT INTO USMTABLE_OLD SELECT * FROM USMTABLE" //No I18N
                };
                for (String qry : snmpQueries) {
                    try {
                        LOG.info("Install: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns STARTID from the first row of BatchStartID, or 0 when there is no row, the query
     * fails, or the value does not parse as a long. The DataSet and connection are closed in
     * finally, whichever way the read ended.
     */
    private long getBatchStartID() {
        Connection c = null;
        DataSet ds = null;
        Long batchID = 0L;
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            c = rel.getConnection();
            String sq = "SELECT STARTID FROM BatchStartID";   //No I18N
            ds = rel.executeQuery(sq, c);
            if (ds.next()) {
                Object maxVal = ds.getValue(1);
                // Parsing the text form accepts whatever numeric type the driver returns; a null
                // value becomes the text null, fails to parse and leaves 0.
                batchID = Long.parseLong(maxVal + "");
                LOG.info("Install: batchStartID :::: " + batchID);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return batchID;
    }

    /**
     * On server roles 1 and 2, for tables outside TABLES_SEQGEN_UPDATE, only IDs inside the window
     * starting at batchStartID are considered, so values in other ID ranges are ignored. The
     * maximum found is rounded up to the next multiple of 300; with no positive maximum the result
     * is batchStartID. Other roles and the listed tables use the base computation.
     */
    @Override
    protected long getColumnMaxValue(String tableName, String columnName) throws SQLException, QueryConstructionException {
        LOG.info("OpMPostprocessor: getColumnMaxValue invoked for table :::: " + tableName);
        if ((NmsUtil.getServerRole() == 1 || NmsUtil.getServerRole() == 2) && !TABLES_SEQGEN_UPDATE.contains(tableName)) {
            long maxValue = 0;
            Connection c = null;
            DataSet ds = null;
            try {
                // Upper bound of the window: batchStartID plus 10000000000 minus 100000. With
                // batchStartID 20000000000 it is 29999900000; with 0 it is 9999900000.
                Long maxBatchID = (batchStartID + 10000000000L) - 100000L;
                Table table = Table.getTable(tableName);
                SelectQuery sq = new SelectQueryImpl(table);
                sq.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
                Criteria crit = new Criteria(new Column(tableName, columnName), maxBatchID, 7);
                crit = crit.and(new Criteria(new Column(tableName, columnName), batchStartID, Criteria.GREATER_EQUAL));
                sq.setCriteria(crit);
                RelationalAPI rel = RelationalAPI.getInstance();
                c = rel.getConnection();
                ds = rel.executeQuery(sq, c);
                while (ds.next()) {
                    Object maxVal = ds.getValue(1);
                    // Worked numbers: a maximum of 1000 gives (3 + 1) * 300 = 1200, and an exact
                    // multiple such as 900 still moves up, to 1200.
                    if (maxVal != null && Long.parseLong(maxVal.toString()) > 0) {
                        // round up to the next multiple of 300
                        maxValue = (Long.parseLong(maxVal.toString()) / 300 + 1) * 300;
                    }
                }
            } catch (Exception ex) {
                // On an exception the current maxValue, 0 unless a row was already read, is
                // returned without the batchStartID fallback below; the finally block still closes
                // the DataSet and connection.
                ex.printStackTrace();
                LOG.info("Install: Error while getting Value for the table " + tableName);
                return maxValue;
            } finally {
                if (ds != null) {
                    ds.close();
                }
                if (c != null) {
                    c.close();
                }
            }
            LOG.info("Install: Max Value for the table " + tableName + " :::: " + maxValue);
            // Zero means the window held no positive ID, so the sequence resumes at batchStartID
            // itself.
            maxValue = maxValue == 0 ? batchStartID : maxValue;
            return maxValue;
        } else {
            return super.getColumnMaxValue(tableName, columnName);
        }
    }

    /**
     * Revert-side data preparation, called from revertPatch before revertDataBaseMigration and the
     * base revertPatch. It empties the rate tables, on SQL Server creates the firewall temp
     * tables, deletes the IPSLA threshold rows, and snapshots the migrated InstanceData, whose
     * FULL_INSTANCE column revertInstanceDataChanges reads back, into a fresh InstanceData_11600
     * before emptying it. A failing rate-table delete, or an unreadable database_params.conf,
     * skips every later step.
     */
    private void doRevertChangesBeforeDDMigration() {
        try {
            LOG.info("Revert: Going to clear DataCollectionRate table entries.");
            String deleteQuery = "delete from DataCollectionRate"; //No I18N
            String deleteQuery1 = "delete from FaultRate"; //No I18N
            RelationalAPI rel = RelationalAPI.getInstance();
            LOG.info("Revert: Going to execute query :: " + deleteQuery);
            rel.execute(deleteQuery);
            LOG.info("Revert: Going to execute query ::" + deleteQuery1);
            rel.execute(deleteQuery1);

            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            // The temp tables are created only for SQL Server; their statements use SQL Server
            // syntax.
            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                this.checkAndCreateFWTempTables();
            }
            delIpslaThresholdEntry();

            // The snapshot below replaces any InstanceData_11600 left behind by the install.
            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                String[] InstanceDataMigrationQueries = new String[]{
                    "IF EXISTS (select * from sysobjects where name='InstanceData_11600') drop table InstanceData_11600", //No I18N
                    "SELECT * INTO InstanceData_11600 FROM InstanceData", //No I18N
                    "Delete FROM InstanceData" //No I18N
                };

                for (String qry : InstanceDataMigrationQueries) {
                    try {
                        LOG.info("Revert: Going to execute query ::" + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            } else {
                String[] InstanceDataMigrationQueries = new String[]{
                    "DROP TABLE IF EXISTS InstanceData_11600", //No I18N
                    "CREATE TABLE InstanceData_11600 (like InstanceData INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)", //No I18N
                    "INSERT INTO InstanceData_11600 SELECT * FROM InstanceData", //No I18N
                    "DELETE FROM InstanceData" //No I18N
                };

                for (String qry : InstanceDataMigrationQueries) {
                    try {
                        LOG.info("Revert: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates three firewall report tables on SQL Server when they are absent, checking sysobjects
     * by name. The three CREATE INDEX statements have no existence check, so on a table that
     * already has these indexes they fail; every statement runs in its own try, so such failures
     * are printed and the rest continue.
     */
    private void checkAndCreateFWTempTables() {
        try {
            List<String> queryList = new ArrayList<>();
            queryList.add("IF NOT EXISTS  (select * from sysobjects where name='Live_Report_Tablet_Tmp') CREATE TABLE Live_Report_Tablet_Tmp ( \"RESOURCEID\" bigint NOT NULL, \"TIME\" datetime NOT NULL DEFAULT '1970-01-01 00:00:00', \"BYTES_INBOUND\" bigint DEFAULT '0', \"BYTES_OUTBOUND\" bigint DEFAULT '0', \"IF_SENT\" bigint DEFAULT '0', \"IF_RCVD\" bigint DEFAULT '0', \"DURATION\" int DEFAULT '0', \"STARTTIME\" int DEFAULT '0', \"NEW_TIME\" int DEFAULT '0', \"SRC_INT\" bigint DEFAULT '0', \"DST_INT\" bigint DEFAULT '0' )");
            queryList.add("CREATE INDEX Live_Report_Tablet_Tmp_IDX0 ON Live_Report_Tablet_Tmp ( \"RESOURCEID\" )");
            queryList.add("CREATE INDEX Live_Report_Tablet_Tmp_IDX1 ON Live_Report_Tablet_Tmp ( \"SRC_INT\" )");
            queryList.add("CREATE INDEX Live_Report_Tablet_Tmp_IDX2 ON Live_Report_Tablet_Tmp ( \"DST_INT\" )");
            queryList.add("IF NOT EXISTS  (select * from sysobjects where name='Live_Report_Tablet_Inter_Tmp') CREATE TABLE Live_Report_Tablet_Inter_Tmp ( \"RESOURCEID\" bigint NOT NULL, \"TIME\" datetime NOT NULL DEFAULT '1970-01-01 00:00:00', \"BYTES_INBOUND\" bigint DEFAULT '0', \"BYTES_OUTBOUND\" bigint DEFAULT '0', \"DURATION\" int DEFAULT '0', \"STARTTIME\" int DEFAULT '0', \"NEW_TIME\" int DEFAULT '0', \"IF_IND\" bigint DEFAULT '0' )");
            queryList.add("IF NOT EXISTS  (select * from sysobjects where name='Live_Report_Tablet_Tmp2') CREATE TABLE Live_Report_Tablet_Tmp2 ( \"RESOURCEID\" bigint NOT NULL, \"HOUR\" datetime NOT NULL DEFAULT '1970-01-01 00:00:00', \"BYTES_INBOUND\" bigint DEFAULT 0, \"BYTES_OUTBOUND\" bigint DEFAULT 0, )");

            RelationalAPI rel = RelationalAPI.getInstance();
            for (String query : queryList) {
                try {
                    LOG.info("Revert: Going to execute query to create firewall schema tables:: " + query);
                    rel.execute(query);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the THRESHOLD_ID 44 rows from IpslaThresholdLimits and DefaultIpslaThresholdLimits;
     * the log message ties this to the IPSLA_1200.xml revert. If the first delete fails, the
     * second is skipped.
     */
    private void delIpslaThresholdEntry() {
        try {
            RelationalAPI rel = RelationalAPI.getInstance(); 
            String deleteQuery2 = "delete from IpslaThresholdLimits where THRESHOLD_ID=44"; //No I18N
            String deleteQuery3 = "delete from DefaultIpslaThresholdLimits where THRESHOLD_ID=44"; //No I18N
            LOG.info("Revert: Going to delete IPSLA threshold entry to proceed IPSLA_1200.xml revert.");
            LOG.info("Revert: Going to execute query ::" + deleteQuery2);
            rel.execute(deleteQuery2);
            LOG.info("Revert: Going to execute query ::" + deleteQuery3);
            rel.execute(deleteQuery3);
           
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After the base revert of conf-file entries, re-adds the old conf-files.xml rows except
     * RestApi.xml, deletes the DataSourceType row with the NAME given here, and empties the three
     * RestApi tables. A DataAccessException from any delete propagates; populateConfFile catches
     * its own errors.
     */
    @Override
    protected void revertOpManagerConfFilesEntries() throws DataAccessException {
        super.revertOpManagerConfFilesEntries();
        this.populateConfFile();
        DataAccess.delete(new Criteria(new Column("DataSourceType", "NAME"), "OPMANAGER_API", Criteria.EQUAL));
        DataAccess.delete("RestApiLCPFilters", (Criteria) null);
        DataAccess.delete("RestApiOperation", (Criteria) null);
        DataAccess.delete("RestApiConfig", (Criteria) null);
    }

    /**
     * Parses conf/do/conf-files.xml below the server.dir system property into a DataObject,
     * deletes the ConfFile row for conf/do/RestApi.xml from that in-memory copy only, and adds
     * what remains to the database. Every failure is logged and printed, not rethrown.
     */
    public void populateConfFile() {
        try {
            LOG.info("OpMPostprocessor populateConfFile invoked ::::");
            String serverHome = System.getProperty("server.dir");
            String oldConfFilesXmlPath = serverHome + File.separator + "conf" + File.separator + "do" + File.separator + "conf-files.xml";
            File oldConfFilesXml = new File(oldConfFilesXmlPath);
            DataObject oldConfFileDO = Xml2DoConverter.transform(oldConfFilesXml.toURI().toURL());
            // The row is removed before DataAccess.add, so RestApi.xml is not registered again.
            oldConfFileDO.deleteRows("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "conf/do/RestApi.xml", Criteria.EQUAL));
            DataAccess.add(oldConfFileDO);
            LOG.info("OpMPostprocessor populateConfFile finished ::::");
        } catch (Exception ex) {
            LOG.info("OpMPostprocessor Error in populateConfFile ::::");
            ex.printStackTrace();
        }
    }

    /**
     * Copies production_backup/wrapper.exe over the one in the root; the backup copy stays in
     * place. Errors are printed only.
     */
    public void moveWrapperExe() {
        try {
            OpmPostInvocationUtil.getInstance().copyBinaryFile(PRODUCTION_BACKUP_DIR + File.separator + "wrapper.exe", PureUtils.rootDir + File.separator + "wrapper.exe");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs DeviceTemplateUpdation with an empty argument table, and only when a devicepack
     * directory exists under user.dir, the JVM's working directory rather than PureUtils.rootDir.
     * Errors are printed only.
     */
    private void odpPopulation() {
        try {
            String rootDirectory = System.getProperty("user.dir");
            if (new File(rootDirectory + File.separator + "devicepack").exists()) {
                Hashtable args = new Hashtable();
                (new DeviceTemplateUpdation()).executeUpdate(args);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * With LEE enabled, runs the same two inserts as doInstallChangesBeforeDDMigration once more
     * after the data migration; their NOT IN conditions keep rows that already exist from being
     * added again. Each insert fails on its own.
     */
    private void updateIntfThresholdSeverity() {
        if (!NmsUtil.leeEnabled) {
            return;
        }
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            String[] queries = new String[]{
                "Insert into MANAGEDOBJECTID(MOID) select MOID from ManagedObject mo inner join SnmpInterface si on mo.NAME=si.NAME where ISSUBINTERFACE='false' and MOID not in (select MOID from MANAGEDOBJECTID)",
                "Insert into IntfThresholdSeverity(ID,UTILFAILURECOUNT,UTILTHSEVERITY,ERRFAILURECOUNT,ERRTHSEVERITY,DISCFAILURECOUNT,DISCTHSEVERITY) select MOID,0,5,0,5,0,5 from ManagedObject mo inner join SnmpInterface si on mo.NAME=si.NAME where ISSUBINTERFACE='false' and MOID not in (select ID from IntfThresholdSeverity)"
            };
            for (String qry : queries) {
                try {
                    LOG.info("Install: Going to execute query :: " + qry);
                    rel.execute(qry);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Conf-file migration, context folders and license renaming run first and unconditionally. The
     * database part runs only when allowDBChanges(1, ...) permits: the progress message, the base
     * installPatch, then, with the cache service running, DatabaseMigration, users, syslog ports,
     * InstanceData, interface thresholds, archive table definitions, runbook names, device
     * templates and dashboard updates. The finally block stops the cache service even when
     * doDataBaseMigration throws; that exception then leaves installPatch and the plugin
     * migrations below are skipped.
     */
    @Override
    public void installPatch(Properties props) throws Exception {
        doConfMigration(props);
        createContextFolders();
        renameLicense();
        if (PostInvocationUtil.getInstance().allowDBChanges(1, buildNumber, new Properties())) {
            setInstallProgressMsg();
            super.installPatch(props);
            try {
                // Started inside the try so that destroyCahceService runs even if creation or
                // start fails; it acts only when cacheService was assigned.
                initializeCacheService();
                doDataBaseMigration();
                this.doMigrateUsers();
                this.migrateSysLogPort();
                this.migrateInstanceData();
                updateIntfThresholdSeverity();
                migrateDynamicTables();
                runBookLocalization();
                odpPopulation();
                executeQueries();
            } finally {
                destroyCahceService();
            }
            // Runs after the cache service is torn down and before the plugin data migrations.
            OpmPostInvocationUtil.getInstance().copyAncillaryHtmlFiles();
            try {
                // The plugin migration gets MSSQL when databasename is mssql in any letter case,
                // and POSTGRES otherwise.
                String targetDbName = "POSTGRES"; // No I18N
                File rootDir = new File(PureUtils.rootDir);
                Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
                String dbServerName = dbProps.getProperty("databasename");
                LOG.log(Level.WARNING, "OpManager DB Server Name ::: {0}", dbServerName);
                if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                    targetDbName = "MSSQL"; // No I18N
                }
                LOG.log(Level.WARNING, "<<<<<<<<============ Data Migration Started for IPAM & SPM Plugin ==========>>>>>>>>");
                OpUtils12Upgrade upgrade = new OpUtils12Upgrade();
                upgrade.migrateOpUtilsData(3, targetDbName, null);
                LOG.log(Level.WARNING, "<<<<<<<<============ IPAM & SPM Plugin data migration completed successfully ==========>>>>>>>>");

                // The NFA data is migrated only when both checks on the installation root pass.
                if (NFAOPMDataIntegration.isNFAPluginExist(PureUtils.rootDir) && NFAOPMDataIntegration.isValidBuildNumber(PureUtils.rootDir)) {
                    LOG.log(Level.WARNING, "<<<<<<<<============ Data Migration Started for NFA Plugin ==========>>>>>>>>");
                    NFAOPMDataIntegration.NFAOPMMigration(PureUtils.rootDir);
                    LOG.log(Level.WARNING, "<<<<<<<<============ NFA Plugin data migration completed successfully ==========>>>>>>>>");
                }

                // NCM data is migrated only when ncm/conf/update_conf.xml exists below the root;
                // NCMDataMigrationImpl.main runs in this JVM with the single argument 3, and its
                // exceptions are printed here.
                String path = rootDir + File.separator + "ncm" + File.separator + "conf" + File.separator + "update_conf.xml";
                try {
                    File updateConfFile = new File(path);
                    if (updateConfFile.exists()) {
                        LOG.info("Going to migrate NCM Data..");
                        NCMDataMigrationImpl.main(new String[]{"3"});
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Renames the three license files in classes to the same names with _11600 appended, deleting
     * an existing _11600 file first so the rename has a free target. Files absent from classes are
     * skipped, and the log line follows every rename attempt.
     */
    public void renameLicense() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            String[] licenseFiles = {"AdventNetLicense.xml", "petinfo.dat", "product.dat"};
            String srcLicDir = rootDir.getCanonicalPath() + File.separator + "classes" + File.separator;
            for (String licFile : licenseFiles) {
                File licenseFile = new File(srcLicDir + licFile);
                if (licenseFile.exists()) {
                    // Example: product.dat becomes product.dat_11600.
                    File renameFile = new File(srcLicDir + licFile + "_11600");
                    if (renameFile.exists()) {
                        renameFile.delete();
                    }
                    licenseFile.renameTo(renameFile);
                    LOG.info("OpMPostprocessor License file renamed to 11600 ::::");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs each statement from getQueryList separately; a failing one is printed and logged, and
     * the next still runs.
     */
    private void executeQueries() {
        try {
            List<String> queryList = this.getQueryList();
            RelationalAPI rel = RelationalAPI.getInstance();
            for (String qry : queryList) {
                try {
                    rel.execute(qry);
                    LOG.info("OpMPostprocessor executed query ::::" + qry);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LOG.info("OpMPostprocessor Error while executing query ::::" + qry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The two updates store dashboard names as their resource keys: a row whose DASHBOARDNAME
     * equals the current localized text for webclient.tab.server10 or webclient.tab.network10 gets
     * the key itself. The delete removes one dashboard by its key name.
     */
    private List<String> getQueryList() throws Exception {
        List<String> queryList = new ArrayList<>();
        queryList.add("UPDATE Dashboard SET DASHBOARDNAME='webclient.tab.server10' WHERE DASHBOARDNAME='" + NmsUtil.GetString("webclient.tab.server10") + "'");
        queryList.add("UPDATE Dashboard SET DASHBOARDNAME='webclient.tab.network10' WHERE DASHBOARDNAME='" + NmsUtil.GetString("webclient.tab.network10") + "'");
        queryList.add("DELETE FROM Dashboard WHERE DASHBOARDNAME = 'dashboard.name.VMWareCapacityPlanning'");
        return queryList;
    }

    /**
     * Creates table definitions for the archive tables recorded in MetaTable. Each row whose
     * LOOKUPTABLENAME is in one of the four lists is handled alone: IfHC rows go to
     * migrateIntfTable, availability rows prefix the lookup name to the archive name, and the rest
     * use the archive name unchanged. For RunBookExecution, SystemLog and LogDetails the sequence
     * batch end is carried over and ENDTIME set to now. A row's error is printed and the loop
     * moves on; the queued updates run after the loop, and the first failing one ends the rest.
     */
    private void migrateDynamicTables() {
        // Runs before MetaTable is read below, so the renamed ARCHIVETABLENAME values are the ones
        // used.
        if (NmsUtil.getServerRole() == 2) {
            this.renameTempDependentTableName();
        }
        try {
            String[] directTables = {"ProcessStatisticsHourly", "ProcessStatistics", "ProcessStatisticsDaily",
                "ChassisPowerStats", "Errors", "FabricPortStats", "HardwareSensorStatistics", "HardwareSensorStatisticsDaily",
                "HardwareSensorStatisticsHourly", "ReportLog", "RoundTripTime", "RoundTripTime_Daily", "RunBookExecution",
                "RunBookLog", "RunBookTaskLog", "SystemLog", "TotalStatistics", "TotalStatistics_Daily", "UCSFanStats", "UCSPowerStats",
                "VideoData", "VideoData_Daily", "VideoSD", "VideoSD_Daily", "VideoViolation", "VideoViolation_Daily",
                "VMNetworkAdapters", "VMNetworkAdaptersDaily", "VMNetworkAdaptersHourly", "VMStorageAdapters",
                "VMStorageAdaptersDaily", "VMStorageAdaptersHourly", "VOIPJitter", "VOIPJitter_Daily", "VOIPJitterDS",
                "VOIPJitterDS_Daily", "VOIPJitterErrors", "VOIPJitterErrors_Daily", "VOIPJitterSD", "VOIPJitterSD_Daily",
                "STATSDATA_DAILY", "STATSDATA_HOURLY", "StatsdataSumDaily", "StatsdataSumHourly", "LogDetails"};

            String[] availTables = {"DependentUnavailable", "DownTime", "ElementAvailabilityDaily",
                "ElementAvailabilityHourly", "OnHold", "OnMaintenance", "ParentDown", "TempDependentUnavailableHourly",
                "TempDownTimeHourly", "TempNotMonitoredHourly", "TempOnHoldHourly", "TempOnMaintenanceHourly",
                "TempParentDownHourly"};
            String[] ifTables = {"IfHCDaily", "IfHCHourly", "IfHCRaw"};
            String[] oldVirtualTables = {"VHostCPUStats", "VHostCPUStatsDaily", "VHostCPUStatsHourly", "VHostNetStats",
                "VHostNetStatsDaily", "VHostNetStatsHourly", "VHostStats", "VHostStatsHourly", "VHostStatsDaily",
                "VHostDiskStats", "VHostDiskStatsDaily", "VHostDiskStatsHourly", "VHostDatastoreStats",
                "VHostDatastoreStatsDaily", "VHostDatastoreStatsHourly", "VMStats", "VMStatsDaily", "VMStatsHourly",
                "VMNICStats", "VMNICStatsDaily", "VMNICStatsHourly", "VMMemStats", "VMMemStatsHourly",
                "VMMemStatsDaily", "VMDiskStats", "VMDiskStatsDaily", "VMDiskStatsHourly", "VMDiskStatsHourly",
                "VMDiskStatsDaily", "VMDatastoreStats", "VMDatastoreStatsDaily", "VMDatastoreStatsHourly",
                "VMCPUStats", "VMCPUStatsDaily", "VMCPUStatsHourly", "VDatastoreStats", "VDatastoreStatsDaily",
                "VDatastoreStatsHourly"};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("MetaTable"));
            sq.addSelectColumn(Column.getColumn("MetaTable", "*"));
            Criteria cri = new Criteria(Column.getColumn("MetaTable", "LOOKUPTABLENAME"), directTables, Criteria.IN);
            Criteria cri1 = new Criteria(Column.getColumn("MetaTable", "LOOKUPTABLENAME"), availTables, Criteria.IN);
            Criteria cri2 = new Criteria(Column.getColumn("MetaTable", "LOOKUPTABLENAME"), ifTables, Criteria.IN);
            Criteria cri3 = new Criteria(Column.getColumn("MetaTable", "LOOKUPTABLENAME"), oldVirtualTables, Criteria.IN);
            cri = cri.or(cri1);
            cri = cri.or(cri2);
            cri = cri.or(cri3);
            sq.setCriteria(cri);
            DataObject metaDO = DataAccess.get(sq);
            List<String> switchPollID = new ArrayList<String>();
            List availList = Arrays.asList(availTables);
            Map<String, String> columnMap = new HashMap<String, String>();
            columnMap.put("RunBookExecution", "EXECUTIONID");
            columnMap.put("SystemLog", "ID");
            columnMap.put("LogDetails", "LOGID");
            List<String> queryList = new ArrayList<String>(3);
            Iterator itr = metaDO.getRows("MetaTable");
            while (itr.hasNext()) {
                try {
                    Long count = 0L;
                    Row metaRow = (Row) itr.next();
                    String tableName = (String) metaRow.get("ARCHIVETABLENAME");
                    String lookUpName = (String) metaRow.get("LOOKUPTABLENAME");
                    if (lookUpName.startsWith("IfHC")) {
                        this.migrateIntfTable(lookUpName, tableName);
                        continue;
                    }
                    // Availability archives are stored under the lookup name plus the archive
                    // name, e.g. lookup DownTime with archive name A1 gives DownTimeA1; other
                    // tables use the archive name alone.
                    tableName = availList.contains(lookUpName) ? lookUpName + tableName : tableName;

                    // Only these three tables have their ID column listed here; getQuery returns
                    // null when their lookup sequence has no non-zero batch end, and then neither
                    // update is queued.
                    if (columnMap.containsKey(lookUpName)) {
                        String columnName = columnMap.get(lookUpName);
                        String value = this.getQuery(lookUpName, tableName, columnName);
                        if (value != null) {
                            queryList.add(value);
                            queryList.add("Update MetaTable set ENDTIME =" + System.currentTimeMillis() + " where ARCHIVETABLENAME='" + tableName + "'");
                        }
                    }
                    // When the lookup table has no definition, copyTableDefinition returns null
                    // and setTableName throws; the catch below then skips that row.
                    TableDefinition clonDef = this.copyTableDefinition(lookUpName, tableName);
                    clonDef.setTableName(tableName);
                    this.addTableDefinition(clonDef);
                    LOG.info("OpMPostprocessor successfully migrated td for ::::" + tableName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The queued updates run only after every row has been handled; these executes have no
            // per-query catch, so the first failure skips the remaining queries.
            RelationalAPI rel = RelationalAPI.getInstance();
            for (String qry : queryList) {
                rel.execute(qry);
                LOG.info("OpMPostprocessor updated seqgenstate ::::" + qry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each TempDependentUnavailableHourly row whose ARCHIVETABLENAME ends with its PROBEID,
     * strips "_" + PROBEID from the archive name, renames the physical table named lookup +
     * archive to match, and records the new archive name. All MetaTable changes are saved with one
     * update after the loop.
     */
    private void renameTempDependentTableName() {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("MetaTable"));
            sq.addSelectColumn(Column.getColumn("MetaTable", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("MetaTable", "LOOKUPTABLENAME"), "TempDependentUnavailableHourly", Criteria.EQUAL));

            DataObject metaDO = DataAccess.get(sq);
            if (metaDO.isEmpty()) {
                return;
            }
            Iterator<Row> itr = metaDO.getRows("MetaTable");
            while (itr.hasNext()) {
                Row metaRow = itr.next();
                String archiveTableName = metaRow.get("ARCHIVETABLENAME").toString();
                String probeID = metaRow.get("PROBEID").toString();
                // Rows whose archive name does not end with the probe ID are left as they are.
                if (!archiveTableName.endsWith(probeID)) {
                    continue;
                }
                // replace removes every occurrence, not only the trailing one: with PROBEID 12,
                // archive _5_12 gives _5, so TempDependentUnavailableHourly_5_12 becomes
                // TempDependentUnavailableHourly_5.
                String newArchiveTableName = archiveTableName.replace("_" + probeID, "");
                String lookupTableName = metaRow.get("LOOKUPTABLENAME").toString();
                try {
                    AlterTableQuery atq = new AlterTableQueryImpl(lookupTableName + archiveTableName);
                    atq.renameTable(lookupTableName + newArchiveTableName);
                    RelationalAPI rel = RelationalAPI.getInstance();
                    String renameQuery = rel.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                    LOG.info("GOing to execute :: " + renameQuery);
                    rel.execute(renameQuery);
                    metaRow.set("ARCHIVETABLENAME", newArchiveTableName);
                    metaDO.updateRow(metaRow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A row whose table rename failed was not marked updated, so it keeps its old archive
            // name; a DataAccessException here is printed.
            DataAccess.update(metaDO);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Finds the SEQGENSTATE row named lookUpName.columnName and, if its CURRENTBATCHEND is
     * non-zero, returns an UPDATE that copies it to the row named tableName.columnName. E.g.
     * RunBookExecution.EXECUTIONID with batch end 5000 and archive RunBookExecution_A1 gives SET
     * CURRENTBATCHEND =5000 WHERE SEQNAME = 'RunBookExecution_A1.EXECUTIONID'. Returns null when
     * the row is missing, the batch end is 0, or any error occurs.
     */
    private String getQuery(String lookUpName, String tableName, String columnName) {
        String query = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SEQGENSTATE")); //No I18N
            sq.addSelectColumn(new Column("SEQGENSTATE", "*")); //No I18N
            Criteria crit = new Criteria(new Column("SEQGENSTATE", "SEQNAME"), lookUpName + "." + columnName, Criteria.EQUAL); //No I18N
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            Iterator<Row> itr = dObj.getRows("SEQGENSTATE"); //No I18N
            Long currentBatchID = 0L;
            if (itr.hasNext()) {
                Row batchRow = itr.next();
                currentBatchID = ((Long) batchRow.get("CURRENTBATCHEND")); //No I18N
            }
            if (currentBatchID != 0) {
                query = "Update SEQGENSTATE SET CURRENTBATCHEND =" + currentBatchID + " WHERE SEQNAME = '" + tableName + "." + columnName + "'";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return query;
    }

    /**
     * Maps the three IfHC lookup names to upper-case template tables. A raw archive gets
     * IFHCRAW_<archive> from IFHCRAW; a daily or hourly archive gets a RATE copy of the matching
     * rate table and a SUM copy modelled on IFHCRAW, e.g. IfHCDaily with archive A1 creates
     * IFHCDAILYRATE_A1 and IFHCDAILYSUM_A1. Any other name does nothing.
     */
    private void migrateIntfTable(String lookUpName, String tableName) throws Exception {
        String sumTableName;
        if ("IfHCRaw".equals(lookUpName)) {
            lookUpName = "IFHCRAW";
            tableName = "IFHCRAW_" + tableName;
            addTableDef(lookUpName, tableName);
        } else if ("IfHCDaily".equals(lookUpName)) {
            lookUpName = "IFHCDAILYRATE";
            // The SUM name is built before tableName is reassigned, so both names use the original
            // archive name.
            sumTableName = "IFHCDAILYSUM_" + tableName;
            tableName = "IFHCDAILYRATE_" + tableName;
            addTableDef(lookUpName, tableName);
            addTableDef("IFHCRAW", sumTableName);
        } else if ("IfHCHourly".equals(lookUpName)) {
            lookUpName = "IFHCHOURLYRATE";
            sumTableName = "IFHCHOURLYSUM_" + tableName;
            tableName = "IFHCHOURLYRATE_" + tableName;
            addTableDef(lookUpName, tableName);
            addTableDef("IFHCRAW", sumTableName);
        }
    }

    /**
     * Copies lookUpName's definition under tableName and registers it; when the lookup has no
     * definition, setTableName on the null result throws to the caller.
     */
    private void addTableDef(String lookUpName, String tableName) throws Exception {
        TableDefinition clonDef = this.copyTableDefinition(lookUpName, tableName);
        clonDef.setTableName(tableName);
        this.addTableDefinition(clonDef);
        LOG.info("OpMPostprocessor successfully migrated intf td for ::::" + tableName);
    }

    /**
     * Builds a new TableDefinition named newTableName with the reference table's columns, primary
     * key, foreign keys, unique keys and indexes. Constraint and index names are regenerated from
     * the new name and a 1-based position, e.g. for T2: T2_PK, T2_FK1, T2_UK1, T2_IDX1. Returns
     * null when the reference table has no definition.
     */
    public TableDefinition copyTableDefinition(String referenceTable, String newTableName) throws MetaDataException {
        TableDefinition tbleDef = MetaDataUtil.getTableDefinitionByName(referenceTable);
        if (tbleDef == null) {
            return null;
        }

        TableDefinition newTable = new TableDefinition();

        //clone all the columns
        newTable.setTableName(newTableName);
        Map colNameVsDef = new HashMap();
        Iterator it = tbleDef.getColumnList().iterator();
        while (it.hasNext()) {
            // Columns must be copied before the foreign keys, since copyFKDefinition looks up the
            // new column definitions that this pass stores in colNameVsDef.
            newTable.addColumnDefinition(this.copyColumnDefinition((ColumnDefinition) it.next(), newTableName, colNameVsDef));
        }

        newTable.setPrimaryKey(getPKDefinition(tbleDef.getPrimaryKey(), newTableName));

        //Add Foreign keys
        int index = 0;
        List fkList = null;
        // Each kind of constraint numbers its copies from 1: the counter is reset before each list
        // and incremented before use, so the first FK is _FK1, not _FK0.
        if ((fkList = tbleDef.getForeignKeyList()) != null) {
            Iterator it1 = fkList.iterator();
            while (it1.hasNext()) {
                newTable.addForeignKey(copyFKDefinition((ForeignKeyDefinition) it1.next(), newTableName, ++index, colNameVsDef));
            }
        }

        //Add Uniquekey columns, if any
        index = 0;
        List ukList = null;
        if ((ukList = tbleDef.getUniqueKeys()) != null) {
            Iterator it1 = ukList.iterator();
            while (it1.hasNext()) {
                newTable.addUniqueKey(copyUKDefinition((UniqueKeyDefinition) it1.next(), newTableName, ++index));
            }
        }

        //Add indexes, if any
        index = 0;
        List indexList = null;
        if ((indexList = tbleDef.getIndexes()) != null) {
            Iterator it1 = indexList.iterator();
            while (it1.hasNext()) {
                newTable.addIndex(copyIndexDefinition((IndexDefinition) it1.next(), newTableName, ++index));
            }
        }
        return newTable;
    }

    /**
     * Only the name and the column names are set on the copy; e.g. the second index of table T2
     * becomes T2_IDX2.
     */
    private IndexDefinition copyIndexDefinition(IndexDefinition baseIndex, String newTableName, int index) throws MetaDataException {
        final IndexDefinition id = new IndexDefinition();
        id.setName(newTableName + "_IDX" + index);
        Iterator it = baseIndex.getColumns().iterator();
        while (it.hasNext()) {
            id.addColumn((String) it.next());
        }
        return id;
    }

    /**
     * Copies each column property listed below onto a column of newTableName, and gives it a
     * generator only when the base column's generator has a name. The copy is recorded in
     * colNameVsDef under its column name for the foreign-key pass.
     */
    private ColumnDefinition copyColumnDefinition(ColumnDefinition baseColumn, String newTableName, Map colNameVsDef) throws MetaDataException {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setTableName(newTableName);
        cd.setColumnName(baseColumn.getColumnName());
        cd.setDisplayName(baseColumn.getDisplayName());
        cd.setDescription(baseColumn.getDescription());
        cd.setDataType(baseColumn.getDataType());
        cd.setSQLType(baseColumn.getSQLType());
        cd.setMaxLength(baseColumn.getMaxLength());
        cd.setDefaultValue(baseColumn.getDefaultValue());
        cd.setAllowedValues(baseColumn.getAllowedValues());
        cd.setNullable(baseColumn.isNullable());
        cd.setUnique(baseColumn.isUnique());
        cd.setConstraints(baseColumn.getConstraints());
        cd.setKey(baseColumn.isKey());

        UniqueValueGeneration uvq = null;
        if (baseColumn.getUniqueValueGeneration() != null) {
            String generatorName = baseColumn.getUniqueValueGeneration().getGeneratorName();
            if (generatorName != null) {
                uvq = new UniqueValueGeneration();
                // The base table name is used as a regular expression by replaceAll, and every
                // match in the generator name is replaced, e.g. copying table Foo to Bar turns
                // each Foo in the generator name into Bar.
                uvq.setGeneratorName(generatorName.replaceAll(baseColumn.getTableName(), newTableName));
                uvq.setNameColumn(baseColumn.getUniqueValueGeneration().getNameColumn());
            }
        }
        cd.setUniqueValueGeneration(uvq);

        colNameVsDef.put(cd.getColumnName(), cd);//maintains the relationship between old and new columns - used for fk creation

        return cd;
    }

    /**
     * Copies the column names in order and names the key newTableName_PK, e.g. T2_PK.
     */
    private PrimaryKeyDefinition getPKDefinition(PrimaryKeyDefinition basePK, String newTableName) {
        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        Iterator it = basePK.getColumnList().iterator();
        while (it.hasNext()) {
            pkDef.addColumnName((String) it.next());
        }
        pkDef.setName(newTableName + "_PK");
        pkDef.setTableName(newTableName);
        return pkDef;
    }

    /**
     * Creates FK number fkIndex as newTableName_FK<fkIndex>, keeping the description, master
     * table, direction flag and constraints of the base key; the new table becomes the slave side.
     */
    private ForeignKeyDefinition copyFKDefinition(ForeignKeyDefinition baseFK, String newTableName, int fkIndex, Map colNameVsDef) {
        ForeignKeyDefinition fkDef = new ForeignKeyDefinition();
        fkDef.setName(newTableName + "_FK" + fkIndex);
        fkDef.setDescription(baseFK.getDescription());
        fkDef.setMasterTableName(baseFK.getMasterTableName());
        fkDef.setSlaveTableName(newTableName);
        fkDef.setBidirectional(baseFK.isBidirectional());
        fkDef.setConstraints(baseFK.getConstraints());

        ForeignKeyColumnDefinition fkcd = null;
        ForeignKeyColumnDefinition baseDef = null;
        Iterator it = baseFK.getForeignKeyColumns().iterator();
        while (it.hasNext()) {
            fkcd = new ForeignKeyColumnDefinition();
            baseDef = (ForeignKeyColumnDefinition) it.next();
            // Local columns are looked up by name among the new table's definitions, while the
            // referenced columns are reused from the base, so the copy points at the same master
            // columns.
            fkcd.setLocalColumnDefinition((ColumnDefinition) colNameVsDef.get(baseDef.getLocalColumnDefinition().getColumnName()));
            fkcd.setReferencedColumnDefinition(baseDef.getReferencedColumnDefinition());
            fkDef.addForeignKeyColumns(fkcd);
        }
        return fkDef;
    }

    /**
     * Copies the unique key's column names under the name newTableName_UK<ukIndex>.
     */
    private UniqueKeyDefinition copyUKDefinition(UniqueKeyDefinition baseUK, String newTableName, int ukIndex) {
        UniqueKeyDefinition ukDef = new UniqueKeyDefinition();
        ukDef.setName(newTableName + "_UK" + ukIndex);
        Iterator it = baseUK.getColumns().iterator();
        while (it.hasNext()) {
            ukDef.addColumn((String) it.next());
        }
        return ukDef;
    }

    /**
     * Persists the definition as schema rows in a new DataObject through SchemaBrowserUtil and
     * DataAccess, then adds it to the in-memory metadata, both under the same module name.
     */
    private void addTableDefinition(TableDefinition tableDef) throws Exception {
        DataObject data = new WritableDataObject();
        SchemaBrowserUtil.addTableDefinitionInDO("OpManager", tableDef, data);
        DataAccess.add(data);

        // Runs only after the database add succeeded; an exception from DataAccess.add leaves the
        // in-memory metadata unchanged.
        MetaDataUtil.addTableDefinition("OpManager", tableDef);
    }

    /**
     * Replaces localized names of three sample runbooks and their tasks with fixed English names.
     * The runbooks are found by comparing NAME with NmsUtil.GetString for the three sample keys.
     * All changes are saved with a single update; any failure, including in that update, is
     * printed.
     */
    private void runBookLocalization() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("RunBook"));
            sq.addSelectColumn(new Column("RunBook", "*"));
            sq.addSelectColumn(new Column("RunBookTaskAssociation", "*"));
            // Inner join: a runbook without any task association is not fetched and keeps its
            // name.
            sq.addJoin(new Join("RunBook", "RunBookTaskAssociation", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            String[] names = {NmsUtil.GetString("webclient.wf.sample.instantdevicecheck"), NmsUtil.GetString("webclient.wf.sampe.urldown"), NmsUtil.GetString("webclient.wf.sample.testwmicredentials")};
            sq.setCriteria(new Criteria(Column.getColumn("RunBook", "NAME"), names, Criteria.IN));
            DataObject dObj = DataAccess.get(sq);
            //RunBook DO
            Iterator<Row> itr = dObj.getRows("RunBook");
            while (itr.hasNext()) {
                Row rbRow = itr.next();
                String name = (String) rbRow.get("NAME");
                if (name == null) {
                    continue;
                }
                if (name.equals(NmsUtil.GetString("webclient.wf.sample.instantdevicecheck"))) {
                    rbRow.set("NAME", "Instant Device Check");
                    rbRow.set("DESCRIPTION", "This Workflow updates the alarm notes with results of PING and NSLOOKUP when triggered from a device down alarm");
                } else if (name.equals(NmsUtil.GetString("webclient.wf.sampe.urldown"))) {
                    rbRow.set("NAME", "URL Down Check");
                    rbRow.set("DESCRIPTION", "Description not given for this Workflow");
                } else if (name.equals(NmsUtil.GetString("webclient.wf.sample.testwmicredentials"))) {
                    rbRow.set("NAME", "Test WMI Credentials");
                    rbRow.set("DESCRIPTION", "Execute Windows Script");
                }
                // Set for every fetched runbook, including one whose name matched none of the
                // branches above.
                rbRow.set("TRIGGERDESCRIPTION", "Schedule or Alarm Trigger is not configured for this Workflow");
                dObj.updateRow(rbRow);
            }
            //RunBookTaskAssociation DO
            Iterator<Row> rbaItr = dObj.getRows("RunBookTaskAssociation");
            // Task names are compared against separate task keys, so an association row is renamed
            // whenever its own NAME matches one of the five localized task names.
            while (rbaItr.hasNext()) {
                Row rbRow = rbaItr.next();
                String name = (String) rbRow.get("NAME");
                if (name == null) {
                    continue;
                }
                if (name.equals(NmsUtil.GetString("webclient.wf.task.pingdevice"))) {
                    rbRow.set("NAME", "Ping Device");
                } else if (name.equals(NmsUtil.GetString("webclient.wf.task.dnslookup"))) {
                    rbRow.set("NAME", "DNS Lookup");
                } else if (name.equals(NmsUtil.GetString("webclient.wf.task.addalarmnote"))) {
                    rbRow.set("NAME", "Add Alarm Note");
                } else if (name.equals(NmsUtil.GetString("webclient.wf.task.httppostdata"))) {
                    rbRow.set("NAME", "HTTP Post Data/Result");
                } else if (name.equals(NmsUtil.GetString("webclient.wf.task.executewindowsscript"))) {
                    rbRow.set("NAME", "Execute Windows Script");
                }
                dObj.updateRow(rbRow);
            }
            DataAccess.update(dObj);
            LOG.info("OpMPostprocessor RunBook DO Localized successfully  ::::");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates four folders directly under the root when missing, then copies the root's reports
     * folder into OPMReports. Errors are printed only.
     */
    private void createContextFolders() {
        try {
            String[] context_folders = new String[]{"SPMHistory", "IPAMPublish", "ScheduledReport", "OPMReports"};//No I18N
            for (String folder_name : context_folders) {
                File folder = new File(PureUtils.rootDir + File.separator + folder_name);
                if (!folder.exists()) {
                    folder.mkdir();
                }
            }
            OpmPostInvocationUtil.getInstance().copyFile(PureUtils.rootDir + File.separator + "reports", PureUtils.rootDir + File.separator + "OPMReports");
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Refills InstanceData from the InstanceData_11600 snapshot that
     * doRevertChangesBeforeDDMigration took, writing the snapshot's FULL_INSTANCE into INSTANCE so
     * the untruncated text comes back. Errors are printed only.
     */
    private void revertInstanceDataChanges() {
        try {
            LOG.log(Level.WARNING, "Revert invoked for InstanceData table migration");
            String qry = "INSERT INTO InstanceData(POLLID,INSTANCE,VALUE) SELECT POLLID, FULL_INSTANCE, VALUE FROM InstanceData_11600";

            RelationalAPI rel = RelationalAPI.getInstance();
            rel.execute(qry);

            LOG.log(Level.WARNING, "InstanceData table changes has been reverted successfully.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-inserts one fixed row into DefaultVOIPJitterSettingsTemplate by column position, so the
     * values must line up with that table's column order. A failure, for example when the row
     * already exists, is printed only.
     */
    private void revertDefaultVOIPEntry() {
        try {
            LOG.log(Level.WARNING, "Revert invoked for revertDefaultVOIPEntry");
            String qry = "INSERT INTO DefaultVOIPJitterSettingsTemplate VALUES (1,16584,16584,1,60,60,30,4)";

            RelationalAPI rel = RelationalAPI.getInstance();
            rel.execute(qry);

            LOG.log(Level.WARNING, "revertDefaultVOIPEntry table changes has been reverted successfully.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recreates ENGINETABLE and USMTABLE from the _OLD copies made during install when they are
     * missing. On SQL Server a table that exists is left alone; on PostgreSQL rows are copied only
     * into an empty table, so a populated one keeps its rows. Each statement fails on its own.
     */
    private void revertSNMPTables() {
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                String[] snmpQueries = new String[]{
                    "IF NOT EXISTS (select * from sysobjects where name='ENGINETABLE') SELECT * INTO ENGINETABLE FROM ENGINETABLE_OLD", //No I18N
                    "IF NOT EXISTS (select * from sysobjects where name='USMTABLE') SELECT * INTO USMTABLE FROM USMTABLE_OLD" //No I18N
                };
                for (String qry : snmpQueries) {
                    try {
                        LOG.info("Revert: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                String[] snmpQueries = new String[]{
                    "CREATE TABLE IF NOT EXISTS ENGINETABLE (like ENGINETABLE_OLD INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)", //No I18N
                    "INSERT INTO ENGINETABLE SELECT * FROM ENGINETABLE_OLD WHERE NOT EXISTS (select * from ENGINETABLE)", //No I18N
                    "CREATE TABLE IF NOT EXISTS USMTABLE (like USMTABLE_OLD INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)", //No I18N
                    "INSERT INTO USMTABLE SELECT * FROM USMTABLE_OLD WHERE NOT EXISTS (select * from USMTABLE)", //No I18N
                };
                for (String qry : snmpQueries) {
                    try {
                        LOG.info("Revert: Going to execute query :: " + qry);
                        rel.execute(qry);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On SQL Server only, renames the DataCenterToFloorMap indexes whose names match IDX_% back to
     * DataCenterToFloorMap_IDX0 and _IDX1; other databases are not touched. The DataSet and
     * connection are closed in finally.
     */
    private void renameIndex() {
        Connection conn = null;
        DataSet ds = null;
        try {
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                // In LIKE, _ matches any one character, so the pattern matches every name starting
                // with IDX followed by at least one more character; ORDER BY name fixes which
                // index gets which old name.
                String query = "select name FROM sys.indexes where object_id=object_id('DataCenterToFloorMap') and name like 'IDX_%' order by name";
                String[] old_indexes = new String[]{"DataCenterToFloorMap_IDX0", "DataCenterToFloorMap_IDX1"};
                RelationalAPI rel = RelationalAPI.getInstance();
                conn = rel.getConnection();
                ds = rel.executeQuery(query, conn);
                int i = 0;
                while (ds.next()) {
                    String index_name = (String) ds.getValue("name");
                    // The first name in sort order becomes DataCenterToFloorMap_IDX0 and the
                    // second _IDX1, e.g. IDX_A maps to _IDX0 and IDX_B to _IDX1.
                    String old_index = old_indexes[i];
                    String renameQuery = "EXEC SP_RENAME \"DataCenterToFloorMap." + index_name + "\", \"" + old_index + "\", 'INDEX'";
                    LOG.info("Revert :: DataCenterToFloorMap rename query  :: " + renameQuery);
                    rel.execute(renameQuery);
                    i++;
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Runs each statement from getDropQueryList separately, so a table that is already gone only
     * fails its own drop and the rest continue.
     */
    private void executeDropQueries() {
        try {
            List<String> queryList = this.getDropQueryList();
            RelationalAPI rel = RelationalAPI.getInstance();
            for (String qry : queryList) {
                try {
                    rel.execute(qry);
                    LOG.info("OpMPostprocessor executeDropQueries query ::::" + qry);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LOG.info("OpMPostprocessor Error while executeDropQueries query ::::" + qry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the four RestApi tables and twelve more tables, then renames one sequence row and
     * deletes the MetaTable rows for OPMAudit and the Video tables.
     */
    private List<String> getDropQueryList() throws Exception {
        List<String> queryList = new ArrayList<>();
        queryList.add("drop table RestApiLCPFilters");
        queryList.add("drop table RestApiOperation");
        queryList.add("drop table RestApiConfig");
        queryList.add("drop table RestApiDataSource");
        queryList.add("drop table UniqueKeyDefinition");
        queryList.add("drop table RangeValues");
        queryList.add("drop table PKDefinition");
        queryList.add("drop table IndexDefinition");
        queryList.add("drop table FKColumnDefinition");
        queryList.add("drop table AllowedValues");
        queryList.add("drop table AllowedPattern");
        queryList.add("drop table FKDefinition");
        queryList.add("drop table ConstraintDefinition");
        queryList.add("drop table ColumnDetails");
        queryList.add("drop table TableDetails");
        queryList.add("drop table SB_Applications");
        // Renames the sequence row's SEQNAME, so the counter stored under APIKEY.APIKEYID is kept
        // under APIKEYID.APIKEYID.
        queryList.add("update SeqGenState set SEQNAME='APIKEYID.APIKEYID' where SEQNAME='APIKEY.APIKEYID'");
        queryList.add("delete from MetaTable where LOOKUPTABLENAME IN ('OPMAudit','VideoData','VideoData_Daily','VideoSD','VideoSD_Daily','VideoViolation','VideoViolation_Daily')");
        return queryList;
    }

    /**
     * With LEE enabled, sets ACTIVE to true on every PolledData row whose protocol is INTF. The
     * first log line is written even when LEE is off.
     */
    private void enableIntfPDForLEE() {
        try {
            LOG.log(Level.WARNING, "Revert invoked for interface polling related changes.");
            if (!NmsUtil.leeEnabled) {
                return;
            }
            String qry = "Update PolledData set ACTIVE = 'true' where PROTOCOL = 'INTF'";

            RelationalAPI rel = RelationalAPI.getInstance();
            rel.execute(qry);

            LOG.log(Level.WARNING, "Interface polling related changes has been reverted successfully.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refills InstanceData from InstanceData_11600: FULL_INSTANCE receives the old INSTANCE
     * unchanged, and INSTANCE receives it too when it is at most 255 characters long. Longer
     * values are shortened with the same rule on both databases. Errors are printed only.
     */
    private void migrateInstanceData() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            String qry = null;
            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                // Shortened form: characters 1 to 100, then ..., then from position length-151 to
                // the end. A 300-character value gives 100 + 3 + 152 = 255 characters, with
                // positions 149 to 300 as the tail.
                qry = "INSERT INTO InstanceData(POLLID,INSTANCE,FULL_INSTANCE,VALUE)"
                        + " SELECT POLLID,"
                        + "CASE WHEN LEN(INSTANCE) > 255 THEN SUBSTRING(INSTANCE,1,100)+'...'+SUBSTRING(INSTANCE,LEN(INSTANCE)-151,LEN(INSTANCE))"
                        + " ELSE INSTANCE END, INSTANCE, VALUE FROM InstanceData_11600";
            } else {
                qry = "INSERT INTO InstanceData(POLLID,INSTANCE,FULL_INSTANCE,VALUE)"
                        + " SELECT POLLID,"
                        + "CASE WHEN LENGTH(INSTANCE) > 255 THEN CONCAT(SUBSTRING(INSTANCE FROM 1 FOR 100),'...',SUBSTRING(INSTANCE FROM LENGTH(INSTANCE)-151 FOR LENGTH(INSTANCE)))"
                        + " ELSE INSTANCE END, INSTANCE, VALUE FROM InstanceData_11600";
            }

            RelationalAPI rel = RelationalAPI.getInstance();
            rel.execute(qry);

            LOG.log(Level.WARNING, "Instance Data has been migrated successfully.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the Service row named CacheService with its properties, instantiates the class named
     * in CLASSNAME, and creates and starts it with the fetched DataObject. Exceptions propagate;
     * installPatch's finally still calls destroyCahceService.
     */
    protected void initializeCacheService() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Service"));
        sq.addSelectColumn(Column.getColumn("Service", "*"));
        sq.addSelectColumn(Column.getColumn("ServiceProperties", "*"));
        // Left join, so a CacheService row without ServiceProperties is still fetched.
        Join j1 = new Join("Service", "ServiceProperties", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.LEFT_JOIN);
        sq.addJoin(j1);
        Criteria cri = new Criteria(Column.getColumn("Service", "SERVICE_NAME"), "CacheService", Criteria.EQUAL);
        sq.setCriteria(cri);
        DataObject serviceDO = DataAccess.get(sq);
        Row serviceRow = serviceDO.getFirstRow("Service");
        String serviceClassName = (String) serviceRow.get("CLASSNAME");
        // The class comes from the CLASSNAME column and needs a public no-argument constructor,
        // since Class.newInstance is used.
        cacheService = (Service) Class.forName(serviceClassName).newInstance();
        LOG.info("Creating Cache Service.");
        cacheService.create(serviceDO);
        LOG.info("Staring Cache Service.");
        cacheService.start();
    }

    /**
     * Stops, then destroys, the service created by initializeCacheService; does nothing when none
     * was created.
     */
    protected void destroyCahceService() throws Exception {
        if(cacheService != null) {
            LOG.info("Stopping Cache Service");
            cacheService.stop();
            LOG.info("Destroying Cache Service");
            cacheService.destroy();
        }
    }
    
    /**
     * Renames each primary key of the parallel arrays in order; there is no per-item catch, so the
     * first failure propagates and the keys after it stay unrenamed.
     */
    private void renamePKs(String[] tableNames, String[] oldPKs, String[] newPKs) throws Exception {

        for (int i = 0; i < tableNames.length; i++) {
            String oldPK = oldPKs[i];
            String newPK = newPKs[i];
            String tableName = tableNames[i];
            RelationalAPI rel = RelationalAPI.getInstance();
            String renameQuery = getConstraintRenameQuery(tableName, oldPK, newPK, false);
            LOG.info("GOing to rename PK  :: " + renameQuery);
            rel.execute(renameQuery);
        }
    }

    /**
     * Unlike the PK, unique and index helpers, each FK rename catches its own failure, so a
     * missing FK is printed and the rest still run.
     */
    private void renameFKs(String[] tableNames, String[] oldFKs, String[] newFKs) throws Exception {
        for (int i = 0; i < tableNames.length; i++) {
            try {
                String oldFK = oldFKs[i];
                String newFK = newFKs[i];
                String tableName = tableNames[i];
                RelationalAPI rel = RelationalAPI.getInstance();
                String renameQuery = getConstraintRenameQuery(tableName, oldFK, newFK, false);
                LOG.info("GOing to rename FK  :: " + renameQuery);
                rel.execute(renameQuery);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as renamePKs for unique keys; a failure propagates.
     */
    private void renameUniques(String[] tableNames, String[] oldUniques, String[] newUniques) throws Exception {
        for (int i = 0; i < tableNames.length; i++) {
            String oldUnique = oldUniques[i];
            String newUnique = newUniques[i];
            String tableName = tableNames[i];
            RelationalAPI rel = RelationalAPI.getInstance();
            String renameQuery = getConstraintRenameQuery(tableName, oldUnique, newUnique, false);
            LOG.info("GOing to rename UniqueKey  :: " + renameQuery);
            rel.execute(renameQuery);
        }
    }

    /**
     * Builds a table-qualified sp_rename call on SQL Server, and ALTER INDEX old RENAME TO new,
     * which needs no table, on PostgreSQL. The database type comes from conf/database_params.conf,
     * read again for each index; a failure propagates.
     */
    private void renameIndexes(String[] tableNames, String[] oldIndexes, String[] newIndexes) throws Exception {
        for (int i = 0; i < tableNames.length; i++) {
            String oldIndex = oldIndexes[i];
            String newindex = newIndexes[i];
            String tableName = tableNames[i];
            RelationalAPI rel = RelationalAPI.getInstance();
            String renameQuery = "";
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = this.getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            if (((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) {  //No I18N
                renameQuery = getConstraintRenameQuery(tableName, oldIndex, newindex, true);
            } else {
                renameQuery = "ALTER INDEX " + oldIndex + " RENAME TO " + newindex; //No I18N
            }
            LOG.info("GOing to rename Index  :: " + renameQuery);
            rel.execute(renameQuery);
        }

    }

    /**
     * Renames each table through the DB adapter's SQL generator, so the statement syntax follows
     * the configured database. Failures propagate. Both callers run it last, after the constraint
     * and index renames that still address the old table names.
     */
    private void renameTables(String oldTableNames[], String newTableNames[]) throws QueryConstructionException, SQLException {
        for (int i = 0; i < oldTableNames.length; i++) {
            String oldTableName = oldTableNames[i];
            String newTableName = newTableNames[i];
            AlterTableQuery atq = new AlterTableQueryImpl(oldTableName);
            atq.renameTable(newTableName);
            RelationalAPI rel = RelationalAPI.getInstance();
            String renameQuery = rel.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
            LOG.info("GOing to execute :: " + renameQuery);
            rel.execute(renameQuery);
        }
    }

    /**
     * Builds the statement that renames a constraint or index. When the DBName configuration value
     * is postgres, it is ALTER TABLE ... RENAME CONSTRAINT with table and names quoted through the
     * generator; otherwise it is an sp_rename call. DBName is read from PersistenceInitializer
     * here, not from database_params.conf.
     */
    protected String getConstraintRenameQuery(String tableName, String oldConstraintName, String newConstraintName, boolean isIndex) throws SQLException {
        SQLGenerator genrator = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
        StringBuilder query = new StringBuilder();
        String dbName = PersistenceInitializer.getConfigurationValue("DBName"); //No I18N
        if (dbName.equalsIgnoreCase("postgres")) { //No I18N
            query.append("ALTER TABLE "); //No I18N
            query.append(genrator.getDBSpecificTableName(tableName));
            query.append(" RENAME CONSTRAINT "); //No I18N
            query.append(((PostgresSQLGenerator) genrator).getDBSpecificColumnName(oldConstraintName));
            query.append(" TO "); //No I18N
            query.append(((PostgresSQLGenerator) genrator).getDBSpecificColumnName(newConstraintName));
        } else {
            // Example: renaming Module_PK to OPMModule_PK gives EXEC SP_RENAME "Module_PK",
            // "OPMModule_PK", 'OBJECT'; an index rename puts the table first, as
            // "Network.Network0_ndx", with 'INDEX'.
            query.append("EXEC SP_RENAME \""); //No I18N
            if (isIndex) {
                query.append(tableName);
                query.append(".");  //No I18N
            }
            query.append(oldConstraintName);
            query.append("\", \""); //No I18N
            query.append(newConstraintName);
            query.append("\", ");   //No I18N
            query.append(isIndex ? "'INDEX'" : "'OBJECT'"); //No I18N
        }
        return query.toString();
    }

    /**
     * Chooses the new database_params.conf template from the backed-up file's databasename: the
     * SQL Server template for mssql in any case, the POSTGRESQL template otherwise. For SQL Server
     * it also decodes the old password and passes it to ChangeDBServer.setPersistence.
     * updateDBparams then merges the old values into the template and writes
     * conf/database_params.conf. Returns mssql or POSTGRESQL, or null when an exception came
     * before dbType was set; a later exception still returns the chosen type.
     */
    public String doMigrateDBParams() {
        String dbType = null;
        try {
            File rootDir = new File(PureUtils.rootDir);
            File bkpDir = new File(PRODUCTION_BACKUP_DIR);
            Properties dbProps = this.getConfigurationProps(bkpDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            String src = null;
            boolean isMSSQL = false;
            // A missing databasename takes the PostgreSQL branch, as does any value other than
            // mssql.
            if (dbProps.get("databasename") != null && ((String) dbProps.get("databasename")).equalsIgnoreCase("mssql")) { //No I18N
                src = rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "MicrosoftSQL" + File.separator + "database_params.conf";
                isMSSQL = true;
                new ChangeDBServer();
                dbType = "mssql"; //No I18N
                String password = null;
                if (dbProps.getProperty("encryptedpassword") != null) { //No I18N
                    String pwd = (dbProps.getProperty("encryptedpassword")).trim(); //No I18N
                    // Everything from " AppModules" onward is cut before decoding, e.g. "abc
                    // AppModules x" becomes "abc".
                    if (pwd.indexOf(" AppModules") != -1) {

                        pwd = pwd.substring(0, pwd.indexOf(" AppModules"));
                    }
                    password = Coding.convertFromBase(pwd);
                } else if (dbProps.getProperty("password") != null) { //No I18N
                    password = dbProps.getProperty("password"); //No I18N
                    if (password.indexOf(" AppModules") != -1) {
                        password = password.substring(0, password.indexOf(" AppModules"));
                    }
                }
                // The decoded password, or the plain one, or null when the old file has neither,
                // is handed to ChangeDBServer with dbType mssql.
                ChangeDBServer.setPersistence(dbType, password);
            } else {
                src = rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "POSTGRESQL" + File.separator + "database_params.conf"; //No I18N
                dbType = "POSTGRESQL"; //No I18N
            }
            String dest = rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf";
            // isMSSQL tells updateDBparams which commented template line to activate.
            this.updateDBparams(src, dest, dbProps, isMSSQL);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return dbType;
    }

    /**
     * Merges the backed-up conf/wrapper.conf into the template wrapper.conf from the conf
     * subfolder and writes the result to conf/wrapper.conf. Errors are printed only.
     */
    public void doMigrateWrapperConf() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            File bkpDir = new File(PRODUCTION_BACKUP_DIR);
            Properties wrapperProps = this.getConfigurationProps(bkpDir.getCanonicalPath() + File.separator + "conf" + File.separator + "wrapper.conf");
            String src = rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "wrapper.conf";
            String dest = rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "wrapper.conf";
            this.updateWrapperConf(src, dest, wrapperProps);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Deletes AaaUser rows whose first name is admin or trialuserlogin, then has UserMigrationUtil
     * populate business views, domains and users in that order, and finally reloads the NCM
     * configuration. The first failure stops the remaining steps and is printed.
     */
    public void doMigrateUsers() {
        try {
            String[] userNames = new String[]{"admin", "trialuserlogin"};
            Criteria crit = new Criteria(new Column("AaaUser", "FIRST_NAME"), userNames, Criteria.IN);
            DataAccess.delete(crit);
            UserMigrationUtil.getInstance().populateBusinessViewDetails();
            UserMigrationUtil.getInstance().populateDomainDetails();
            UserMigrationUtil.getInstance().populateUsers();
            this.doPopulateDBConfForNCM();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the compliance rules, groups and policies and their mapping rows, removes UVHValues
     * rows for the device-group and compliance tables and for six SelectQuery and Criteria
     * patterns, then repopulates from the device-group XML and then the policy XML. The VM report
     * details are populated only when virtualDashboardsDump has just rewritten that file. An error
     * before population stops everything after it.
     */
    public void doPopulateDBConfForNCM() {
        try {
            Set<String> configFiles = new LinkedHashSet<String>();
            configFiles.add("ncmclient/devicegroup/default_devicegroup.xml");
            configFiles.add("devicemgmt/compliance/CiscoIOSPolicy.xml");
            String opmConfigFile = new String("do/ReportDetails_VMManager.xml");
            //Removing old devicgroup and compliance values
            DataAccess.delete("NCMCompRuleCriteria", (Criteria) null);
            DataAccess.delete("NCMRuleGroupToRuleMap", (Criteria) null);
            DataAccess.delete("NCMPolicyToRuleGrpMap", (Criteria) null);
            DataAccess.delete("NCMCompliancePolicy", (Criteria) null);
            DataAccess.delete("NCMCompRuleGroup", (Criteria) null);
            DataAccess.delete("NCMComplianceRule", (Criteria) null);

            // UVHValues rows for these four tables are removed before the XML files are populated
            // again.
            String[] tableNames = {"NCMDeviceGroup", "NCMComplianceRule", "NCMCompRuleGroup", "NCMCompliancePolicy"};
            //Removing old entry in UVHValues
            Criteria crit = new Criteria(new Column("UVHValues", "TABLE_NAME"), tableNames, Criteria.IN);
            DataAccess.delete("UVHValues", crit);

            String[] patterns = {"SelectQuery:queryid:alldevicesgroup", "SelectQuery:queryid:ciscoroutergroup", "SelectQuery:queryid:ciscoswitchgroup",
                "Criteria:criteriaid:alldevicesgroup", "Criteria:criteriaid:ciscoroutergroup", "Criteria:criteriaid:ciscoswitchgroup"};
            Criteria crit1 = new Criteria(new Column("UVHValues", "PATTERN"), patterns, Criteria.IN);
            DataAccess.delete("UVHValues", crit1);

            //Inserting new Devicegroups and Policies into the above mentioned tables by calling populate method
            DBConfPopulator dbPopulator = new DBConfPopulator();
            // The LinkedHashSet keeps insertion order, so the device-group file is populated
            // before the policy file.
            for (String confFile : configFiles) {
                dbPopulator.populate(confFile, "ncm");
            }
            try {
                // A failure in the dashboard step is printed here and does not undo the NCM
                // population above.
                if (this.virtualDashboardsDump()) {
                    dbPopulator.populate(opmConfigFile, "OpManager");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a SyslogCollectors row for each SYSLOGPORT port that no collector has yet, with status
     * UP and names numbered SYSLOGSERVER-4 upward. Example: ports 514 and 1514 with 514 already
     * collected add one row, SYSLOGSERVER-4 with port 1514. Nothing is written when no port is
     * new; errors are printed only.
     */
    public void migrateSysLogPort() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SYSLOGPORT"));
            sq.addSelectColumn(new Column("SYSLOGPORT", "*"));
            DataObject dObj = DataAccess.get(sq);
            Iterator<Row> itr = dObj.getRows("SYSLOGPORT");
            DataObject inDObj = new WritableDataObject();
            // The counter starts at 3 and grows only for added rows, so on every run the first new
            // collector is SYSLOGSERVER-4.
            int i = 3;
            List portList = new ArrayList();

            SelectQuery sq1 = new SelectQueryImpl(new Table("SyslogCollectors"));
            sq1.addSelectColumn(new Column("SyslogCollectors", "*"));
            DataObject dObj1 = DataAccess.get(sq1);
            Iterator<Row> itr1 = dObj1.getRows("SyslogCollectors");
            while (itr1.hasNext()) {
                Row row = itr1.next();
                Long port = (Long) row.get("PORT");
                portList.add(port);
            }

            LOG.info("SysLog ports already exists ::::" + portList);

            while (itr.hasNext()) {
                Row row = itr.next();
                // PORTNO is read as Integer, while SyslogCollectors.PORT holds Long, hence the
                // Long wrapping for the lookup and the stored value.
                int port = (Integer) row.get("PORTNO");
                Row sysRow = new Row("SyslogCollectors");
                
                // Ports already held by a collector are skipped before the counter moves, so the
                // numbering has no gaps.
                if (portList.contains(new Long(port))) {
                    continue;
                }
                sysRow.set("PORT", new Long(port));
                i++;
                sysRow.set("SYSLOGSERVERNAME", "SYSLOGSERVER-" + i);
                sysRow.set("STATUS", "UP");
                inDObj.addRow(sysRow);
            }

            if (!inDObj.isEmpty()) {
                DataAccess.add(inDObj);
            }
            LOG.info("Syslog port migrated successfully...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
        
    /**
     * Copies the old webclient/map/html/map.html from production_backup to
     * apiclient/fluidicv2/map.html, logging and skipping when the backup has none. Errors are
     * printed only.
     */
    public void doMigrateMapHtml() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            File bkpDir = new File(PRODUCTION_BACKUP_DIR);
            String srcMapHtml = bkpDir.getCanonicalPath() + File.separator + "webclient" + File.separator + "map" + File.separator + "html" + File.separator + "map.html";
            String desMapHtml = rootDir.getCanonicalPath() + File.separator + "apiclient" + File.separator + "fluidicv2" + File.separator + "map.html";
            File mapFile = new File(srcMapHtml);
            if (mapFile.exists()) {
                OpmPostInvocationUtil.getInstance().copyFile(srcMapHtml, desMapHtml);
            } else {
                LOG.info("map.html not exists in the location " + srcMapHtml + ". Hence skipping this task....");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the three license files from production_backup/classes into lib, not classes, logging
     * and skipping each one the backup lacks. The try wraps the loop, so an exception stops the
     * remaining files.
     */
    public void doMigrateLicenses() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            File bkpDir = new File(PRODUCTION_BACKUP_DIR);
            String[] licenseFiles = {"AdventNetLicense.xml", "petinfo.dat", "product.dat"};
            String srcLicDir = bkpDir.getCanonicalPath() + File.separator + "classes" + File.separator;
            String desLicDir = rootDir.getCanonicalPath() + File.separator + "lib" + File.separator;
            for (String licFile : licenseFiles) {
                File licenseFile = new File(srcLicDir + licFile);
                if (licenseFile.exists()) {
                    OpmPostInvocationUtil.getInstance().copyBinaryFile(srcLicDir + licFile, desLicDir + licFile);
                } else {
                    LOG.info(licFile + " not exists in the location " + srcLicDir + ". Hence skipping this task....");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Restores RXTXcomm.jar and the matching serial library from production_backup, and only when
     * both exist. On Windows the DLL goes to lib/native; on other systems the .so goes to lib
     * itself.
     */
    private void doMigrateRxTxComm() {
        try {
            String srcJarFile = PRODUCTION_BACKUP_DIR+ File.separator + "RXTXcomm.jar";
            String desJarFile = PureUtils.rootDir + File.separator + "lib" + File.separator + "RXTXcomm.jar";
            String srcdllFile = null;
            String desdllFile = null;
            // os.name is matched by substring, so any system name containing Windows takes this
            // branch.
            if (System.getProperty("os.name").indexOf("Windows") != -1) { //No I18N
                srcdllFile = PRODUCTION_BACKUP_DIR+File.separator + "rxtxSerial.dll";
                desdllFile = PureUtils.rootDir + File.separator + "lib" + File.separator + "native" + File.separator + "rxtxSerial.dll";
            } else {
                srcdllFile = PRODUCTION_BACKUP_DIR+ File.separator + "librxtxSerial.so";
                desdllFile = PureUtils.rootDir + File.separator + "lib" + File.separator + "librxtxSerial.so";
            }
            if (new File(srcJarFile).exists() && new File(srcdllFile).exists()) {
                LOG.info("Copying " + srcJarFile + " to " + desJarFile);
                OpmPostInvocationUtil.getInstance().copyBinaryFile(srcJarFile, desJarFile);
                LOG.info("Copying " + srcdllFile + " to " + desdllFile);
                OpmPostInvocationUtil.getInstance().copyBinaryFile(srcdllFile, desdllFile);
            } else {
                LOG.info(srcJarFile + " or " + srcdllFile + "not exists. Hence skipping this task....");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If Plugin_ppm.properties exists in the plugin conf directory, it is copied over
     * Plugin.properties and then deleted. Otherwise, when that conf directory exists,
     * FileUtils.createFile is called for Plugin.properties. The final log line reports whether
     * Plugin.properties exists afterwards.
     */
    private void renameOpUtilsPluginPropertiesFile() {
        LOG.info("renameOpUtilsPluginPropertiesFile() method called");
        File rootDir = new File(PureUtils.rootDir);
        File propFile = null;
        try {
            propFile = new File(rootDir.getCanonicalPath() + File.separator + "OpUtils" + File.separator + "conf" + File.separator + "Plugin.properties");
            String renamedPropFile = rootDir.getCanonicalPath() + File.separator + "OpUtils" + File.separator + "conf" + File.separator + "Plugin_ppm.properties";
            File oldPropFile = new File(renamedPropFile);
            if (oldPropFile.exists()) {
                LOG.info(propFile.getCanonicalPath() + " exists....");
                FileUtils.copyFile(oldPropFile, propFile);
                //deleting old file if it exists...
                oldPropFile.delete();
            } else {
                LOG.info(propFile.getCanonicalPath() + " NOT exists....");
                File f = new File(rootDir.getCanonicalPath() + File.separator + "OpUtils" + File.separator + "conf");
                if (f.exists() && f.isDirectory()) {
                    LOG.info(f.getCanonicalPath() + " directory exists....");
                    FileUtils.createFile(propFile);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            LOG.info("renameOpUtilsPluginPropertiesFile() :: Finally Plugin.properties file...." + ((propFile != null && propFile.exists()) ? " EXISTS " : " NOT EXISTS"));
        }
    }

    /**
     * Copies conf/data-dictionary.xml to testdata-dictionary.xml, reads that copy line by line and
     * writes the lines back over data-dictionary.xml as UTF-8 with the platform line separator.
     * The copy stays in conf afterwards. Only IOException is caught; the input stream is closed in
     * finally.
     */
    public void doMigrateDDXml() {
        InputStream is = null;
        try {
            File rootDir = new File(PureUtils.rootDir);
            String ddFile = rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "data-dictionary.xml";
            String tempFileName = rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "testdata-dictionary.xml";
            File tempFile = new File(tempFileName);
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            OpmPostInvocationUtil.getInstance().copyFile(ddFile, tempFileName);
            
            is = new FileInputStream(tempFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder text = new StringBuilder();
            String NL = System.getProperty("line.separator");
            String line = null;
            while ((line = br.readLine()) != null) {
                // Only lines starting with this exact prefix are replaced, by a fixed DOCTYPE line
                // naming data-dictionary.dtd; leading whitespace or any other prefix keeps the
                // line unchanged.
                if (line.startsWith("className>!DOCTYPE")) { //No I18n
                    line = "className>!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\">"; //No I18n
                }
                text.append(line + NL);
            }
            this.write(ddFile, text.toString());
        } catch(IOException io) {
            io.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the loaded Properties, or null when the file can't be opened, the failure logged at
     * INFO. If loading fails after opening, the partly filled Properties object is returned. The
     * stream is closed in finally and close errors are ignored.
     */
    private Properties getConfigurationProps(String confFile) {
        Properties prop = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(confFile));
            prop = new Properties();
            // Properties.load also accepts whitespace between key and value, so a
            // database_params.conf line such as url jdbc:x loads as key url.
            prop.load(fis);
        } catch (Exception e) {
            LOG.log(Level.INFO, "Failed to read the {0} file...{1}", new Object[]{confFile, e.getMessage()});
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return prop;
    }

    /**
     * Builds conf/wrapper.conf from the template at src line by line, then appends the old file's
     * JVM options that survive getSystemProperties as new wrapper.java.additional entries. Memory
     * and PermSize settings keep the larger of template and old values. An exception before the
     * final write is printed and leaves dest unwritten.
     */
    private void updateWrapperConf(String src, String dest, Properties wrapperProps) {
        InputStream is = null;
        try {
            is = new FileInputStream(src);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder text = new StringBuilder();
            String NL = System.getProperty("line.separator");
            Properties sysProps = this.getSystemProperties(wrapperProps);
            String line = null;
            long maxPermSize = 128;
            long permSize = 128;
            while ((line = br.readLine()) != null) {
                // Only lines whose first character is # are kept untouched; all others are trimmed
                // before matching and written trimmed.
                if (line.startsWith("#")) {
                    text.append(line).append(NL);
                    continue;
                }
                line = line.trim();
                // The service name and display name are replaced by the old file's values as they
                // are.
                if (line.startsWith("wrapper.ntservice.name")) {  //No I18n
                    String serviceName = wrapperProps.getProperty("wrapper.ntservice.name");
                    line = "wrapper.ntservice.name" + "=" + serviceName; //No I18n
                } else if (line.startsWith("wrapper.ntservice.displayname")) { //No I18n
                    String serviceName = wrapperProps.getProperty("wrapper.ntservice.displayname");
                    line = "wrapper.ntservice.displayname" + "=" + serviceName; //No I18n
                } else if (line.startsWith("wrapper.java.initmemory")) {   //No I18n
                    // Init and max memory keep the larger value: a template initmemory of 256 with
                    // an old value of 512 becomes 512, while 1024 against 512 stays 1024. A value
                    // that doesn't parse throws into the outer catch, and dest is not written.
                    long initMemory = Long.valueOf(line.substring(line.indexOf("wrapper.java.initmemory=") + ("wrapper.java.initmemory=").length()));  //No I18n
                    long oldInitMemory = Long.valueOf((wrapperProps.getProperty("wrapper.java.initmemory")));  //No I18n
                    if (initMemory < oldInitMemory) {
                        line = "wrapper.java.initmemory" + "=" + oldInitMemory;  //No I18n
                    }
                } else if (line.startsWith("wrapper.java.maxmemory")) {    //No I18n
                    long maxMemory = Long.valueOf(line.substring(line.indexOf("wrapper.java.maxmemory=") + ("wrapper.java.maxmemory=").length()));   //No I18n
                    long oldMaxMemory = Long.valueOf((wrapperProps.getProperty("wrapper.java.maxmemory")));  //No I18n
                    if (maxMemory < oldMaxMemory) {
                        line = "wrapper.java.maxmemory" + "=" + oldMaxMemory;  //No I18n
                    }
                } else if (line.contains("-XX:PermSize")) { //No I18n
                    // The number sits between -XX:PermSize= and the line's last character, which
                    // is taken as the unit; e.g. wrapper.java.additional.3=-XX:PermSize=128m gives
                    // 128. The old value drops its last character the same way, so 256m gives 256,
                    // and since 128 < 256 the line becomes ...-XX:PermSize=256m. MaxPermSize below
                    // works the same way.
                    permSize = Long.valueOf(line.substring(line.indexOf("-XX:PermSize=") + ("-XX:PermSize=").length(), line.length() - 1)); //No I18n
                    if (sysProps.containsKey("-XX:PermSize")) { //No I18n
                        // The old option is removed from sysProps here, so the append loop below
                        // does not add it a second time.
                        String value = (String) sysProps.remove("-XX:PermSize"); //No I18n
                        long oldValue = Long.valueOf(value.substring(0, value.length() - 1));
                        if (permSize < oldValue) {
                            line = line.replace(String.valueOf(permSize), String.valueOf(oldValue));
                        }
                    }
                } else if (line.contains("-XX:MaxPermSize")) {  //No I18n
                    maxPermSize = Long.valueOf(line.substring(line.indexOf("-XX:MaxPermSize=") + ("-XX:MaxPermSize=").length(), line.length() - 1));  //No I18n
                    if (sysProps.containsKey("-XX:MaxPermSize")) {  //No I18n
                        String value = (String) sysProps.remove("-XX:MaxPermSize");  //No I18n
                        long oldValue = Long.valueOf(value.substring(0, value.length() - 1));
                        if (maxPermSize < oldValue) {
                            line = line.replace(String.valueOf(maxPermSize), String.valueOf(oldValue));
                        }
                    }
                }
                text.append(line).append(NL);
            }

            // This returns the highest wrapper.java.additional index, or -1 when there is none.
            // The appended entries are numbered from the next index upward, and from 1 when there
            // is none.
            int maxValue = Math.max(0, this.sortClasspathEntries(text.toString(), "wrapper\\.java\\.additional\\.(\\d+)")); //No I18N
            Enumeration<?> en = sysProps.propertyNames();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String value = sysProps.getProperty(key);
                // Example: with indices up to 14 and remaining old options -Dfoo=1 and -Dbar=2,
                // the lines wrapper.java.additional.15=-Dfoo=1 and
                // wrapper.java.additional.16=-Dbar=2 are appended, in the order Properties
                // enumerates them.
                text.append("wrapper.java.additional.").append(++maxValue).append("=").append(key).append("=").append(value).append(NL);  //No I18n
            }

            this.write(dest, text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes dest from the src template, carrying over url, username, the password and connection
     * counts from the old dbProps, each cut at " AppModules". An old file without url or username
     * throws before anything is written; IOExceptions are printed, other exceptions go to the
     * caller.
     */
    private void updateDBparams(String src, String dest, Properties dbProps, boolean isMSSQL) throws Exception {
        InputStream is = null;
        try {
            String url = dbProps.getProperty("url"); //No I18N
            if (url.indexOf(" AppModules") != -1) {
                url = url.substring(0, url.indexOf(" AppModules"));
            }

            String username = dbProps.getProperty("username"); //No I18N
            if (username.indexOf(" AppModules") != -1) {
                username = username.substring(0, username.indexOf(" AppModules"));
            }
            // Defaults when the old file lacks them: TRANS_CONNECTIONS 0, RESTAPI_CONNECTIONS 10,
            // NON_TRANS_CONNECTIONS 12.
            String transConn = dbProps.getProperty("TRANS_CONNECTIONS", "0");  //No I18N
            String restapiConn = dbProps.getProperty("RESTAPI_CONNECTIONS", "10");  //No I18N
            String nontransConn = dbProps.getProperty("NON_TRANS_CONNECTIONS", "12");   //No I18N
            String password = null;
            // encryptedpassword wins over password; both are re-encrypted with
            // NFInstallUtil.encryptPassword, the encrypted one after decoding with
            // Coding.convertFromBase. With neither, password stays null and the template's
            // password line is kept.
            if (dbProps.getProperty("encryptedpassword") != null) { //No I18N
                String pwd = (dbProps.getProperty("encryptedpassword")).trim(); //No I18N
                if (pwd.indexOf(" AppModules") != -1) {
                    pwd = pwd.substring(0, pwd.indexOf(" AppModules"));
                }
                password = Coding.convertFromBase(pwd);
                password = NFInstallUtil.encryptPassword(password);
            } else if (dbProps.getProperty("password") != null) {   //No I18N
                password = dbProps.getProperty("password"); //No I18N
                if (password.indexOf(" AppModules") != -1) {
                    password = password.substring(0, password.indexOf(" AppModules"));
                }
                password = NFInstallUtil.encryptPassword(password);
            }

            is = new FileInputStream(src);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder text = new StringBuilder();
            String NL = System.getProperty("line.separator");
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) {    //No I18N
                    text.append(line + NL);
                    continue;
                }

                // Every template line starting with NON_TRANS_CONNECTIONS is dropped; one such
                // line with the old value is appended after the loop, so the output holds exactly
                // one.
                if (line.startsWith("NON_TRANS_CONNECTIONS")) {   //No I18N
                    continue;
                }

                if (!line.equals("")) { //No I18N
                    // The first whitespace-separated token is the key, e.g. url in url jdbc:x. A
                    // line of only whitespace makes nextToken throw; the empty catch keeps such a
                    // line unchanged.
                    StringTokenizer stok = new StringTokenizer(line);
                    try {
                        stok.hasMoreTokens();
                        String str = stok.nextToken();

                        // Keys match as whole tokens, so a line whose first token is urlx is
                        // copied unchanged.
                        if (str.equals("url")) {   //No I18N
                            line = "url " + url;    //No I18N
                        }

                        if (str.equals("username")) {  //No I18N
                            line = "username " + username;   //No I18N
                        }

                        if (str.equals("password") && password != null) {   //No I18N
                            line = "password " + password;   //No I18N
                        }

                        if (str.equals("TRANS_CONNECTIONS")) {   //No I18N
                            line = "TRANS_CONNECTIONS " + transConn; //No I18N
                        }

                        if (str.equals("RESTAPI_CONNECTIONS")) {   //No I18N
                            line = "RESTAPI_CONNECTIONS " + restapiConn; //No I18N
                        }

                    } catch (Exception x) {
                        ;
                    }
                }

                text.append(line + NL);
            }

            // Appended after all template lines, so NON_TRANS_CONNECTIONS is the last setting in
            // the file.
            text.append("NON_TRANS_CONNECTIONS ").append(nontransConn).append(NL); //No I18N
            String output = text.toString();
            // For SQL Server with an instancename, the commented template line #instancename
            // SQLSERVER becomes instancename followed by the old value, e.g. instancename INST1;
            // for PostgreSQL with a password, the commented # password postgres line becomes the
            // active password line. Each replace changes every identical occurrence.
            if (isMSSQL && dbProps.getProperty("instancename") != null) {   //No I18N
                output = output.replace("#instancename SQLSERVER", "instancename " + dbProps.getProperty("instancename")); //No I18N
            } else if (!isMSSQL && password != null) {    //No I18N
                output = output.replace("# password postgres", "password " + password); //No I18N
            }
            this.write(dest, output);
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes content to dest as UTF-8, replacing the file; the writer is closed even if write
     * throws. Failure to open dest throws IOException to the caller.
     */
    private void write(String dest, String content) throws IOException {
        Writer out = null;
        out = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"); //No I18N
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    /**
     * Collects the JVM options from every wrapper.java.additional entry of the old wrapper.conf as
     * option name to value, then drops the ten options listed below so updateWrapperConf does not
     * append them. If two entries set the same option, the one enumerated last wins; Properties
     * gives no fixed enumeration order.
     */
    private Properties getSystemProperties(Properties wrapperProps) {
        Properties sysProps = new Properties();
        try {
            Enumeration<?> en = wrapperProps.propertyNames();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                // Properties.load split wrapper.java.additional.3=-Dx=y at its first =, so the
                // value seen here is -Dx=y.
                if (key.startsWith("wrapper.java.additional")) { //No I18N
                    String value = wrapperProps.getProperty(key);
                    if (value.indexOf("=") != -1) {  //No I18N
                        // The key is the text before the first "=", and the value is the whole
                        // rest. "-XX:MaxPermSize=256m" gives key "-XX:MaxPermSize" and value
                        // "256m". Entries without "=" are skipped.
                        sysProps.put(value.substring(0, value.indexOf("=")), value.substring(value.indexOf("=") + 1)); //No I18N
                    }
                }
            }
            // Removing these keys here is what keeps them out of the entries updateWrapperConf
            // appends.
            sysProps.remove("-Dcatalina.home"); //No I18N
            sysProps.remove("-Ddb.home"); //No I18N
            sysProps.remove("-Djava.library.path"); //No I18N
            sysProps.remove("-Dwebserver.rootdir"); //No I18N
            sysProps.remove("-Djava.rmi.server.codebase"); //No I18N
            sysProps.remove("-Dcom.adventnet.me.opmanager.showprogress"); //No I18N
            sysProps.remove("-Dcom.adventnet.me.opmanager.service"); //No I18N
            sysProps.remove("-Djava.util.logging.manager"); //No I18N
            sysProps.remove("-Djava.util.logging.config.file"); //No I18N
            sysProps.remove("-Djava.net.preferIPv4Stack"); //No I18N
        } catch (Exception e) {
            LOG.info(e.getMessage());
        }
        return sysProps;
    }

    /**
     * Returns the largest number captured by the pattern's first group anywhere in fileContent, or
     * -1 when there is none. The pattern is not anchored, so indices on lines starting with #
     * count too. A group too large for int parses to -1 through getInt.
     */
    private int sortClasspathEntries(String fileContent, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(fileContent);
        List indexList = new ArrayList();
        while (m.find()) {
            indexList.add(m.group(1));
        }
        int size = indexList.size();
        int[] classpathArr = new int[size];
        for (int i = 0; i < size; i++) {
            classpathArr[i] = getInt((String)indexList.get(i));
        }
        Arrays.sort(classpathArr);

        if (classpathArr.length > 0) {
            return classpathArr[classpathArr.length - 1];
        }
        return -1;
    }

    /**
     * Parses str as an int, printing the error and returning -1 when it is not one.
     */
    private static int getInt(String str) {
        try {
            return new Integer(str);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Writes the LOCALE_LANGUAGE system property, default en, as the whole content of
     * conf/netflow/Locale.txt, replacing the file. A missing netflow directory makes FileWriter
     * throw; that is printed and nothing is written.
     */
    private void setLocaleParams() {
        FileWriter fw = null;
        String language = System.getProperty("LOCALE_LANGUAGE", "en");
        try {
            File localeFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator + "Locale.txt");
            fw = new FileWriter(localeFile);
            fw.write(language);
            fw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Rewrites the VM report details XML when neither named widget exists, and reports whether it
     * did. In that case the ConfFile row for the file's URL is deleted, each Widget's TYPEID has
     * @(key) markers replaced by localized text and #(sql) markers by the SQL's result, and the
     * document is written back over the same file. Any failure is printed and false returned; all
     * DataSets and the connection are closed in finally.
     */
    public boolean virtualDashboardsDump() {
        boolean toBeperformed = false;
        String quer1 = "SELECT WIDGETID from WIDGET WHERE WIDGETNAME = 'widget.name.topHostsByNetworkConsumers'";
        String quer2 = "SELECT WIDGETID from WIDGET WHERE WIDGETNAME = 'widget.name.idleVms'";
        DataSet ds1 = null;
        DataSet ds2 = null;
        DataSet ds3 = null;
        Connection conn = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds1 = relapi.executeQuery(quer1, conn);
            ds2 = relapi.executeQuery(quer2, conn);
            // && stops at the first check: the file is rewritten only when neither widget exists,
            // and the second query's result is read only when the first found nothing.
            if (!ds1.next() && !ds2.next()) {
                // Matched literally against ConfFile.URL, ${server.home} included; an existing row
                // for it is deleted before the file is rewritten.
                String vmDashBoardfile = "file:/${server.home}//conf/OpManager/do/ReportDetails_VMManager.xml";
                String qr = "SELECT * from ConfFile WHERE URL = '" + vmDashBoardfile + "'";
                ds3 = relapi.executeQuery(qr, conn);
                if (ds3.next()) {
                    DataAccess.delete("ConfFile", new Criteria(new Column("ConfFile", "URL"), vmDashBoardfile, Criteria.EQUAL));
                }
                String fileName = PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "do" + File.separator + "ReportDetails_VMManager.xml";
                File inputFile = new File(fileName);
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(inputFile);
                doc.getDocumentElement().normalize();
                // Only the TYPEID attribute of each Widget element is rewritten; other attributes
                // and elements are written back as parsed.
                NodeList nodList = doc.getElementsByTagName("Widget");
                // @(key) markers hold word characters and dots; #(sql) markers capture up to the
                // last ) before the next # or the end, e.g. #(SELECT COUNT(*) FROM T) yields
                // SELECT COUNT(*) FROM T.
                Pattern i18nPattern = Pattern.compile("@\\(([\\w\\.]*)\\)");
                Pattern queryPattern = Pattern.compile("#\\((.[^#]*)\\)");
                for (int i = 0; i < nodList.getLength(); i++) {
                    Node n = nodList.item(i);
                    Element elem = (Element) n;
                    Properties i18nedLines = new Properties();
                    String line = elem.getAttribute("TYPEID");
                    String i18nedLine = line;
                    Matcher i18nMatches = i18nPattern.matcher(line);
                    // Each key found is replaced everywhere in the working text by
                    // NmsUtil.GetString(key), and TYPEID is updated after every replacement.
                    while (i18nMatches.find()) {
                        String key = i18nMatches.group(1);
                        i18nedLine = Pattern.compile("@\\(" + key + "\\)").matcher(i18nedLine).replaceAll(NmsUtil.GetString(key));
                        elem.setAttribute("TYPEID", i18nedLine);
                    }
                    String queriedLine = new String(i18nedLine);
                    Matcher queryMatches = queryPattern.matcher(i18nedLine);
                    while (queryMatches.find()) {
                        String query = queryMatches.group(1);
                        String queryValue = null;
                        DataSet ds = null;
                        try {
                            ds = relapi.executeQuery(query, conn);
                            // The last row's first column decides the value; a null value becomes
                            // the text null.
                            while (ds.next()) {
                                queryValue = ds.getValue(1) + "";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (ds != null) {
                                ds.close();
                            }
                        }
                        // (, ) and + are escaped so the query text can be embedded in the regular
                        // expression that finds its marker below.
                        query = Pattern.compile("\\)").matcher(query).replaceAll("\\\\)");
                        query = Pattern.compile("\\(").matcher(query).replaceAll("\\\\(");
                        query = Pattern.compile("\\+").matcher(query).replaceAll("\\\\+");
                        // When the query failed or returned no rows, queryValue stays null and the
                        // marker is left in TYPEID.
                        if (queryValue != null) {
                            queriedLine = Pattern.compile("#\\(" + query + "\\)").matcher(queriedLine).replaceAll(queryValue);
                            elem.setAttribute("TYPEID", queriedLine);
                        }
                    }
                }
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(new File(fileName));
                transformer.transform(source, result);
                // true is set only after the transformer has written the file, so
                // doPopulateDBConfForNCM populates only from a rewritten file.
                toBeperformed = true;
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            try{
                if (ds1 != null){
                    ds1.close();
                }
                if(ds2 != null){
                    ds2.close();
                }
                if(ds3 != null){
                    ds3.close();
                }
                if(conn != null){
                    conn.close();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return toBeperformed;
    }
    /**
     * Runs only doMigrateDDXml on a new instance, against PureUtils.rootDir; the arguments are
     * ignored.
     */
    public static void main(String[] raja) {
        OpMPostProcessor11600 processor = new OpMPostProcessor11600();
        processor.doMigrateDDXml();
    }
}
