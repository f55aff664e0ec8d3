/*
 * Spring configuration with no tenancy condition, so both beans exist in single- and multi-tenant
 * modes. The tenant registry is built for the "jfconfig" service from the multi-tenant
 * configuration. The tenant context service is a plain instance that the tenancy configs inject to
 * find the current tenant.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class TenantContextBeanFactory {
    @Bean
    public TenantRegistryService getTenantRegistryService(MultiTenantConfiguration multiTenantConfiguration) throws TenantRegistryException {
        // The registry is scoped to "jfconfig" and given the database keys that
        // TenantRegistryUtils marks as mandatory for it. A TenantRegistryException thrown here
        // fails bean creation and stops context startup.
        return new TenantRegistryService(multiTenantConfiguration, "jfconfig",
                TenantRegistryUtils.getDatabaseMandatoryKeys("jfconfig"));
    }

    @Bean
    public TenantContextService getTenantContextService() {
        return new TenantContextService();
    }
}
