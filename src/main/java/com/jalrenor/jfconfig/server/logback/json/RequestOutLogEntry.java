/*
 * Turns a Logback event into a Jackson-serialisable record for the request-out log. It reads time
 * from the event and everything else from MDC keys, some of which are named by constants of
 * RequestOutProcessor. The lower-case naming strategy lowers field names, @JsonProperty overrides
 * give the dashed and underscored names, and the property order fixes the JSON key order.
 */
package com.jalrenor.jfconfig.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

import static com.jalrenor.jfconfig.server.audit.request.out.RequestOutProcessor.KEY_DURATION;
import static com.jalrenor.jfconfig.server.audit.request.out.RequestOutProcessor.KEY_MESSAGE;
import static com.jalrenor.jfconfig.server.audit.request.out.RequestOutProcessor.KEY_METHOD;
import static com.jalrenor.jfconfig.server.audit.request.out.RequestOutProcessor.KEY_STATUS;
import static com.jalrenor.jfconfig.server.audit.request.out.RequestOutProcessor.KEY_URL;

/**
 * One outgoing HTTP call, from the MDC keys that RequestOutProcessor sets. A missing or
 * non-numeric duration throws NumberFormatException, so no entry is built.
 */
@Builder
@Value
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "timestamp", "trace-id", "tenantid", "method", "url", "status", "message", "duration"})
public final class RequestOutLogEntry {
    // Same as the file name LogbackConfigurator gives this log, and written into every entry.
    private static final String LOG_NAME = "jfconfig-request-out.log";

    @JsonProperty("log_name")
    String logName;
    // 'Z' is a quoted literal here, not a zone pattern letter.
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    Date timestamp;
    @JsonProperty("trace-id")
    String traceId;
    @JsonProperty("tenantid")
    String tenantId;
    String method;
    String url;
    String status;
    String message;
    // A primitive, so an entry that is built always carries a duration.
    long duration;

    // The trace id comes from "uber-trace-id" through RequestLogRequestData.getTrimmedTraceId, and
    // the status is kept as the raw MDC string. A duration of "125" becomes 125.
    public static RequestOutLogEntry from(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return RequestOutLogEntry.builder()
                .logName(LOG_NAME)
                .timestamp(new Date(event.getTimeStamp()))
                .traceId(RequestLogRequestData.getTrimmedTraceId(map.get("uber-trace-id")))
                .tenantId(map.get("tenantid"))
                .method(map.get(KEY_METHOD))
                .url(map.get(KEY_URL))
                .status(map.get(KEY_STATUS))
                .message(map.get(KEY_MESSAGE))
                .duration(Long.parseLong(map.get(KEY_DURATION)))
                .build();
    }
}
