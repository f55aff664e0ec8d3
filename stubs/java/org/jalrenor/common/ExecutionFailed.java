/* Stand-in for the maker's common library (org.jalrenor.common): an execution that failed; its cause tells why. */
package org.jalrenor.common;

public class ExecutionFailed extends RuntimeException {
    public ExecutionFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
