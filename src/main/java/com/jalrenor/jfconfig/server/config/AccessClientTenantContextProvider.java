package com.jalrenor.jfconfig.server.config;

import org.jalrenor.access.multitenant.TenantContextProvider;

/**
 * Holds a fixed tenant enablement flag and tenant id, both set once at construction and never
 * changed.
 */
public class AccessClientTenantContextProvider implements TenantContextProvider {

    private final boolean enabled;
    private final String tenantId;

    /**
     * Constructor to initialize the provider with the tenant's enablement status and the tenant ID.
     *
     * @param isEnabled Whether tenant context is enabled.
     * @param tenantId  The ID of the tenant.
     */
    public AccessClientTenantContextProvider(boolean isEnabled, String tenantId) {
        this.tenantId = tenantId;
        this.enabled = isEnabled;
    }

    /**
     * Returns the tenant's enablement status.
     *
     * @return true if the tenant context is enabled; false otherwise.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the tenant ID.
     *
     * @return The ID of the current tenant.
     */
    @Override
    public String getTenantId() {
        return tenantId;
    }
}
