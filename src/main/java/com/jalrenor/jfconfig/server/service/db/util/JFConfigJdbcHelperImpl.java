/*
 * Routes selects and updates to one TimeoutJdbcHelper built over the primary data source with the
 * configured database timeout, and answers the database type by asking the injected
 * DbTypeProvider. Which data source and provider arrive depends on the active tenant
 * configuration, so in multi-tenant mode the helper wraps a TenantAwareDataSource and the type is
 * PostgreSQL.
 */
package com.jalrenor.jfconfig.server.service.db.util;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A utility for creating a JdbcHelper connection to the database.
 */
@Service
public class JFConfigJdbcHelperImpl implements JFConfigJdbcHelper {
    private static final Logger log = LoggerFactory.getLogger(JFConfigJdbcHelperImpl.class);

    private final DbTypeProvider dbTypeProvider;

    // JDBC helper that applies the configured database timeout to queries
    private final TimeoutJdbcHelper jdbcHelper;

    /**
     * The dataSource qualifier selects the primary bean declared by DbConfigFactory; the timeout
     * is read once during construction.
     */
    @Autowired
    public JFConfigJdbcHelperImpl(DbTypeProvider dbTypeProvider,
                                  @Qualifier("dataSource") JFrogDataSource dataSource,
                                  ConfigurationProvider configurationProvider) {
        this.jdbcHelper = new TimeoutJdbcHelper(dataSource, configurationProvider.getDatabaseTimeoutSeconds());
        this.dbTypeProvider = dbTypeProvider;
    }

    @Override
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        // Both query methods pass the query and parameters through unchanged, so the timeout
        // applied is the one fixed when the helper was built.
        return jdbcHelper.executeSelect(query, params);
    }

    @Override
    public int executeUpdate(String query, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(query, params);
    }

    @Override
    public DataSource getDataSource() {
        // Returns the data source held by the timeout helper, which is the same bean injected into
        // the constructor.
        return jdbcHelper.getDataSource();
    }

    @Override
    public DbType getDbType() {
        // Not cached: the provider is consulted on each call.
        return dbTypeProvider.getDbType();
    }

    @Override
    public TimeoutJdbcHelper getJdbcHelper() {
        // Hands out the same helper instance used internally, so callers share its timeout
        // setting.
        return jdbcHelper;
    }

    private DatabaseMetaData getDbMetadata() throws SQLException {
        try (Connection connection = jdbcHelper.getDataSource().getConnection()) {
            return connection.getMetaData();
        }
    }

    private void printConnectionInfo(DatabaseMetaData dbMetadata) throws SQLException {
        log.info("Database: {} {}. Driver: {} {}", dbMetadata.getDatabaseProductName(),
                dbMetadata.getDatabaseProductVersion(), dbMetadata.getDriverName(), dbMetadata.getDriverVersion());
    }
}
