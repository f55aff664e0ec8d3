/*
 * Holds the tenant id "DEFAULT"; UtilityClass makes the field static.
 */
package com.jalrenor.jfconfig.server.common;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
    public final String DEFAULT_TENANT_ID = "DEFAULT";
}
