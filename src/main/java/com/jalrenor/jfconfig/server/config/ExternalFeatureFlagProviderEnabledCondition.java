/*
 * Spring condition that enables annotated beans only when the configuration reports the external
 * feature flag provider as enabled.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.lang.NonNull;

public class ExternalFeatureFlagProviderEnabledCondition implements Condition {

    @Override
    public boolean matches(@NonNull ConditionContext context, @NonNull AnnotatedTypeMetadata metadata) {
        // A fresh ConfigurationProvider is built because conditions are evaluated before beans,
        // including the ConfigurationProvider bean, exist.
        ConfigurationProvider configurationProvider = new ConfigurationProvider();
        return configurationProvider.isExternalFeatureFlagProviderEnabled();
    }
}
