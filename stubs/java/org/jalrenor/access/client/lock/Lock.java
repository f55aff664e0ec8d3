/** Stand-in for the maker's Access client library (org.jalrenor.access.client.lock): a held named lock; close releases it. */
package org.jalrenor.access.client.lock;

public interface Lock extends AutoCloseable {
    @Override
    void close();
}
