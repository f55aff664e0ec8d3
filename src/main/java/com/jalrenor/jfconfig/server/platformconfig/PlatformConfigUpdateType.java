/*
 * The three kinds a platform config update can be: keep-alive, full invalidation, or update.
 */
package com.jalrenor.jfconfig.server.platformconfig;

public enum PlatformConfigUpdateType {
    KEEP_ALIVE,
    FULL_INVALIDATION,
    UPDATE
}
