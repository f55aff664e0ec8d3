/** Stand-in for the maker's Access client library (org.jalrenor.access.router.registration): the port and path the router probes for health. */
package org.jalrenor.access.router.registration;

public record Endpoint(int port, String path) {
}
