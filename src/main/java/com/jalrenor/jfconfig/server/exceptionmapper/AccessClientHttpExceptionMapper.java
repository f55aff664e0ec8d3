/*
 * Turns an AccessClientHttpException raised while serving a request into a generic JSON 500 reply.
 * The upstream status and message are logged for operators but never passed to the caller.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClientHttpException;

@Slf4j
@Provider
public class AccessClientHttpExceptionMapper extends BaseExceptionMapper<AccessClientHttpException> {
    private static final String ERROR_MESSAGE = "Unexpected error has occurred in JFrog Access";

    @Override
    public Response toResponse(AccessClientHttpException exception) {
        // The upstream status code and message appear only in this error line; the stack trace is
        // kept to the debug line below.
        log.error("Processing of request {} {} failed because JFrog Access answered {} {}",
                request.getMethod(), uri.getRequestUri(), exception.getStatusCode(), exception.getExceptionMessage());
        log.debug("Processing of request {} {} failed", request.getMethod(), uri.getRequestUri(), exception);

        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                entity(new ResponseWrapper(ErrorDto.exception(ERROR_MESSAGE))).
                type(MediaType.APPLICATION_JSON).build();
    }
}
