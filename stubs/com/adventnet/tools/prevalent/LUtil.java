// Stand-in for the licence library's settings: the licence folder is only logged; no licence is ever read from it.
package com.adventnet.tools.prevalent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LUtil {

    private static final Logger LOG = Logger.getLogger(LUtil.class.getName());

    public static void setLicenseDir(String dir) {
        LOG.log(Level.INFO, "Licence folder {0}: no licence is read here", dir);
    }
}
