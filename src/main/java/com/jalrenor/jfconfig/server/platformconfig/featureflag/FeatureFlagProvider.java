package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import java.util.Optional;

public interface FeatureFlagProvider {
    String getName();

    /**
     * Get feature flag value for the given key.
     * We return an optional here because there are multiple
     * providers. We could go on the order where we can fetch the feature flag.
     * By any chance if we were unable to find a value we will try next provider
     * and so on.
     * And the default values are also fetched as a provider at the end of the chain.
     * <p>
     * The priority of the feature flags are as follows:
     * 1. Etcd
     * 2. Launch Darkly / Any external provider
     * 3. System config
     * 4. Default value provided in the proto
     * <p>
     *
     * @param featureFlagRequest the feature flag request
     * @return Feature flag value Optional
     */
    Optional<FeatureFlagEntity> getFeatureFlag(FeatureFlagRequest featureFlagRequest);
}
