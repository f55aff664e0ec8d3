/*
 * Turns a TooManyRequestsException raised during a JAX-RS request into a 429 JSON response
 * carrying the wrapped error. The rejected request's method and URI are logged at warn level
 * first.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import com.jalrenor.jfconfig.server.exceptions.TooManyRequestsException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class TooManyRequestsExceptionMapper extends BaseJaxRsExceptionMapper<TooManyRequestsException> {

    @Override
    protected Response buildResponse(TooManyRequestsException exception) {
        log.warn("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), exception.getMessage());
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.exception(exception));
        // Retry-After is in seconds under HTTP, so a value of "1" asks the client to wait one
        // second before retrying.
        return Response.status(TooManyRequestsException.STATUS_CODE)
                .header("Retry-After", "1")
                .entity(responseWrapper)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
