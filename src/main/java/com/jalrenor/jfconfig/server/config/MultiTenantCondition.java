/*
 * Spring condition that gates beans on the same multi-tenant settings ApplicationConfig builds,
 * using the same jfconfig service name.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.lang.NonNull;

// Matches when multi-tenancy is enabled in the system configuration.
public class MultiTenantCondition implements Condition {

    @Override
    public boolean matches(@NonNull ConditionContext context, @NonNull AnnotatedTypeMetadata metadata) {
        // Builds its own provider and configuration instead of using beans, since conditions run
        // while bean definitions are still being registered.
        return new MultiTenantConfigurationImpl(new ConfigurationProvider().getSysConfig(), "jfconfig").getEnabled();
    }
}
