/*
 * Builds a throwaway install root on disk and runs jobs against it in a child JVM, with static
 * JDBC helpers for the single shared test database. The constructor writes
 * conf/database_params.conf pointing at that database, so a job started through start or java
 * finds its connection in the root; a test can overwrite the file to point elsewhere. path, write,
 * read and exists all take paths relative to the root. Database settings come from test.db.*
 * system properties with local defaults, and sql and query each open a connection of their own.
 */
package com.adventnet.me.opmanager.operations.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: a temporary install root pointed at the test database, and a job started in a
 * separate JVM the way its user starts it (working directory and server.dir = the root).
 */
final class InstallRoot {

    /**
     * These values are read once when the class loads and can be overridden with -Dtest.db.url,
     * -Dtest.db.user and -Dtest.db.password.
     */
    static final String DB_URL = System.getProperty("test.db.url", "jdbc:postgresql://localhost:5432/opmtest");
    static final String DB_USER = System.getProperty("test.db.user", "opmtest");
    static final String DB_PASSWORD = System.getProperty("test.db.password", "opmtest");
    static final String UPDATE_MANAGER = "com.adventnet.tools.update.installer.UpdateManager";

    final Path root;

    /** Output and exit status of a finished job. */
    record Result(int exit, String output) {
    }

    InstallRoot(Path dir) throws IOException {
        // The root is made absolute because it is handed as text to the child JVM, as server.dir
        // and as a classpath entry.
        root = dir.toAbsolutePath();
        // This file uses = separators; every test starts with it unless it writes its own.
        write("conf/database_params.conf", "url=" + DB_URL + "\nusername=" + DB_USER + "\npassword=" + DB_PASSWORD
                + "\ndatabasename=postgresql\n");
    }

    Path path(String relative) {
        return root.resolve(relative);
    }

    Path write(String relative, String content) throws IOException {
        Path file = path(relative);
        // Parent directories are created, so a test can write deep paths such as
        // Patch/SP1/BE/conf/x directly; an existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
        return file;
    }

    String read(String relative) throws IOException {
        return Files.readString(path(relative), StandardCharsets.UTF_8);
    }

    boolean exists(String relative) {
        return Files.exists(path(relative));
    }

    /** Starts the installer host: install|revert|ddchange and its arguments. */
    Result start(String... args) throws Exception {
        // No extra JVM options are added; args go straight to the host, e.g. install, the
        // processor class, patchversion=..., context=....
        return java(List.of(), UPDATE_MANAGER, args);
    }

    /** Starts a class's main in a JVM with the install root as working directory and server.dir. */
    Result java(List<String> jvmOptions, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        // Appending the root also puts files under it on the child's classpath.
        command.add(System.getProperty("java.class.path") + File.pathSeparator + root);
        command.add("-Dserver.dir=" + root);
        command.add("-Djava.awt.headless=true");
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Output goes to a temp file rather than a pipe, so a child that prints a lot cannot block
        // on a full buffer while the parent waits; stderr is merged in, so assertions see both
        // streams.
        Path log = Files.createTempFile("job", ".out");
        Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        // A job still running after 180 seconds is killed, and its output so far goes into the
        // exception message.
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("job did not finish: " + Files.readString(log));
        }
        String output = Files.readString(log);
        Files.delete(log);
        // exitValue can be read here because waitFor returned true, so the process has ended.
        return new Result(process.exitValue(), output);
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
    }

    /** Empties the test database: a fresh public schema. */
    static void resetDatabase() throws SQLException {
        // CASCADE drops every table in the schema, so a test that calls this starts without tables
        // left by earlier tests.
        sql("DROP SCHEMA IF EXISTS public CASCADE", "CREATE SCHEMA public");
    }

    /**
     * The statements run in order on one connection; the first one that fails throws, and the rest
     * do not run.
     */
    static void sql(String... statements) throws SQLException {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** Rows of a query, each a list of its column values. */
    static List<List<Object>> query(String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        // Values come back as the driver maps them, e.g. BIGINT as Long and VARCHAR as String,
        // which is why assertions compare against values like 1L.
        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC numbers columns from 1.
                for (int i = 1; i <= columns; i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static boolean tableExists(String table) throws SQLException {
        // The name is lower-cased because PostgreSQL folds unquoted identifiers, so a table
        // created as NetflowCache is stored as netflowcache.
        return !query("SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = '"
                + table.toLowerCase() + "'").isEmpty();
    }
}
