/* Stand-in for the maker's multi-tenant library: the settings every tenant must carry. */
package com.jalrenor.commons.multitenantinfra.registry;

import java.util.Set;

public final class TenantRegistryUtils {
    private TenantRegistryUtils() {
    }

    public static Set<String> getDatabaseMandatoryKeys(String serviceName) {
        return Set.of(serviceName + ".database.url");
    }
}
