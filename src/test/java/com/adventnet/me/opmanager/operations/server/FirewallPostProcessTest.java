/*
 * Runs the firewall pack's post-process class through the installer host in a separate JVM,
 * against a temporary install root and the shared test database, then checks the files and rows it
 * leaves. Each test seeds the root with oldInstall plus the files its case needs, starts install
 * or revert for pack SP1 in context BE, and searches the job output for the status line. Tests
 * that read tables first reset the public schema, because every test uses the same database. Files
 * under Patch/SP1/BE are the pack's saved originals: a finished run leaves them unused, and a
 * failed install restores them.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The firewall pack's install and revert, started through the installer host. */
class FirewallPostProcessTest {

    /**
     * Passed to the installer host as the class to run; taking it from the class keeps the tests
     * pointing at it after a rename.
     */
    private static final String PROCESSOR = FirewallPostProcess.class.getName();

    @TempDir
    Path dir;

    /** What preInstall reads before Patch/BuildProp.txt: the old DB type and connection. */
    private InstallRoot oldInstall() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        root.write("8500_backup/conf/system_properties.conf", "DBType=postgres\n");
        // The old install's conf uses key=value lines, while the migrated conf checked after the
        // run uses space-separated pairs.
        root.write("8500_backup/conf/database_params.conf", "url=" + InstallRoot.DB_URL + "\nusername="
                + InstallRoot.DB_USER + "\npassword=" + InstallRoot.DB_PASSWORD + "\n");
        return root;
    }

    @Test
    void installMigratesConfFilesAndDatabase() throws Exception {
        InstallRoot.resetDatabase();
        // These are minimal copies of the tables the migration reads and writes, and each seeded
        // row feeds one check at the end: two users with logins, two roles, two config flags and
        // one sequence.
        InstallRoot.sql("CREATE TABLE System_Properties (PROP_ID BIGINT, CATEGORY VARCHAR(50), PROP_NAME VARCHAR(100), PROP_VALUE VARCHAR(100))",
                "CREATE TABLE AaaRole (ROLE_ID BIGINT, NAME VARCHAR(50))",
                "CREATE TABLE AaaUser (USER_ID BIGINT, FIRST_NAME VARCHAR(50), DESCRIPTION VARCHAR(50))",
                "CREATE TABLE AaaLogin (LOGIN_ID BIGINT, USER_ID BIGINT, NAME VARCHAR(50))",
                "CREATE TABLE AaaAuthorizedRole (ACCOUNT_ID BIGINT, ROLE_ID BIGINT)",
                "CREATE TABLE SystemConfigurations (CONF_NAME VARCHAR(50), CONF_VALUE VARCHAR(50))",
                "CREATE TABLE SeqGenState (SEQNAME VARCHAR(100), CURRENT_BATCH_END BIGINT)",
                "INSERT INTO AaaRole VALUES (3, 'AccessAllTables'), (4, 'FullAccessUser')",
                "INSERT INTO AaaUser VALUES (1, 'Administrator', NULL), (2, 'Guest', NULL)",
                "INSERT INTO AaaLogin VALUES (1, 1, 'admin'), (2, 2, 'bob')",
                "INSERT INTO SystemConfigurations VALUES ('tftp', 'true'), ('indexTrafficLog', 'true')",
                "INSERT INTO SeqGenState VALUES ('SyslogCollectors.SYSLOGCOLLECTOR_ID', 5)");
        InstallRoot root = oldInstall();
        // BuildProp joins build and server type with an underscore: 8300 is expected back as
        // BUILD_MIGRATEDTO_OPM12, and CS as server.type in build.properties.
        root.write("Patch/BuildProp.txt", "8300_CS\n");
        // This is the template for the new database conf; its template url and user and its MYSQL
        // name are expected to be replaced with values from the old install.
        root.write("conf/FirewallAnalyzer/database_params_new.conf", "url jdbc:template\nusername template\npassword "
                + InstallRoot.DB_PASSWORD + "\ndatabasename MYSQL\npostgres=jdbc:template\npostgresuser=template\n");
        // The old server.xml's port, lookup and redirect values are expected to replace those in
        // the new one, and an address attribute is expected to be added.
        root.write("8500_backup/conf/server.xml", "<Server><Connector port=\"8060\" enableLookups=\"false\" redirectPort=\"8443\"/></Server>");
        root.write("conf/server.xml", "<Server><Connector port=\"80\" enableLookups=\"true\" redirectPort=\"443\"/></Server>");
        root.write("conf/customer-config.xml", "<config>\n  <configuration name=\"DSAdapter\" value=\"postgres\"/>\n</config>\n");
        // setCommonEnv.sh is expected to take DB_HOME from this backup and DB_PORT from the old
        // database url.
        root.write("8500_backup/bin/setCommonEnv.sh", "DB_HOME=/opt/pgsql\n");
        root.write("bin/setCommonEnv.sh", "DB_PORT=13306\nDB_HOME=$SERVER_HOME/pgsql\n");
        root.write("bin/startPgSQL.sh", "PGSQL_PORT=13306\n");
        root.write("bin/stopPgSQL.sh", "PGSQL_PORT=13306\n");
        root.write("conf/OpManager/opmanager_graphInfo_lin.xml", "<graphs/>");
        root.write("conf/netflow/postgres/DatabaseSchema.conf", "CREATE TABLE NetflowCache (ID BIGINT);\n");
        root.write("conf/system_properties.conf", "keep=1\n");
        root.write("troubleshooting/build.properties", "buildnumber=12000\nserver.type=X\n");
        // the pack's backup of a file that the run changes: a finished run must not put it back
        root.write("Patch/SP1/BE/conf/system_properties.conf", "keep=0\n");

        // home names the temp root, and the host prints a status line that the assertions search
        // for in the merged output.
        InstallRoot.Result run = root.start("install", PROCESSOR, "patchversion=SP1", "context=BE", "home=" + root.root, "mode=false");

        assertTrue(run.output().contains("status: 1"), run.output());
        // preInstall: database conf from 8500_backup and the template, server.xml, customer-config, bin scripts
        String dbUrl = "url " + InstallRoot.DB_URL + "?dontTrackOpenResources=true&useUnicode=true&characterEncoding=utf8";
        String dbConf = root.read("conf/database_params.conf");
        assertTrue(dbConf.contains(dbUrl + "\n") && dbConf.contains("username " + InstallRoot.DB_USER + "\n")
                && dbConf.contains("databasename POSTGRESQL") && dbConf.contains("postgres=" + InstallRoot.DB_URL + "\n"), dbConf);
        String serverXml = root.read("conf/server.xml");
        assertTrue(serverXml.contains("port=\"8060\"") && serverXml.contains("enableLookups=\"false\"")
                && serverXml.contains("redirectPort=\"8443\"") && serverXml.contains("address=\"0.0.0.0\""), serverXml);
        // (?s) lets the dot span lines, so the match requires the ECTag entry to follow a blank
        // line and sit just before the closing </config>.
        assertTrue(root.read("conf/customer-config.xml").matches("(?s).*DSAdapter.*\n\n<configuration name=\"ECTag\" value=\"MLite\"/>\n</config>\n"));
        String port = InstallRoot.DB_URL.replaceAll(".*:(\\d+)/.*", "$1");
        assertEquals("DB_PORT=" + port + "\nDB_HOME=/opt/pgsql\n", root.read("bin/setCommonEnv.sh"));
        assertEquals("PGSQL_PORT=" + port + "\n", root.read("bin/stopPgSQL.sh"));
        assertFalse(Files.getPosixFilePermissions(root.path("bin/stopPgSQL.sh")).contains(PosixFilePermission.OTHERS_WRITE),
                "service scripts made writable by every user");
        assertFalse(root.exists("conf/OpManager/opmanager_graphInfo_lin.xml"), "PostInstallationAction did not run");
        // installPatch
        assertTrue(InstallRoot.tableExists("NetflowCache"));
        String sysProps = root.read("conf/system_properties.conf");
        assertTrue(sysProps.contains("keep=1") && sysProps.contains("skipOpmPreProcessor=true") && sysProps.contains("DBType=postgres"), sysProps);
        // server.type X becomes CS from BuildProp, and buildtype follows the test JVM's
        // sun.arch.data.model, so a 64-bit JVM expects buildtype=64bit.
        assertEquals("buildnumber=12000\nserver.type=CS\nbuildtype=" + System.getProperty("sun.arch.data.model") + "bit",
                root.read("troubleshooting/build.properties"));
        assertEquals("en", root.read("conf/netflow/Locale.txt"));
        // The licence step logs a failure, yet the run still reports status 1.
        assertTrue(run.output().contains("License Migration Failed"), "licence refusal not logged");
        assertEquals("SP1 applied successfully", root.read("ppmFile.txt"));
        // query returns BIGINT columns as Long, hence 1001L and 1002L; the build value 8300 is the
        // part of BuildProp before the underscore.
        assertEquals(List.of(List.of(1001L, "MODULE_MIGRATEDTO_OPM12", "FWA"), List.of(1002L, "BUILD_MIGRATEDTO_OPM12", "8300")),
                InstallRoot.query("SELECT PROP_ID, PROP_NAME, PROP_VALUE FROM System_Properties ORDER BY PROP_ID"));
        // Account 1 is expected to get role 3 only, and account 2 both roles 3 and 4.
        assertEquals(List.of(List.of(1L, 3L), List.of(2L, 3L), List.of(2L, 4L)),
                InstallRoot.query("SELECT ACCOUNT_ID, ROLE_ID FROM AaaAuthorizedRole ORDER BY 1, 2"));
        // FIRST_NAME is expected to become the login name, and DESCRIPTION is filled per user:
        // Administrator for admin, Operator for bob.
        assertEquals(List.of(List.of(1L, "admin", "Administrator"), List.of(2L, "bob", "Operator")),
                InstallRoot.query("SELECT * FROM AaaUser ORDER BY USER_ID"));
        // tftp flips to false and indexTrafficLog keeps its value, while indexSecurityLog and
        // regenerateSQL are added.
        assertEquals(List.of(List.of("indexSecurityLog", "false"), List.of("indexTrafficLog", "true"),
                List.of("regenerateSQL", "true"), List.of("tftp", "false")),
                InstallRoot.query("SELECT * FROM SystemConfigurations ORDER BY CONF_NAME"));
        // The single sequence row is expected to be renamed with an FA prefix.
        assertEquals(List.of(List.of("FASyslogCollectors.SYSLOGCOLLECTOR_ID")), InstallRoot.query("SELECT SEQNAME FROM SeqGenState"));
    }

    @Test
    void installWithoutBackedUpEnvFileKeepsTheScripts() throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot root = oldInstall();
        root.write("Patch/BuildProp.txt", "8300_CS\n");
        root.write("bin/setCommonEnv.sh", "DB_PORT=13306\n");

        InstallRoot.Result run = root.start("install", PROCESSOR, "patchversion=SP1", "context=BE", "home=" + root.root, "mode=false");

        assertTrue(run.output().contains("status: 1"), run.output());
        assertEquals("DB_PORT=13306\n", root.read("bin/setCommonEnv.sh"));
    }

    @Test
    void installCutShortByEmptyBuildPropRestoresBackedUpFiles() throws Exception {
        InstallRoot root = oldInstall();
        root.write("Patch/BuildProp.txt", "");
        root.write("conf/server.xml", "patched");
        // There are two backups: server.xml has an original in conf and must come back, while
        // removed.xml has none, and the rollback must not create it.
        root.write("Patch/SP1/BE/conf/server.xml", "original");
        root.write("Patch/SP1/BE/conf/removed.xml", "original");
        root.write("conf/customer-config.xml", "<config>\n  <configuration name=\"DSAdapter\" value=\"postgres\"/>\n</config>\n");

        InstallRoot.Result run = root.start("install", PROCESSOR, "patchversion=SP1", "context=BE", "home=" + root.root, "mode=false");

        assertTrue(run.output().contains("status: 5"), run.output());
        assertTrue(run.output().contains("error: Unable to find the Build Number & server.type from BuildProp.txt"), run.output());
        assertFalse(root.read("conf/customer-config.xml").contains("ECTag"), "steps after the failure ran");
        assertEquals("original", root.read("conf/server.xml"));
        assertFalse(root.exists("conf/removed.xml"), "a backup without its original was recreated");
    }

    @Test
    void revertRunsEachStatementOfRevertQueries() throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot.sql("CREATE TABLE SystemConfigurations (CONF_NAME VARCHAR(50), CONF_VALUE VARCHAR(50))",
                "INSERT INTO SystemConfigurations VALUES ('regenerateSQL', 'true'), ('tftp', 'false')");
        InstallRoot root = oldInstall();
        root.write("server/default/conf/RevertQueries.sql", "# undo the pack\n"
                + "DELETE FROM SystemConfigurations WHERE CONF_NAME='regenerateSQL';\n"
                + "not a statement;\n\n"
                + "   UPDATE SystemConfigurations SET CONF_VALUE='true' WHERE CONF_NAME='tftp'\n");
        root.write("conf/server.xml", "reverted");
        root.write("Patch/SP1/BE/conf/server.xml", "backup");

        // Unlike the install runs, revert is started without a home= argument.
        InstallRoot.Result run = root.start("revert", PROCESSOR, "patchversion=SP1", "context=BE", "mode=false");

        assertTrue(run.output().contains("status: 1"), run.output());
        // Only tftp is left, now true, so both the DELETE and the final UPDATE ran.
        assertEquals(List.of(List.of("tftp", "true")), InstallRoot.query("SELECT * FROM SystemConfigurations"));
        assertEquals("reverted", root.read("conf/server.xml"), "a finished revert restored the backup");
    }
}
