/*
 * Serves two plain-text GET endpoints under v1/metrics, and each one checks a scope on the
 * caller's token before asking MetricsService for OpenMetrics text. The root path passes false and
 * the /application sub-path passes true, each under its own scope. Only the root endpoint carries
 * @NonTenantContext. Both paths are also listed in the set that ServerBypassHelper checks.
 */
package com.jalrenor.jfconfig.server.rest.resources;

import com.jalrenor.jfconfig.server.metrics.MetricsService;
import com.jalrenor.jfconfig.server.multitenant.NonTenantContext;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.jfconfig.server.security.TokenPrincipal;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

import org.springframework.stereotype.Component;

@Component
@Path("v1/metrics")
public class MetricsResource {

    private final MetricsService metricsService;
    private final AuthorizationService authorizationService;

    MetricsResource(MetricsService metricsService, AuthorizationService authorizationService) {
        this.metricsService = metricsService;
        this.authorizationService = authorizationService;
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @NonTenantContext
    public String getOpenMetrics(@Context SecurityContext securityContext) {
        // The scope check comes before metrics are gathered, so output is built only once the
        // check returns.
        authorizationService.assertHasScope(((TokenPrincipal) securityContext.getUserPrincipal()), "system:metrics:r");
        return metricsService.getOpenMetrics(false);
    }

    @GET
    @Path("/application")
    @Produces(MediaType.TEXT_PLAIN)
    public String getApplicationMetrics(@Context SecurityContext securityContext) {
        // This endpoint requires a different scope from the root one, so holding system:metrics:r
        // alone is not enough here.
        authorizationService.assertHasScope(((TokenPrincipal) securityContext.getUserPrincipal()), "system:application-metrics:r");
        return metricsService.getOpenMetrics(true);
    }
}
