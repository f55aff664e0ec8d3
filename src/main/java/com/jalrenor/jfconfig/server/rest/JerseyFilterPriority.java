/*
 * Priority values for the REST filters; JAX-RS runs request filters with lower values first.
 */
package com.jalrenor.jfconfig.server.rest;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JerseyFilterPriority {
    public final int TRACER_PRIORITY = 800;
    public final int TENANT_PRIORITY = 900;
    public final int TENANT_LIMIT_PRIORITY = 950;
    public final int REQUEST_LOG_PRIORITY = 1000;
    public final int AUTHENTICATION_PRIORITY = 1100;
}
