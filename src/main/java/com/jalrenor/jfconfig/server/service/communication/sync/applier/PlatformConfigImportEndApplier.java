/*
 * Handles the import-end sync change. It converts the change payload into an ImportEndEvent and
 * publishes it through Spring's ApplicationEventPublisher, so in-process listeners for that event
 * receive it. getType ties this applier to the importEndConfig change type.
 */
package com.jalrenor.jfconfig.server.service.communication.sync.applier;

import com.jalrenor.jfconfig.server.platformconfig.ImportEndEvent;
import com.jalrenor.jfconfig.server.service.communication.sync.JFConfigSyncChangeType;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.serializer.SyncDataConversionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PlatformConfigImportEndApplier implements SyncApplier {
    ApplicationEventPublisher eventPublisher;

    public PlatformConfigImportEndApplier(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void applyChange(Object data) {
        log.debug("Received import end event");
        // Unlike the migration applier, there is no String check here. Any payload type is handed
        // straight to the conversion utility.
        ImportEndEvent endEvent = SyncDataConversionUtils.convertData(data, ImportEndEvent.class);
        eventPublisher.publishEvent(endEvent);
    }

    @Override
    public SyncChangeType getType() {
        // This is the change type this applier declares it handles.
        return JFConfigSyncChangeType.importEndConfig;
    }

}
