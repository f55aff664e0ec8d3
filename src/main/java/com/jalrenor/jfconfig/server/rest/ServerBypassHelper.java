package com.jalrenor.jfconfig.server.rest;

import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ServerBypassHelper {

    private final Set<String> SERVER_BYPASS_TOKEN_ENDPOINTS = Set.of(
            "v1/metrics",
            "v1/metrics/application"
    );


    /**
     * Checks if the specified endpoint should bypass server-specific logic based on its path.
     *
     * @param path the endpoint path to evaluate.
     * @return {@code true} if the endpoint is included in the list of server-specific bypass endpoints;
     *         {@code false} otherwise.
     */
    public boolean isServerBypassEndpoint(String path) {
        // Only exact, case-sensitive matches count, so a leading or trailing slash means no match;
        // a null path throws NullPointerException because Set.of rejects null lookups.
        return SERVER_BYPASS_TOKEN_ENDPOINTS.contains(path);
    }
}
