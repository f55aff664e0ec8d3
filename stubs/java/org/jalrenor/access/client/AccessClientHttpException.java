/** Stand-in for the maker's Access client library (org.jalrenor.access.client): Access answered with an error status. */
package org.jalrenor.access.client;

import lombok.Getter;

@Getter
public class AccessClientHttpException extends AccessClientException {
    private final int statusCode;
    private final String exceptionMessage;

    public AccessClientHttpException(int statusCode, String exceptionMessage) {
        super("Access answered " + statusCode + ": " + exceptionMessage);
        this.statusCode = statusCode;
        this.exceptionMessage = exceptionMessage;
    }
}
