/*
 * Maps UnauthorizedException to a 401 JSON reply whose single error has type Authentication and
 * the exception's message; the failure, with stack trace, is logged only at debug.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import com.jalrenor.jfconfig.server.exceptions.UnauthorizedException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class UnauthorizedExceptionMapper extends BaseExceptionMapper<UnauthorizedException> {

    @Override
    public Response toResponse(UnauthorizedException exception) {
        log.debug("Processing of request {} {} failed", request.getMethod(), uri.getRequestUri(), exception);

        // RequiredTenantExceptionMapper shares this status but uses type Exception.
        return Response.status(Response.Status.UNAUTHORIZED).
                entity(new ResponseWrapper(ErrorDto.authenticationError(exception))).
                type(MediaType.APPLICATION_JSON).build();
    }
}
