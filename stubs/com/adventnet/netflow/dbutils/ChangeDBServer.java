// Stand-in for the flow-analysis module's database switch tool: logs the switch; the module is not there.
package com.adventnet.netflow.dbutils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDBServer {

    private static final Logger LOG = Logger.getLogger(ChangeDBServer.class.getName());

    /** The password is not logged. */
    public static void setPersistence(String dbType, String password) {
        LOG.log(Level.INFO, "flow-analysis persistence switch to {0} not there", dbType);
    }
}
