/*
 * Tests how SingleTenantPlCfgMigrationChecker decides whether the migration is done. It reads the
 * stored migration-done value from a mocked storage, and a migration event takes precedence over
 * that stored value. Only SUCCESSFUL counts as done. IN_PROGRESS throws, with a message that
 * depends on whether the run was stored or announced by an event.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.jalrenor.jfconfig.server.exceptions.MigrationException;
import com.jalrenor.jfconfig.server.platformconfig.storage.PlatformConfigStorage;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** When a single-tenant node counts the migration as done, what status it reports, and when it refuses. */
class SingleTenantPlCfgMigrationCheckerTest {
    private final PlatformConfigStorage storage = mock(PlatformConfigStorage.class);
    /**
     * The checker keeps state from migration events, so the order of steps in the single test
     * matters.
     */
    private final SingleTenantPlCfgMigrationChecker checker = new SingleTenantPlCfgMigrationChecker(storage);

    @Test
    void onlySuccessfulCountsAsDoneAndInProgressRefuses() {
        // A missing entry means not done, with status NOT_STARTED.
        stored(null);
        assertThat(checker.isMigrationDone()).isFalse();
        assertThat(checker.migrationStatus()).isEqualTo(MigrationStatus.NOT_STARTED);
        stored("FAILED");
        assertThat(checker.isMigrationDone()).as("a FAILED migration runs again").isFalse();
        stored("SUCCESSFUL");
        assertThat(checker.isMigrationDone()).isTrue();
        assertThat(checker.migrationStatus()).as("after a restart, from storage").isEqualTo(MigrationStatus.SUCCESSFUL);
        // An IN_PROGRESS value seen only in storage is blamed on another node.
        stored("IN_PROGRESS");
        assertThatThrownBy(checker::isMigrationDone).isInstanceOf(MigrationException.class).hasMessageContaining("other node");

        stored(null);
        // An event alone marks the migration done while storage still holds nothing.
        checker.migrationEvent(new MigrationEvent("SUCCESSFUL"));
        assertThat(checker.isMigrationDone()).isTrue();
        checker.migrationEvent(new MigrationEvent("IN_PROGRESS"));
        // After a local IN_PROGRESS event, even a stored SUCCESSFUL throws, and the message does
        // not mention another node.
        stored("SUCCESSFUL");
        assertThatThrownBy(checker::isMigrationDone).isInstanceOf(MigrationException.class).hasMessageNotContaining("other node");
    }

    private void stored(String status) {
        // Each call re-stubs getConfig for the migration-done key and replaces the earlier answer.
        // Null gives an empty Optional; any other value gives an entity holding it.
        when(storage.getConfig(PlatformConfigMigrationChecker.JFCONFIG_MIGRATION_DONE)).thenReturn(Optional.ofNullable(status)
                .map(s -> PlatformConfigEntity.builder().configKey(PlatformConfigMigrationChecker.JFCONFIG_MIGRATION_DONE).config(s).build()));
    }
}
