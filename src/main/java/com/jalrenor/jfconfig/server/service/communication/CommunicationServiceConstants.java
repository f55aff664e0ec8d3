/*
 * Holds shared string constants for server communication: a gRPC sync handler name and a JSON body
 * that requests a revocable token.
 */
package com.jalrenor.jfconfig.server.service.communication;

public abstract class CommunicationServiceConstants {
    public static final String GRPC_SYNC_HANDLER = "grpc-sync-handler";
    public static final String FORCE_REVOCABLE_TOKEN_JSON_VALUE = "{\"revocable\": true}";

    private CommunicationServiceConstants() {
        // utility class
    }
}
