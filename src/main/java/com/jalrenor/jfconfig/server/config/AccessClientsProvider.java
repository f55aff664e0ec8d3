/*
 * Spring service that gives callers one place to reach two access clients: a general one fetched
 * through an injected supplier on every call, and a separate client for metrics.
 */
package com.jalrenor.jfconfig.server.config;

import java.util.Optional;
import java.util.function.Supplier;

import org.jalrenor.access.client.AccessClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class AccessClientsProvider {

    private final AccessClient accessClientForMetrics;
    private final Supplier<AccessClient> accessClient;

    public AccessClientsProvider(@Lazy @Qualifier("metricsAccessClient") AccessClient accessClientForMetrics,
                                 @Qualifier("accessClientSupplier") Supplier<AccessClient> accessClient) {
        this.accessClientForMetrics = accessClientForMetrics;
        this.accessClient = accessClient;
    }

    public AccessClient getAccessClient() {
        return accessClient.get();
    }

    public Optional<AccessClient> getAccessClientForMetrics() {
        return Optional.of(accessClientForMetrics);
    }
}
