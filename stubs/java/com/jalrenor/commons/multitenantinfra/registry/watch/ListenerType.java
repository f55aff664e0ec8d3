package com.jalrenor.commons.multitenantinfra.registry.watch;

/** Stand-in for the maker's multi-tenant library: the kinds of tenant registry listeners. */
public enum ListenerType {
    CHANGED, DELETED
}
