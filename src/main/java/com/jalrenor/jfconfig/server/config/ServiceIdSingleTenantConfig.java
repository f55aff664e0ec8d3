/*
 * When SingleTenantCondition matches, the serviceId bean is built at startup by asking the
 * single-tenant access thin client for its service id. The instance id is taken from that reply
 * and paired with the "jfcfg" service name. The resulting id is logged once it is built.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.jfconfig.server.accessclient.SingleTenantAccessThinClient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(SingleTenantCondition.class)
@RequiredArgsConstructor
@Slf4j
public class ServiceIdSingleTenantConfig extends ServiceIdConfig {

    private final SingleTenantAccessThinClient singleTenantAccessThinClient;

    @Override
    public ServiceId serviceId() {
        // The client's id string is parsed with ServiceId.valueOf, and only its instance id is
        // kept. The service name is replaced by "jfcfg", so the bean shares the instance id but
        // not the name.
        ServiceId jfconfigServiceId = new ServiceId("jfcfg", ServiceId.valueOf(singleTenantAccessThinClient.getServiceId()).getInstanceId());
        log.info("Service id initialized: {}", jfconfigServiceId);
        return jfconfigServiceId;
    }
}
