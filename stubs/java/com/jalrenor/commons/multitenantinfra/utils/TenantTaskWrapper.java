/* Stand-in for the maker's multi-tenant library: runs a task under the wrapping thread's tenant. */
package com.jalrenor.commons.multitenantinfra.utils;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.Optional;

public class TenantTaskWrapper {
    private final TenantContextService contextService;

    public TenantTaskWrapper(TenantContextService contextService) {
        this.contextService = contextService;
    }

    public Runnable addTenantContext(Runnable task) {
        TenantContext tenant = contextService.getOptionalTenantContext().orElse(null);
        return () -> {
            Optional<TenantContext> previous = contextService.getOptionalTenantContext();
            contextService.setTenantContext(tenant);
            try {
                task.run();
            } finally {
                contextService.setTenantContext(previous.orElse(null));
            }
        };
    }
}
