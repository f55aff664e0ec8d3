/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): one change to send to the other servers: its type, when it happened and its data. */
package org.jalrenor.app.server.service.communication.sync;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class SyncChange {
    private final SyncChangeType changeType;
    private final long changeTimestamp;
    private final Object data;
}
