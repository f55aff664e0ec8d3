/* Stand-in for the maker's multi-tenant library: the kinds of tenant registry listeners. */
package com.jalrenor.commons.multitenantinfra.registry.watch;

public enum ListenerType {
    CHANGED, DELETED
}
