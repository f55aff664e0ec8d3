/** Stand-in for the maker's Access client library (org.jalrenor.access.client.topology): reads the topology from Access. */
package org.jalrenor.access.client.topology;

import org.jalrenor.access.rest.topology.TopologyResponse;

public interface TopologyClient {
    TopologyResponse getTopology();
}
