/*
 * Immutable error entry placed in ResponseWrapper.errors; the private constructor leaves the
 * static factories as the only way to build one, each fixing the type to one of the constants
 * below.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ErrorDto {

    public static final String TYPE_EXCEPTION = "Exception";
    public static final String TYPE_VALIDATION = "Validation";
    public static final String TYPE_AUTHENTICATION = "Authentication";
    public static final String TYPE_AUTHORIZATION = "Authorization";

    /**
     * Type is one of the four constants; message may be null when built from an exception that has
     * no message.
     */
    String type;
    String message;
    /**
     * Details is set only through the validation factories; every other factory leaves it null.
     */
    Object[] details;

    public static ErrorDto exception(Exception exception) {
        return exception(exception.getMessage());
    }

    public static ErrorDto exception(String message) {
        return new ErrorDto(TYPE_EXCEPTION, message, null);
    }

    public static ErrorDto authenticationError(Exception exception) {
        return new ErrorDto(TYPE_AUTHENTICATION, exception.getMessage(), null);
    }

    public static ErrorDto authorizationError(Exception exception) {
        return new ErrorDto(TYPE_AUTHORIZATION, exception.getMessage(), null);
    }

    public static ErrorDto validationError(String message, Object[] details) {
        return new ErrorDto(TYPE_VALIDATION, message, details);
    }

    public static ErrorDto validationError(Exception exception, Object[] details) {
        return validationError(exception.getMessage(), details);
    }
}
