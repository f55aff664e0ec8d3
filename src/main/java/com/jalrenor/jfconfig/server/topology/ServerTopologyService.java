package com.jalrenor.jfconfig.server.topology;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;
import com.jalrenor.jfconfig.server.model.Server;

import java.util.List;

/**
 * Service that resolves the current server topology.
 * Implementations provide platform-specific discovery mechanisms.
 */
public interface ServerTopologyService {

    /**
     * Validates whether a server is valid for the current platform.
     */
    boolean validateServer(Server server);

    /**
     * Retrieves the list of servers known to the current platform.
     */
    List<Server> findAllServers() throws K8sNodeDiscoveryException;
}
