/*
 * Immutable value for one platform config entry: key, value, secret flag, revision and creation
 * time.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class PlatformConfigEntity {
    String configKey;
    String config;
    boolean secret;
    long revision;
    long created;
}
