/*
 * Waits up to the configured bootstrap key read timeout until the system configuration yields the
 * master key. An IllegalStateException from the wait is logged with a hint about Access and
 * database setup, then rethrown so the caller's startup does not proceed.
 */
package com.jalrenor.jfconfig;

import com.jalrenor.sysconf.SysConfig;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.security.common.KeyUtils;

@UtilityClass
@Slf4j
@SuppressWarnings({"java:S1166", "java:S112"})
public class SingleTenantMasterKeyInitializer {
    public static void init(SysConfig sysConfig) {
        try {
            KeyUtils.waitForKey("MasterKey",
                    sysConfig.helper().getBootstrapKeyReadTimeoutMs(),
                    () -> sysConfig.helper().getMasterKey());
        } catch (IllegalStateException e) {
            log.warn("Error resolving the master key. Check that Access started successfully and verify the database configuration. "
                    + "https://docs.example/help/r/installation-setup-documentation/database-configuration");
            throw e;
        }
    }
}
