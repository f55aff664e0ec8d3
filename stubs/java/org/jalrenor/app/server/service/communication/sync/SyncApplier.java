/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): applies the data of one change type on this server. */
package org.jalrenor.app.server.service.communication.sync;

public interface SyncApplier {
    void applyChange(Object data);

    SyncChangeType getType();
}
