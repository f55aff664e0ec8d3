/* Stand-in for the maker's storage library (org.jalrenor.storage): reads a pool's connection figures. */
package org.jalrenor.storage.multitenant;

import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import org.jalrenor.storage.HikariJDBCDataSource;

public final class DataSourceMetricUtils {

    private DataSourceMetricUtils() {
    }

    /** Empty when the source holds no started Hikari pool. */
    public static Optional<DataSourcePoolMetrics> poolMetrics(DataSource dataSource) throws SQLException {
        if (!dataSource.isWrapperFor(HikariJDBCDataSource.class)) {
            return Optional.empty();
        }
        HikariPoolMXBean pool = dataSource.unwrap(HikariJDBCDataSource.class).getHikariPoolMXBean();
        return Optional.ofNullable(pool).map(p -> new DataSourcePoolMetrics(p.getActiveConnections(),
                p.getIdleConnections(), p.getThreadsAwaitingConnection(), p.getTotalConnections()));
    }

    public record DataSourcePoolMetrics(int activeConnection, int idleConnection, int awaitingConnection,
                                        int totalConnection) {
    }
}
