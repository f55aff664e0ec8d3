/*
 * Unchecked exception for a missing tenant whose message appends the tenant id when one is given,
 * e.g. "Missing tenant: t1".
 */
package com.jalrenor.jfconfig.server.exceptions;

import jakarta.annotation.Nullable;

public class RequiredTenantException extends RuntimeException {
    private static final String MISSING_TENANT = "Missing tenant";

    public RequiredTenantException(@Nullable String tenantId, @Nullable Exception cause) {
        super(tenantId == null ? MISSING_TENANT : MISSING_TENANT + ": " + tenantId, cause);
    }
}
