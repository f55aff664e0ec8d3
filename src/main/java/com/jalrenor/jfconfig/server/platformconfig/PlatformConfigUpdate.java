/*
 * Immutable value, made through its builder, carrying a config key, its content, a revision and an
 * update kind.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class PlatformConfigUpdate {
    String configKey;
    String config;
    long revision;
    PlatformConfigUpdateType type;
}
