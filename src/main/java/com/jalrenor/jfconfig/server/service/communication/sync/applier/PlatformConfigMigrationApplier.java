/*
 * Handles the platform-configuration migration sync change. A String payload is converted into a
 * MigrationEvent and republished as a Spring application event. Any other payload type is rejected
 * with an IllegalArgumentException, so nothing is published for it.
 */
package com.jalrenor.jfconfig.server.service.communication.sync.applier;

import com.jalrenor.jfconfig.server.platformconfig.MigrationEvent;
import com.jalrenor.jfconfig.server.service.communication.sync.JFConfigSyncChangeType;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.serializer.SyncDataConversionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PlatformConfigMigrationApplier implements SyncApplier {
    ApplicationEventPublisher eventPublisher;

    public PlatformConfigMigrationApplier(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void applyChange(Object data) {
        log.debug("Received migration event");
        // A null payload fails this instanceof check and goes to the else branch. There,
        // data.getClass() raises a NullPointerException.
        if (data instanceof String) {
            MigrationEvent migrationEvent = SyncDataConversionUtils.convertData(data, MigrationEvent.class);
            eventPublisher.publishEvent(migrationEvent);
        } else {
            // The message names the payload's actual runtime type, which shows what kind of data
            // arrived.
            throw new IllegalArgumentException(
                    "Received data is not a String but a " + data.getClass().getCanonicalName());
        }
    }

    @Override
    public SyncChangeType getType() {
        return JFConfigSyncChangeType.platformConfigurationMigration;
    }
}
