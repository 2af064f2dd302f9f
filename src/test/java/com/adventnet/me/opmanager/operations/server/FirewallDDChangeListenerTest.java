/*
 * Drives FirewallDDChangeListener through the host entry point and checks both its printed
 * decision and what it does to a PostgreSQL schema. Each test resets the database, creates the
 * tables a hook should act on, and builds an install root through root(). It then calls decision()
 * with the hook's verb, the table and, for create, a module name. The assertions that follow read
 * pg_constraint through constraints() or query rows directly.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The listener's hooks, each called in a fresh JVM as the schema migration of one table would. */
class FirewallDDChangeListenerTest {

    @TempDir
    Path dir;

    private InstallRoot root() throws Exception {
        InstallRoot root = new InstallRoot(dir);
        // The backup conf names postgres as the database type, and every test's root gets this
        // file before any hook is called.
        root.write("8500_backup/conf/system_properties.conf", "DBType=postgres\n");
        return root;
    }

    /** The decision printed by the host for one hook call. */
    private static String decision(InstallRoot root, String... hook) throws Exception {
        // Two leading slots are added: for the hook ("alter", "Filters") the host gets
        // ["ddchange", listener class, "alter", "Filters"].
        String[] args = new String[hook.length + 2];
        args[0] = "ddchange";
        args[1] = FirewallDDChangeListener.class.getName();
        System.arraycopy(hook, 0, args, 2, hook.length);
        InstallRoot.Result run = root.start(args);
        assertEquals(0, run.exit(), run.output());
        // The whole output is replaced by the word after "decision: ", so "...decision:
        // false\n..." yields "false". Output without that marker comes back unchanged and fails
        // the caller's comparison.
        return run.output().replaceAll("(?s).*decision: (\\w+).*", "$1");
    }

    /** Constraint name -> definition of one table, names as PostgreSQL keeps them. */
    private static List<List<Object>> constraints(String table) throws Exception {
        // The table name is cast to regclass unquoted, so PostgreSQL folds it to lower case, as it
        // did the unquoted CREATE TABLE names. ORDER BY conname keeps the rows in the order the
        // List.of expectations use.
        return InstallRoot.query("SELECT conname, pg_get_constraintdef(oid) FROM pg_constraint WHERE conrelid = '"
                + table + "'::regclass ORDER BY conname");
    }

    @Test
    void firstAlterRenamesKeysConstraintsAndGeneratorNames() throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot.sql("CREATE TABLE Filters (FILTERNAME VARCHAR(50), CONSTRAINT Filter_PK PRIMARY KEY (FILTERNAME))",
                "CREATE TABLE UserToFilters (USERID BIGINT, FILTERNAME VARCHAR(50),"
                        + " CONSTRAINT UserToFilters_FK FOREIGN KEY (FILTERNAME) REFERENCES Filters (FILTERNAME))",
                "CREATE TABLE Protocols (PROTOCOL_ID BIGINT, CONSTRAINT Protocol_PK PRIMARY KEY (PROTOCOL_ID))",
                "CREATE TABLE MetaTable (BUILD_NUMBER VARCHAR(10), LOOKUP_TABLENAME VARCHAR(50),"
                        + " CONSTRAINT MetaTable_BUILD_NUMBER_C CHECK (length(BUILD_NUMBER) <= 10),"
                        + " CONSTRAINT MetaTable_LOOKUP_TABLENAME_C CHECK (length(LOOKUP_TABLENAME) <= 50))",
                "CREATE TABLE TableDetails (TABLE_ID BIGINT, TABLE_NAME VARCHAR(50))",
                "CREATE TABLE ColumnDetails (TABLE_ID BIGINT, COLUMN_ID BIGINT, GENERATOR_NAME VARCHAR(100))",
                "INSERT INTO TableDetails VALUES (7, 'DiscoveredDomains'), (8, 'Other')",
                "INSERT INTO ColumnDetails VALUES (7, 70, 'DiscoveredDomains.DID'), (8, 80, 'Other.ID')");
        InstallRoot root = root();

        // The first alter hook on Filters answers false, yet the assertions below show it renaming
        // constraints and generator names in other tables too.
        assertEquals("false", decision(root, "alter", "Filters"));

        assertEquals(List.of(List.of("fwafilter_pk", "PRIMARY KEY (filtername)")), constraints("Filters"));
        // The foreign key keeps its name but comes back with ON DELETE CASCADE.
        assertEquals(List.of(List.of("usertofilters_fk", "FOREIGN KEY (filtername) REFERENCES filters(filtername) ON DELETE CASCADE")),
                constraints("UserToFilters"));
        assertEquals(List.of(List.of("faprotocol_pk", "PRIMARY KEY (protocol_id)")), constraints("Protocols"));
        List<List<Object>> metaChecks = constraints("MetaTable");
        // Only the two check names are compared, and each gets the fa prefix.
        assertEquals(List.of("fametatable_build_number_c", "fametatable_lookup_tablename_c"),
                List.of(metaChecks.get(0).get(0), metaChecks.get(1).get(0)));
        // Column 70 belongs to table 7, DiscoveredDomains in TableDetails, so its generator name
        // gets the FA prefix, while column 80 of table Other keeps its name.
        assertEquals(List.of(List.of(70L, "FADiscoveredDomains.DID"), List.of(80L, "Other.ID")),
                InstallRoot.query("SELECT COLUMN_ID, GENERATOR_NAME FROM ColumnDetails ORDER BY COLUMN_ID"));
    }

    @Test
    void createOfFAMetaTableMovesMetaTableAndRecreatesItEmpty() throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot.sql("CREATE TABLE MetaTable (TABLE_NAME VARCHAR(50), LOOKUP_TABLENAME VARCHAR(50),"
                + " CONSTRAINT MetaTable_PK PRIMARY KEY (TABLE_NAME, LOOKUP_TABLENAME), CONSTRAINT MetaTable_UK0 UNIQUE (LOOKUP_TABLENAME))",
                "INSERT INTO MetaTable VALUES ('Flows', 'FlowsLookup')");
        InstallRoot root = root();
        // The dictionary gives MetaTable the same primary and unique key names as the live table,
        // and the recreated MetaTable checked below carries exactly these.
        root.write("conf/OpManager/data-dictionary.xml", "<data-dictionary name=\"OpManager\">\n"
                + "  <table name=\"MetaTable\">\n    <columns>\n"
                + "      <column name=\"TABLE_NAME\" type=\"CHAR\" max-size=\"50\" nullable=\"false\"/>\n"
                + "      <column name=\"LOOKUP_TABLENAME\" type=\"CHAR\" max-size=\"50\" nullable=\"false\"/>\n    </columns>\n"
                + "    <primary-key name=\"MetaTable_PK\"><column>TABLE_NAME</column><column>LOOKUP_TABLENAME</column></primary-key>\n"
                + "    <unique-keys><unique-key name=\"MetaTable_UK0\"><column>LOOKUP_TABLENAME</column></unique-key></unique-keys>\n"
                + "  </table>\n</data-dictionary>\n");

        assertEquals("false", decision(root, "create", "FAMetaTable", "OpManager"));

        // The row inserted before the hook is now in FAMetaTable, whose keys carry the fametatable
        // names, while MetaTable is left empty with its original key names.
        assertEquals(List.of(List.of("Flows", "FlowsLookup")), InstallRoot.query("SELECT * FROM FAMetaTable"));
        assertEquals(List.of(List.of("fametatable_pk", "PRIMARY KEY (table_name, lookup_tablename)"),
                List.of("fametatable_uk0", "UNIQUE (lookup_tablename)")), constraints("FAMetaTable"));
        assertEquals(List.of(), InstallRoot.query("SELECT * FROM MetaTable"));
        assertEquals(List.of(List.of("metatable_pk", "PRIMARY KEY (table_name, lookup_tablename)"),
                List.of("metatable_uk0", "UNIQUE (lookup_tablename)")), constraints("MetaTable"));
    }

    @Test
    void decisionsKeepSmsSettingsAndTheMovedTablesAndPassTheRest() throws Exception {
        InstallRoot.resetDatabase();
        InstallRoot root = root();

        // No tables exist here: SmsSettings, FADiscoveredHosts, and FASmsSettings and IDGen under
        // netflow get false, while Alarms gets true for drop, alter and create alike.
        assertEquals("false", decision(root, "drop", "SmsSettings"));
        assertEquals("true", decision(root, "drop", "Alarms"));
        assertEquals("false", decision(root, "alter", "FADiscoveredHosts"));
        assertEquals("true", decision(root, "alter", "Alarms"));
        assertEquals("false", decision(root, "create", "FASmsSettings", "netflow"));
        assertEquals("false", decision(root, "create", "IDGen", "netflow"));
        // no MetaTable to move: the framework creates FAMetaTable itself
        assertEquals("true", decision(root, "create", "FAMetaTable", "OpManager"));
        assertEquals("true", decision(root, "create", "Alarms", "OpManager"));
    }
}
