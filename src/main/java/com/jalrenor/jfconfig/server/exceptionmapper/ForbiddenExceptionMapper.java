/*
 * Maps ForbiddenException to a 403 JSON reply whose single error has type Authorization and the
 * exception's message, logging the failure, with stack trace, only at debug level.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import com.jalrenor.jfconfig.server.exceptions.ForbiddenException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class ForbiddenExceptionMapper extends BaseExceptionMapper<ForbiddenException> {

    @Override
    public Response toResponse(ForbiddenException exception) {
        log.debug("Processing of request {} {} failed", request.getMethod(), uri.getRequestUri(), exception);

        // Unlike the 500 mappers, the exception message reaches the client.
        return Response.status(Response.Status.FORBIDDEN).
                entity(new ResponseWrapper(ErrorDto.authorizationError(exception))).
                type(MediaType.APPLICATION_JSON).build();
    }
}
