/** Stand-in for the maker's Access client library (org.jalrenor.access.router.registration): a port of the registering node and the paths routed to it. */
package org.jalrenor.access.router.registration;

import java.util.List;

public record LocalEndpoint(int port, EndpointProtocol protocol, List<RoutePath> routePaths) {
}
