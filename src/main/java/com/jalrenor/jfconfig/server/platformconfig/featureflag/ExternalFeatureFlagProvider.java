/*
 * Marker type for third-party flag sources, declaring priority 2 so they sit between etcd and
 * system config.
 */
package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import java.util.Optional;

import org.springframework.core.annotation.Order;

@Order(FeatureFlagService.EXTERNAL_PROVIDER_PRIORITY)
public interface ExternalFeatureFlagProvider extends FeatureFlagProvider {
    @Override
    Optional<FeatureFlagEntity> getFeatureFlag(FeatureFlagRequest featureFlagRequest);
}
