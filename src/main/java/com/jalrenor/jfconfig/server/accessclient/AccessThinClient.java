package com.jalrenor.jfconfig.server.accessclient;

/**
 * Access thin client to fetch service id from Access.
 */
public interface AccessThinClient {

    /**
     * Returns the service id as reported by Access.
     */
    String getServiceId();
}
