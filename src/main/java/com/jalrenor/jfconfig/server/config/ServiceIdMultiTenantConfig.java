/*
 * When MultiTenantCondition matches, the serviceId bean is a fixed ServiceId built from the
 * "jfcfg" name and a constant instance id, with no lookup at startup.
 */
package com.jalrenor.jfconfig.server.config;

import org.jalrenor.access.common.ServiceId;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(MultiTenantCondition.class)
public class ServiceIdMultiTenantConfig extends ServiceIdConfig {

    @Override
    public ServiceId serviceId() {
        return new ServiceId("jfcfg","0000");
    }
}
