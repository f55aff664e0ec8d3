/*
 * Shared parent of the mappers, holding the current request and URI that JAX-RS injects so
 * subclasses can name the failing request in logs.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public abstract class BaseExceptionMapper<T extends Exception> implements ExceptionMapper<T> {
    @Context
    protected Request request;

    @Context
    protected UriInfo uri;
}
