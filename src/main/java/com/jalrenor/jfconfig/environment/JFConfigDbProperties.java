/*
 * Builds the single-tenant database settings by handing DbProperties a lookup that reads prefixed
 * SysConfig keys, with coded defaults for url and username.
 */
package com.jalrenor.jfconfig.environment;

import com.jalrenor.sysconf.SysConfig;

import java.util.Map;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.DbProperties;

/**
 * The database of a single-tenant node, from the "jfconfig.database." keys of system.yaml.
 */
@UtilityClass
public class JFConfigDbProperties {
    private static final String PREFIX = "jfconfig.database.";
    /**
     * Only these two keys have defaults; any other unset key looks up to null.
     */
    private static final Map<String, String> DEFAULTS = Map.of(
            "url", "jdbc:postgresql://localhost:5432/jfconfig",
            "username", "postgres");

    public static DbProperties createDbProperties(ConfigurationProvider configurationProvider) {
        SysConfig sysConfig = configurationProvider.getSysConfig();
        // Reads SysConfig on each lookup that DbProperties makes.
        return DbProperties.fromSettings(key -> sysConfig.get(PREFIX + key).orElse(DEFAULTS.get(key)));
    }
}
