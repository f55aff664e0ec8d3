/*
 * Abstract Spring configuration base that holds the configuration provider, tracer, tenant context
 * service and service id for a concrete subclass, which uses them to build the access client
 * supplier.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.opentracing.Tracer;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.common.ServiceId;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public abstract class AccessClientConfig {

    final ConfigurationProvider configurationProvider;
    final Tracer tracer;
    final TenantContextService tenantContextService;
    final ServiceId serviceId;

    public AccessClientConfig(ConfigurationProvider configurationProvider, Tracer tracer,
                              TenantContextService tenantContextService, ServiceId serviceId) {
        this.configurationProvider = configurationProvider;
        this.tracer = tracer;
        this.tenantContextService = tenantContextService;
        this.serviceId = serviceId;
    }

    /**
     * Registered as accessClientSupplier, the name AccessClientsProvider asks for by qualifier; it
     * returns a supplier rather than a client, so each get call can hand back whichever client the
     * subclass produces.
     */
    @Bean(name = "accessClientSupplier")
    public abstract Supplier<AccessClient> accessClientSupplier();
}
