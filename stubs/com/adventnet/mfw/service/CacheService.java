// Stand-in for the server framework's cache service: a plain service that a Service row's CLASSNAME can name; it keeps no cache.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

public class CacheService implements Service {

    private static final Logger LOG = Logger.getLogger(CacheService.class.getName());

    @Override
    public void create(DataObject serviceDO) {
        LOG.info("Cache service created");
    }

    @Override
    public void start() {
        LOG.info("Cache service started");
    }

    @Override
    public void stop() {
        LOG.info("Cache service stopped");
    }

    @Override
    public void destroy() {
        LOG.info("Cache service destroyed");
    }
}
