/*
 * Immutable event holding a single timestamp set by its creator.
 */
package com.jalrenor.jfconfig.server.service.communication.sync;

import lombok.Getter;

public class ReadyForPropagationEvent {

    @Getter
    private final long timestamp;

    public ReadyForPropagationEvent(long timestamp) {
        this.timestamp = timestamp;
    }
}
