package com.jalrenor.jfconfig.environment;

/**
 * Version and revision of the running service.
 */
public record ConfigVersion(String version, String revision) {
}
