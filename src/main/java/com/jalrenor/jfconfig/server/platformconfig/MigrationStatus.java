package com.jalrenor.jfconfig.server.platformconfig;

/**
 * Four migration states: not started, in progress, and two outcomes.
 */
public enum MigrationStatus {
    SUCCESSFUL,
    FAILED,
    NOT_STARTED,
    IN_PROGRESS
}
