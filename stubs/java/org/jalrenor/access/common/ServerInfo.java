/** Stand-in for the maker's Access client library (org.jalrenor.access.common): what a joining service tells Access about itself. */
package org.jalrenor.access.common;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ServerInfo {
    private final String server;
    private final String serverVersion;
    private final String serverRevision;
}
