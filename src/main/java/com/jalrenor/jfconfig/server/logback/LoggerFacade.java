/*
 * Passes the enabled check and each finished entry to the static RequestLogger, as an instance the
 * filter can hold.
 */
package com.jalrenor.jfconfig.server.logback;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.jalrenor.common.audit.request.RequestLogger;

public class LoggerFacade {
    public boolean isEnabled() {
        return RequestLogger.isEnabled();
    }

    public void log(HttpRequestLogEntry entry) {
        RequestLogger.log(entry);
    }
}
