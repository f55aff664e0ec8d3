/*
 * Per-lookup input passed to every provider: the proto request, the tenant context if one exists,
 * and optional extra attributes.
 */
package com.jalrenor.jfconfig.server.platformconfig.featureflag;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.proto.generated.GetFeatureFlagRequest;

@Builder
@Getter
public class FeatureFlagRequest {
    @NotNull
    private GetFeatureFlagRequest request;
    /**
     * Set from TenantContextService by FeatureFlagService; the providers check isPresent before
     * calling get.
     */
    private Optional<TenantContext> optionalTenantContext;
    // Key value may or maybe not present
    private Map<String, String> additionalContextMap;
}
