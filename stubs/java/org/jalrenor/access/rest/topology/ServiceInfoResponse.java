/** Stand-in for the maker's Access REST model (org.jalrenor.access.rest.topology): one node of one service in the topology. */
package org.jalrenor.access.rest.topology;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceInfoResponse {
    private String serviceId;
    private String nodeId;
    /** HEALTHY or UNHEALTHY. */
    private String state;
}
