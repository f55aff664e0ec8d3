package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import java.util.Optional;

import org.jalrenor.access.proto.generated.GetFeatureFlagRequest;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
// Fetches default value from the proto. So this will always have value present.
@Order(FeatureFlagService.DEFAULT_PROVIDER_PRIORITY)
public class DefaultFeatureFlagValueProvider implements FeatureFlagProvider {

    private static final String SOURCE = "default";
    private static final boolean DEFAULT_FEATURE_FLAG_VALUE = false;

    @Override
    public Optional<FeatureFlagEntity> getFeatureFlag(FeatureFlagRequest featureFlagRequest) {
        GetFeatureFlagRequest request = featureFlagRequest.getRequest();
        String value;
        switch (request.getDefaultValueCase()) {
            case DEFAULT_BOOL_VALUE:
                value = String.valueOf(request.getDefaultBoolValue());
                break;
            case DEFAULT_INT_VALUE:
                value = String.valueOf(request.getDefaultIntValue());
                break;
            case DEFAULT_STRING_VALUE:
                value = request.getDefaultStringValue();
                break;
            default:
                // Add false as the default value when default value is not provided in the proto. False makes sense as its implies that it is considered as a disabled feature.
                value = String.valueOf(DEFAULT_FEATURE_FLAG_VALUE);
        }
        return Optional.of(FeatureFlagEntity.builder()
                .featureFlagKey(request.getKey())
                .featureFlagValue(value)
                .source(SOURCE)
                .build());
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
}
