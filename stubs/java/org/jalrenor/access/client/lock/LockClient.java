/** Stand-in for the maker's Access client library (org.jalrenor.access.client.lock): one named lock with an owner and a lease, kept by Access. */
package org.jalrenor.access.client.lock;

public interface LockClient {
    /** Takes the lock or throws AccessClientHttpException (409) while another owner holds an unexpired lease. */
    Lock tryAcquire();
}
