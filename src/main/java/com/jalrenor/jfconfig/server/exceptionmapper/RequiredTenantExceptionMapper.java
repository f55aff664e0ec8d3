/*
 * Answers a RequiredTenantException with 401 and a single error of type Exception holding the
 * exception's message; the failure is logged, with stack trace, only at debug.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import com.jalrenor.jfconfig.server.exceptions.RequiredTenantException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class RequiredTenantExceptionMapper extends BaseExceptionMapper<RequiredTenantException> {

    @Override
    public Response toResponse(RequiredTenantException exception) {
        log.debug("Processing of request {} {} failed", request.getMethod(), uri.getRequestUri(), exception);

        // The status matches UnauthorizedExceptionMapper, but the error type here is Exception,
        // not Authentication.
        return Response.status(Response.Status.UNAUTHORIZED).
                entity(new ResponseWrapper(ErrorDto.exception(exception.getMessage()))).
                type(MediaType.APPLICATION_JSON).build();
    }
}
