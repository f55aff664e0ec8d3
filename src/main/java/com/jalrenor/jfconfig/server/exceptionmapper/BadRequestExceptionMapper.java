/*
 * Renders a BadRequestException as a JSON validation error, after the base class has already
 * logged the method and URI at a level chosen by status.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class BadRequestExceptionMapper extends BaseJaxRsExceptionMapper<BadRequestException> {

    @Override
    protected Response buildResponse(BadRequestException exception) {
        log.debug("Processing of request {} {} failed", request.getMethod(), uri.getRequestUri(), exception);

        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.validationError(exception, null));
        // The status comes from the exception's own response, which is 400 for
        // BadRequestException; the body carries type Validation, the exception message and no
        // details.
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).
                type(MediaType.APPLICATION_JSON).build();
    }
}
