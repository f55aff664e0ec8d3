/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): builds the call that delivers data to one server, for the caller to run with retries. */
package org.jalrenor.app.server.service.communication.sync;

import org.jalrenor.common.Retryable;

public interface SyncCommunicationHandler<D, R, S> {
    Retryable<R> getRetryableFunc(D data, S server);
}
