/* Stand-in for the maker's multi-tenant library: where the registry reads its tenants, and how often it looks again. */
package com.jalrenor.commons.multitenantinfra.configuration;

import java.nio.file.Path;

public record TenantRegistryClientConfiguration(Path registryFile, long pollIntervalMillis) {
}
