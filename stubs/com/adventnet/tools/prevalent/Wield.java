// Stand-in for the licence library's licence handler: always refuses (no licence, migration fails).
package com.adventnet.tools.prevalent;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Nothing here reads a key, setting, file, date or property: every answer is a refusal. */
public class Wield {

    private static final Logger LOG = Logger.getLogger(Wield.class.getName());

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** Refused: no licence is validated. */
    public boolean validateInvoke(String product, String home, boolean showUI, String licenseDir, boolean silent) {
        LOG.log(Level.INFO, "Licence validation for {0} refused", product);
        return false;
    }

    /** Refused: the licence migration fails. */
    public boolean licenseMig(String licenseDir) {
        LOG.info("Licence migration refused");
        return false;
    }

    /** No licence, so no licence type. */
    public String getLicenseTypeString() {
        return null;
    }
}
