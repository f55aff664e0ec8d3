/*
 * Builds one request-log record from a Logback event by pairing a request part and a response
 * part, each read from the event's MDC map, under a fixed log name. Jackson writes the lowercased
 * fields in the order log_name, request, response.
 */
package com.jalrenor.jfconfig.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "request", "response"})
public final class RequestLogEntry {
    private static final String LOG_NAME = "jfconfig-request.log";

    @JsonProperty("log_name")
    String logName;
    RequestLogRequestData request;
    RequestLogResponseData response;

    // Both parts read the same event, so the request and response data always describe one logging
    // call.
    public static RequestLogEntry from(ILoggingEvent event) {
        return RequestLogEntry.builder()
                .logName(LOG_NAME)
                .request(RequestLogRequestData.from(event))
                .response(RequestLogResponseData.from(event))
                .build();
    }
}
