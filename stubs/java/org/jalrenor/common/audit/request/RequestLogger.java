/* Stand-in for the maker's common library (org.jalrenor.common.audit.request): writes an access-log entry as one event of the "REQUEST" logger, its fields in the MDC keys that the JSON layout reads. */
package org.jalrenor.common.audit.request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class RequestLogger {
    public static final String LOGGER_NAME = "REQUEST";
    private static final Logger log = LoggerFactory.getLogger(LOGGER_NAME);

    private RequestLogger() {
    }

    public static boolean isEnabled() {
        return log.isInfoEnabled();
    }

    public static void log(HttpRequestLogEntry entry) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("req.remoteAddress", entry.remoteAddress);
        fields.put("req.username", entry.username);
        fields.put("req.method", entry.method);
        fields.put("req.uri", entry.requestUri);
        fields.put("req.query", entry.query);
        fields.put("req.scheme", entry.scheme);
        fields.put("req.protocol", entry.protocol);
        fields.put("req.userAgent", entry.userAgent);
        fields.put("req.contentLength", entry.requestContentLength);
        fields.put("req.status", entry.status);
        fields.put("req.duration", entry.duration);
        fields.put("res.contentLength", entry.responseContentLength);
        fields.forEach((key, value) -> MDC.put(key, value == null ? null : String.valueOf(value)));
        try {
            log.info("{} {} {} {}ms", entry.method, entry.requestUri, entry.status, entry.duration);
        } finally {
            fields.keySet().forEach(MDC::remove);
        }
    }
}
