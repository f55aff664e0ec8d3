/*
 * Immutable server value holding an id, ip, node id, version and two long values; Lombok generates
 * getters, equality, toString and a builder with toBuilder.
 */
package com.jalrenor.jfconfig.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.concurrent.Immutable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jalrenor.app.server.service.communication.sync.ServerBase;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@JsonCreator))
@EqualsAndHashCode
@ToString
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@Getter
@Immutable
public final class Server implements ServerBase {
    private final String id;
    private final String ip;
    private final String nodeId;
    private final String version;
    private final long lastHeartbeat;
    private final long created;
}
