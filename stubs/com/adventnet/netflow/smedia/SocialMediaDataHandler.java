// Stand-in for the flow-analysis module's social media data handler: logs the call; the module is not there.
package com.adventnet.netflow.smedia;

import java.util.logging.Logger;

public class SocialMediaDataHandler {

    private static final Logger LOG = Logger.getLogger(SocialMediaDataHandler.class.getName());

    public static void addSMediaMetaTable() {
        LOG.info("Social media meta table not there");
    }
}
