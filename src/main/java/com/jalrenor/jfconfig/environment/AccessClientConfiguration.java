/*
 * Immutable access client settings: timeouts in milliseconds, join retry count, and the shared
 * gRPC channel flag.
 */
package com.jalrenor.jfconfig.environment;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

/**
 * Timeouts and retries of the access clients.
 */
@Value
public class AccessClientConfiguration {
    int connectionTimeoutInMillis;
    int socketTimeoutInMillis;
    int maxJoinRetries;
    /**
     * No getter is generated, so callers read the flag through useSharedGrpcChannel.
     */
    @Getter(AccessLevel.NONE)
    boolean sharedGrpcChannel;

    public boolean useSharedGrpcChannel() {
        return sharedGrpcChannel;
    }
}
