/** Stand-in for the maker's Access REST model (org.jalrenor.access.rest.system.featureflags): an Access node's feature flags. */
package org.jalrenor.access.rest.system.featureflags;

import java.util.List;

public record FeatureFlagsResponse(List<FeatureFlag> featureFlags) {
    public record FeatureFlag(String key, String value) {
    }
}
