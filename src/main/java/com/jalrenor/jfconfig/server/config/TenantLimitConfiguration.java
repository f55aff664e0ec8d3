/*
 * Builds two per-tenant thread limit providers, one for gRPC and one for HTTP. Each gets its own
 * listener name, a property key, the configured connector max threads and the tenant registry.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class TenantLimitConfiguration {

    /**
     * One distinct listener name per provider.
     */
    private static final String GRPC_THREADS_LISTENER = "GRPC_THREADS";
    private static final String HTTP_THREADS_LISTENER = "HTTP_THREADS";

    @Bean("grpcTenantLimitProvider")
    public TenantLimitProvider grpcTenantLimitProvider(ConfigurationProvider configurationProvider, TenantRegistryService tenantRegistryService) {
        return new TenantLimitProvider(GRPC_THREADS_LISTENER, "jfconfig.grpc.connector.maxThreads",
                configurationProvider.getGrpcConnectorMaxThreads(), tenantRegistryService);
    }

    @Bean("httpTenantLimitProvider")
    public TenantLimitProvider httpTenantLimitProvider(ConfigurationProvider configurationProvider, TenantRegistryService tenantRegistryService) {
        // This flag controls only the log line; the provider below is created whether or not
        // per-tenant limiting is enabled.
        if (configurationProvider.isHttpLimitPerTenantEnabled()) {
            log.info("HTTP per-tenant limiting enabled with default max threads: {}",
                    configurationProvider.getHttpConnectorMaxThreads());
        }
        return new TenantLimitProvider(HTTP_THREADS_LISTENER, "jfconfig.http.connector.maxThreads",
                configurationProvider.getHttpConnectorMaxThreads(), tenantRegistryService);
    }
}
