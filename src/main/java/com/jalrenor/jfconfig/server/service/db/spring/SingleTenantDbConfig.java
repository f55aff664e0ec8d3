/*
 * Builds the data source used when SingleTenantCondition matches, from database properties derived
 * from the configuration provider; the same properties bean also answers the database type through
 * DbTypeProvider.
 */
package com.jalrenor.jfconfig.server.service.db.spring;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.environment.JFConfigDbProperties;
import com.jalrenor.jfconfig.server.config.SingleTenantCondition;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;

import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Configures the data source for a single-tenant environment. This configuration is loaded when the application is
 * running in single-tenant mode.
 */
@Configuration
@Conditional(SingleTenantCondition.class)
@RequiredArgsConstructor
public class SingleTenantDbConfig extends DbConfigFactory {
    private final ConfigurationProvider configurationProvider;

    @Bean
    public DbProperties dbProperties() {
        return JFConfigDbProperties.createDbProperties(configurationProvider);
    }

    @Bean
    public DbTypeProvider dbTypeProvider(DbProperties dbProperties) {
        // A method reference, so getDbType is asked of the properties bean on every call rather
        // than copied once.
        return dbProperties::getDbType;
    }

    @Override
    public JFrogDataSource dataSource() {
        // Calls dbProperties() directly; in a proxied Configuration class this returns the
        // registered bean instead of building a second properties object.
        return new DataSourceFactory().createDataSource(dbProperties());
    }

}
