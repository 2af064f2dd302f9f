/*
 * Starts the two invocation classes in child JVMs against a temporary install root and checks the
 * files and tables they leave. setUp gives each test a fresh root. The helpers write
 * ConfFileChanges files, the pack's About.properties that fixes the previous build, and the tables
 * the invocation empties. Most runs go through the installer host with pack SP-1 and context BE,
 * while two call a class's main directly through java. The last test instead calls a method in
 * this JVM after pointing user.dir at the root.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OpMPostProcessorInvocation and OpManagerPostInvocation, each started in its own JVM. */
class InvocationTest {

    /**
     * This prefix is used for class names handed to the child JVM and for the node class attribute
     * in change files.
     */
    private static final String PACKAGE = "com.adventnet.me.opmanager.operations.server.";
    private static final String PACK = "SP-1";
    private static final String SCRIPT = "#!/bin/sh\n";
    /**
     * This postgres_ext.conf has autovacuum commented out, so the tests can see whether a run
     * switches it on.
     */
    private static final String PG_EXT = "#autovacuum = off\nautovacuum_freeze_max_age = 200000000\nport = 13306\n";

    @TempDir
    Path dir;

    private InstallRoot root;

    @BeforeEach
    void setUp() throws Exception {
        root = new InstallRoot(dir);
    }

    /** A changes file for build n whose one node appends "echo n" to bin/run.sh. */
    private void confChange(int n) throws IOException {
        // n is both the build in the file name and the echoed line, so the tail of the script
        // shows which builds were applied and in what order.
        root.write("conf/OpManager/ConfFileChanges_" + n + ".xml", "<confchanges><node class=\"" + PACKAGE
                + "SetEnvChanges\" name=\"run\" path=\"bin\"><update name=\"u\"><propertyset name=\"Add_line\">"
                + "<property name=\"echo " + n + "\"/></propertyset></update></node></confchanges>");
    }

    private void previousBuild(int build) throws IOException {
        // The pack's backed-up About file records the build the pack went over; change files for
        // that build and below are expected to be skipped.
        root.write("Patch/" + PACK + "/BE/html/About.properties", "BUILD_NUMBER=" + build + "\n");
    }

    /** The tables whose rows OpMPostProcessorInvocation deletes, each holding a row to delete (and ConfFile/DataSourceType one to keep). */
    private static void invocationTables() throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot.sql("CREATE TABLE DataCollectionRate (id INT)", "CREATE TABLE FaultRate (id INT)",
                "CREATE TABLE RestApiLCPFilters (id INT)", "CREATE TABLE RestApiOperation (id INT)",
                "CREATE TABLE RestApiConfig (id INT)", "CREATE TABLE ConfFile (URL VARCHAR(200))",
                "CREATE TABLE DataSourceType (NAME VARCHAR(100))",
                "INSERT INTO DataCollectionRate VALUES (1)", "INSERT INTO FaultRate VALUES (1)",
                "INSERT INTO RestApiLCPFilters VALUES (1)", "INSERT INTO RestApiOperation VALUES (1)",
                "INSERT INTO RestApiConfig VALUES (1)",
                "INSERT INTO ConfFile VALUES ('conf/do/RestApi.xml'), ('conf/do/Other.xml')",
                "INSERT INTO DataSourceType VALUES ('OPMANAGER_API'), ('SNMP')");
    }

    @Test
    void postProcessorInvocationAppliesLaterConfChangesAndEmptiesTables() throws Exception {
        invocationTables();
        // With previous build 12100 and the files written as 12100, 12300, 12200, only builds
        // above 12100 apply, in ascending order, giving echo 12200 then echo 12300.
        previousBuild(12100);
        root.write("bin/run.sh", SCRIPT);
        confChange(12100);
        confChange(12300);
        confChange(12200);
        Files.createDirectories(root.path("conf/netflow"));

        InstallRoot.Result r = root.start("install", PACKAGE + "OpMPostProcessorInvocation", "patchversion=" + PACK,
                "context=BE");

        assertTrue(r.output().contains("status: 1"), r.output());
        assertEquals(SCRIPT + "echo 12200\necho 12300\n", root.read("bin/run.sh"));
        assertEquals("en", root.read("conf/netflow/Locale.txt"));
        for (String table : List.of("DataCollectionRate", "FaultRate", "RestApiLCPFilters", "RestApiOperation",
                "RestApiConfig")) {
            assertEquals(List.of(), InstallRoot.query("SELECT * FROM " + table), table);
        }
        // Only the RestApi.xml row leaves ConfFile, and only OPMANAGER_API leaves DataSourceType;
        // the other rows stay.
        assertEquals(List.of(List.of("conf/do/Other.xml")), InstallRoot.query("SELECT URL FROM ConfFile"));
        assertEquals(List.of(List.of("SNMP")), InstallRoot.query("SELECT NAME FROM DataSourceType"));
        // allowDBChanges said yes: the base install updated the pack's module
        assertTrue(r.output().contains("updateModuleDO: Patch/" + PACK + "/BE"), r.output());
    }

    @Test
    void postProcessorInvocationMainTakesBuild12000WithoutAboutFile() throws Exception {
        // With no About.properties, build 12000 is taken as the previous build, so change 12000 is
        // skipped and only 12001 lands.
        invocationTables();
        root.write("bin/run.sh", SCRIPT);
        confChange(12000);
        confChange(12001);

        // This calls main with no arguments, outside the installer host, and ignores the Result.
        root.java(List.of(), PACKAGE + "OpMPostProcessorInvocation");

        assertEquals(SCRIPT + "echo 12001\n", root.read("bin/run.sh"));
    }

    @Test
    void postInvocationRunsEveryStepAndLeavesAutovacuumThatIsOn() throws Exception {
        // Besides the conf change, this checks that html is copied up from ancillary/en, that the
        // .bat files are deleted, and that the backup script moves to conf/backup/scripts_removed.
        previousBuild(12100);
        root.write("bin/run.sh", SCRIPT);
        root.write("bin/run.bat", "@echo off\n");
        root.write("apache/ShutdownWebSvr.bat", "x\n");
        root.write("bin/backup/BackupDB_Postgres.sh", "backup\n");
        root.write("ancillary/en/html/help.html", "<p>help</p>");
        root.write("pgsql/data/postgres_ext.conf", PG_EXT);
        confChange(12200);

        InstallRoot.Result r = root.start("install", PACKAGE + "OpManagerPostInvocation", "patchversion=" + PACK,
                "context=BE", "mode=false");

        assertTrue(r.output().contains("status: 1"), r.output());
        assertTrue(r.output().contains("progress: 0 %"), r.output());
        assertTrue(r.output().contains("progress: 100 % Completed"), r.output());
        assertEquals(SCRIPT + "echo 12200\n", root.read("bin/run.sh"));
        // the test database runs with autovacuum on
        assertEquals(PG_EXT, root.read("pgsql/data/postgres_ext.conf"));
        assertEquals("<p>help</p>", root.read("html/help.html"));
        assertFalse(root.exists("bin/run.bat"));
        assertFalse(root.exists("apache/ShutdownWebSvr.bat"));
        assertFalse(root.exists("bin/backup/BackupDB_Postgres.sh"));
        assertEquals("backup\n", root.read("conf/backup/scripts_removed/BackupDB_Postgres.sh"));
    }

    @Test
    void postInvocationMainSwitchesAutovacuumOnWhenTheDatabaseCannotConfirmIt() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the job's database connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        root.write("conf/database_params.conf", "url=jdbc:postgresql://localhost:" + closedPort
                + "/none\nusername=x\npassword=x\ndatabasename=postgresql\n");
        root.write("pgsql/data/postgres_ext.conf", PG_EXT);

        root.java(List.of(), PACKAGE + "OpManagerPostInvocation");

        // Only the commented autovacuum line changes, and the other settings are kept as written.
        assertEquals("autovacuum = on\nautovacuum_freeze_max_age = 200000000\nport = 13306\n",
                root.read("pgsql/data/postgres_ext.conf"));
    }

    @Test
    void postInvocationDoesNothingWhenAutoUpgradeTmpExists() throws Exception {
        // An empty autoUpgrade.tmp at the root is enough: the run reports status 1 but prints no
        // progress and changes no file.
        root.write("autoUpgrade.tmp", "");
        root.write("bin/run.sh", SCRIPT);
        root.write("bin/run.bat", "@echo off\n");
        confChange(12200);

        InstallRoot.Result r = root.start("install", PACKAGE + "OpManagerPostInvocation", "patchversion=" + PACK,
                "context=BE", "mode=false");

        assertTrue(r.output().contains("status: 1"), r.output());
        assertFalse(r.output().contains("progress:"), r.output());
        assertEquals(SCRIPT, root.read("bin/run.sh"));
        assertTrue(root.exists("bin/run.bat"));
    }

    @Test
    void previousVersionIsTheLastInstalledVersionOfTheFirstNodeCarryingThem() throws Exception {
        // The method finds its file from user.dir, so the test points user.dir at the root and
        // restores it in finally, because system properties are shared by the whole JVM.
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", root.root.toString());
        try {
            assertEquals("", new OpManagerPostInvocation().getPreviousVersionFromInstalledPatchesXML());
            root.write("conf/backup/PatchInfo/InstalledPatches.xml", "<patches><info name=\"x\"/>"
                    + "<info installedversions=\"SP-1,SP-2,SP-3\"/><info installedversions=\"SP-9\"/></patches>");
            // The info without installedversions is passed over; from SP-1,SP-2,SP-3 the last
            // entry, SP-3, is returned, and the later SP-9 node is ignored.
            assertEquals("SP-3", new OpManagerPostInvocation().getPreviousVersionFromInstalledPatchesXML());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
