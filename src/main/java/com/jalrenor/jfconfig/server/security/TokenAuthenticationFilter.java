/*
 * Jersey request filter that runs at authentication priority: it reads the Authorization header,
 * lets the three system probe paths through when the header is blank, extracts the bearer token,
 * has TokenAuthenticationService verify it, and installs the resulting principal as the request's
 * security context and username property.
 */
package com.jalrenor.jfconfig.server.security;

import static com.jalrenor.jfconfig.server.security.TokenAuthenticationService.REQUEST_PROP_USERNAME;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.rest.JerseyFilterPriority;
import com.jalrenor.jfconfig.server.rest.ServerBypassHelper;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Priority(JerseyFilterPriority.AUTHENTICATION_PRIORITY)
public class TokenAuthenticationFilter implements ContainerRequestFilter {

    /**
     * Matched exactly against the relative path from UriInfo; these paths skip authentication only
     * when no Authorization header is sent, and a header that is present is still verified.
     */
    private static final Set<String> NO_AUTH_ENDPOINTS = Set.of("v1/system/ping", "v1/system/liveness", "v1/system/readiness");

    private final TokenAuthenticationService tokenAuthenticationService;
    private final ConfigurationProvider configurationProvider;

    @Inject
    public TokenAuthenticationFilter(TokenAuthenticationService tokenAuthenticationService, ConfigurationProvider configurationProvider) {
        this.tokenAuthenticationService = tokenAuthenticationService;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (log.isTraceEnabled()) {
            log.trace("Intercepting REST call {} {} call with headers: {}",
                    requestContext.getMethod(), requestContext.getUriInfo().getRequestUri(),
                    requestContext.getHeaders().keySet());
        }
        var authHeader = requestContext.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        // A blank header on any other path falls through to extractBearerToken, which throws
        // UnauthorizedException, so the request is rejected rather than passed on.
        if (StringUtils.isBlank(authHeader)) {
            // in case of open auth endpoints with no authorization headers, we proceed without checking
            var path = requestContext.getUriInfo().getPath();
            if (NO_AUTH_ENDPOINTS.contains(path)) {
                return;
            }
        }
        var rawToken = TokenHelper.extractBearerToken(authHeader);
        TokenPrincipal tokenPrincipal = authenticateToken(requestContext, rawToken);
        // Replaces the request's security context so later code sees this TokenPrincipal.
        requestContext.setSecurityContext(new TokenSecurityContext(tokenPrincipal));

        // Stored under the key defined in TokenAuthenticationService, giving later request
        // processing the short username without the security context.
        requestContext.setProperty(REQUEST_PROP_USERNAME, tokenPrincipal.getName());
    }

    private TokenPrincipal authenticateToken(ContainerRequestContext requestContext, String rawToken) {
        // Bypass verification is used only when both conditions hold; outside SaaS, bypass
        // endpoints get ordinary verification.
        if (configurationProvider.isSaas() && ServerBypassHelper.isServerBypassEndpoint(requestContext.getUriInfo().getPath())) {
            return tokenAuthenticationService.authenticateServerBypassToken(rawToken);
        }
        return tokenAuthenticationService.authenticate(rawToken);
    }

}
