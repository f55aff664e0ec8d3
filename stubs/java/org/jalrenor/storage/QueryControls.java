/* Stand-in for the maker's storage library (org.jalrenor.storage): per-query settings. */
package org.jalrenor.storage;

import lombok.Builder;
import lombok.Getter;

/**
 * Timeouts of
 * 0 mean none; the query timeout is in seconds, the network timeout in milliseconds.
 */
@Getter
@Builder
public class QueryControls {
    private final int queryTimeout;
    private final int networkTimeout;
    /** PostgreSQL never reads uncommitted data, so this flag changes nothing there. */
    private final boolean allowDirtyReads;
}
