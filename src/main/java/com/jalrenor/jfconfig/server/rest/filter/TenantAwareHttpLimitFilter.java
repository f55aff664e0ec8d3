/*
 * Caps concurrent HTTP requests per tenant when the per-tenant limit is enabled. The request
 * filter resolves a tenant id, tries to take a permit from the named limit provider, and either
 * stores the acquired lock on the request or rejects it with TooManyRequestsException. The
 * response filter then releases the stored lock, so an admitted request holds its permit from
 * request filtering until response filtering.
 */
package com.jalrenor.jfconfig.server.rest.filter;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.ratelimit.MetricSemaphore;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.common.Constants;
import com.jalrenor.jfconfig.server.exceptions.TooManyRequestsException;
import com.jalrenor.jfconfig.server.rest.JerseyFilterPriority;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
@Priority(JerseyFilterPriority.TENANT_LIMIT_PRIORITY)
public class TenantAwareHttpLimitFilter implements ContainerRequestFilter, ContainerResponseFilter {

    /**
     * Key under which the acquired lock travels from the request filter to the response filter.
     */
    private static final String LOCK_PROPERTY = "tenant.http.limit.lock";

    private final TenantLimitProvider limitProvider;
    private final ConfigurationProvider configurationProvider;
    private final TenantContextService tenantContextService;

    @Inject
    public TenantAwareHttpLimitFilter(
            @Named("httpTenantLimitProvider") TenantLimitProvider limitProvider,
            ConfigurationProvider configurationProvider,
            TenantContextService tenantContextService) {
        this.limitProvider = limitProvider;
        this.configurationProvider = configurationProvider;
        this.tenantContextService = tenantContextService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (!configurationProvider.isHttpLimitPerTenantEnabled()) {
            return;
        }
        String tenantId = resolveTenantId();
        MetricSemaphore.Lock lock = limitProvider.tryAcquire(tenantId);
        if (lock.isAcquired()) {
            requestContext.setProperty(LOCK_PROPERTY, lock);
            return;
        }

        // The tenant id is named only in multi-tenant mode, where it is a real tenant rather than
        // the default.
        String message = configurationProvider.isMultiTenant()
                ? String.format("Too many requests for tenant %s", tenantId)
                : "Too many requests";
        log.warn("HTTP request rejected due to tenant limit: {}", message);
        throw new TooManyRequestsException(message);
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // release the lock taken by the request filter, if any
        MetricSemaphore.Lock lock = (MetricSemaphore.Lock) requestContext.getProperty(LOCK_PROPERTY);
        // Only the property is checked, not the enabled flag, so a lock taken before the flag was
        // switched off is still released; removing it means a repeated call releases nothing.
        if (lock != null) {
            lock.release();
            requestContext.removeProperty(LOCK_PROPERTY);
        }
    }

    /**
     * Single-tenant mode always uses the default id; in multi-tenant mode a request without tenant
     * context also falls back to that default id's limit.
     */
    private String resolveTenantId() {
        if (!configurationProvider.isMultiTenant()) {
            return Constants.DEFAULT_TENANT_ID;
        }
        return tenantContextService.getOptionalTenantContext()
                .map(TenantContext::getId)
                .orElse(Constants.DEFAULT_TENANT_ID);
    }
}
