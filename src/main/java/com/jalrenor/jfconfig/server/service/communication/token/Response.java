package com.jalrenor.jfconfig.server.service.communication.token;

import lombok.Builder;
import lombok.Value;

/**
 * Class holding token and expiration time.
 */
@Value
@Builder
public class Response {
    String tokenValue;
    /**
     * Expiry in epoch milliseconds, compared against ClockUtils.epochMillis.
     */
    Long expirationTimestampMs;
}
