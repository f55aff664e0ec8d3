/* Stand-in for the maker's multi-tenant library: one tenant as the registry lists it. */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * Database
 * settings are keyed as in system.yaml ({@code <service>.database.url}).
 */
@Value
@Builder
@ToString(of = "id")
public class TenantContext {
    String id;
    String joinKey;
    String masterKey;
    @Builder.Default
    Map<String, String> databaseProperties = Map.of();
    @Builder.Default
    Map<String, String> additionalProperties = Map.of();
}
