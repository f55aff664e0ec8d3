package org.jalrenor.storage;

/** Stand-in for the maker's storage library (org.jalrenor.storage): the supported database kinds. */
public enum DbType {
    POSTGRESQL
}
