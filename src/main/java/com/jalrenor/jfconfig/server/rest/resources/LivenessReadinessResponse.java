package com.jalrenor.jfconfig.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of ping, liveness and readiness, e.g. {"code":"OK"}; a null message is left out.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LivenessReadinessResponse {
    private String code;
    private String message;
}
