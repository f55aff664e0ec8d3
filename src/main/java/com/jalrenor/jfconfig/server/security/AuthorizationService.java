package com.jalrenor.jfconfig.server.security;

import com.jalrenor.jfconfig.server.exceptions.ForbiddenException;

import jakarta.annotation.Nonnull;

import java.text.MessageFormat;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.token.TokenType;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class AuthorizationService {

    // Scope carried by internal service tokens that are allowed to act like a service admin
    private static final String MC_INTERNAL_SCOPE = "internal:mc:x";

    /**
     * Checks that token is a service token with an JFrog admin service scope.
     */
    public void assertServiceAdmin(@Nonnull TokenPrincipal principal) {
        // Passes only a service token holding an admin scope; a user token fails even when it
        // carries an admin scope.
        if (!isServiceAdmin(principal)) {
            throw new ForbiddenException("Not service admin");
        }
    }

    /**
     * Checks that token is a service token.
     */
    public void assertService(@Nonnull TokenPrincipal principal) {
        if (!TokenType.isServiceToken(principal.getSubject())) {
            throw new ForbiddenException("Not service");
        }
    }

    /**
     * Checks that token is a service token with an JFrog admin service scope or internal:mc service scope.
     */
    public void assertServiceAdminOrMcInternal(@Nonnull TokenPrincipal principal) {
        if (!isServiceAdminOrMcInternal(principal)) {
            throw new ForbiddenException("Service admin or MC internal scope required");
        }
    }

    /**
     * Checks that token has administration entitlement for accessing this service.
     */
    public void assertAdmin(@Nonnull TokenPrincipal principal) {
        if (!isAdmin(principal)) {
            throw new ForbiddenException(MessageFormat.format("User ''{0}'' is not an admin user", principal.getName()));
        }
    }

    /**
     * Convenience for service or server-wide admin entitlements in case we cannot distinguish between a server-admin and a service-admin.
     */
    private boolean isAdmin(@Nonnull TokenPrincipal principal) {
        // Bypass tokens need only an admin scope, whatever the subject type, and skip the
        // internal-scope check below.
        if (principal.isServerBypassToken()) {
            // In this case we have a server admin
            return hasAdminScope(principal);
        }
        // A service token counts as admin with either an admin scope or the internal scope.
        if (TokenType.isServiceToken(principal.getSubject())) {
            return isServiceAdminOrMcInternal(principal);
        }
        // For user tokens - checking that we don't mistakenly get a service admin or internal token
        if (containsMcInternalScope(principal)) {
            // In this service, if mc:internal scope is set, this is a mis-configured service
            throw new ForbiddenException("User token should not have an internal scope");
        }
        // User tokens are never admin here; one carrying the internal scope throws instead of
        // returning false.
        return false;
    }

    public boolean isServiceAdminOrMcInternal(@Nonnull TokenPrincipal principal) {
        return isServiceAdmin(principal) || isMcInternal(principal);
    }

    /**
     * Checks that token principal has the given scope.
     *
     * @param principal token principal
     * @param scope     string representation of the scope to match
     */
    public void assertHasScope(@Nonnull TokenPrincipal principal, @Nonnull String scope) {
        // Admins pass every scope check; isAdmin may itself throw ForbiddenException for a user
        // token with the internal scope.
        if (isAdmin(principal)) {
            return;
        }
        // Exact, case-sensitive match; null entries are ignored and an empty scope list always
        // fails.
        if (principal.getScopes().stream().filter(Objects::nonNull).noneMatch(granted -> granted.equals(scope))) {
            throw new ForbiddenException("Required scope not provided");
        }
    }

    private boolean hasAdminScope(@Nonnull TokenPrincipal tokenPrincipal) {
        return tokenPrincipal.getScopes().stream()
                .filter(Objects::nonNull)
                .anyMatch(TokenType::isAdminScope);
    }

    private boolean isServiceAdmin(@Nonnull TokenPrincipal principal) {
        return TokenType.isServiceToken(principal.getSubject()) &&
                principal.getScopes().stream()
                        .filter(Objects::nonNull)
                        .anyMatch(TokenType::isAdminScope);
    }

    private boolean isMcInternal(@Nonnull TokenPrincipal principal) {
        return TokenType.isServiceToken(principal.getSubject()) && containsMcInternalScope(principal);
    }

    /**
     * Whole-string match on the internal scope; null scopes are skipped.
     */
    private boolean containsMcInternalScope(TokenPrincipal principal) {
        return principal.getScopes().stream()
                .filter(Objects::nonNull)
                .anyMatch(scope -> scope.equals(MC_INTERNAL_SCOPE));
    }

}
