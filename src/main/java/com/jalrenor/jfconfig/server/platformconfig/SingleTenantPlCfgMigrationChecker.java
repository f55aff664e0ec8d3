/*
 * Decides whether platform config migration has finished, and is active only under the
 * single-tenant condition. The status comes from two places: an in-memory value set from Spring
 * MigrationEvent events, and an entry stored under JFCONFIG_MIGRATION_DONE and read through the
 * storage. isMigrationDone throws while either place says IN_PROGRESS, and otherwise lets the
 * stored value decide. migrationStatus instead prefers the in-memory value.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import com.jalrenor.jfconfig.server.config.SingleTenantCondition;
import com.jalrenor.jfconfig.server.exceptions.MigrationException;
import com.jalrenor.jfconfig.server.platformconfig.storage.PlatformConfigStorage;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Conditional(SingleTenantCondition.class)
@Qualifier("migrationChecker")
public class SingleTenantPlCfgMigrationChecker implements PlatformConfigMigrationChecker {

    private final PlatformConfigStorage platformConfigStorage;
    /**
     * Null until the first MigrationEvent arrives; until then the stored status is reported.
     */
    private volatile MigrationStatus migrationStatus;

    public SingleTenantPlCfgMigrationChecker(PlatformConfigStorage platformConfigStorage){
        this.platformConfigStorage = platformConfigStorage;
    }

    @Override
    public boolean isMigrationDone() {
        // This check runs before storage is read, so an in-memory IN_PROGRESS throws even when
        // storage already says SUCCESSFUL.
        if (migrationStatus == MigrationStatus.IN_PROGRESS) {
            throw new MigrationException("Can not perform request platform migration is in progress, try later");
        }
        Optional<MigrationStatus> migrationStatusInDb = storedMigrationStatus();

        // A stored IN_PROGRESS means another node is migrating. Only a stored SUCCESSFUL returns
        // true, so a FAILED migration can run again.
        if (migrationStatusInDb.isPresent()) {
            if (migrationStatusInDb.get() == MigrationStatus.IN_PROGRESS) {
                throw new MigrationException("Can not perform request platform migration is in progress by other node, try later");
            }
            return migrationStatusInDb.get() == MigrationStatus.SUCCESSFUL;
        }

        // Reached only when nothing is stored, so it returns false while no event has arrived and
        // the status is still null.
        return migrationStatus == MigrationStatus.SUCCESSFUL;
    }

    @Override
    public MigrationStatus migrationStatus() {
        // Unlike isMigrationDone, the in-memory status wins over storage here and nothing throws;
        // when neither has a value, NOT_STARTED is returned.
        return migrationStatus != null ? migrationStatus : storedMigrationStatus().orElse(MigrationStatus.NOT_STARTED);
    }

    /**
     * The stored text must exactly match a MigrationStatus constant name, or valueOf throws
     * IllegalArgumentException; a missing entry gives an empty Optional.
     */
    private Optional<MigrationStatus> storedMigrationStatus() {
        return platformConfigStorage.getConfig(JFCONFIG_MIGRATION_DONE)
                .map(PlatformConfigEntity::getConfig)
                .map(MigrationStatus::valueOf);
    }

    @EventListener(MigrationEvent.class)
    public void migrationEvent(MigrationEvent migrationEvent) {
        try{
            log.info("Migration event received in jfconfig with status {}", migrationEvent.getStatus());
            // A status naming no MigrationStatus constant throws from valueOf before the
            // assignment, so the previous status stays; the catch rethrows it unchanged.
            migrationStatus = MigrationStatus.valueOf(migrationEvent.getStatus());
        }catch (Throwable ex){
            throw ex;
        }
    }

}
