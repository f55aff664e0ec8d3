/*
 * Unchecked exception for database migration failures, built around either an underlying cause or
 * a message.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class DatabaseMigrationException extends RuntimeException{

    public DatabaseMigrationException(Throwable cause) {
        super(cause);
    }

    public DatabaseMigrationException(String message){
        super(message);
    }
}
