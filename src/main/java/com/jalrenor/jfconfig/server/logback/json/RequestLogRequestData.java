/*
 * Gathers the request side of a log record from a Logback event's MDC map, copying client, user,
 * method, path, tenant and user agent as strings and parsing the content length. The trace id is
 * shortened before it is stored.
 */
package com.jalrenor.jfconfig.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class RequestLogRequestData {
    private String client;
    private String userAgent;
    /**
     * Explicit names override the lowercasing strategy, so these two fields appear as trace-id and
     * tenantid.
     */
    @JsonProperty("trace-id")
    private String traceId;
    private String user;
    private String method;
    private String path;
    private long length;
    @JsonProperty("tenantid")
    private String tenantId;

    public static RequestLogRequestData from(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        // Keys absent from the MDC leave string fields null, but the content length goes through
        // Long.parseLong, which throws NumberFormatException if that key is missing or not a
        // number.
        return RequestLogRequestData.builder()
                .traceId(getTrimmedTraceId(map.get("uber-trace-id")))
                .client(map.get("req.remoteAddress"))
                .user(map.get("req.username"))
                .method(map.get("req.method"))
                .path(map.get("req.uri"))
                .tenantId(map.get("tenantid"))
                .length(Long.parseLong(map.get("req.contentLength")))
                .userAgent(map.get("req.userAgent"))
                .build();
    }

    /**
     * Keeps only the first 16 characters of the trace id; shorter or null ids are returned unchanged.
     */
    static String getTrimmedTraceId(String traceId) {
        // Example: a 32-character id keeps characters 0 to 15, a 16-character id passes the filter
        // and comes back whole, and a 10-character id fails the filter so orElse returns it as is.
        return Optional.ofNullable(traceId)
                .filter(s -> s.length() > 15)
                .map(s -> s.substring(0, 16))
                .orElse(traceId);
    }
}
