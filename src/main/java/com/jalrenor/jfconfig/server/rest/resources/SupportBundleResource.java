/*
 * Generates a ZIP support bundle for a PUT to v1/system/support/bundle/{id}. The steps run in a
 * fixed order: require a principal holding the support bundle scope, refuse SaaS setups, parse the
 * JSON body into a SupportBundleConfig, and parse the service-id header into a ServiceId. It then
 * fills a missing id, creation time and parameters, and streams the service's result back as an
 * attachment. Once generation has started, the bundle is deleted by its path id in a finally
 * block. Failures in the earlier steps skip that delete.
 */
package com.jalrenor.jfconfig.server.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.ForbiddenException;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.jfconfig.server.security.TokenPrincipal;
import com.jalrenor.jfconfig.server.supportbundle.SupportBundleService;

import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.springframework.stereotype.Component;

@Slf4j
@Path("v1/system/support")
@Component
@AllArgsConstructor
public class SupportBundleResource {

    private final ConfigurationProvider configurationProvider;
    private final AuthorizationService authorizationService;
    private final SupportBundleService supportBundleService;
    private final ObjectMapper objectMapper;

    /**
     * The path id fills %s, so bundle id abc gives attachment; filename="abc.zip".
     */
    private static final String CONTENT_DISPOSITION = "attachment; filename=\"%s.zip\"";
    private static final String ZIP_CONTENT_TYPE = "application/zip";
    private static final String SUPPORT_BUNDLE_SCOPE = "system:supportbundle:x";

    /**
     * Endpoint to generate a support bundle.
     *
     * @param securityContext The security context providing user authentication.
     * @param rawSupportBundleConfig The configuration for the support bundle.
     * @return The generated support bundle as a ZIP file.
     */
    @PUT
    @Path("bundle/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response generateSupportBundle(
            @Context SecurityContext securityContext,
            @PathParam("id") @NotBlank String bundleId,
            @NotBlank String rawSupportBundleConfig,
            @HeaderParam("X-JFrog-Service-Id") @NotBlank String artifactoryServiceId,
            @HeaderParam("X-Jfrog-Node-Id") @NotBlank String nodeId) {
        // Verify the user has the necessary  scope
        TokenPrincipal tokenPrincipal = getTokenPrincipal(securityContext);
        // The principal's null check runs first, so an anonymous call is refused before any scope
        // is consulted.
        authorizationService.assertHasScope(tokenPrincipal, SUPPORT_BUNDLE_SCOPE);
        // Verify that the resource is not requested on a SAAS setup.
        if (configurationProvider.isSaas()) {
            // This is refused only after authorization, so a caller without the scope gets that
            // failure rather than this one.
            throw new ForbiddenException("Resource is not available in SaaS");
        }
        // Build the support bundle based on the provided configuration
        SupportBundleConfig supportBundleConfig = unmarshalBundleConfig(rawSupportBundleConfig);
        // Create the service Id object
        ServiceId convertedArtifactoryServiceId = convertToServiceId(artifactoryServiceId);
        // A null, empty or whitespace-only id in the body is replaced by the path id. A non-blank
        // body id is kept, but the filename and the later delete still use the path id.
        if (StringUtils.isBlank(supportBundleConfig.getId())) {
            supportBundleConfig.setId(bundleId);
        }
        // A missing creation time defaults to the current time in the system default zone.
        if (supportBundleConfig.getCreated() == null) {
            supportBundleConfig.setCreated(ZonedDateTime.now());
        }
        // An empty parameters object is supplied so the service never receives null parameters.
        if (supportBundleConfig.getParameters() == null) {
            supportBundleConfig.setParameters(new SupportBundleParameters());
        }
        try {
            InputStream supportBundle = supportBundleService.generateBundle(supportBundleConfig, convertedArtifactoryServiceId, nodeId);
            return Response.ok(supportBundle)
                    .header(HttpHeaders.CONTENT_DISPOSITION, String.format(CONTENT_DISPOSITION, bundleId))
                    .header(HttpHeaders.CONTENT_TYPE, ZIP_CONTENT_TYPE)
                    .build();
        } catch (IOException e) {
            // An I/O failure becomes a 500 that names the bundle id, and the cause is logged only
            // at debug level.
            log.debug("I/O Error creating Support Bundle '{}'", bundleId, e);
            throw new InternalServerErrorException(String.format("Error creating Support Bundle '%s'", bundleId), e);
        } catch (Exception e) {
            // Any other failure becomes a 400 carrying the original exception's message.
            log.debug("Error creating Support Bundle '{}'", bundleId, e);
            throw new BadRequestException(e.getMessage(), e);
        } finally {
            // This runs after the response is built and after either exception is thrown, so
            // cleanup is attempted in both cases.
            deleteBundle(bundleId);
        }
    }

    private TokenPrincipal getTokenPrincipal(SecurityContext securityContext) {
        Principal principal = securityContext.getUserPrincipal();
        // A missing principal means an anonymous call, and it is refused with Forbidden before
        // anything else.
        if (principal == null) {
            throw new ForbiddenException("Anonymous access is forbidden.");
        }
        return (TokenPrincipal) principal;

    }

    private SupportBundleConfig unmarshalBundleConfig(String rawConfig) {
        try {
            // Malformed or mismatched JSON raises JsonProcessingException, which is turned into a
            // 400.
            return objectMapper.readValue(rawConfig, SupportBundleConfig.class);
        } catch (JsonProcessingException e) {
            log.error("Error processing the provided configuration", e);
            throw new BadRequestException("Error processing the provided configuration", e);
        }
    }

    private ServiceId convertToServiceId(String serviceId) {
        try {
            // A header that fromFormattedName rejects with IllegalArgumentException becomes a 400
            // that quotes the bad value.
            return ServiceId.fromFormattedName(serviceId);
        } catch (IllegalArgumentException e) {
            log.error("Invalid service Id '{}'", serviceId, e);
            throw new BadRequestException(String.format("Invalid service Id '%s'", serviceId), e);
        }
    }

    private void deleteBundle(String bundleId) {
        try {
            supportBundleService.delete(bundleId);
        } catch (Exception e) {
            // A delete failure is only logged, so it never replaces the response or an exception
            // already being thrown.
            log.warn("Unable to delete support bundle {}", bundleId, e);
        }
    }
}
