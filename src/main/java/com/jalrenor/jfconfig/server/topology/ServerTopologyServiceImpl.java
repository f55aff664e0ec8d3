/*
 * Judges peer servers from records kept in server storage. findAllServers returns every stored
 * server unfiltered, and validateServer then accepts or rejects each one. It rejects this node
 * itself, matched by node ID case-insensitively, and any server whose last heartbeat is older than
 * a stale threshold read from configuration.
 */
package com.jalrenor.jfconfig.server.topology;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.service.db.ServerStorageService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ClockUtils;

@Slf4j
public class ServerTopologyServiceImpl implements ServerTopologyService {
    private final ConfigurationProvider configurationProvider;
    private final ServerStorageService serverStorageService;
    private final long heartbeatStaleDurationMillis;

    public ServerTopologyServiceImpl(ServerStorageService serverStorageService,
                                     ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
        this.serverStorageService = serverStorageService;
        // The threshold is read once here, so later changes in the configuration provider are not
        // seen by this instance.
        this.heartbeatStaleDurationMillis = configurationProvider.getHeartbeatStaleDurationMillis();
    }

    @Override
    public boolean validateServer(Server server) {
        // Check if server is same as current server
        if (configurationProvider.getNodeId().equalsIgnoreCase(server.getNodeId())) {
            log.debug("Server is same as current server {}, considering invalid", server.getNodeId());
            return false;
        }

        // Check if heartbeat is stale
        long timeSinceHeartbeat = ClockUtils.epochMillis() - server.getLastHeartbeat();
        // Strictly greater: with a 30000 ms threshold, now at 100000 and last heartbeat at 65000,
        // the gap is 35000 and the server is stale, while a gap of exactly 30000 still counts as
        // valid.
        if (timeSinceHeartbeat > heartbeatStaleDurationMillis) {
            log.debug("Server heartbeat is older than stale duration ({} ms > {} ms), considering invalid",
                    timeSinceHeartbeat, heartbeatStaleDurationMillis);
            return false;
        }

        return true;
    }

    @Override
    public List<Server> findAllServers() {
        // Stored servers include this node and stale entries; only validateServer removes them.
        List<Server> nodeServers = serverStorageService.findAllServers();
        log.debug("Node servers found from jfconfig_servers: {}", nodeServers);

        return nodeServers;
    }
}
