package com.jalrenor.jfconfig.server.exceptions;

/**
 * Thrown while a platform config migration is running or when one may not start.
 */
public class MigrationException extends BaseException {
    public MigrationException(String message) {
        super(message);
    }
}
