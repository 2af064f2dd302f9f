// Stand-in for the IP/switch-port plugin's upgrade tool: logs the call; the plugin is not there.
package com.adventnet.netutils.fw;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpUtils12Upgrade {

    private static final Logger LOG = Logger.getLogger(OpUtils12Upgrade.class.getName());

    public void migrateOpUtilsData(int mode, String targetDbName, Properties props) {
        LOG.log(Level.INFO, "IP address-management data migration not there: {0} {1}", new Object[] {mode, targetDbName});
    }
}
