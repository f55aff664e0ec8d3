/*
 * Immutable result of a lookup: the flag key, its value as a string, and the supplying provider's
 * source label.
 */
package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class FeatureFlagEntity {
    String featureFlagKey;
    @NotNull
    String featureFlagValue;
    String source;
}
