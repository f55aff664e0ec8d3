/*
 * Spring condition that enables the single-tenant beans only when multi-tenancy is disabled for
 * the "jfconfig" service.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.lang.NonNull;

public class SingleTenantCondition implements Condition {

    @Override
    public boolean matches(@NonNull ConditionContext conditionContext, @NonNull AnnotatedTypeMetadata annotatedTypeMetadata) {
        // Conditions are evaluated while bean definitions are being registered, so no beans can be
        // injected here. A new ConfigurationProvider is read directly, and the match is the
        // negation of getEnabled().
        return !new MultiTenantConfigurationImpl(new ConfigurationProvider().getSysConfig(), "jfconfig").getEnabled();
    }

}
