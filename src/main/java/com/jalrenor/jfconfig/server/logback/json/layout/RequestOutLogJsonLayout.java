package com.jalrenor.jfconfig.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.jalrenor.jfconfig.server.logback.json.RequestOutLogEntry;

/**
 * This json layout converts an HTTP request-out event into a json format.
 */
public class RequestOutLogJsonLayout extends JsonLogLayoutBase {

    /**
     * Each event becomes one JSON line holding the request-out entry built from it.
     */
    @Override
    public String doLayout(ILoggingEvent event) {
        return writeValueAsString(RequestOutLogEntry.from(event));
    }
}
