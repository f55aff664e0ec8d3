package com.jalrenor.jfconfig.environment;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Request log filter: with it enabled, calls matching a path, an ignored status and at most the
 * duration threshold are not logged.
 */
@Value
@Builder
public class RequestLogConfiguration {
    boolean enabled;
    Set<String> httpPathFilter;
    Set<Integer> httpIgnoreStatusCodes;
    int httpIgnoreDurationThresholdMillis;
    Set<String> grpcPathFilter;
    Set<Integer> grpcIgnoreStatusCodes;
    int grpcIgnoreDurationThresholdMillis;
}
