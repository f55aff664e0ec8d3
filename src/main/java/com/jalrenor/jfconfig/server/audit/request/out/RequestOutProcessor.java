/*
 * Logs each outgoing HTTP call as one info line whose details are carried in MDC entries. The
 * request-side `process` builds a `RequestOutLogger` holding the method, full URL and start time,
 * and stores it in the `HttpContext`. The response-side `process`, or `process(Exception)` on
 * failure, takes that logger back out and logs the status, message and elapsed milliseconds, then
 * removes it. The request call must come first on the same context; if no logger is stored,
 * nothing is logged.
 */
package com.jalrenor.jfconfig.server.audit.request.out;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.slf4j.MDC;

@Slf4j
public class RequestOutProcessor implements HttpProcessor {

    public static final String KEY_METHOD = "out.req.method";
    public static final String KEY_URL = "out.req.url";
    public static final String KEY_STATUS = "out.req.status";
    public static final String KEY_MESSAGE = "out.req.message";
    public static final String KEY_DURATION = "out.req.duration";

    /**
     * The class name serves as the attribute key so the stored logger does not collide with other
     * attributes in the same context.
     */
    private static final String CONTEXT_KEY = RequestOutProcessor.class.getName();

    @Override
    public void process(HttpRequest request, HttpContext context) {
        Optional<HttpContext> optionalContext = Optional.ofNullable(context);
        String targetHost = optionalContext
                .filter(HttpCoreContext.class::isInstance)
                .map(HttpCoreContext.class::cast)
                .map(HttpCoreContext::getTargetHost)
                .map(HttpHost::toURI)
                .orElse("");
        RequestLine requestLine = request.getRequestLine();

        // With a null context nothing is stored, so the matching response later logs nothing.
        optionalContext.ifPresent(c -> c.setAttribute(CONTEXT_KEY, new RequestOutLogger(requestLine.getMethod(), targetHost + requestLine.getUri())));
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        // A missing status line is still logged, as status -1 with message "UNKNOWN".
        Optional.ofNullable(response.getStatusLine())
                .ifPresentOrElse(
                        status -> processResponse(context, status.getStatusCode(), status.getReasonPhrase()),
                        () -> processResponse(context, -1, "UNKNOWN")
                );
    }

    /**
     * This is not part of `HttpProcessor`, so the caller must invoke it on failure for the pending
     * logger to be consumed. The exception message may be null and is passed through as the MDC
     * message.
     */
    public void process(Exception e, HttpContext context) {
        processResponse(context, -1, e.getMessage());
    }

    private void processResponse(HttpContext context, int status, String message) {
        Optional<HttpContext> optionalContext = Optional.ofNullable(context);
        try {
            Object storedLogger = optionalContext
                    .map(c -> c.getAttribute(CONTEXT_KEY))
                    .orElse(null);
            // The instanceof check also handles a missing attribute or a value of another type
            // under the key; both produce no log line.
            if (storedLogger instanceof RequestOutLogger logger) {
                logger.log(status, message);
            }
        } finally {
            // Removal sits in finally so a logger is used at most once, even if logging throws. A
            // second response or exception on the same context finds nothing.
            optionalContext.ifPresent(c -> c.removeAttribute(CONTEXT_KEY));
        }
    }

    @Slf4j
    @EqualsAndHashCode
    static class RequestOutLogger {

        /**
         * `start` is excluded from equality, so two loggers for the same method and URI are equal
         * whenever they were created.
         */
        @EqualsAndHashCode.Exclude
        private final Instant start;
        private final String httpMethod;
        private final String callUri;

        RequestOutLogger(String httpMethod, String callUri) {
            this.httpMethod = httpMethod;
            this.callUri = callUri;

            // `start` is captured when the request is processed, so the duration spans the time
            // until the response or exception is handled.
            this.start = Instant.now();
        }

        void log(int statusCode, String statusText) {
            long duration = Duration.between(start, Instant.now()).toMillis();
            String status = String.valueOf(statusCode);
            // Try-with-resources removes each MDC key on close, so these values do not bleed into
            // later log lines on the same thread.
            try (MDC.MDCCloseable ignore1 = MDC.putCloseable(KEY_METHOD, httpMethod);
                 MDC.MDCCloseable ignore2 = MDC.putCloseable(KEY_URL, callUri);
                 MDC.MDCCloseable ignore3 = MDC.putCloseable(KEY_DURATION, String.valueOf(duration));
                 MDC.MDCCloseable ignore4 = MDC.putCloseable(KEY_STATUS, status);
                 MDC.MDCCloseable ignore5 = MDC.putCloseable(KEY_MESSAGE, statusText)) {
                // The message text is empty; a log layout must render the MDC entries for this
                // line to carry any information.
                log.info("");
            }
        }
    }
}
