/*
 * Generic mapper for any WebApplicationException without a narrower mapper. It keeps the
 * exception's status and sends its message as an error of type Exception.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class JaxRsExceptionMapper extends BaseJaxRsExceptionMapper<WebApplicationException> {

    @Override
    protected Response buildResponse(WebApplicationException exception) {
        // The base class has already logged by status before this runs.
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.exception(exception));
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).
                type(MediaType.APPLICATION_JSON).build();
    }
}
