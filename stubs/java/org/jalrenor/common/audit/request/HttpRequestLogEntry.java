/* Stand-in for the maker's common library (org.jalrenor.common.audit.request): one request of the access log, filled fluently and timed by start/stop. */
package org.jalrenor.common.audit.request;

import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Accessors(fluent = true, chain = true)
@ToString
public class HttpRequestLogEntry {
    String remoteAddress;
    String username;
    String method;
    String requestUri;
    String query;
    String scheme;
    String protocol;
    String userAgent;
    long requestContentLength = -1;
    long responseContentLength = -1;
    int status;
    long startMillis;
    long duration;

    public HttpRequestLogEntry start() {
        startMillis = System.currentTimeMillis();
        return this;
    }

    public HttpRequestLogEntry stop() {
        duration = System.currentTimeMillis() - startMillis;
        return this;
    }

    /** A null length (not known) is kept as -1. */
    public HttpRequestLogEntry responseContentLength(Number length) {
        responseContentLength = length == null ? -1 : length.longValue();
        return this;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public int getStatus() {
        return status;
    }

    public long getDuration() {
        return duration;
    }
}
