/*
 * Last-resort mapper bound to Exception itself: JAX-RS picks the mapper nearest to the thrown
 * type, so this runs only when no narrower mapper matches.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class CatchAllExceptionMapper extends BaseExceptionMapper<Exception> {

    private static final String ERROR_MESSAGE = "Unexpected error has occurred";

    @Override
    public Response toResponse(Exception exception) {
        log.error("Processing of request {} {} failed: ", request.getMethod(), uri.getRequestUri(), exception);

        // The client always gets the fixed message, so internal exception text stays in the log.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                entity(new ResponseWrapper(ErrorDto.exception(ERROR_MESSAGE))).
                type(MediaType.APPLICATION_JSON).build();
    }
}
