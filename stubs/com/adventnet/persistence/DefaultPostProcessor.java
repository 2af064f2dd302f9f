// Stand-in for the persistence library's patch post-processor base: the lifecycle that the update installer drives.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installer calls install or revert; each hook defaults to success (1) or to doing nothing.
 * A hook that throws ends the run with status -1.
 */
public class DefaultPostProcessor {

    private static final Logger LOG = Logger.getLogger(DefaultPostProcessor.class.getName());

    /** preInstall, then installPatch when it returned 1, then postInstall with the status. */
    public int install(Properties p) {
        int status;
        try {
            status = preInstall(p);
            if (status == 1) {
                installPatch(p);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Patch install failed", e);
            status = -1;
        }
        try {
            postInstall(p, status);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Patch postInstall failed", e);
            status = -1;
        }
        return status;
    }

    /** preRevert, then revertPatch when it returned 1. */
    public int revert(Properties p) {
        int status;
        try {
            status = preRevert(p);
            if (status == 1) {
                revertPatch(p);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Patch revert failed", e);
            status = -1;
        }
        return status;
    }

    public int preInstall(Properties p) throws Exception {
        return 1;
    }

    /** Updates the module of the pack: Patch/<patchversion>/<context>. */
    public void installPatch(Properties p) throws Exception {
        updateModuleDO("Patch" + File.separator + p.getProperty("patchversion") + File.separator
                + p.getProperty("context", "BE"));
    }

    public void postInstall(Properties p, int returnVal) throws Exception {
    }

    public int preRevert(Properties p) throws Exception {
        return 1;
    }

    public void revertPatch(Properties p) throws Exception {
    }

    /** The pack carries no module data of its own here, so there is nothing to update. */
    protected void updateModuleDO(String modulePath) throws Exception {
        LOG.log(Level.INFO, "updateModuleDO: {0}", modulePath);
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public String getErrorMsg() {
        return null;
    }
}
