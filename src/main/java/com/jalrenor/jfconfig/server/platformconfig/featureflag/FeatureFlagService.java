package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.GetFeatureFlagRequest;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class FeatureFlagService {
    // Different priorities and relative ordering of the providers for getting the feature flag values.

    static final int ETCD_PROVIDER_PRIORITY = 1;
    static final int EXTERNAL_PROVIDER_PRIORITY = 2;
    static final int SYSTEM_CONFIG_PRIORITY = 3;
    static final int DEFAULT_PROVIDER_PRIORITY = 4;
    private final com.jalrenor.commons.multitenantinfra.context.TenantContextService tenantContextService;
    private final List<FeatureFlagProvider> featureFlagProviders;

    /**
     * Get feature flag value for the given key.
     * <p>
     * We do this as there are multiple
     * providers. We could go on the order where we can fetch the feature flag.
     * By any chance if we were unable to find a value we will try next provider
     * and so on.
     * The default values are also fetched as a provider at the end of the chain.
     * <p>
     * The priority of the feature flags are as follows:
     * 1. Etcd
     * 2. Launch Darkly / Any external provider
     * 3. System config
     * 4. Default value provided in the proto
     * <p>
     *
     * @param request proto request
     * @return Feature flag value Optional
     */
    public Optional<FeatureFlagEntity> getFeatureFlag(GetFeatureFlagRequest request) {
        FeatureFlagRequest featureFlagRequest = FeatureFlagRequest.builder()
                .request(request)
                .optionalTenantContext(tenantContextService.getOptionalTenantContext())
                .build();
        Optional<FeatureFlagEntity> featureFlagEntity = Optional.empty();
        for (FeatureFlagProvider provider : featureFlagProviders) {
            try {
                featureFlagEntity = provider.getFeatureFlag(featureFlagRequest);
                if (featureFlagEntity.isPresent()) {
                    break;
                }
            } catch (Exception e) {
                log.debug("Failed to get feature flag from provider: {}. Error: {}", provider.getName(), e.getMessage(), e);
            }
        }
        return featureFlagEntity;
    }
}
