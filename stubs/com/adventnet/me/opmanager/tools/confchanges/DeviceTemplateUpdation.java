// Stand-in for the server's device template update tool: logs the call; there are no templates to update.
package com.adventnet.me.opmanager.tools.confchanges;

import java.util.Hashtable;
import java.util.logging.Logger;

public class DeviceTemplateUpdation {

    private static final Logger LOG = Logger.getLogger(DeviceTemplateUpdation.class.getName());

    public void executeUpdate(Hashtable args) {
        LOG.info("Device template update not there: " + args);
    }
}
