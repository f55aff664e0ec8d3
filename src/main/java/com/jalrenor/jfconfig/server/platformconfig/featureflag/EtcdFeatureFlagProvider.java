/*
 * Resolves a flag from the current tenant's additional properties, the first source
 * FeatureFlagService tries (priority 1). It looks up the request key behind a fixed prefix and
 * returns the raw string unchanged. With no tenant context or no matching property it returns
 * empty, so the chain falls through to the next provider.
 */
package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.util.Optional;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(FeatureFlagService.ETCD_PROVIDER_PRIORITY)
public class EtcdFeatureFlagProvider implements FeatureFlagProvider {

    private static final String SOURCE = "etcd";
    private static final String ETCD_PREFIX = "jfconfig.featureflag.";

    @Override
    public Optional<FeatureFlagEntity> getFeatureFlag(FeatureFlagRequest featureFlagRequest) {
        Optional<TenantContext> optionalTenantContext = featureFlagRequest.getOptionalTenantContext();
        if (optionalTenantContext.isPresent()) {
            TenantContext tenantContext = optionalTenantContext.get();
            String key = featureFlagRequest.getRequest().getKey();
            // For key "new-ui" the property read is "jfconfig.featureflag.new-ui".
            Optional<String> value = getFeatureFlagValueFromTenantContext(tenantContext, ETCD_PREFIX + key);
            return value.map(tenantCtxValue -> FeatureFlagEntity.builder()
                    .featureFlagKey(key)
                    .featureFlagValue(tenantCtxValue)
                    .source(SOURCE)
                    .build());
        }
        return Optional.empty();
    }

    private Optional<String> getFeatureFlagValueFromTenantContext(TenantContext tenantContext, String key) {
        // A missing property yields null from the map, which becomes an empty Optional rather than
        // a null value.
        return Optional.ofNullable(tenantContext.getAdditionalProperties().get(key));
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
}
