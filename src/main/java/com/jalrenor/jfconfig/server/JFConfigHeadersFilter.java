/*
 * Adds identifying and security headers from JFConfigHeadersProvider to outgoing JAX-RS responses
 * after the resource has run. In SaaS mode, bypass endpoints never get them. Otherwise they are
 * added when configuration says to always expose them, or when the status is neither 401 nor 5xx
 * and the request carried an Authorization header.
 */
package com.jalrenor.jfconfig.server;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.rest.ServerBypassHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class JFConfigHeadersFilter implements ContainerResponseFilter {

    private final JFConfigHeadersProvider headerProvider;
    private final ConfigurationProvider configurationProvider;

    @Inject
    public JFConfigHeadersFilter(JFConfigHeadersProvider headersProvider, ConfigurationProvider configurationProvider) {
        this.headerProvider = headersProvider;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        if (isSaasServerBypassEndpoint(requestContext)) {
            // Skip setting our headers on SaaS server bypass endpoints URLs.
            return;
        }
        // Since && binds tighter than ||, the expose flag alone is enough; without it a 404 with
        // credentials gets the headers, while a 401, a 503 or an anonymous request does not.
        if (configurationProvider.exposeApplicationHeaders() ||
                // If authentication has failed don't expose our headers
                (areJFConfigHeadersNeeded(responseContext)) && !isAnonymous(requestContext)) {
            headerProvider.getJFConfigResponseHeaders().forEach((key, value) -> {
                // putSingle replaces any value already set for that header name.
                responseContext.getHeaders().putSingle(key, value);
            });
        }
    }

    private boolean isAnonymous(ContainerRequestContext requestContext) {
        // A missing, empty or whitespace-only header counts as anonymous; the credentials
        // themselves are not validated here.
        return StringUtils.isBlank(requestContext.getHeaderString(HttpHeaders.AUTHORIZATION));
    }

    private boolean isSaasServerBypassEndpoint(ContainerRequestContext requestContext) {
        return configurationProvider.isSaas() && ServerBypassHelper.isServerBypassEndpoint(
                requestContext.getUriInfo().getPath());
    }

    private boolean areJFConfigHeadersNeeded(ContainerResponseContext response) {
        return response.getStatus() != Response.Status.UNAUTHORIZED.getStatusCode() &&
                response.getStatus() < Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }
}
