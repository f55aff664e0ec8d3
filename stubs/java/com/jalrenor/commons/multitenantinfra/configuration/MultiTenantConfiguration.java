/* Stand-in for the maker's multi-tenant library: a service's multi-tenancy settings. */
package com.jalrenor.commons.multitenantinfra.configuration;

public interface MultiTenantConfiguration {
    boolean getEnabled();

    String getCellId();

    String getKeyPrefix();

    String getMetaTenantId();

    TenantRegistryClientConfiguration getTenantRegistryClientConfiguration();
}
