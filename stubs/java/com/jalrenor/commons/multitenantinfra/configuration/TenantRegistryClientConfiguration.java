package com.jalrenor.commons.multitenantinfra.configuration;

import java.nio.file.Path;

/** Stand-in for the maker's multi-tenant library: where the registry reads its tenants, and how often it looks again. */
public record TenantRegistryClientConfiguration(Path registryFile, long pollIntervalMillis) {
}
