/* Stand-in for the maker's storage library (org.jalrenor.storage): the supported database kinds. */
package org.jalrenor.storage;

public enum DbType {
    POSTGRESQL
}
