package com.jalrenor.commons.multitenantinfra.configuration;

/** Stand-in for the maker's multi-tenant library: a service's multi-tenancy settings. */
public interface MultiTenantConfiguration {
    boolean getEnabled();

    String getCellId();

    String getKeyPrefix();

    String getMetaTenantId();

    TenantRegistryClientConfiguration getTenantRegistryClientConfiguration();
}
