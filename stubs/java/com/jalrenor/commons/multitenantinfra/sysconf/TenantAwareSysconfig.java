/* Stand-in for the maker's multi-tenant library: the system.yaml under a home dir with the current tenant's settings (database properties, then additional properties) laid over it. */
package com.jalrenor.commons.multitenantinfra.sysconf;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Path;
import java.util.Optional;

public class TenantAwareSysconfig {
    private final TenantContextService contextService;
    private final SysConfig sysConfig;

    private TenantAwareSysconfig(Path homeDir, TenantContextService contextService) {
        this.contextService = contextService;
        this.sysConfig = new SysConfig(homeDir);
    }

    public Optional<TenantContext> getTenantContext() {
        return contextService.getOptionalTenantContext();
    }

    /** The current tenant's value for a dotted key, else system.yaml's. */
    public Optional<String> get(String key) {
        return getTenantContext()
                .map(t -> t.getDatabaseProperties().getOrDefault(key, t.getAdditionalProperties().get(key)))
                .or(() -> sysConfig.get(key));
    }

    public static class Builder {
        private String home;
        private TenantContextService contextService;

        public Builder withHome(String home) {
            this.home = home;
            return this;
        }

        public Builder withTenantContextService(TenantContextService contextService) {
            this.contextService = contextService;
            return this;
        }

        public TenantAwareSysconfig build() {
            return new TenantAwareSysconfig(Path.of(home), contextService);
        }
    }
}
