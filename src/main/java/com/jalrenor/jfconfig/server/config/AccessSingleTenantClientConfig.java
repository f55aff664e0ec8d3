/*
 * Supplies one shared Access client when the single-tenant condition holds. The client is created
 * on the first supplier call rather than at startup, with double-checked creation under a write
 * lock, and it registers the service's HTTP and gRPC endpoints with the router. The PreDestroy
 * hook closes the client if it was ever created.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.utils.AccessRevisionUtils;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.confstore.inmemory.InMemoryAccessClientConfigStore;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.router.registration.Endpoint;
import org.jalrenor.access.router.registration.EndpointProtocol;
import org.jalrenor.access.router.registration.LocalEndpoint;
import org.jalrenor.access.router.registration.RoutePath;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@Conditional(SingleTenantCondition.class)
public class AccessSingleTenantClientConfig extends AccessClientConfig {
    /**
     * Volatile, so a thread that sees a non-null value outside the lock also sees the fully built
     * client. It stays null until the first call.
     */
    private volatile AccessClient accessClient;
    /**
     * Only the write lock is used, acting as a mutex around creation.
     */
    private final ReadWriteLock accessClientCreationLock = new ReentrantReadWriteLock();

    public AccessSingleTenantClientConfig(ConfigurationProvider configurationProvider,
                                          Tracer tracer,
                                          TenantContextService tenantContextService,
                                          ServiceId serviceId) {
        super(configurationProvider, tracer, tenantContextService, serviceId);
    }

    @Override
    public Supplier<AccessClient> accessClientSupplier() {
        // A method reference, so the client is created lazily on the first get().
        return this::getSingleTenantAccessClient;
    }

    @PreDestroy
    public void cleanUp() throws IOException {
        // If no caller ever asked for the client, there is nothing to close.
        if (accessClient != null) {
            accessClient.close();
        }
    }

    /**
     * SneakyThrows lets checked exceptions raised while building the client escape without a
     * throws clause.
     */
    @SneakyThrows
    private AccessClient getSingleTenantAccessClient() {
        // Create access client if needed
        if (accessClient == null) {
            // Threads that saw null wait here in turn. The second null check inside makes every
            // thread after the first skip building another client.
            accessClientCreationLock.writeLock().lock();
            try {
                if (accessClient == null) {
                    // The base client gets timeouts, join retries, trace id extraction, the Access
                    // URL, the router gRPC target, and server info carrying the truncated
                    // revision.
                    AccessClient unauthenticatedAccessClient = AccessClientBuilder.newBuilder()
                            .connectionTimeout(configurationProvider.getAccessClientConfiguration().getConnectionTimeoutInMillis())
                            .socketTimeout(configurationProvider.getAccessClientConfiguration().getSocketTimeoutInMillis())
                            .serviceId(serviceId)
                            .startupPingRetries(configurationProvider.getAccessClientConfiguration().getMaxJoinRetries())
                            .traceIdExtractor(tracer::extractTraceId)
                            .serverUrl(configurationProvider.getAccessUrl())
                            .grpcUrl(configurationProvider.getRouterGrpcTarget())
                            .serverInfo(ServerInfo.builder().server("jfconfig")
                                    .serverVersion(configurationProvider.getConfigVersion().version())
                                    .serverRevision(AccessRevisionUtils.truncateRevision(configurationProvider.getConfigVersion().revision()))
                                    .build()).create();

                    // HTTP1 traffic on the HTTP port under /jfconfig/ is mapped back through the
                    // captured group, so "/jfconfig/api/x" becomes "/jfconfig/api/x". HTTP2
                    // traffic on the gRPC port matches the two service-name patterns. The last
                    // Endpoint names the HTTP port with the readiness path.
                    RouterRegistrationData routerRegistrationData = new RouterRegistrationData(serviceId, configurationProvider.getNodeId(),
                            List.of(
                                    new LocalEndpoint(configurationProvider.getHttpPort(), EndpointProtocol.HTTP1,
                                            List.of(
                                                    new RoutePath("/jfconfig/(.*)", "/jfconfig/$1"))),
                                    new LocalEndpoint(configurationProvider.getGrpcPort(), EndpointProtocol.HTTP2,
                                            List.of(
                                                    new RoutePath("/jalrenor\\.access\\.v1\\.config\\..*", "", true),
                                                    new RoutePath("/jalrenor\\.jfconfig\\..*")))),
                            new Endpoint(configurationProvider.getHttpPort(), "/jfconfig/api/v1/system/readiness")
                    );

                    // The field is assigned only after the bootstrap returns its client, so other
                    // threads never see a partly built one. The join key is passed as a supplier
                    // rather than read here.
                    accessClient = new AccessClientBootstrap(
                            unauthenticatedAccessClient,
                            () -> new InMemoryAccessClientConfigStore(serviceId, configurationProvider.getNodeId()),
                            configurationProvider::getJoinKey,
                            () -> routerRegistrationData
                    ).getAccessClient();
                }
            } finally {
                // Released in finally, so a failed creation leaves the field null and the next
                // call tries again.
                accessClientCreationLock.writeLock().unlock();
            }
        }
        // Read outside the lock; the volatile field returns the client built above.
        return accessClient;
    }
}
