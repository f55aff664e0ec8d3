/*
 * Servlet filter that resolves a tenant context for each HTTP request from the X-JFrog-Tenant-Id
 * header and stores it in TenantContextService for the rest of the chain. The context comes from
 * configuration in single-tenant mode and from the tenant registry otherwise. A registry failure
 * ends the request with 401. The context is cleared in a finally block after every request,
 * including rejected ones.
 */
package com.jalrenor.jfconfig.server.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.RequiredTenantException;
import com.jalrenor.jfconfig.server.rest.JerseyFilterPriority;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Priority(JerseyFilterPriority.TENANT_PRIORITY)
@Component
@Slf4j
@RequiredArgsConstructor
public class TenantContextFilter extends OncePerRequestFilter {
    /**
     * The only path where a request without a tenant ID is let through in multi-tenant mode.
     */
    private static final Set<String> HEALTH_READINESS = Set.of("/jfconfig/api/v1/system/readiness");

    private final TenantRegistryService tenantRegistryService;
    private final FindableAnnotationService findableAnnotationService;
    private final TenantContextService tenantContextService;
    private final ConfigurationProvider configurationProvider;

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request,
                                    @Nonnull HttpServletResponse response,
                                    @Nonnull FilterChain filterChain) throws ServletException, IOException {
        // The try spans both the early 401 return and the chain call, so the finally clears the
        // context on every exit path.
        try {
            String tenantID = request.getHeader("X-JFrog-Tenant-Id");
            log.trace("Intercepting REST call {} {} with tenant ID: '{}'", request.getMethod(), request.getRequestURI(), tenantID);

            try {
                // Example: in multi-tenant mode, a request to the readiness path with no header
                // skips this block, so no context is set and the request still reaches the chain.
                if (shouldAddTenantContext(request.getRequestURI(), tenantID)) {
                    // In multi-tenant mode a missing or unknown tenant makes the registry throw,
                    // and that is answered 401 with the RequiredTenantException message in the
                    // container's error body (this servlet filter runs before Jersey, so
                    // RequiredTenantExceptionMapper never sees it).
                    TenantContext tenantContext = configurationProvider.isSingleTenant() ? configurationProvider.getSingleTenantContext() : tenantRegistryService.getTenantContext(tenantID);

                    log.trace("Setting TenantContext: {}", tenantContext);
                    // Set before filterChain.doFilter so that downstream handlers on this thread
                    // can read it.
                    tenantContextService.setTenantContext(tenantContext);
                }
            } catch (TenantRegistryException e) {
                // Returning here skips the chain entirely, so the endpoint never runs for an
                // unresolvable tenant.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, new RequiredTenantException(tenantID, e).getMessage());
                return;
            }
            filterChain.doFilter(request, response);
        } finally {
            tenantContextService.clearTenantContext();
        }
    }

    @Override
    protected boolean shouldNotFilter(@Nonnull HttpServletRequest request) {
        // Requests for which FindableAnnotationService reports the NonTenantContext annotation
        // bypass this filter completely, so no context is set or cleared for them.
        return findableAnnotationService.isAnnotated(request, NonTenantContext.class.getSimpleName());
    }

    /**
     * Returns false only when multi-tenant mode is on, the path is the readiness path and the
     * tenant ID is blank. A blank but present tenant ID on any other path still goes to the
     * registry, which decides the outcome.
     */
    private boolean shouldAddTenantContext(String path, String tenantID) {
        return configurationProvider.isSingleTenant() ||
                !HEALTH_READINESS.contains(path) ||
                (HEALTH_READINESS.contains(path) && StringUtils.isNoneBlank(tenantID));
    }
}
