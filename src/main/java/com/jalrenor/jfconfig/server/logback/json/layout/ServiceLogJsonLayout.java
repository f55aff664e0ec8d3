package com.jalrenor.jfconfig.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.jalrenor.jfconfig.server.logback.json.ServiceLogEntry;

/**
 * This json layout converts a log event into a json format.
 */
public class ServiceLogJsonLayout extends JsonLogLayoutBase {

    /**
     * Each event becomes one JSON line holding the service log entry built from it.
     */
    @Override
    public String doLayout(ILoggingEvent event) {
        return writeValueAsString(ServiceLogEntry.from(event));
    }
}
