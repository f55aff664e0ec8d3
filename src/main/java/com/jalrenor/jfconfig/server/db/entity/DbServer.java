package com.jalrenor.jfconfig.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.mapper.Validatable;

/**
 * Represents a JFrog server node in a cluster, together with its last heartbeat.
 */
@Value
@Builder(builderClassName = "Builder", toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = @JsonCreator)
public class DbServer implements Validatable {
    // Server ID.
    String id;
    // DB server creation time.
    long created;
    // The node ID of the cluster server.
    String nodeId;
    // The version of the server.
    String version;
    // Last heartbeat timestamp; in milliseconds.
    long lastHeartbeat;

    /**
     * Checks the current field values and fails on the first rule that is broken.
     */
    @Override
    public void validate() {
        validate(id, created, nodeId, version, lastHeartbeat);
    }

    private void validate(String id, long created, String nodeId, String version, long lastHeartbeat) {
        ArgUtils.requireNonBlank(id, "Server ID is required");
        // created must be above 0, while lastHeartbeat below accepts 0, so a server with no
        // heartbeat yet still validates.
        ArgUtils.requirePositive(created, "created must be positive");
        ArgUtils.requireNonBlank(nodeId, "Server name is required");
        ArgUtils.requireNonBlank(version, "Version is required");
        ArgUtils.requireNonNegative(lastHeartbeat, "last heartbeat must be non-negative");
    }
}
