/*
 * Verifies raw bearer tokens against Access through the clients from AccessClientsProvider and
 * turns a successful result into a TokenPrincipal. Ordinary tokens go through authenticate, with a
 * second Access-audience check when the first failure mentions the audience; bypass tokens go
 * through authenticateServerBypassToken using the optional metrics client. Failed verification
 * raises UnauthorizedException, while a null result or token raises IllegalStateException.
 */
package com.jalrenor.jfconfig.server.security;

import com.jalrenor.jfconfig.server.accessclient.AccessClientHelper;
import com.jalrenor.jfconfig.server.config.AccessClientsProvider;
import com.jalrenor.jfconfig.server.exceptions.UnauthorizedException;

import jakarta.annotation.Nonnull;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.token.JwtAccessToken;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class TokenAuthenticationService {

    /**
     * Request property key under which TokenAuthenticationFilter stores the principal's name.
     */
    public static final String REQUEST_PROP_USERNAME = "AuthenticationService::username";
    private static final String INVALID_TOKEN_MESSAGE = "Invalid token: ";

    private final AccessClientsProvider accessClientsProvider;

    /**
     * Extract a principal for a valid token or throw exception if the token is invalid.
     */
    @Nonnull
    public TokenPrincipal authenticate(@Nonnull String rawToken) {
        log.trace("Trying to authenticate bearer token");
        var result = Optional.ofNullable(
                        AccessClientHelper.ensureAuth(() -> accessClientsProvider.getAccessClient().token().verify(rawToken)))
                .orElseThrow(() -> new IllegalStateException("Null verify result returned by Access"));

        // Read before the success check because the audience fallback below only validates and
        // returns nothing; the principal is then built from this first result's token.
        JwtAccessToken accessToken = result.getAccessToken();
        if (!result.isSuccessful()) {
            // Any failure reason containing the text audience gets one more try; if
            // verifyTokenWithAccessServiceId does not throw, execution falls through to build the
            // principal as if the first check had succeeded.
            if (result.getReason().contains("audience")) {
                // Audience mismatch: verify the token against Access with the Access audience instead
                verifyTokenWithAccessServiceId(accessClientsProvider.getAccessClient(), rawToken);
            } else {
                throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + result.getReasonFullMessage());
            }
        }
        return extractTokenPrincipal(accessToken, false);
    }

    @Nonnull
    public TokenPrincipal authenticateServerBypassToken(@Nonnull String rawToken) {
        log.debug("Trying to authenticate Server Bypass bearer token");
        // Empty when no client for bypass verification is available, in which case every bypass
        // token is rejected with UnauthorizedException.
        Optional<AccessClient> optionalBypassClient = accessClientsProvider.getAccessClientForMetrics();

        if (optionalBypassClient.isPresent()) {
            AccessClient accessClient = optionalBypassClient.get();
            var tokenVerifyResult = Optional.ofNullable(accessClient.token()
                            .verifyTokenServerBypass(rawToken))
                    .orElseThrow(() -> new IllegalStateException("Null verify result returned by Access"));

            if (!tokenVerifyResult.isSuccessful()) {
                throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + tokenVerifyResult.getReasonFullMessage());
            }

            // The true flag marks the principal as a server bypass token, which
            // AuthorizationService uses to read an admin scope as server-wide admin.
            return extractTokenPrincipal(tokenVerifyResult.getAccessToken(), true);
        } else {
            log.debug("Unable to authenticate server bypass token: Server Bypass client not available");
            throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + "Server Bypass client not available");
        }
    }

    private TokenPrincipal extractTokenPrincipal(JwtAccessToken accessToken, boolean serverBypass) {
        // A null token inside a verify result surfaces as IllegalStateException rather than as an
        // authentication failure.
        TokenPrincipal tokenPrincipal = Optional.ofNullable(accessToken)
                .map(t -> new TokenPrincipal(t, serverBypass))
                .orElseThrow(() -> new IllegalStateException("Null access token provided by the Access client."));
        log.trace("Token authenticated successfully. id={}, subject={}", tokenPrincipal.getId(), tokenPrincipal.getSubject());
        return tokenPrincipal;
    }

    /**
     * @throws UnauthorizedException If server responds with unsuccessful or invalid reaction
     * @throws IllegalStateException If server responds with null verify result
     */
    private void verifyTokenWithAccessServiceId(AccessClient accessClient, String rawToken) {
        // Unlike the first check, failure here reports only the short reason, not the full reason
        // message.
        var response = AccessClientHelper.ensureAuth(() -> accessClient.token().verifyWithAccessAudience(rawToken));
        if (response == null) {
            throw new IllegalStateException("Null verify result returned by Access.");
        }
        log.debug("Token verified on server with response: isSuccessful: {}, reason: {}", response.isSuccessful(), response.getReason());
        if (!response.isSuccessful()) {
            throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + response.getReason());
        }
    }
}
