// Stand-in for the persistence library's schema creator: runs the statements of a module's DatabaseSchema.conf on the database.
package com.adventnet.db.util;

import com.adventnet.db.api.RelationalAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * DatabaseSchema.conf format: SQL statements, each ended by a ';' (a statement may span lines;
 * the last one may omit it); lines starting with '#' or '--' are comments.
 *
 * createSchemas(skipExisting, continueOnError, in) reads the statements of the stream and keeps
 * them; createTables(module) then runs every kept statement on one connection of the DataSource
 * and forgets them. A "CREATE TABLE name" whose table already exists is not run (every caller
 * asks for that); with continueOnError a failing statement is logged and the next one runs,
 * otherwise the failure ends createTables.
 */
public class CreateSchema {

    private static final Logger LOGGER = Logger.getLogger(CreateSchema.class.getName());

    private static final Pattern CREATE_TABLE = Pattern.compile("(?i)^CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([\\w.]+)");

    private final DataSource dataSource;
    private final List<String> statements = new ArrayList<>();
    private boolean continueOnError;

    public CreateSchema(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void createSchemas(boolean skipExisting, boolean continueOnError, InputStream in) throws IOException {
        this.continueOnError = continueOnError;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder current = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("--")) {
                    continue;
                }
                current.append(current.length() == 0 ? "" : " ").append(trimmed);
                if (trimmed.endsWith(";")) {
                    add(current.substring(0, current.length() - 1));
                    current.setLength(0);
                }
            }
            add(current.toString());
        }
    }

    private void add(String statement) {
        if (!statement.trim().isEmpty()) {
            statements.add(statement.trim());
        }
    }

    public void createTables(String moduleName) throws SQLException {
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            List<String> existing = RelationalAPI.getInstance().getDBAdapter().getTables(conn, conn.getSchema());
            for (String sql : statements) {
                Matcher m = CREATE_TABLE.matcher(sql);
                if (m.find() && existing.contains(m.group(1).toLowerCase(Locale.ROOT))) {
                    LOGGER.log(Level.INFO, "{0}: table {1} exists, not created", new Object[] {moduleName, m.group(1)});
                    continue;
                }
                try {
                    LOGGER.log(Level.INFO, "{0}: executing {1}", new Object[] {moduleName, sql});
                    stmt.execute(sql);
                } catch (SQLException e) {
                    if (!continueOnError) {
                        throw e;
                    }
                    LOGGER.log(Level.WARNING, moduleName + ": failed " + sql, e);
                }
            }
        } finally {
            statements.clear();
        }
    }
}
