/* Stand-in for the maker's storage library (org.jalrenor.storage): how a schema migration ended. */
package org.jalrenor.storage.util.migration;

public enum MigrationStatus {
    SUCCESSFUL,
    FAILED
}
