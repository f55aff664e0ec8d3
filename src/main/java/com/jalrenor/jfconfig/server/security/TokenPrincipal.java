/*
 * Wraps a verified JwtAccessToken, exposing its subject, scopes and id, plus a flag telling
 * whether it came from server bypass verification; equality is generated from both fields.
 */
package com.jalrenor.jfconfig.server.security;

import java.security.Principal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Java principal attached to an authenticated request.
 */
@AllArgsConstructor
@EqualsAndHashCode
public class TokenPrincipal implements Principal {

    private final JwtAccessToken accessToken;
    /**
     * Set only through the constructors; true makes AuthorizationService read an admin scope as
     * server-wide admin.
     */
    private final boolean serverBypassToken;

    public TokenPrincipal(JwtAccessToken accessToken) {
        this(accessToken, false);
    }

    /**
     * Username or subject short name.
     */
    @Override
    public String getName() {
        String subject = accessToken.getSubject();
        // Falls back to the full subject when SubjectFQN finds no username in it.
        return SubjectFQN.tryExtractUsername(subject).orElse(subject);
    }

    public List<String> getScopes() {
        return accessToken.getScope();
    }

    public String getId() {
        return accessToken.getTokenId();
    }

    public String getSubject() {
        return accessToken.getSubject();
    }

    public boolean isServerBypassToken() {
        return serverBypassToken;
    }
}
