package com.jalrenor.jfconfig.server.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.turbo.TurboFilter;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.config.MultiTenantCondition;

import org.jalrenor.common.logging.logback.filters.contextaware.TenantAwareLoggingFilter;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Only created when MultiTenantCondition matches.
 */
@Configuration
@Conditional(MultiTenantCondition.class)
public class TenantLoggingConfiguration {

    /**
     * This bean will add turbo logging filter which will take care of
     * re-directing log messages to tenant specific files.
     *
     * @param configurationProvider The main configuration provider - for the default logback root path
     * @param tenantContextService The tenant context service to expose tenant props
     */
    public TenantLoggingConfiguration(ConfigurationProvider configurationProvider,
                                      TenantContextService tenantContextService) {
        // Requires logback as the SLF4J binding. Any other logger factory fails this cast at
        // startup.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        TenantAwareSysconfig tenantAwareSysconfig = new TenantAwareSysconfig.Builder()
                .withHome(configurationProvider.getSysConfig().getHomeDir().toAbsolutePath().toString())
                .withTenantContextService(tenantContextService)
                .build();

        // Turbo filters are consulted for every logging call in the context, so this applies to
        // all loggers, not just this package.
        TurboFilter filter = new TenantAwareLoggingFilter(tenantAwareSysconfig, "jfconfig");
        filter.start();
        loggerContext.addTurboFilter(filter);
    }

}
