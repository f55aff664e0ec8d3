/* Stand-in for the maker's multi-tenant library: reads {@code <service>.multiTenancy.<name>} from system.yaml, falling back to {@code shared.multiTenancy.<name>}. */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Path;

public class MultiTenantConfigurationImpl implements MultiTenantConfiguration {
    private final SysConfig sysConfig;
    private final String serviceName;

    public MultiTenantConfigurationImpl(SysConfig sysConfig, String serviceName) {
        this.sysConfig = sysConfig;
        this.serviceName = serviceName;
    }

    private String read(String name, String defaultValue) {
        return sysConfig.get(serviceName + ".multiTenancy." + name)
                .or(() -> sysConfig.get("shared.multiTenancy." + name)).orElse(defaultValue);
    }

    @Override
    public boolean getEnabled() {
        return Boolean.parseBoolean(read("enabled", "false"));
    }

    @Override
    public String getCellId() {
        return read("cellId", null);
    }

    @Override
    public String getKeyPrefix() {
        return read("keyPrefix", "");
    }

    @Override
    public String getMetaTenantId() {
        return read("metaTenantId", null);
    }

    @Override
    public TenantRegistryClientConfiguration getTenantRegistryClientConfiguration() {
        Path file = sysConfig.getHomeDir().resolve(read("registry.file", "var/etc/tenants.yaml"));
        return new TenantRegistryClientConfiguration(file, Long.parseLong(read("registry.pollIntervalMillis", "2000")));
    }
}
