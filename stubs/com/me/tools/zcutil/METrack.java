// Stand-in for the usage-tracking library: logs the migration call; nothing is tracked.
package com.me.tools.zcutil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class METrack {

    private static final Logger LOG = Logger.getLogger(METrack.class.getName());

    public static void migrate(String confDir, String productName) {
        LOG.log(Level.INFO, "Usage tracking not there: {0} {1}", new Object[] {confDir, productName});
    }
}
