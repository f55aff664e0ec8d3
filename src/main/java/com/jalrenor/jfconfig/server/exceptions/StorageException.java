package com.jalrenor.jfconfig.server.exceptions;

/**
 * A database read or write failed; the cause is the underlying SQL failure when there is one.
 */
public class StorageException extends BaseException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
