/* Stand-in for the maker's storage library (org.jalrenor.storage): runs SQL with bound parameters. */
package org.jalrenor.storage;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Connections come through Spring's DataSourceUtils, so a surrounding Spring transaction is joined.
 */
public class JdbcHelper {
    private final JFrogDataSource dataSource;

    public JdbcHelper(JFrogDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JFrogDataSource getDataSource() {
        return dataSource;
    }

    /** The rows are read into memory, so the connection is released before this returns. */
    @Nonnull
    public ResultSet executeSelect(QueryControls queryControls, String query, Object... params) throws SQLException {
        return run(queryControls, query, params, statement -> {
            try (ResultSet resultSet = statement.executeQuery()) {
                CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                rows.populate(resultSet);
                return rows;
            }
        });
    }

    public int executeUpdate(QueryControls queryControls, String query, Object... params) throws SQLException {
        return run(queryControls, query, params, PreparedStatement::executeUpdate);
    }

    private <R> R run(QueryControls controls, String query, Object[] params, StatementCall<R> call) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            if (controls.getNetworkTimeout() > 0) {
                connection.setNetworkTimeout(Runnable::run, controls.getNetworkTimeout());
            }
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setQueryTimeout(controls.getQueryTimeout());
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return call.apply(statement);
            }
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    private interface StatementCall<R> {
        R apply(PreparedStatement statement) throws SQLException;
    }
}
