/** Stand-in for the maker's Access client library (org.jalrenor.access.client.confstore.inmemory): keeps a joined service's credentials in memory. */
package org.jalrenor.access.client.confstore.inmemory;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.access.common.ServiceId;

@Getter
public class InMemoryAccessClientConfigStore {
    private final ServiceId serviceId;
    private final String nodeId;
    /** The service's own access token, given by Access on join. */
    @Setter
    private volatile String accessToken;

    public InMemoryAccessClientConfigStore(ServiceId serviceId, String nodeId) {
        this.serviceId = serviceId;
        this.nodeId = nodeId;
    }
}
