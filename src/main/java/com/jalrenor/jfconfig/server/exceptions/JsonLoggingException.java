/*
 * Unchecked exception that wraps a JSON logging failure together with its cause.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class JsonLoggingException extends RuntimeException {
    public JsonLoggingException(String message, Throwable cause) {
        super(message, cause);
    }

}
