// Stand-in for the update installer's log writer: messages go to java.util.logging.
package com.adventnet.tools.update.installer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingUtil {

    private static final Logger LOG = Logger.getLogger(LoggingUtil.class.getName());

    /** The installer's log file is not opened here; the messages go to java.util.logging. */
    public void init(String logFile) {
        LOG.log(Level.FINE, "log init: {0}", logFile);
    }

    public void log(String message) {
        LOG.info(message);
    }

    public void fail(String message, Throwable cause) {
        LOG.log(Level.SEVERE, message, cause);
    }
}
