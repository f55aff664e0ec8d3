/*
 * Decides whether a finished request entry is written, using separate path, status and duration
 * rules for HTTP and gRPC entries, built once from RequestLogConfiguration. An entry is suppressed
 * only when filtering is on, its URI is null or contains a configured path, its status is ignored,
 * and its duration is at or below the threshold.
 */
package com.jalrenor.jfconfig.server.logback;

import com.jalrenor.jfconfig.environment.RequestLogConfiguration;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;

@Slf4j
public class RequestLogHelper {
    private final boolean logFilterEnabled;
    private final Config httpConfig;
    private final Config grpcConfig;

    public RequestLogHelper(RequestLogConfiguration requestLogConfiguration) {
        this.logFilterEnabled = requestLogConfiguration.isEnabled();
        this.httpConfig = new Config(
                requestLogConfiguration.getHttpPathFilter(),
                requestLogConfiguration.getHttpIgnoreStatusCodes(),
                requestLogConfiguration.getHttpIgnoreDurationThresholdMillis());
        this.grpcConfig = new Config(
                requestLogConfiguration.getGrpcPathFilter(),
                requestLogConfiguration.getGrpcIgnoreStatusCodes(),
                requestLogConfiguration.getGrpcIgnoreDurationThresholdMillis());
        log.info("HttpRequestConfig: {}", httpConfig);
        log.info("GrpcRequestConfig: {}", grpcConfig);
    }

    boolean shouldLogHttpEntry(HttpRequestLogEntry logEntry) {
        return shouldLogEntry(httpConfig, logEntry);
    }

    boolean shouldLogGrpcEntry(HttpRequestLogEntry logEntry) {
        return shouldLogEntry(grpcConfig, logEntry);
    }

    /**
     * Each check returns true as soon as the entry falls outside a rule. With paths {"/health"},
     * statuses {200} and threshold 100, "/api/health" with status 200 and duration 50 is
     * suppressed, since 50 > 100 is false; the same with duration 150, or with status 500, is
     * logged.
     */
    private boolean shouldLogEntry(Config config, HttpRequestLogEntry logEntry) {
        if (!logFilterEnabled) {
            return true;
        }

        if (logEntry.getRequestUri() != null && config.filterPaths().stream().noneMatch(i -> logEntry.getRequestUri().contains(i))) {
            return true;
        }

        if (!config.filterStatusCodes().contains(logEntry.getStatus())) {
            return true;
        }

        return logEntry.getDuration() > config.filterDurationThreshold();
    }

    private record Config(
            Set<String> filterPaths,
            Set<Integer> filterStatusCodes,
            int filterDurationThreshold
    ) {
    }
}
