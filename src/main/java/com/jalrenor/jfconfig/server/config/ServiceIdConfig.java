/*
 * Abstract Spring configuration that declares the serviceId bean and leaves its value to
 * tenancy-specific subclasses.
 */
package com.jalrenor.jfconfig.server.config;

import org.jalrenor.access.common.ServiceId;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public abstract class ServiceIdConfig {
    @Bean
    public abstract ServiceId serviceId();
}
