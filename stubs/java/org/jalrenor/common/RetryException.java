/* Stand-in for the maker's common library (org.jalrenor.common): a failed attempt that may be retried. */
package org.jalrenor.common;

public class RetryException extends Exception {
    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
