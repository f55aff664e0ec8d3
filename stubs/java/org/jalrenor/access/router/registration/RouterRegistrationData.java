/** Stand-in for the maker's Access client library (org.jalrenor.access.router.registration): what a node registers with the router. */
package org.jalrenor.access.router.registration;

import java.util.List;

import org.jalrenor.access.common.ServiceId;

public record RouterRegistrationData(ServiceId serviceId, String nodeId, List<LocalEndpoint> localEndpoints,
                                     Endpoint healthEndpoint) {
}
