/*
 * Logs each Flyway migration as it starts and again after it is applied. Flyway calls supports()
 * first, which accepts every event except schema creation, and handle() then acts only on the two
 * per-migration events and ignores all others.
 */
package com.jalrenor.jfconfig.server.changelogs;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.callback.BaseCallback;
import org.flywaydb.core.api.callback.Context;
import org.flywaydb.core.api.callback.Event;

@Slf4j
public class MigrationCallback extends BaseCallback {

    @Override
    public void handle(Event event, Context context) {
        // Read once before the switch; for the two logged events it describes the migration being
        // applied.
        MigrationInfo migrationInfo = context.getMigrationInfo();
        switch (event) {
            case BEFORE_EACH_MIGRATE:
                log.info("Applying changelog: {} ({})", getVersion(migrationInfo), migrationInfo.getDescription());
                break;
            case AFTER_EACH_MIGRATE:
                log.info("Applied changelog: {} ({})", getVersion(migrationInfo), migrationInfo.getDescription());
                break;
            default:
                // do nothing
        }
    }

    @Override
    public boolean supports(Event event, Context context) {
        return event != Event.CREATE_SCHEMA;
    }

    private String getVersion(MigrationInfo migrationInfo) {
        MigrationVersion version = migrationInfo.getVersion();
        return version == null ? "<none>" : version.toString();
    }
}
