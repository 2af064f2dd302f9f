/*
 * Drives the patch post-processor's install and revert through the installer host, for pack 9.1
 * (plus 9.2 in one test) in context BE. root() builds an install root whose pack backup may record
 * build 100, with one change file for build 101 that removes the echo obsolete line from
 * bin/setEnv.sh. Each SQL migration file inserts a step name into MigLog, whose serial id keeps
 * execution order, so steps() shows which migrations ran and in what order. createTables resets
 * the database, so it must come after any run whose rows should not count.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OpmPatchPostProcessor install and revert through the installer start. */
class OpmPatchPostProcessorTest {

    private static final String PROCESSOR = "com.adventnet.me.opmanager.operations.server.OpmPatchPostProcessor";
    /**
     * SCRIPT is setEnv.sh before change 101 and CHANGED is the same file after it, once echo
     * obsolete has been removed.
     */
    private static final String SCRIPT = "#!/bin/sh\necho obsolete\nexport X=1\n";
    private static final String CHANGED = "#!/bin/sh\nexport X=1\n";
    private static final String SQL_DIR = "conf/OpManager/postgresql/";
    /** The tables that installPatch and revertPatch empty. */
    private static final String[] REST_API_TABLES = {"RestApiLCPFilters", "RestApiOperation", "RestApiConfig"};

    @TempDir
    Path dir;

    /** A conf-changes file whose one node edits bin/setEnv.sh by one rule. */
    private static String confChange(String rule, String line) {
        return "<confchanges><node class=\"com.adventnet.me.opmanager.operations.server.SetEnvChanges\""
                + " name=\"setEnv\" path=\"bin\"><update name=\"env\"><propertyset name=\"" + rule + "\">"
                + "<property name=\"" + line + "\"/></propertyset></update></node></confchanges>";
    }

    private static void insertStep(InstallRoot r, String file, String step) throws Exception {
        // step is the name steps() reports later, e.g. fw101 for the firewall migration of build
        // 101.
        r.write(file, "# step\nINSERT INTO MigLog (step) VALUES ('" + step + "');\n");
    }

    private static InstallRoot root(Path dir, boolean buildKnown) throws Exception {
        InstallRoot r = new InstallRoot(dir);
        if (buildKnown) {
            // BUILD_NUMBER=100 is the build pack 9.1 went over; without this file the previous
            // build is unknown.
            r.write("Patch/9.1/BE/html/About.properties", "BUILD_NUMBER=100\n");
        }
        r.write("conf/OpManager/ConfFileChanges_101.xml", confChange("Remove_line", "echo obsolete"));
        r.write("bin/setEnv.sh", SCRIPT);
        return r;
    }

    private static void createTables(String... tables) throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot.sql("CREATE TABLE MigLog (id serial, step varchar(20))");
        for (String table : tables) {
            // Each listed table gets one row, so an empty table afterwards shows that the run
            // deleted from it.
            InstallRoot.sql("CREATE TABLE " + table + " (id int)", "INSERT INTO " + table + " VALUES (1)");
        }
    }

    private static void assertRestApiTablesEmpty() throws Exception {
        for (String table : REST_API_TABLES) {
            assertTrue(InstallRoot.query("SELECT * FROM " + table).isEmpty(), table);
        }
    }

    private static List<List<Object>> steps() throws Exception {
        return InstallRoot.query("SELECT step FROM MigLog ORDER BY id");
    }

    private static InstallRoot.Result run(InstallRoot r, String op) throws Exception {
        return r.start(op, PROCESSOR, "patchversion=9.1", "context=BE", "mode=false");
    }

    @Test
    void installAppliesThePatchOfTheLaterBuilds() throws Exception {
        InstallRoot r = root(dir, true);
        createTables(REST_API_TABLES);
        // This change file is for build 100, which is not above the previous build, so OLD=1 must
        // never reach setEnv.sh.
        r.write("conf/OpManager/ConfFileChanges_100.xml", confChange("Add_line", "OLD=1"));
        r.write("bin/setEnv.bat", "rem");
        r.write("bin/tools/stop.bat", "rem");
        // The 32-bit copy sits in lib and the 64-bit copy in 64bitfiles; preInstall is expected to
        // leave the one that matches the test JVM in lib.
        r.write("lib/wmi.so", "32");
        r.write("64bitfiles/lib/wmi.so", "64");
        r.write("lib/itext-1.2.jar", "jar");
        r.write("conf/OpManager/conf-files.xml", "<conf-files/>");
        r.write("ancillary/en/html/help.js", "help");
        // The files are written out of order: 100 is skipped, 101 and 102 run in ascending order,
        // and the firewall file for 101 runs first, giving fw101, 101, 102.
        insertStep(r, SQL_DIR + "DatabaseMigration_100.sql", "100");
        insertStep(r, SQL_DIR + "DatabaseMigration_102.sql", "102");
        insertStep(r, SQL_DIR + "DatabaseMigration_101.sql", "101");
        insertStep(r, "conf/FirewallAnalyzer/postgresql/DatabaseMigration_101.sql", "fw101");

        InstallRoot.Result res = run(r, "install");

        assertTrue(res.output().contains("status: 1"), res.output());
        // preInstall: the 32/64-bit files, the other OS's scripts
        String arch = "64".equals(System.getProperty("sun.arch.data.model")) ? "64" : "32";
        assertEquals(arch, r.read("lib/wmi.so"));
        assertFalse(r.exists("bin/setEnv.bat") || r.exists("bin/tools/stop.bat"));
        // installPatch: backup, conf changes above build 100 only, DB steps, html
        assertEquals("<conf-files/>", r.read("Patch/9.1/BE/conf/OpManager/conf-files.xml"));
        assertEquals(CHANGED, r.read("bin/setEnv.sh"));
        // The script as it was before change 101 is kept under a backup folder named after the
        // change file.
        assertEquals(SCRIPT, r.read("conf/OpManager/backup/ConfFileChanges_101/bin/setEnv.sh"));
        assertRestApiTablesEmpty();
        assertEquals(List.of(List.of("fw101"), List.of("101"), List.of("102")), steps());
        assertTrue(res.output().contains("updateModuleDO: Patch/9.1/BE"), res.output());
        assertEquals("help", r.read("html/help.js"));
        // postInstall
        assertFalse(r.exists("lib/itext-1.2.jar"));
    }

    @Test
    void revertUndoesOnlyTheLastPack() throws Exception {
        InstallRoot r = root(dir, true); // pack 9.1 over build 100
        createTables(REST_API_TABLES);
        run(r, "install");
        // Pack 9.2 records build 101, so its install applies only change 102, which adds export
        // Y=2.
        r.write("Patch/9.2/BE/html/About.properties", "BUILD_NUMBER=101\n"); // pack 9.2 over build 101
        r.write("conf/OpManager/ConfFileChanges_102.xml", confChange("Add_line", "export Y=2"));
        r.start("install", PROCESSOR, "patchversion=9.2", "context=BE", "mode=false");
        // This reset comes after both installs, so MigLog and the tables hold only what the revert
        // does.
        createTables(REST_API_TABLES);
        // Revert files above build 101 run in descending order with the firewall file after them,
        // giving r104, r103, fw102r; r101 is at the previous build and is skipped.
        insertStep(r, SQL_DIR + "DatabaseMigration_101_revert.sql", "r101");
        insertStep(r, SQL_DIR + "DatabaseMigration_103_revert.sql", "r103");
        insertStep(r, SQL_DIR + "DatabaseMigration_104_revert.sql", "r104");
        insertStep(r, "conf/FirewallAnalyzer/postgresql/DatabaseMigration_102_revert.sql", "fw102r");

        InstallRoot.Result res = r.start("revert", PROCESSOR, "patchversion=9.2", "context=BE", "mode=false");

        assertTrue(res.output().contains("status: 1"), res.output());
        assertEquals(List.of(List.of("r104"), List.of("r103"), List.of("fw102r")), steps());
        assertRestApiTablesEmpty();
        assertEquals(CHANGED, r.read("bin/setEnv.sh"), "pack 9.1's change stays");
    }

    @Test
    void aFailedDatabaseMigrationFailsTheInstallAndTheRevert() throws Exception {
        InstallRoot r = root(dir, true); // pack 9.1 over build 100
        createTables(REST_API_TABLES);
        insertStep(r, SQL_DIR + "DatabaseMigration_101.sql", "101");
        insertStep(r, SQL_DIR + "DatabaseMigration_101_revert.sql", "r101");
        // unreadable: the migration of build 102 and its revert fail
        Files.createDirectories(r.path(SQL_DIR + "DatabaseMigration_102.sql"));
        Files.createDirectories(r.path(SQL_DIR + "DatabaseMigration_102_revert.sql"));

        InstallRoot.Result install = run(r, "install");

        assertTrue(install.output().contains("status: -1"), install.output());
        assertEquals(List.of(List.of("101")), steps());

        InstallRoot.Result revert = run(r, "revert");

        assertTrue(revert.output().contains("status: -1"), revert.output());
        // System.err is logged after preRevert
        assertTrue(revert.output().contains("INFO: java.io.FileNotFoundException"), revert.output());
        assertEquals(List.of(List.of("101")), steps());
    }

    @Test
    void revertExitsWhileTheServerRuns() throws Exception {
        InstallRoot r = root(dir, true);
        r.write("bin/setEnv.sh", CHANGED);
        r.write("conf/OpManager/backup/ConfFileChanges_101/bin/setEnv.sh", SCRIPT);
        r.write("html/About.properties", "PRODUCT_NAME=NetMon Server\n");
        // The socket stays open while the revert runs, so something listens on WEBSERVER_PORT; the
        // revert must exit 255, name the product from html/About.properties, and print no status.
        try (ServerSocket web = new ServerSocket(0)) {
            r.write("conf/serverparameters.conf", "WEBSERVER_PORT=" + web.getLocalPort() + "\n");

            InstallRoot.Result res = run(r, "revert");

            assertEquals(255, res.exit(), res.output());
            assertTrue(res.output().contains("Kindly uninstall the patch after shutting down the NetMon Server"),
                    res.output());
            assertFalse(res.output().contains("status:"), res.output());
        }
        // The backed-up script was not put back, so the refused revert left setEnv.sh unchanged.
        assertEquals(CHANGED, r.read("bin/setEnv.sh"));
    }

    @Test
    void withoutDatabaseChangesOnlyTheFilesChange() throws Exception {
        // no About.properties under Patch: the previous build is unknown, so allowDBChanges says no
        InstallRoot r = root(dir, false);
        createTables("RestApiConfig");
        r.write("ancillary/en/html/help.js", "help");
        insertStep(r, SQL_DIR + "DatabaseMigration_101.sql", "101");
        insertStep(r, SQL_DIR + "DatabaseMigration_101_revert.sql", "r101");

        InstallRoot.Result install = run(r, "install");

        assertTrue(install.output().contains("status: 1"), install.output());
        assertEquals(CHANGED, r.read("bin/setEnv.sh"));
        assertEquals("help", r.read("html/help.js"));
        // With the build unknown, the file change and the html copy still happen, but
        // RestApiConfig keeps its row and no migration runs.
        assertEquals(1, InstallRoot.query("SELECT * FROM RestApiConfig").size());
        assertTrue(steps().isEmpty());

        InstallRoot.Result revert = run(r, "revert");

        assertTrue(revert.output().contains("status: 1"), revert.output());
        // Revert puts back the script saved before change 101, again without touching the
        // database.
        assertEquals(SCRIPT, r.read("bin/setEnv.sh"));
        assertEquals(1, InstallRoot.query("SELECT * FROM RestApiConfig").size());
        assertTrue(steps().isEmpty());
    }

}
