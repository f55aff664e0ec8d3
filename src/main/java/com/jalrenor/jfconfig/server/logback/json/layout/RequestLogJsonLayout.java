package com.jalrenor.jfconfig.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.jalrenor.jfconfig.server.logback.json.RequestLogEntry;

/**
 * This json layout converts an HTTP request-response into a json format.
 */
public class RequestLogJsonLayout extends JsonLogLayoutBase {

    /**
     * Each event becomes one JSON line holding the request-response entry built from it.
     */
    @Override
    public String doLayout(ILoggingEvent event) {
        return writeValueAsString(RequestLogEntry.from(event));
    }
}
