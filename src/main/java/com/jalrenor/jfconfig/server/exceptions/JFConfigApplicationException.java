/*
 * Application exception extending BaseException, carrying a message and, optionally, the
 * underlying cause that triggered it.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class JFConfigApplicationException extends BaseException {
    public JFConfigApplicationException(String message) {
        super(message);
    }

    public JFConfigApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
