/*
 * Stores and reads cluster server rows in the jfconfig_servers table. Inserts run a hand-written
 * SQL statement through the JDBC helper. Deletes, lookups, listing and heartbeat updates go to a
 * generic SqlDaoHelper that matches rows on the node_id column. That helper calls getFromResultSet
 * on each row to build a DbServer.
 */
package com.jalrenor.jfconfig.server.dao;

import com.jalrenor.jfconfig.server.db.entity.DbServer;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;
import com.jalrenor.jfconfig.server.service.db.util.JFConfigJdbcHelper;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.stereotype.Repository;

@Repository
public class JfConfigServersDao {
    private static final String SERVERS_TABLE = "jfconfig_servers";
    private static final String NODE_ID_COLUMN = "node_id";
    /**
     * The order of the placeholders must match the order of the arguments passed in insertServer.
     */
    private static final String INSERT_SERVER_SQL = "INSERT INTO " + SERVERS_TABLE + " (server_id, created, node_id, version, last_heartbeat) VALUES(?, ?, ?, ?, ?)";
    private final JFConfigJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbServer> serversDaoHelper;

    public JfConfigServersDao(JFConfigJdbcHelper jdbcHelper, DbTypeProvider dbTypeProvider) {
        this.jdbcHelper = jdbcHelper;
        // The helper is built once, with the database type and the row mapper, and is shared by
        // every method except insertServer.
        serversDaoHelper = new SqlDaoHelper<>(jdbcHelper.getJdbcHelper(), dbTypeProvider.getDbType(), SERVERS_TABLE, this::getFromResultSet, 100);
    }

    public int insertServer(@Nonnull DbServer server) throws SQLException {
        return jdbcHelper.executeUpdate(INSERT_SERVER_SQL,
                server.getId(),
                server.getCreated(),
                server.getNodeId(),
                server.getVersion(),
                server.getLastHeartbeat()
        );
    }

    public int deleteServerByNodeId(String nodeId) throws SQLException {
        return serversDaoHelper.deleteByProperty(NODE_ID_COLUMN, nodeId);
    }


    @Nonnull
    public Optional<DbServer> findServerByNodeId(@Nonnull String nodeId) throws SQLException {
        // Only the first matching row comes back, so if several rows share a node ID, the others
        // stay hidden.
        return serversDaoHelper.findFirstByProperty(NODE_ID_COLUMN, nodeId);
    }

    public List<DbServer> getAllServers() throws SQLException {
        return serversDaoHelper.getAll();
    }

    public int heartbeat(String nodeId, long millis) throws SQLException {
        // Only last_heartbeat changes, on rows whose node_id equals nodeId.
        return serversDaoHelper.updateByProperty(Pair.of(NODE_ID_COLUMN, nodeId), Pair.of("last_heartbeat", millis));
    }

    /**
     * These column names must match the ones written by INSERT_SERVER_SQL. Per JDBC, getLong turns
     * a SQL NULL into 0.
     */
    private DbServer getFromResultSet(ResultSet resultSet) throws SQLException {
        return DbServer.builder()
                .id(resultSet.getString("server_id"))
                .created(resultSet.getLong("created"))
                .nodeId(resultSet.getString(NODE_ID_COLUMN))
                .version(resultSet.getString("version"))
                .lastHeartbeat(resultSet.getLong("last_heartbeat"))
                .build();
    }
}
