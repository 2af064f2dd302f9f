// Stand-in for the persistence library's installer utility: the backup folder of the pack being applied.
package com.adventnet.persistence;

import java.io.File;

public class UpdateManagerUtil {

    private static String backUpDir;

    /** Called by the installer with the pack's version and context before it runs a processor. */
    public static void setPack(String patchVersion, String context) {
        backUpDir = "Patch" + File.separator + patchVersion + File.separator + context;
    }

    /** Patch/<patchversion>/<context>, relative to the install root, no trailing separator; null before setPack. */
    public static String getBackUpDir() {
        return backUpDir;
    }
}
