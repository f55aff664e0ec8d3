/*
 * Parses an Authorization header value into the raw bearer token.
 */
package com.jalrenor.jfconfig.server.security;

import com.jalrenor.jfconfig.server.exceptions.UnauthorizedException;

import java.util.Optional;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TokenHelper {

    private static final String BEARER = "bearer ";

    static String extractBearerToken(String authHeaderValue) {
        // The prefix match ignores case but the token is cut from the original string, so Bearer
        // abc yields abc; a null header or another scheme throws UnauthorizedException.
        return Optional.ofNullable(authHeaderValue)
                .filter(header -> header.toLowerCase().startsWith(BEARER))
                .map(header -> header.substring(BEARER.length()))
                .orElseThrow(() -> new UnauthorizedException("Bearer authentication required"));
    }

}
