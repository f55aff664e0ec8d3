/** Stand-in for the maker's Access client library (org.jalrenor.access.router.registration): a path regex the router sends to a port, and its rewrite ($1 ...); null or empty keeps the path. */
package org.jalrenor.access.router.registration;

public record RoutePath(String pathRegex, String replacement, boolean exclusive) {
    public RoutePath(String pathRegex) {
        this(pathRegex, null, false);
    }

    public RoutePath(String pathRegex, String replacement) {
        this(pathRegex, replacement, false);
    }
}
