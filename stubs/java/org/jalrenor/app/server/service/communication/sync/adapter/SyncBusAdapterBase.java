/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): sends a change to every valid server at once and waits for all answers. */
package org.jalrenor.app.server.service.communication.sync.adapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.server.service.communication.sync.ServerBase;
import org.jalrenor.app.server.service.communication.sync.SyncChange;

@Slf4j
public abstract class SyncBusAdapterBase<S extends ServerBase> implements SyncBusAdapter<S> {

    protected abstract CompletableFuture<?> executeOnServer(SyncChange data, S server);

    protected abstract boolean validateServer(S server);

    protected abstract List<S> findAllServers();

    /**
     * Invalid servers are skipped and left out of the result; a server maps to true only if the
     * send completed with true.
     */
    @Override
    public Map<S, Boolean> publishChange(SyncChange data) {
        Map<S, CompletableFuture<?>> sent = new LinkedHashMap<>();
        for (S server : findAllServers()) {
            if (validateServer(server)) {
                sent.put(server, executeOnServer(data, server));
            } else {
                log.debug("Skipping server {} for change {}", server, data.getChangeType());
            }
        }
        Map<S, Boolean> result = new LinkedHashMap<>();
        sent.forEach((server, future) -> {
            try {
                result.put(server, Boolean.TRUE.equals(future.join()));
            } catch (Exception e) {
                log.warn("Failed to send change {} to server {}: {}", data.getChangeType(), server, e.getMessage());
                result.put(server, false);
            }
        });
        return result;
    }
}
