/*
 * Shared base for the two database configurations, which enables transaction management; each
 * subclass supplies the data source that is registered as the primary bean.
 */
package com.jalrenor.jfconfig.server.service.db.spring;

import org.jalrenor.storage.JFrogDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Configure the database connection and transaction handling for single-tenant and multi-tenant deployments.
 */
@Configuration
@EnableTransactionManagement
public abstract class DbConfigFactory {
    private static final Logger log = LoggerFactory.getLogger(DbConfigFactory.class);

    /**
     * Both the bean name and the Primary marker let JFConfigJdbcHelperImpl select this data source
     * through its dataSource qualifier.
     */
    @Primary
    @Bean(name = "dataSource")
    public abstract JFrogDataSource dataSource();
}
