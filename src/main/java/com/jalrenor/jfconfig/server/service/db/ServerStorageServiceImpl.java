package com.jalrenor.jfconfig.server.service.db;

import com.jalrenor.jfconfig.server.dao.JfConfigServersDao;
import com.jalrenor.jfconfig.server.db.entity.DbServer;
import com.jalrenor.jfconfig.server.exceptions.StorageException;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.model.mapping.type.ServerMapper;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ClockUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A storage API for persisting, removing and searching for {@link Server}s (i.e nodes).
 * One table in the database holds rows representing servers, each server is a single node.
 */
@Slf4j
@Service
public class ServerStorageServiceImpl implements ServerStorageService {
    private final JfConfigServersDao serversDao;
    private final ServerMapper serverMapper;

    @Autowired
    public ServerStorageServiceImpl(JfConfigServersDao serversDao,
                                    ServerMapper serverMapper) {
        this.serversDao = serversDao;
        this.serverMapper = serverMapper;
    }

    /**
     * Stores a new {@link Server}.
     *
     * @param server The new server to save in database of servers
     * @return A server instance with 'created' timestamp and 'id'.
     */
    @Override
    @Nonnull
    public Server saveServer(@Nonnull Server server) {
        try {
            long now = ClockUtils.epochMillis();
            // The id and both timestamps are set here, replacing any the caller gave. created and
            // lastHeartbeat share one instant, so a new server starts with a fresh heartbeat.
            server = server.toBuilder().id(UUID.randomUUID().toString()).
                    created(now).
                    lastHeartbeat(now).
                    build();
            int affectedRows = serversDao.insertServer(serverToDbServer(server));
            // Exactly one inserted row counts as success. Any other count throws instead of
            // returning the server.
            if (affectedRows != 1) {
                throw new StorageException("Save server '" + server.getId() + "' failed, affected rows: " + affectedRows);
            }
            return server;
        } catch (SQLException e) {
            // The id in the message is the generated one, because server was reassigned before the
            // insert.
            throw new StorageException("Could not save server '" + server.getId() + "'", e);
        }
    }

    /**
     * Find and return a specific server using its unique name.
     *
     * @param nodeId the node unique name to match
     * @return The matched server.
     */
    @Override
    @Nonnull
    public Optional<Server> findServerByNodeId(@Nonnull String nodeId) {
        try {
            Optional<DbServer> dbServer = serversDao.findServerByNodeId(nodeId);
            // Returns an empty Optional when no row matches. The mapper runs only on a found row.
            return dbServer.map(this::dbServerToServer);
        } catch (SQLException e) {
            throw new StorageException("Could not find server by unique name '" + nodeId + "'", e);
        }
    }

    /**
     * Finds all the Server rows.
     *
     * @return List of all servers on this instance.
     */
    @Override
    @Nonnull
    public List<Server> findAllServers() {
        try {
            final List<DbServer> allServers = serversDao.getAllServers();
            return allServers.stream().map(this::dbServerToServer).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new StorageException("Unable to export servers data", e);
        }
    }

    /**
     * deletes server from 'servers' db table.
     *
     * @param nodeId server node-id
     * @return True if deleted successfully,False otherwise.
     */
    @Override
    public boolean deleteServer(String nodeId) {
        try {
            // False means no row had that node id, for example one already deleted. Deleting
            // several rows still yields true.
            return serversDao.deleteServerByNodeId(nodeId) > 0;
        } catch (SQLException e) {
            throw new StorageException("Unable to delete server '" + nodeId + "'", e);
        }
    }

    /**
     * Updates server's heartbeat database row.
     *
     * @param nodeId server node-id
     * @return True if updated successfully,False otherwise.
     */
    @Override
    public boolean heartbeat(String nodeId) {
        try {
            // Stamps the current time. False means no row exists for that node id, so nothing was
            // refreshed.
            return serversDao.heartbeat(nodeId, ClockUtils.epochMillis()) > 0;
        } catch (SQLException e) {
            throw new StorageException("Unable to update heartbeat timestamp", e);
        }
    }

    private DbServer serverToDbServer(Server server) {
        return serverMapper.serverToDbServer(server);
    }

    private Server dbServerToServer(DbServer server) {
        return serverMapper.dbServerToServer(server);
    }
}
