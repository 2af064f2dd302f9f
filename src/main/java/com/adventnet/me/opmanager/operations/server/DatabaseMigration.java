package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Runs the SQL of conf/&lt;module&gt;/&lt;dbType&gt;/DatabaseMigration_&lt;N&gt;.sql for the builds N above
 * the installed build, oldest first; the revert runs DatabaseMigration_&lt;N&gt;_revert.sql newest
 * first. One statement a line; blank lines and lines starting with "#" are skipped, one trailing
 * ";" is dropped, and a failing statement is logged and skipped.
 */
public class DatabaseMigration {

    private static final Logger LOGGER = Logger.getLogger(DatabaseMigration.class.getName());

    private final String module;

    public DatabaseMigration() {
        this("OpManager");
    }

    /** @param module the folder under conf that holds the database type folders */
    public DatabaseMigration(String module) {
        this.module = module;
    }

    public void updateChanges(int buildNumber, String dbType) throws Exception {
        for (File sql : filesAbove(dbType, buildNumber, "")) {
            executeSQLFile(sql);
        }
    }

    public void revertChanges(int buildNumber, String dbType) throws Exception {
        List<File> files = filesAbove(dbType, buildNumber, "_revert");
        Collections.reverse(files);
        for (File sql : files) {
            executeSQLFile(sql);
        }
    }

    private List<File> filesAbove(String dbType, int buildNumber, String suffix) {
        File dir = new File(PureUtils.rootDir + "conf" + File.separator + module + File.separator + dbType);
        return ConfFileChanges.filesAbove(dir, Pattern.compile("DatabaseMigration_(\\d+)" + suffix + "\\.sql"), buildNumber);
    }

    private void executeSQLFile(File sqlFile) throws Exception {
        LOGGER.info("Executing the statements of " + sqlFile);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                Statement stmt = conn.createStatement();
                BufferedReader reader = new BufferedReader(new FileReader(sqlFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.endsWith(";")) {
                    line = line.substring(0, line.length() - 1);
                }
                try {
                    LOGGER.log(Level.INFO, "Going to Execute:::::::::::{0}", line);
                    stmt.execute(line);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Problem SQL:::" + line, ex);
                }
            }
        }
    }
}
