package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationConfig {
    @Bean
    public ConfigurationProvider configurationProvider() {
        // A single provider instance shared by the beans that depend on it; the condition classes
        // build their own instances.
        return new ConfigurationProvider();
    }

    @Bean
    public MultiTenantConfiguration multiTenantConfiguration(ConfigurationProvider configurationProvider) {
        // Uses the same "jfconfig" name as MultiTenantCondition, so the condition and this bean
        // read the same setting.
        return new MultiTenantConfigurationImpl(configurationProvider.getSysConfig(), "jfconfig");
    }
}
