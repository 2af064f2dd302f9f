// Stand-in for the flow-analysis module's data integration: the plugin is not there.
package com.adventnet.netflow.migration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NFAOPMDataIntegration {

    private static final Logger LOG = Logger.getLogger(NFAOPMDataIntegration.class.getName());

    public static boolean isNFAPluginExist(String rootDir) {
        LOG.log(Level.INFO, "flow-analysis plugin not there under {0}", rootDir);
        return false;
    }

    public static boolean isValidBuildNumber(String rootDir) {
        return false;
    }

    public static void NFAOPMMigration(String rootDir) {
        LOG.log(Level.INFO, "flow-analysis migration not there under {0}", rootDir);
    }
}
