/*
 * Issues access tokens for this service through the access client and serves them from a
 * per-tenant cache. Callers build a TokenRequest with getSyncTokenReq or getAccessTokenReq.
 * createNewToken sends the request and parses the returned JWT to record its expiry. getToken
 * returns the current tenant's cached token, reloading it through the caller's cache loader once
 * it is within five minutes of expiring.
 */
package com.jalrenor.jfconfig.server.service.communication.token;

import com.google.common.cache.LoadingCache;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.server.accessclient.AccessClientHelper;
import com.jalrenor.jfconfig.server.exceptions.JFConfigApplicationException;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TokenService {
    private final Supplier<AccessClient> accessClientSupplier;
    private final ServiceId serviceId;
    /**
     * This is the default expiresIn value used by both request builders.
     */
    public static final long DEFAULT_TOKEN_EXPIRY = 1800L;
    /**
     * This is a 300-second (300000 ms) margin. isValid treats a token as expired that long before
     * its real expiry, so tokens about to lapse are replaced early.
     */
    private final long expirationBufferInMillis = TimeUnit.SECONDS.toMillis(300L);
    private static final String ACCESS_AUDIENCE = "jfac@*";
    private final TenantContextService tenantContextService;

    public TokenService(Supplier<AccessClient> accessClientSupplier, ServiceId serviceId, TenantContextService tenantContextService) {
        this.accessClientSupplier = accessClientSupplier;
        this.serviceId = serviceId;
        this.tenantContextService = tenantContextService;
    }

    public Response createNewToken(Supplier<TokenRequest> supplier) {
        // The access client is taken from the supplier on every use instead of being held in a
        // field.
        TokenResponse tokenResponse = AccessClientHelper.ensureAuth(() ->
                accessClientSupplier.get().token().create(supplier.get())
        );
        // The expiry comes from the issued JWT, not the request, so the cached Response holds the
        // actual expiration time.
        JwtAccessToken jwtAccessToken = accessClientSupplier.get().token().parse(tokenResponse.getTokenValue());
        return Response.builder()
                .expirationTimestampMs(jwtAccessToken.getExpirationTime())
                .tokenValue(tokenResponse.getTokenValue())
                .build();
    }

    public String getToken(LoadingCache<String, Response> tokenCache) {
        try {
            // The cache is keyed by the current tenant id, so each tenant has its own token entry.
            Response token = tokenCache.getIfPresent(tenantContextService.getTenantContext().getId());
            if (token != null && isValid(token)) {
                return token.getTokenValue();
            }
            // Token missing or about to expire: evict it and load a fresh one
            tokenCache.invalidate(tenantContextService.getTenantContext().getId());
            // The entry was just evicted, so get runs the cache's loader for this tenant.
            return tokenCache.get(tenantContextService.getTenantContext().getId()).getTokenValue();
        } catch (Exception e) {
            // Any lookup, loader or parsing failure surfaces as this application exception.
            throw new JFConfigApplicationException("Exception while getting token", e);
        }
    }

    public TokenRequest getSyncTokenReq() {
        return TokenRequest.builder()
                .subject(serviceId.getFormattedName())
                .scopes("internal-sync")
                .audience(serviceId.getFormattedName())
                .expiresIn(DEFAULT_TOKEN_EXPIRY)
                .build();
    }

    public TokenRequest getAccessTokenReq() {
        return getAccessTokenReq(DEFAULT_TOKEN_EXPIRY);
    }

    public TokenRequest getAccessTokenReq(Long expiry) {
        return TokenRequest.builder()
                .expiresIn(expiry)
                .audience(ACCESS_AUDIENCE)
                .scopes("applied-permissions/admin")
                .subject(serviceId.getFormattedName())
                .build();
    }

    public boolean isValid(Response token) {
        // Example: with an expiry of 1000000 ms and a buffer of 300000 ms, the token is valid only
        // while now is below 700000 ms. A null expiry throws when it is unboxed.
        return token.getExpirationTimestampMs() - expirationBufferInMillis > ClockUtils.epochMillis();
    }

}
