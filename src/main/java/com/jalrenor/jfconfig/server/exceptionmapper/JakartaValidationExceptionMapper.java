/*
 * Turns a Bean Validation ConstraintViolationException into a 400 reply with message "Invalid
 * input" and one readable detail string per violation, logged only at debug.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JakartaValidationExceptionMapper extends BaseExceptionMapper<ConstraintViolationException> {

    @Override
    public Response toResponse(ConstraintViolationException exception) {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), exception.getMessage(), exception);

        String[] details = exception.getConstraintViolations().stream().map(this::toMessage).toArray(String[]::new);
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.validationError("Invalid input", details));

        return Response.status(Response.Status.BAD_REQUEST).entity(responseWrapper).
                type(MediaType.APPLICATION_JSON).build();
    }

    private String toMessage(ConstraintViolation<?> violation) {
        // Doubled quotes are MessageFormat's escape for one quote; e.g. path create.arg0.name,
        // message "must not be blank", value "" gives: 'name' property must not be blank. Invalid
        // value: ''
        return MessageFormat.format("''{0}'' property {1}. Invalid value: ''{2}''",
                getPropertyName(violation.getPropertyPath()),
                violation.getMessage(),
                violation.getInvalidValue());
    }

    /**
     * Keeps the name of the last node in the path; an empty path leaves "<unknown>".
     */
    private String getPropertyName(Path propertyPath) {
        String lastPropertyName = "<unknown>";
        for (Path.Node p : propertyPath) {
            lastPropertyName = p.getName();
        }

        return lastPropertyName;
    }
}
