// Stand-in for the licence library's licence-file validation: always fails.
package com.adventnet.tools.prevalent;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Nothing here reads a key, setting, file, date or property: every validation fails. */
public class Validation {

    private static final Logger LOG = Logger.getLogger(Validation.class.getName());

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    public boolean doValidation(String home, String userType, String licenseFile, boolean showUI) {
        LOG.log(Level.INFO, "Licence validation of {0} refused", licenseFile);
        return false;
    }
}
