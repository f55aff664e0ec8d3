package com.jalrenor.jfconfig.server.service.db;

import com.jalrenor.jfconfig.server.model.Server;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

/**
 * An API for persisting, removing and searching for {@link Server}s (i.e nodes).
 * One table in the database holds rows representing servers, each server is a single node.
 */
public interface ServerStorageService {

    /**
     * Stores a new {@link Server}.
     *
     * @param server The new server to save in database of servers
     * @return A server instance with 'created' timestamp and 'id'.
     */
    @Nonnull
    Server saveServer(@Nonnull Server server);

    /**
     * Find and return a specific server using its unique name.
     *
     * @param nodeId the node unique name to match
     * @return The matched server.
     */
    @Nonnull
    Optional<Server> findServerByNodeId(@Nonnull String nodeId);

    /**
     * Finds all the Server rows.
     *
     * @return List of all servers on this instance.
     */
    @Nonnull
    List<Server> findAllServers();

    /**
     * Updates server's heartbeat database row.
     *
     * @param nodeId server node-id
     * @return True if updated successfully,False otherwise.
     */
    boolean heartbeat(String nodeId);

    /**
     * deletes server from 'servers' db table.
     *
     * @param nodeId server node-id
     * @return True if deleted successfully,False otherwise.
     */
    boolean deleteServer(String nodeId);
}
