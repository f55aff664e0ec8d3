/** Stand-in for the maker's Access client library (org.jalrenor.access.router.registration): the protocol a local port speaks. */
package org.jalrenor.access.router.registration;

public enum EndpointProtocol {
    HTTP1, HTTP2
}
