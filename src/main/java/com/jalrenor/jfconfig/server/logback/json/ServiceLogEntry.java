/*
 * Turns a Logback event into a Jackson-serialisable record for the service log. Level, thread,
 * logger, time and message come from the event, and trace and tenant ids come from the MDC. Naming
 * and property order work as in RequestOutLogEntry.
 */
package com.jalrenor.jfconfig.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One service log line: time, level, trace and tenant ids, thread, logger, message and the stack
 * trace of an attached exception. Null fields are left out by the mapper.
 */
@Builder
@Value
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "timestamp", "level", "trace-id", "tenantid", "thread", "logger", "message", "stacktrace"})
public final class ServiceLogEntry {
    // Same as the file name LogbackConfigurator gives the service log.
    private static final String LOG_NAME = "jfconfig-service.log";

    @JsonProperty("log_name")
    String logName;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    Date timestamp;
    String level;
    @JsonProperty("trace-id")
    String traceId;
    @JsonProperty("tenantid")
    String tenantId;
    String thread;
    String logger;
    String message;
    String stacktrace;

    // getFormattedMessage fills placeholders, so "user {}" with argument 7 becomes "user 7". Level
    // text is e.g. "WARN". stacktrace stays null without an attached throwable, and
    // ThrowableProxyUtil renders it including causes.
    public static ServiceLogEntry from(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return ServiceLogEntry.builder()
                .logName(LOG_NAME)
                .timestamp(new Date(event.getTimeStamp()))
                .level(event.getLevel().toString())
                .traceId(RequestLogRequestData.getTrimmedTraceId(map.get("uber-trace-id")))
                .tenantId(map.get("tenantid"))
                .thread(event.getThreadName())
                .logger(event.getLoggerName())
                .message(event.getFormattedMessage())
                .stacktrace(event.getThrowableProxy() == null ? null : ThrowableProxyUtil.asString(event.getThrowableProxy()))
                .build();
    }
}
