/*
 * Signals that the master key could not be read; extends BaseException.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class MasterKeyReadFailedException extends BaseException {
    public MasterKeyReadFailedException(String message) {
        super(message);
    }
}
