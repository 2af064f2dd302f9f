// Stand-in for the persistence library's patch post-processor base: the lifecycle that the update installer drives.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The lifecycle of the pre-processor base, whose installPatch also updates the pack's module.
 */
public class DefaultPostProcessor extends DefaultPreProcessor {

    private static final Logger LOG = Logger.getLogger(DefaultPostProcessor.class.getName());

    /** Updates the module of the pack: Patch/<patchversion>/<context>. */
    public void installPatch(Properties p) throws Exception {
        updateModuleDO("Patch" + File.separator + p.getProperty("patchversion") + File.separator
                + p.getProperty("context", "BE"));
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
