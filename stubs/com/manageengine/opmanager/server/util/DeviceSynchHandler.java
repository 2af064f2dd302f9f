// Stand-in for the server's device synchronisation module: logs each device handed to it; no server runs to take it.
package com.manageengine.opmanager.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceSynchHandler {

    private static final Logger LOG = Logger.getLogger(DeviceSynchHandler.class.getName());

    private static final DeviceSynchHandler INSTANCE = new DeviceSynchHandler();

    public static DeviceSynchHandler getInstance() {
        return INSTANCE;
    }

    public void addDeviceInQueue(String ipAddress, String module, Long resourceId, String displayName) {
        LOG.log(Level.INFO, "Device sync not there: {0} {1} {2} {3}", new Object[] {ipAddress, module, resourceId, displayName});
    }
}
