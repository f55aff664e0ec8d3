/*
 * Wraps each HTTP request in a tracing span. It copies the request headers into a map so the
 * tracer can continue a trace sent by the caller, and names the span from the method and path. The
 * span stays active while the rest of the filter chain runs and is finished afterwards, even if
 * the chain throws.
 */
package com.jalrenor.jfconfig.server.opentracing;

import com.jalrenor.jfconfig.server.rest.JerseyFilterPriority;

import io.opentracing.Span;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
@AllArgsConstructor
@Component
@Priority(JerseyFilterPriority.TRACER_PRIORITY)
public class TraceIdFilter extends OncePerRequestFilter {
    private final Tracer tracer;

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                    @Nonnull FilterChain filterChain)
            throws ServletException, IOException {
        // The incoming trace header is read only when trace logging is on, so normal requests skip
        // this lookup.
        if (log.isTraceEnabled()) {
            log.trace("Intercepting REST call {} {} with trace ID: {}", request.getMethod(), request.getRequestURI(),
                    request.getHeader("uber-trace-id"));
        }
        Span span = startSpan(request);
        // Activating the span puts its trace ID into the MDC for logs written further down the
        // chain. Try-with-resources closes the scope and clears the MDC entry before the finally
        // block runs, so the span is finished only after it has stopped being active.
        try (ScopeContext ignored = tracer.activate(span)) {
            filterChain.doFilter(request, response);
        } finally {
            span.finish();
        }
    }

    private Span startSpan(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String header = headerNames.nextElement();
            // getHeader returns only the first value of a repeated header, so later values never
            // reach trace extraction.
            headers.put(header, request.getHeader(header));
        }
        return tracer.startServerSpan(headers, toSpanName(request));
    }

    /**
     * For example, a GET whose path info is "/configs" gives the span name "GET /configs".
     */
    private String toSpanName(HttpServletRequest servletRequest) {
        // getPathInfo is null when the request has no extra path, as under a servlet mapped at the
        // root; the servlet path names the request then.
        return String.format("%s %s", servletRequest.getMethod(),
                Objects.requireNonNullElse(servletRequest.getPathInfo(), servletRequest.getServletPath()));
    }
}
