/*
 * Builds the data source used when MultiTenantCondition matches. A tenant-aware sysconfig rooted
 * at the configured home directory is combined with the tenant context and registry services into
 * a TenantAwareDataSource, which is given DataSourceFactory's createDataSource as its creation
 * function. The database type is fixed here rather than read from properties.
 */
package com.jalrenor.jfconfig.server.service.db.spring;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.config.MultiTenantCondition;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;

import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Configures the data source for a multi-tenant environment. This configuration is loaded when the application is
 * running in multi-tenant mode.
 */
@Configuration
@Conditional(MultiTenantCondition.class)
@RequiredArgsConstructor
public class MultiTenantDbConfig extends DbConfigFactory {
    /**
     * The Lombok-generated constructor injects these final fields; this one supplies the system
     * config whose home directory anchors the tenant sysconfig.
     */
    private final ConfigurationProvider configurationProvider;
    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;

    @Override
    public JFrogDataSource dataSource() {
        TenantAwareSysconfig tenantAwareSysconfig = getTenantAwareSysconfig();
        DataSourceFactory factory = new DataSourceFactory();
        // A fresh factory is created for the wrapper, and its createDataSource method is passed by
        // reference rather than called here.
        return new TenantAwareDataSource(tenantAwareSysconfig, tenantContextService, tenantRegistryService,
                "jfconfig", factory::createDataSource);
    }

    @Bean
    public DbTypeProvider dbTypeProvider() {
        // Always reports PostgreSQL, so any code that branches on the database type sees the same
        // value in multi-tenant mode.
        return () -> DbType.POSTGRESQL;
    }

    private TenantAwareSysconfig getTenantAwareSysconfig() {
        // The home path is made absolute before it is turned into a string, so a relative home
        // directory resolves against the working directory at startup.
        return new TenantAwareSysconfig.Builder()
                .withHome(configurationProvider.getSysConfig().getHomeDir().toAbsolutePath().toString())
                .withTenantContextService(tenantContextService)
                .build();
    }
}
