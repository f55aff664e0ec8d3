/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): applies a change that another server sent. */
package org.jalrenor.app.server.service.communication.sync;

public interface SyncService {
    Boolean applyChangeOnServer(SyncChange data);
}
