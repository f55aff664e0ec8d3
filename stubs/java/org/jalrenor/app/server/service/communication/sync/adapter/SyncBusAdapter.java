/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): publishes a change to the other servers and tells which took it. */
package org.jalrenor.app.server.service.communication.sync.adapter;

import java.util.Map;

import org.jalrenor.app.server.service.communication.sync.SyncChange;

public interface SyncBusAdapter<S> {
    Map<S, Boolean> publishChange(SyncChange data);
}
