package com.jalrenor.jfconfig.server.security;

import jakarta.ws.rs.core.SecurityContext;

import lombok.RequiredArgsConstructor;

/**
 * Security context of a request authenticated by a bearer token; resources read its TokenPrincipal.
 */
@RequiredArgsConstructor
public class TokenSecurityContext implements SecurityContext {
    private final TokenPrincipal principal;

    @Override
    public TokenPrincipal getUserPrincipal() {
        return principal;
    }

    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public String getAuthenticationScheme() {
        return "Bearer";
    }
}
