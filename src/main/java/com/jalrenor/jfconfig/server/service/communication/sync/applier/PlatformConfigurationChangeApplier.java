/*
 * Applies a platform-configuration sync change. The String payload, logged as a key, is passed to
 * the config service's notifyConfigurationUpdate. Non-String payloads are rejected with an
 * IllegalArgumentException.
 */
package com.jalrenor.jfconfig.server.service.communication.sync.applier;

import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigServiceImpl;
import com.jalrenor.jfconfig.server.service.communication.sync.JFConfigSyncChangeType;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PlatformConfigurationChangeApplier implements SyncApplier {

    private final PlatformConfigServiceImpl platformConfigService;

    public PlatformConfigurationChangeApplier(PlatformConfigServiceImpl platformConfigService) {
        this.platformConfigService = platformConfigService;
    }

    @Override
    public void applyChange(Object data) {
        log.debug("Applying change for key {}", data);
        // Only String payloads are applied. A null payload reaches the else branch, where
        // data.getClass() raises a NullPointerException.
        if (data instanceof String) {
            platformConfigService.notifyConfigurationUpdate((String) data);
        } else {
            throw new IllegalArgumentException("Received data is not a String but a " + data.getClass().getCanonicalName());
        }

    }

    @Override
    public SyncChangeType getType() {
        return JFConfigSyncChangeType.platformConfiguration;
    }
}
