// Stand-in for the server's configuration-management data migration module: logs the call; the module is not there.
package com.manageengine.opmanager.server.ncm.migration;

import java.util.Arrays;
import java.util.logging.Logger;

public class NCMDataMigrationImpl {

    private static final Logger LOG = Logger.getLogger(NCMDataMigrationImpl.class.getName());

    public static void main(String[] args) {
        LOG.info("configuration-management data migration not there: " + Arrays.toString(args));
    }
}
