package org.jalrenor.storage.util.migration;

/** Stand-in for the maker's storage library (org.jalrenor.storage): how a schema migration ended. */
public enum MigrationStatus {
    SUCCESSFUL,
    FAILED
}
