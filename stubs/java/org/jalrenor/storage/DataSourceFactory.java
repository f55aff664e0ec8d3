/* Stand-in for the maker's storage library (org.jalrenor.storage): builds a Hikari pool for the DbProperties it is given, wrapped so that slow queries are recorded. */
package org.jalrenor.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.jalrenor.storage.metric.MetricsDataSource;

public class DataSourceFactory {

    public JFrogDataSource createDataSource(DbProperties properties) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(properties.getUrl());
        config.setUsername(properties.getUsername());
        config.setPassword(properties.getPassword());
        if (properties.getDriverClass() != null) {
            config.setDriverClassName(properties.getDriverClass());
        }
        config.setMaximumPoolSize(properties.getMaxOpenConnections());
        config.setMinimumIdle(properties.getMinIdleConnections());
        config.setPoolName(properties.getPoolName());
        return new MetricsDataSource(new HikariJDBCDataSource(new HikariDataSource(config)),
                properties.getSlowQueryThresholdMillis());
    }
}
