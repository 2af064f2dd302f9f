// Stand-in for the conf-changes framework's handler base: applies and reverts one node of a changes file.
package com.adventnet.nms.tools.confchanges;

import java.io.File;

public abstract class AbstractConfChanges {

    /** Applies the node; files it changes are first copied under backupDir. */
    public abstract boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException;

    /** Puts back what updateChanges changed, from the copies under backupDir. */
    public abstract void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
            throws ConfUpgradeException;

    /** Whether the node's change is in place; handlers that can tell override this. */
    public boolean isNodeUpdated() {
        return false;
    }
}
