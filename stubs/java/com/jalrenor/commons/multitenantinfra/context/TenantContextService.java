/* Stand-in for the maker's multi-tenant library: holds the current thread's tenant. */
package com.jalrenor.commons.multitenantinfra.context;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Optional;

public class TenantContextService {
    private final ThreadLocal<TenantContext> current = new ThreadLocal<>();

    public void setTenantContext(TenantContext tenantContext) {
        current.set(tenantContext);
    }

    public void clearTenantContext() {
        current.remove();
    }

    public Optional<TenantContext> getOptionalTenantContext() {
        return Optional.ofNullable(current.get());
    }

    public TenantContext getTenantContext() {
        return getOptionalTenantContext().orElseThrow(() -> new TenantRegistryException("No tenant context on this thread"));
    }
}
