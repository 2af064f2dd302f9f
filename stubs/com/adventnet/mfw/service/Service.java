// Stand-in for the server framework's service contract: a service the server creates, starts, stops and destroys.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    /** serviceDO holds the service's Service row and its ServiceProperties rows. */
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
