/*
 * Abstract Spring configuration base that gathers shared server services and opens a plaintext
 * gRPC channel to the router while it is being constructed. That channel is exposed both by a
 * Lombok getter and as the RouterChannel bean, and one instance backs both. It also builds tenant
 * and tracing task wrappers and fixes the bean names of the channel factory, interceptor
 * functions, exception handlers, topology service and migration executor that a concrete subclass
 * must supply.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.opentracing.SpanTaskWrapper;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.service.communication.token.TokenService;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;
import com.jalrenor.jfconfig.server.topology.ServerTopologyService;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.storage.JFrogDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public abstract class CommonConfig {
    final ConfigurationProvider configurationProvider;
    final Supplier<AccessClient> accessClientSupplier;
    final ServiceId serviceId;
    final TokenService tokenService;
    final JFrogDataSource dataSource;
    final DbTypeProvider dbTypeProvider;
    final MultiTenantConfiguration multiTenantConfiguration;
    final TenantContextService tenantContextService;
    final TenantRegistryService tenantRegistryService;
    /**
     * Created in the constructor rather than lazily, so a bad router URL fails context startup.
     */
    @Getter
    final ManagedChannel routerChannel;
    final Tracer tracer;

    protected CommonConfig(ConfigurationProvider configurationProvider,
                           Supplier<AccessClient> accessClientSupplier, ServiceId serviceId,
                           TokenService tokenService, JFrogDataSource dataSource, DbTypeProvider dbTypeProvider,
                           MultiTenantConfiguration multiTenantConfiguration, TenantContextService tenantContextService,
                           TenantRegistryService tenantRegistryService, Tracer tracer) {
        this.configurationProvider = configurationProvider;
        this.accessClientSupplier = accessClientSupplier;
        this.serviceId = serviceId;
        this.tokenService = tokenService;
        this.dataSource = dataSource;
        this.dbTypeProvider = dbTypeProvider;
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
        // Must stay after the configurationProvider assignment, since createRouterChannel reads
        // it; tracer is not used there, so its later assignment does not matter.
        this.routerChannel = createRouterChannel();
        this.tracer = tracer;
    }

    @Bean(name = "RouterChannel")
    public ManagedChannel routerChannel() {
        // Returns the channel made in the constructor instead of building a new one, so every
        // holder of the RouterChannel bean shares one channel.
        return this.routerChannel;
    }
    @Bean(name = "TenantTaskWrapper")
    public TenantTaskWrapper getTenantTaskWrapper() {
        return new TenantTaskWrapper(this.tenantContextService);
    }
    @Bean(name = "SpanTaskWrapper")
    public SpanTaskWrapper getSpanTaskWrapper() {
        return new SpanTaskWrapper(tracer);
    }
    /**
     * Only the bean names are fixed here; the concrete subclass decides how channels, interceptors
     * and handlers are made for each server or tenant.
     */
    @Bean(name = "ServerChannelFunc")
    public abstract Function<Server, ManagedChannel> serverChannelFunc();

    @Bean(name = "ServerTopologyService")
    public abstract ServerTopologyService getServerTopologyService();

    @Bean(name = "ServerClientInterceptorsFunc")
    public abstract Function<Server, ClientInterceptor[]> getServerClientInterceptorsFunc();

    @Bean(name = "TenantAccessClientInterceptorsFunc")
    public abstract Supplier<io.grpc.ClientInterceptor[]> getTenantAccessClientInterceptorsFunc();

    @Bean(name = "HASyncExceptionHandler")
    public abstract Consumer<StatusRuntimeException> getHASyncExceptionHandler();

    @Bean(name = "AccessProxyExceptionHandler")
    public abstract Consumer<StatusRuntimeException> getAccessProxyExceptionHandler();

    @Bean(name = "DatabaseMigrationExecutor")
    public abstract DatabaseMigrationExecutor getDatabaseMigrationExecutor();

    private ManagedChannel createRouterChannel() {
        try {
            // Only host and port are taken from the router URL; any path is dropped, and
            // URL.getPort returns -1 when the URL has no explicit port.
            URL routerUrl = new URL(configurationProvider.getRouterUrl());
            // Plaintext transport, with the inbound message limit from configuration capping how
            // large a single message from the router may be.
            return ManagedChannelBuilder.forAddress(routerUrl.getHost(), routerUrl.getPort())
                    .usePlaintext()
                    .maxInboundMessageSize(configurationProvider.getMaxInboundMessageSize())
                    .build();
        } catch (MalformedURLException e) {
            log.error("Unable to parse Router URL", e);
            // Logged and rethrown unchecked so that constructing the subclass fails and the Spring
            // context does not start without a router channel.
            throw new IllegalStateException("Unable to parse Router URL", e);
        }
    }

}
