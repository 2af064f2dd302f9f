// Stand-in for the server's conf data populator: loads a module's data XML file into the database and records it in ConfFile.
package com.manageengine.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConfPopulator {

    private static final Logger LOG = Logger.getLogger(DBConfPopulator.class.getName());

    /**
     * Adds the rows of <root>/conf/<module>/<confFile> (a data XML file, one element per row) and
     * records its URL "conf/<module>/<confFile>" in ConfFile unless a row there already has it.
     */
    public void populate(String confFile, String module) throws Exception {
        File file = new File(PureUtils.rootDir + "conf" + File.separator + module + File.separator + confFile);
        String url = "conf/" + module + "/" + confFile.replace(File.separatorChar, '/');
        LOG.log(Level.INFO, "Populating {0}", url);
        DataObject rows = Xml2DoConverter.transform(file.toURI().toURL());
        DataAccess.add(rows);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("SELECT URL FROM ConfFile WHERE URL = ?")) {
                ps.setString(1, url);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return;
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO ConfFile (URL) VALUES (?)")) {
                ps.setString(1, url);
                ps.executeUpdate();
            }
        }
    }
}
