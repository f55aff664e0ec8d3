/*
 * Supplies a flag from system-wide configuration, tried third: after etcd and the external
 * provider, and before the proto default. It reads the request key under the same prefix the etcd
 * provider uses, so a tenant property with that name overrides the system value.
 */
package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@Order(FeatureFlagService.SYSTEM_CONFIG_PRIORITY)
public class SystemConfigFeatureFlagProvider implements FeatureFlagProvider {

    private static final String SOURCE = "system-config";
    private static final String SYSTEM_CONFIG_PREFIX = "jfconfig.featureflag.";
    private final ConfigurationProvider configurationProvider;

    @Override
    public Optional<FeatureFlagEntity> getFeatureFlag(FeatureFlagRequest featureFlagRequest) {
        // An absent entry gives an empty Optional, and the chain then reaches the default
        // provider, which always returns a value.
        Optional<String> optionalValue = configurationProvider.getSysConfig().get(SYSTEM_CONFIG_PREFIX + featureFlagRequest.getRequest().getKey());
        return optionalValue.map(value -> FeatureFlagEntity.builder()
                .featureFlagKey(featureFlagRequest.getRequest().getKey())
                .featureFlagValue(value)
                .source(SOURCE)
                .build());
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
}
