package com.jalrenor.jfconfig.server.system;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * Random secret of this process; only the node's own readiness ping carries it, so that ping passes
 * token authentication.
 */
@Component
public class InternalReadinessTokenProvider {
    @Getter
    private final String token = newToken();

    /**
     * True only for this process's secret; a missing header gives false.
     */
    public boolean isValid(@Nullable String candidate) {
        return candidate != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                candidate.getBytes(StandardCharsets.UTF_8));
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
