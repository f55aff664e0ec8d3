/*
 * Records one request-log entry per HTTP request around the rest of the filter chain. When logging
 * is enabled, safeBegin fills an HttpRequestLogEntry from the request before the chain runs.
 * Afterwards safeEnd adds status, username and response length, then asks RequestLogHelper whether
 * to write it through LoggerFacade or only at trace level. Logging failures are caught and logged
 * as warnings, so they do not affect the request.
 */
package com.jalrenor.jfconfig.server.logback;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.environment.RequestLogConfiguration;
import com.jalrenor.jfconfig.server.rest.JerseyFilterPriority;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Priority(JerseyFilterPriority.REQUEST_LOG_PRIORITY)
@Slf4j
@Component
@SuppressWarnings({"java:S112", "java:S1142"})
public class RequestLogFilter extends OncePerRequestFilter {
    private final HttpRequestRemoteAddressHelper remoteAddressHelper;
    private final LoggerFacade loggerFacade;
    private final RequestLogHelper requestLogHelper;

    // Reads the request-log configuration once; RequestLogHelper copies the enabled flag and
    // thresholds into its fields, so later changes to them are not seen here.
    RequestLogFilter(HttpRequestRemoteAddressHelper remoteAddressHelper, LoggerFacade loggerFacade, ConfigurationProvider configurationProvider) {
        this.remoteAddressHelper = remoteAddressHelper;
        this.loggerFacade = loggerFacade;

        RequestLogConfiguration requestLogConfiguration = configurationProvider.getRequestLogConfiguration();
        requestLogHelper = new RequestLogHelper(requestLogConfiguration);
    }

    @Autowired
    public RequestLogFilter(ConfigurationProvider configurationProvider) {
        this(new HttpRequestRemoteAddressHelper(), new LoggerFacade(), configurationProvider);
    }

    @Override
    protected void doFilterInternal(final @Nonnull HttpServletRequest request, final @Nonnull HttpServletResponse response, final @Nonnull FilterChain filterChain) throws ServletException, IOException {
        log.trace("Intercepting REST call {} {}", request.getMethod(), request.getRequestURI());
        HttpRequestLogEntry logEntry = null;

        // Downstream code writes into this wrapper's buffer instead of the real response, which is
        // why the body must be copied back below.
        ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(response);
        try {
            if (loggerFacade.isEnabled()) {
                logEntry = safeBegin(request);
            }
            filterChain.doFilter(request, responseWrapper);
        } finally {
            // Placed in finally so the buffered body reaches the client even when the chain
            // throws; it also runs before safeEnd reads Content-Length from the real response.
            responseWrapper.copyBodyToResponse();

            // logEntry stays null when logging was off at the start or safeBegin failed, so
            // nothing is finished for such requests.
            if (loggerFacade.isEnabled() && logEntry != null) {
                safeEnd(logEntry, request, response);
            }
        }
    }

    // Returns null instead of throwing on any error, which doFilterInternal takes as the signal to
    // skip this request.
    private HttpRequestLogEntry safeBegin(final HttpServletRequest request) {
        try {
            log.trace("Logging request {} {}: begin", request.getMethod(), request.getRequestURI());
            HttpRequestLogEntry logEntry = new HttpRequestLogEntry();
            logEntry
                    .remoteAddress(remoteAddressHelper.getRemoteAddress(request))
                    .method(request.getMethod())
                    .requestUri(request.getRequestURI())
                    .requestContentLength(request.getContentLengthLong())
                    .userAgent(request.getHeader("User-Agent"));

            return logEntry.start();
        } catch (Exception e) {
            log.warn("Caught error while logging HTTP request", e);
        }

        return null;
    }

    private void safeEnd(HttpRequestLogEntry logEntry, HttpServletRequest request, HttpServletResponse response) {
        try {
            logEntry.stop();
            log.trace("Logging request {} {}: ended with {}", request.getMethod(), request.getRequestURI(), response.getStatus());
            logEntry
                    .status(response.getStatus())
                    .username((String) request.getAttribute("AuthenticationService::username"))
                    .responseContentLength(getContentLength(response));

            if (requestLogHelper.shouldLogHttpEntry(logEntry)) {
                loggerFacade.log(logEntry);
            } else {
                log.trace(logEntry.toString());
            }
        } catch (Exception e) {
            log.warn("Caught error while logging HTTP request", e);
        }
    }

    // Returns null when the header is absent; "1024" becomes 1024L, while a non-numeric value
    // throws NumberFormatException and safeEnd drops the entry with a warning.
    private Long getContentLength(HttpServletResponse response) {
        String header = response.getHeader(HttpHeaders.CONTENT_LENGTH);
        if (header != null) {
            return Long.valueOf(header);
        }
        return null;
    }
}
