/*
 * Unchecked exception for a service that is not ready; the message-only constructor passes a null
 * cause.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class ServiceNotReadyException extends RuntimeException{

    public ServiceNotReadyException(String message, Throwable cause){
        super(message, cause);
    }

    public ServiceNotReadyException(String message){
        this(message, null);
    }
}
