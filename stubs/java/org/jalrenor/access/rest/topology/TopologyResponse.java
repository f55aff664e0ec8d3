/** Stand-in for the maker's Access REST model (org.jalrenor.access.rest.topology): the nodes that Access and the router know. */
package org.jalrenor.access.rest.topology;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopologyResponse {
    private List<ServiceInfoResponse> services;
}
