/* Stand-in for the maker's storage library (org.jalrenor.storage): the end of one tenant's schema migration; exception is null on success. */
package org.jalrenor.storage.util.migration;

public record MigrationFinishedEvent(String tenantId, MigrationStatus status, Exception exception) {
}
