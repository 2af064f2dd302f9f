// Stand-in for the server's licence utility: always refuses (no licence details, no AMS days, no edition).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

/**
 * Nothing here reads a key, setting, file, date or property. The licence details are empty (no
 * CustomerID or LicenseID), no AMS day is left, the user is neither an evaluation nor a free
 * user, and there is no edition.
 */
public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    /** No licence details: an empty set. */
    public Properties getModuleProperties(String module) {
        return new Properties();
    }

    public boolean isEvaluationUser() {
        return false;
    }

    public boolean isEvaluationUserNew() {
        return false;
    }

    /** No AMS day left. */
    public String getAmsRemainingdays() {
        return "0";
    }

    /** No edition. */
    public String getLicenseTypeString() {
        return "";
    }

    /** No licence type. */
    public String getLicenseType() {
        return "";
    }
}
