/*
 * Template for WebApplicationException mappers: toResponse picks a log level from the exception's
 * status, then hands off to the subclass's buildResponse for the body.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public abstract class BaseJaxRsExceptionMapper<T extends WebApplicationException> extends BaseExceptionMapper<T> {

    @Override
    public Response toResponse(T exception) {
        // Status 500 or above logs at error with the stack trace; lower, e.g. 404, logs only the
        // message at info, with the trace at debug.
        if (exception.getResponse().getStatus() >= 500) {
            log.error("Processing of request {} {} failed: {}", request.getMethod(), uri.getRequestUri(), exception.getMessage(), exception);
        } else {
            log.info("Processing of request {} {} failed: {}", request.getMethod(), uri.getRequestUri(), exception.getMessage());
            log.debug("Processing of request failed: ", exception);
        }

        return buildResponse(exception);
    }

    protected abstract Response buildResponse(T exception);
}
