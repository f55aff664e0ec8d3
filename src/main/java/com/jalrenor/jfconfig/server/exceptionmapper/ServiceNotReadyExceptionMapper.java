/*
 * Answers ServiceNotReadyException with 503 and an error of type Exception holding the exception's
 * message.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import com.jalrenor.jfconfig.server.exceptions.ServiceNotReadyException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class ServiceNotReadyExceptionMapper extends BaseExceptionMapper<ServiceNotReadyException> {

    @Override
    public Response toResponse(ServiceNotReadyException exception) {
        // Logged at warn with the message only; the stack trace goes to debug, keeping warn output
        // to one line per refused request.
        log.warn("Processing of request {} {} failed: {}", request.getMethod(), uri.getRequestUri(), exception.getMessage());
        log.debug("Processing of request failed", exception);

        return Response.status(Response.Status.SERVICE_UNAVAILABLE).
                entity(new ResponseWrapper(ErrorDto.exception(exception.getMessage()))).
                type(MediaType.APPLICATION_JSON).build();
    }
}
