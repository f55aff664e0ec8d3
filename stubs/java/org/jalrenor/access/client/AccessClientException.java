/** Stand-in for the maker's Access client library (org.jalrenor.access.client): a failed call to Access. */
package org.jalrenor.access.client;

public class AccessClientException extends RuntimeException {
    public AccessClientException(String message) {
        super(message);
    }

    public AccessClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccessClientException(Throwable cause) {
        super(cause);
    }
}
