package com.jalrenor.jfconfig.server.exceptions;

/**
 * Unchecked base of the service's own exceptions; a message, and optionally a cause.
 */
public class BaseException extends RuntimeException {
    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
