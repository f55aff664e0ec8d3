/*
 * Serves three JSON GET probes under v1/system. Readiness asks ReadinessService and answers 503
 * with code UNAVAILABLE and a message when the check fails, otherwise 200 with code OK. Liveness
 * and ping always answer 200 OK without any check. Both carry @NonTenantContext, which readiness
 * does not.
 */
package com.jalrenor.jfconfig.server.rest.resources;

import com.jalrenor.jfconfig.server.multitenant.NonTenantContext;
import com.jalrenor.jfconfig.server.system.ReadinessService;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Path("v1/system")
@Component
@RequiredArgsConstructor
@Produces(MediaType.APPLICATION_JSON)
public class SystemResource {

    private final ReadinessService readinessService;

    private static final String OK = "OK";

    @GET
    @Path("readiness")
    public Response readiness() {
        // The failure body uses the constructor to set both the code and the message, while the
        // success bodies set only the code through the builder.
        if (!readinessService.check()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(new LivenessReadinessResponse("UNAVAILABLE", "One or more of the dependent resources have failed"))
                    .build();
        }

        return Response.ok(LivenessReadinessResponse.builder().code(OK).build()).build();
    }

    @GET
    @Path("liveness")
    @NonTenantContext
    public Response liveness() {
        // No dependency is consulted here, so this answers OK whenever the endpoint can be
        // reached.
        return Response.ok(LivenessReadinessResponse.builder().code(OK).build()).build();
    }

    @GET
    @Path("ping")
    @NonTenantContext
    public Response ping() {
        return Response.ok(LivenessReadinessResponse.builder().code(OK).build()).build();
    }
}
