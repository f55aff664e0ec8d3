/*
 * Signals a rejected request with HTTP status 429. Both constructors attach a response with that
 * status, so the code travels with the exception itself.
 */
package com.jalrenor.jfconfig.server.exceptions;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class TooManyRequestsException extends WebApplicationException {
    /**
     * The mapper reuses this constant, keeping the exception's status and the mapped response's
     * status equal.
     */
    public static final int STATUS_CODE = 429;

    public TooManyRequestsException(String message) {
        super(message, Response.status(STATUS_CODE).build());
    }

    public TooManyRequestsException(String message, Throwable cause) {
        super(message, cause, Response.status(STATUS_CODE).build());
    }
}
