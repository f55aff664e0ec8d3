/*
 * Immutable HA sync settings built by ConfigurationProvider; enabled is boxed, so it may be null.
 */
package com.jalrenor.jfconfig.environment;

import lombok.Builder;
import lombok.Value;

/**
 * HA sync settings.
 */
@Value
@Builder
public class SyncConfig {
    Boolean enabled;
    String headlessSVCName;
    long syncDeadlineSeconds;
    int maximumFutureTimeDiffMillis;
    long channelCacheSeconds;
    long channelCacheMaxSize;
    long tokenCacheMaxSize;
}
