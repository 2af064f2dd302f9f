/*
 * Drives OpMPostProcessor11600 as an install or a revert against a temporary root and a PostgreSQL
 * database that is reset before each test, then checks files, tables, constraints, indexes and
 * sequence values. Build 11600 in the patch's About.properties turns the upgrade on, and other
 * builds return status 1 with nothing changed. Install merges database_params.conf and
 * wrapper.conf from production_backup into the new templates, moves files, adds the OPM prefix to
 * a set of tables with their keys and indexes, raises sequence batch ends and shortens long
 * InstanceData values, while revert undoes the renames and restores files. Run with no arguments,
 * the class only rewrites the data-dictionary DOCTYPE.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 11600 upgrade's install, revert and data-dictionary tool, and the rules they rest on. */
class Upgrade11600Test {

    /**
     * Started by name through InstallRoot.start, or with no arguments through InstallRoot.java for
     * the data-dictionary rewrite.
     */
    private static final String PROCESSOR = "com.adventnet.me.opmanager.operations.server.OpMPostProcessor11600";
    /**
     * Where the run reads the installed build number; 11600 turns the upgrade on.
     */
    private static final String ABOUT = "Patch/9.0/BE/html/About.properties";
    /**
     * 300 characters, 150 x then 150 y, long enough that install shortens it in INSTANCE and keeps
     * it whole in FULL_INSTANCE.
     */
    private static final String FULL = "x".repeat(150) + "y".repeat(150);

    @TempDir
    Path dir;
    InstallRoot root;

    @BeforeEach
    void setUp() throws Exception {
        root = new InstallRoot(dir);
        InstallRoot.resetDatabase();
    }

    @Test
    void installMigratesFilesTablesAndSequences() throws Exception {
        prepareInstall();
        // The old file carries the live URL, user, password and a connection count of 20; the new
        // template carries databasename, a commented password and a count of 5.
        root.write("production_backup/conf/database_params.conf", "url " + InstallRoot.DB_URL + "\nusername "
                + InstallRoot.DB_USER + "\npassword " + InstallRoot.DB_PASSWORD + "\nNON_TRANS_CONNECTIONS 20\n");
        root.write("conf/OpManager/POSTGRESQL/database_params.conf", "url jdbc:postgresql://localhost:5432/new\n"
                + "username postgres\n# password postgres\ndatabasename postgresql\nNON_TRANS_CONNECTIONS 5\n");
        // Only the DOCTYPE text after className> is expected to change.
        root.write("conf/data-dictionary.xml", "className>!DOCTYPE old>\n");
        root.write("production_backup/classes/AdventNetLicense.xml", "old licence");
        root.write("classes/AdventNetLicense.xml", "new licence");
        root.write("production_backup/webclient/map/html/map.html", "map");
        root.write("production_backup/RXTXcomm.jar", "jar");
        root.write("production_backup/librxtxSerial.so", "so");
        root.write("conf/netflow/Locale.txt", "de");
        // VOIPJitterSD holds id 41 with batch end 0 and an archive mapping, syslog has two ports
        // but only 514 has a collector, and InstanceData holds one row with FULL.
        InstallRoot.sql("CREATE TABLE VOIPJitterSD (ID bigint CONSTRAINT VOIPJitterSD_PK PRIMARY KEY)",
                "INSERT INTO VOIPJitterSD VALUES (41)", "INSERT INTO SeqGenState VALUES ('VOIPJitterSD.ID', 0)",
                "INSERT INTO MetaTable VALUES ('VOIPJitterSD', 'VOIPJitterSD_5')",
                "INSERT INTO SYSLOGPORT VALUES (514), (1514)", "INSERT INTO SyslogCollectors VALUES (514, 'SYSLOGSERVER-1', 'UP')",
                "INSERT INTO InstanceData VALUES (7, '" + FULL + "', NULL, '1')");

        InstallRoot.Result run = root.start("install", PROCESSOR, "patchversion=9.0", "context=BE", "mode=false");

        assertTrue(run.output().contains("status: 1"), run.output());
        String dbParams = root.read("conf/database_params.conf");
        // The merged file keeps url, username and NON_TRANS_CONNECTIONS 20 from the old file and
        // databasename from the template, and it has a password line that is neither commented nor
        // the old plain value.
        assertTrue(dbParams.contains("url " + InstallRoot.DB_URL) && dbParams.contains("username " + InstallRoot.DB_USER)
                && dbParams.contains("databasename postgresql") && dbParams.contains("NON_TRANS_CONNECTIONS 20")
                && dbParams.matches("(?s).*\npassword \\S+\n.*"), dbParams);
        assertFalse(dbParams.contains("NON_TRANS_CONNECTIONS 5") || dbParams.contains("password " + InstallRoot.DB_PASSWORD + "\n")
                || dbParams.contains("# password"), dbParams);
        assertTrue(root.read("conf/data-dictionary.xml").startsWith("className>!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\">"));
        // The old licence moves from production_backup/classes to lib; the new one is set aside
        // with an _11600 suffix.
        assertEquals("old licence", root.read("lib/AdventNetLicense.xml"));
        assertEquals("new licence", root.read("classes/AdventNetLicense.xml_11600"));
        assertFalse(root.exists("classes/AdventNetLicense.xml"));
        assertEquals("map", root.read("apiclient/fluidicv2/map.html"));
        assertEquals("jar", root.read("lib/RXTXcomm.jar"));
        assertEquals("so", root.read("lib/librxtxSerial.so"));
        // Locale.txt is reset from de to en.
        assertEquals("en", root.read("conf/netflow/Locale.txt"));
        for (String folder : new String[] {"SPMHistory", "IPAMPublish", "ScheduledReport", "OPMReports"}) {
            assertTrue(Files.isDirectory(root.path(folder)), folder);
        }
        // Install adds the OPM prefix to tables, keys and indexes created without it.
        assertRenamed("OPM", "");
        // The batch end is raised from 0 to the table's largest id, 41.
        assertEquals(List.of(List.of(41L)), InstallRoot.query("SELECT CURRENTBATCHEND FROM SeqGenState"));
        // Port 1514, which had no collector, gains one named SYSLOGSERVER-4, and the existing 514
        // row is left as it was.
        assertEquals(List.of(List.of(1514L, "SYSLOGSERVER-4")),
                InstallRoot.query("SELECT PORT, SYSLOGSERVERNAME FROM SyslogCollectors WHERE PORT <> 514"));
        // The archive table name from MetaTable is copied into TableDetails.
        assertEquals(List.of(List.of("VOIPJitterSD_5")), InstallRoot.query("SELECT TABLE_NAME FROM TableDetails"));
        // The pre-upgrade row is saved in InstanceData_11600 with FULL_INSTANCE still null.
        assertEquals(List.of(Arrays.asList(FULL, null)), InstallRoot.query("SELECT INSTANCE, FULL_INSTANCE FROM InstanceData_11600"));
        // The first 100 characters, then ..., then the last 152 (2 x and 150 y), 255 characters in
        // all, while FULL goes to FULL_INSTANCE.
        String cut = "x".repeat(100) + "..." + "x".repeat(2) + "y".repeat(150);
        assertEquals(List.of(List.of(cut, FULL)), InstallRoot.query("SELECT INSTANCE, FULL_INSTANCE FROM InstanceData"));
    }

    @Test
    void revertRenamesBackAndRestores() throws Exception {
        // Revert starts from the upgraded state: OPM-prefixed tables and an InstanceData row with
        // the cut value in INSTANCE and the whole value in FULL_INSTANCE.
        root.write(ABOUT, "BUILD_NUMBER=11600\n");
        root.write("conf/customer-config.xml", "<c><configuration name=\"DBName\" value=\"postgres\"/></c>");
        root.write("production_backup/classes/AdventNetPersistence.jar", "old jar");
        root.write("production_backup/wrapper.exe", "old exe");
        createRenameTables("OPM");
        createCommonTables();
        InstallRoot.sql("CREATE TABLE DataSourceType (NAME varchar(50))", "CREATE TABLE TableDetails (TABLE_ID bigint)",
                "INSERT INTO InstanceData VALUES (7, 'cut', '" + FULL + "', '1')");

        InstallRoot.Result run = root.start("revert", PROCESSOR, "patchversion=9.0", "context=BE");

        assertTrue(run.output().contains("status: 1"), run.output());
        // Tables, keys and indexes lose the OPM prefix again.
        assertRenamed("", "OPM");
        assertEquals("old jar", root.read("classes/AdventNetPersistence.jar"));
        assertEquals("old exe", root.read("wrapper.exe"));
        // FULL_INSTANCE goes back into INSTANCE, and the pre-revert row is saved in
        // InstanceData_11600.
        assertEquals(List.of(List.of(FULL)), InstallRoot.query("SELECT INSTANCE FROM InstanceData"));
        assertEquals(List.of(List.of("cut", FULL)), InstallRoot.query("SELECT INSTANCE, FULL_INSTANCE FROM InstanceData_11600"));
        // Both tables exist before the run and are dropped by the revert.
        assertFalse(InstallRoot.tableExists("RestApiConfig") || InstallRoot.tableExists("TableDetails"));
    }

    @Test
    void dataDictionaryToolRewritesInUtf8AndKeepsTheCopy() throws Exception {
        // Café is written as ISO-8859-1 bytes and the tool runs with that default encoding, yet
        // the read-back must show the é intact after the rewrite.
        byte[] original = "<?xml version=\"1.0\"?>\nclassName>!DOCTYPE old.dtd>\n<data-dictionary name=\"Caf\u00e9\"/>\n"
                .getBytes(StandardCharsets.ISO_8859_1);
        // write creates the file and returns its path, which is then filled with the raw bytes.
        Files.write(root.write("conf/data-dictionary.xml", ""), original);

        InstallRoot.Result run = root.java(List.of("-Dfile.encoding=ISO-8859-1"), PROCESSOR);

        assertEquals(0, run.exit(), run.output());
        assertEquals("<?xml version=\"1.0\"?>\nclassName>!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\">\n"
                + "<data-dictionary name=\"Caf\u00e9\"/>\n", root.read("conf/data-dictionary.xml"));
        // The input is kept byte for byte as testdata-dictionary.xml.
        assertArrayEquals(original, Files.readAllBytes(root.path("conf/testdata-dictionary.xml")));
    }

    @Test
    void otherBuildsInstallAndRevertNothing() throws Exception {
        // 11500 is not the upgrade's build, so neither run should change anything.
        root.write(ABOUT, "BUILD_NUMBER=11500\n");
        // Captured before the runs so it can be compared afterwards.
        String dbParams = root.read("conf/database_params.conf");
        root.write("production_backup/conf/database_params.conf", "url jdbc:postgresql://localhost:5432/old\n");
        root.write("production_backup/wrapper.exe", "old exe");
        root.write("classes/AdventNetLicense.xml", "licence");
        // On 11600, Module would be renamed by install and RestApiConfig dropped by revert; here
        // both must survive.
        InstallRoot.sql("CREATE TABLE Module (ID bigint)", "CREATE TABLE RestApiConfig (ID bigint)");

        assertTrue(root.start("install", PROCESSOR, "patchversion=9.0", "context=BE", "mode=false").output().contains("status: 1"));
        assertTrue(root.start("revert", PROCESSOR, "patchversion=9.0", "context=BE").output().contains("status: 1"));

        assertEquals(dbParams, root.read("conf/database_params.conf"));
        assertTrue(root.exists("classes/AdventNetLicense.xml"));
        // Neither file restoring nor folder creation took place.
        assertFalse(root.exists("wrapper.exe") || root.exists("SPMHistory"));
        assertTrue(InstallRoot.tableExists("Module") && InstallRoot.tableExists("RestApiConfig"));
    }

    @Test
    void wrapperConfKeepsLargerSizesAndAppendsOldOptionsWhole() throws Exception {
        // the database does not answer: only the file steps and the conf migration run
        root.write(ABOUT, "BUILD_NUMBER=11600\n");
        root.write("conf/database_params.conf", "url=jdbc:postgresql://localhost:1/none\nusername=x\npassword=x\n");
        // Old init and max memory are 512 and 512, the template's are 256 and 1024, and the larger
        // of each is kept, giving 512 and 1024. MaxPermSize 512m replaces the template's 256m in
        // additional.1, the template's library path stays, the old library path and -server are
        // not carried over, and PermSize and file.encoding follow as 3 and 4. The service name and
        // display name come from the old file.
        root.write("production_backup/conf/wrapper.conf", "wrapper.ntservice.name=OldService\n"
                + "wrapper.ntservice.displayname=Old Service\nwrapper.java.initmemory=512\nwrapper.java.maxmemory=512\n"
                + "wrapper.java.additional.1=-XX:PermSize=96m\nwrapper.java.additional.2=-XX:MaxPermSize=512m\n"
                + "wrapper.java.additional.3=-Dfile.encoding=UTF-8\nwrapper.java.additional.4=-Djava.library.path=../lib/native\n"
                + "wrapper.java.additional.5=-server\n");
        root.write("conf/OpManager/wrapper.conf", "# template\nwrapper.ntservice.name=NewService\n"
                + "wrapper.ntservice.displayname=New\nwrapper.java.initmemory=256\nwrapper.java.maxmemory=1024\n"
                + "wrapper.java.additional.1=-XX:MaxPermSize=256m\nwrapper.java.additional.2=-Djava.library.path=../lib\n");

        InstallRoot.Result run = root.start("install", PROCESSOR, "patchversion=9.0", "context=BE", "mode=false");

        assertTrue(run.output().contains("status: 1"), run.output());
        assertEquals("# template\nwrapper.ntservice.name=OldService\nwrapper.ntservice.displayname=Old Service\n"
                + "wrapper.java.initmemory=512\nwrapper.java.maxmemory=1024\n"
                + "wrapper.java.additional.1=-XX:MaxPermSize=512m\nwrapper.java.additional.2=-Djava.library.path=../lib\n"
                + "wrapper.java.additional.3=-XX:PermSize=96m\nwrapper.java.additional.4=-Dfile.encoding=UTF-8\n",
                root.read("conf/wrapper.conf"));
    }

    @Test
    void wrapperConfNumbersOldOptionsFromOneWhenTheTemplateHasNone() throws Exception {
        root.write(ABOUT, "BUILD_NUMBER=11600\n");
        root.write("conf/database_params.conf", "url=jdbc:postgresql://localhost:1/none\nusername=x\npassword=x\n");
        // With no additional entries in the template, the first carried-over option is numbered 1.
        root.write("production_backup/conf/wrapper.conf", "wrapper.java.additional.1=-Dfile.encoding=UTF-8\n");
        root.write("conf/OpManager/wrapper.conf", "# template\n");

        InstallRoot.Result run = root.start("install", PROCESSOR, "patchversion=9.0", "context=BE", "mode=false");

        assertTrue(run.output().contains("status: 1"), run.output());
        assertEquals("# template\nwrapper.java.additional.1=-Dfile.encoding=UTF-8\n", root.read("conf/wrapper.conf"));
    }

    @Test
    void aFailedDatabaseMigrationFailsTheInstallAndTheRevert() throws Exception {
        prepareInstall();
        InstallRoot.sql("CREATE TABLE DataSourceType (NAME varchar(50))");
        // unreadable: the migration of build 11601 and its revert fail
        Files.createDirectories(root.path("conf/OpManager/postgresql/DatabaseMigration_11601.sql"));
        Files.createDirectories(root.path("conf/OpManager/postgresql/DatabaseMigration_11601_revert.sql"));

        InstallRoot.Result install = root.start("install", PROCESSOR, "patchversion=9.0", "context=BE", "mode=false");
        InstallRoot.Result revert = root.start("revert", PROCESSOR, "patchversion=9.0", "context=BE");

        // Each failed migration shows up as status -1.
        assertTrue(install.output().contains("status: -1"), install.output());
        assertTrue(revert.output().contains("status: -1"), revert.output());
    }

    @Test
    void centralSequencesTakeTheRoundedMaximumInsideTheBatchWindow() throws Exception {
        prepareInstall();
        // This serverRole makes the sequence step work within the batch window that starts at
        // BatchStartID.
        root.write("conf/interfaces.conf", "serverRole=com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral\n");
        // Alert's only id inside the window is 5000000700, which is rounded up to 5000001000;
        // Event has none inside and takes the window start 5000000000; WMIClass ends at
        // 15000000000, its own maximum.
        InstallRoot.sql("CREATE TABLE BatchStartID (STARTID bigint)", "INSERT INTO BatchStartID VALUES (5000000000)",
                "CREATE TABLE Alert (ID bigint)", "INSERT INTO Alert VALUES (4999999999), (5000000700), (14999900000)",
                "CREATE TABLE Event (ID bigint)", "INSERT INTO Event VALUES (100), (15000000000)",
                "CREATE TABLE WMIClass (ID bigint)", "INSERT INTO WMIClass VALUES (15000000000)",
                "INSERT INTO SeqGenState VALUES ('Alert.ID', 0), ('Event.ID', 0), ('WMIClass.ID', 0)");

        InstallRoot.Result run = root.start("install", PROCESSOR, "patchversion=9.0", "context=BE", "mode=false");

        assertTrue(run.output().contains("status: 1"), run.output());
        assertEquals(List.of(List.of("Alert.ID", 5000001000L), List.of("Event.ID", 5000000000L), List.of("WMIClass.ID", 15000000000L)),
                InstallRoot.query("SELECT SEQNAME, CURRENTBATCHEND FROM SeqGenState ORDER BY SEQNAME"));
    }

    /** What an 11600 install reads before it can return 1: the build, the DB name and the tables its steps need. */
    private void prepareInstall() throws Exception {
        root.write(ABOUT, "BUILD_NUMBER=11600\n");
        root.write("conf/customer-config.xml", "<c><configuration name=\"DBName\" value=\"postgres\"/></c>");
        createRenameTables("");
        createCommonTables();
        // Empty tables with the columns the install steps read; CacheService is the only Service
        // row.
        InstallRoot.sql("CREATE TABLE SeqGenState (SEQNAME varchar(100), CURRENTBATCHEND bigint)",
                "CREATE TABLE Service (SERVICE_ID bigint PRIMARY KEY, SERVICE_NAME varchar(50), CLASSNAME varchar(200))",
                "CREATE TABLE ServiceProperties (SERVICE_ID bigint, PROPERTY varchar(50))",
                "INSERT INTO Service VALUES (1, 'CacheService', 'com.adventnet.mfw.service.CacheService')",
                "CREATE TABLE MetaTable (LOOKUPTABLENAME varchar(100), ARCHIVETABLENAME varchar(100))",
                "CREATE TABLE TableDetails (TABLE_ID bigint, MODULE_NAME varchar(50), TABLE_NAME varchar(100))",
                "CREATE TABLE ColumnDetails (COLUMN_ID bigint, TABLE_ID bigint, COLUMN_NAME varchar(100), DATA_TYPE varchar(20),"
                        + " MAX_SIZE integer, DEFAULT_VALUE varchar(100), NULLABLE boolean, GENERATOR_NAME varchar(100))",
                "CREATE TABLE SYSLOGPORT (PORTNO integer)",
                "CREATE TABLE SyslogCollectors (PORT bigint, SYSLOGSERVERNAME varchar(50), STATUS varchar(10))");
    }

    /**
     * Both InstanceData text columns allow 1000 characters, so the 300-character FULL fits either
     * one.
     */
    private static void createCommonTables() throws Exception {
        InstallRoot.sql("CREATE TABLE RestApiLCPFilters (ID bigint)", "CREATE TABLE RestApiOperation (ID bigint)",
                "CREATE TABLE RestApiConfig (ID bigint)", "CREATE TABLE DataCollectionRate (ID bigint)",
                "CREATE TABLE FaultRate (ID bigint)",
                "CREATE TABLE InstanceData (POLLID bigint, INSTANCE varchar(1000), FULL_INSTANCE varchar(1000), VALUE varchar(50))");
    }

    /** The tables that the upgrade renames, with their keys and indexes named as the given side of it expects. */
    private static void createRenameTables(String p) throws Exception {
        // p is empty or OPM and is carried by every table, constraint and index name, since the
        // rename also covers keys and indexes.
        InstallRoot.sql("CREATE TABLE " + p + "Schedule (ID bigint PRIMARY KEY)",
                "CREATE TABLE " + p + "Module (ID bigint, NAME varchar(50), CONSTRAINT " + p + "Module_PK PRIMARY KEY (ID),"
                        + " CONSTRAINT " + p + "Module_UK0 UNIQUE (NAME))",
                "CREATE TABLE " + p + "ScheduleDetails (ID bigint CONSTRAINT " + p + "ScheduleDetails_PK PRIMARY KEY,"
                        + " SCHEDULEID bigint CONSTRAINT " + p + "ScheduleDetails_FK REFERENCES " + p + "Schedule (ID))",
                "CREATE TABLE " + p + "Network (ID bigint)", "CREATE TABLE " + p + "Printer (ID bigint)");
        for (String table : new String[] {"Audit", "SPMVlan", "FDBTable"}) {
            InstallRoot.sql("CREATE TABLE " + p + table + " (ID bigint CONSTRAINT " + p + table + "_PK PRIMARY KEY)");
        }
        // Three Network indexes and two Printer indexes, the five that assertRenamed counts.
        for (int i = 0; i < 3; i++) {
            InstallRoot.sql("CREATE INDEX " + p + "Network" + i + "_ndx ON " + p + "Network (ID)");
            if (i < 2) {
                InstallRoot.sql("CREATE INDEX " + p + "Printer" + i + "_ndx ON " + p + "Printer (ID)");
            }
        }
    }

    /** The renamed tables are there under the new prefix only, and so are their keys and indexes. */
    private static void assertRenamed(String now, String before) throws Exception {
        for (String table : new String[] {"Module", "Audit", "Network", "Printer", "Schedule", "SPMVlan", "FDBTable", "ScheduleDetails"}) {
            assertTrue(InstallRoot.tableExists(now + table) && !InstallRoot.tableExists(before + table), table);
        }
        // PostgreSQL folds unquoted names to lower case, so the expected names are lowered before
        // they are compared with pg_constraint.
        assertEquals(List.of(List.of((now + "Module_PK").toLowerCase(), (now + "Module").toLowerCase()),
                List.of((now + "Module_UK0").toLowerCase(), (now + "Module").toLowerCase()),
                List.of((now + "ScheduleDetails_FK").toLowerCase(), (now + "ScheduleDetails").toLowerCase())),
                InstallRoot.query("SELECT conname::text, conrelid::regclass::text FROM pg_constraint WHERE conname IN ('"
                        + (now + "module_pk', '" + now + "module_uk0', '" + now + "scheduledetails_fk").toLowerCase()
                        + "') ORDER BY conname"));
        // All five renamed indexes must be found in the public schema under the new prefix.
        assertEquals(5, InstallRoot.query("SELECT 1 FROM pg_indexes WHERE schemaname = 'public' AND indexname IN ('"
                + (now + "network0_ndx', '" + now + "network1_ndx', '" + now + "network2_ndx', '" + now + "printer0_ndx', '"
                + now + "printer1_ndx").toLowerCase() + "')").size());
    }
}
