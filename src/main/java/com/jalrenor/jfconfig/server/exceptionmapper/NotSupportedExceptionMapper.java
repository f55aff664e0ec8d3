/*
 * Maps NotSupportedException, which JAX-RS raises for an unsupported request media type, to its
 * own status (415) with a Validation error carrying the exception message and no details.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.ws.rs.NotSupportedException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NotSupportedExceptionMapper extends BaseJaxRsExceptionMapper<NotSupportedException> {

    @Override
    protected Response buildResponse(NotSupportedException exception) {
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.validationError(exception, null));
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).
                type(MediaType.APPLICATION_JSON).build();
    }
}
