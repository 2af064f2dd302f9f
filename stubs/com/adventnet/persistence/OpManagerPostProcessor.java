// Stand-in for the persistence library's post-processor of the server's own module: old data dictionary, DD changes and sequences.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * installPatch: populateOpManagerOldDD, applyPersistenceDDChanges, then the base module update.
 * revertPatch: revertPersistenceDDChanges, revertOpManagerConfFilesEntries, then the base revert.
 */
public class OpManagerPostProcessor extends DefaultPostProcessor {

    private static final Logger LOG = Logger.getLogger(OpManagerPostProcessor.class.getName());

    @Override
    public void installPatch(Properties p) throws Exception {
        populateOpManagerOldDD();
        applyPersistenceDDChanges();
        super.installPatch(p);
    }

    @Override
    public void revertPatch(Properties p) throws Exception {
        revertPersistenceDDChanges();
        revertOpManagerConfFilesEntries();
        super.revertPatch(p);
    }

    /** No old data dictionary is kept here; subclasses add their own steps. */
    protected void populateOpManagerOldDD() throws Exception {
        LOG.info("populateOpManagerOldDD");
    }

    /**
     * Sets CURRENTBATCHEND of every SeqGenState row (SEQNAME "<table>.<column>") to
     * getColumnMaxValue(table, column). A sequence whose table or column cannot be read is
     * logged and left as it is.
     */
    public void applyPersistenceDDChanges() throws Exception {
        List<String> seqNames = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("UPDATE SeqGenState SET CURRENTBATCHEND = ? WHERE SEQNAME = ?")) {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT SEQNAME FROM SeqGenState")) {
                while (rs.next()) {
                    seqNames.add(rs.getString(1));
                }
            }
            for (String seqName : seqNames) {
                int dot = seqName == null ? -1 : seqName.lastIndexOf('.');
                if (dot <= 0) {
                    continue;
                }
                long value;
                try {
                    value = getColumnMaxValue(seqName.substring(0, dot), seqName.substring(dot + 1));
                } catch (SQLException | QueryConstructionException e) {
                    LOG.log(Level.INFO, "Sequence " + seqName + " left unchanged: " + e.getMessage());
                    continue;
                }
                ps.setLong(1, value);
                ps.setString(2, seqName);
                ps.executeUpdate();
                LOG.log(Level.INFO, "Sequence {0} set to {1}", new Object[] {seqName, value});
            }
        }
    }

    /** The column's maximum value, 0 when the table has no non-null value. */
    protected long getColumnMaxValue(String tableName, String columnName) throws SQLException, QueryConstructionException {
        return SchemaBrowserUtil.maxValue(tableName, columnName);
    }

    public void revertPersistenceDDChanges() throws Exception {
        LOG.info("revertPersistenceDDChanges");
    }

    protected void revertOpManagerConfFilesEntries() throws DataAccessException {
        LOG.info("revertOpManagerConfFilesEntries");
    }
}
