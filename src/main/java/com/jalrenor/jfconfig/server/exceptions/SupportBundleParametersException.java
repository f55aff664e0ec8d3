/*
 * Checked exception for an invalid support bundle parameter; name limit and value -1 yield
 * "Invalid parameter limit: -1".
 */
package com.jalrenor.jfconfig.server.exceptions;

public class SupportBundleParametersException extends Exception {
    private static final String ILLEGAL_PARAMETERS_MESSAGE_FORMAT = "Invalid parameter %s: %s";
    public SupportBundleParametersException(String parameterName, String parameterValue) {
        super(String.format(ILLEGAL_PARAMETERS_MESSAGE_FORMAT, parameterName, parameterValue));
    }
}
