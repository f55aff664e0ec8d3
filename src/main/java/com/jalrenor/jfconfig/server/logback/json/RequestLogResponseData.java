/*
 * Gathers the response side of a log record: the event's timestamp as a Date, plus content length,
 * status and duration read from the event's MDC map.
 */
package com.jalrenor.jfconfig.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public final class RequestLogResponseData {
    /**
     * The trailing Z is a quoted literal in this pattern, not a zone offset.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    Date dateTime;
    long length;
    String status;
    long duration;

    public static RequestLogResponseData from(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        // Length and duration are parsed with Long.parseLong, so a missing or non-numeric MDC
        // value throws; status stays a raw string.
        return RequestLogResponseData.builder()
                .dateTime(new Date(event.getTimeStamp()))
                .length(Long.parseLong(map.get("res.contentLength")))
                .status(map.get("req.status"))
                .duration(Long.parseLong(map.get("req.duration")))
                .build();
    }
}
