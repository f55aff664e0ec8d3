/*
 * Applies a default query timeout to every select and update unless the caller sets one. The plain
 * overloads build controls holding just that timeout, and the overrides rebuild the caller's
 * controls through buildFromQueryControls before delegating to JdbcHelper.
 */
package com.jalrenor.jfconfig.server.service.db.util;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.QueryControls;

/**
 * The wrapper class over JdbcHelper in order to pass query timeout and network timeout
 */
public class TimeoutJdbcHelper extends JdbcHelper {

    /**
     * Default query timeout, used whenever the caller gives none or gives 0.
     */
    private final int timeout;

    public TimeoutJdbcHelper(JFrogDataSource dataSource, int timeout) {
        super(dataSource);
        this.timeout = timeout;
    }

    @Nonnull
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        // Calls the parent's controls overload directly, so no network timeout or dirty-read flag
        // is set on this path.
        QueryControls queryControls = QueryControls.builder().queryTimeout(timeout).build();
        return super.executeSelect(queryControls, query, params);
    }

    @Override
    @Nonnull
    public ResultSet executeSelect(QueryControls queryControls, String query, Object... params) throws SQLException {
        QueryControls newQueryControls = buildFromQueryControls(queryControls);
        return super.executeSelect(newQueryControls, query, params);
    }

    public int executeUpdate(String query, Object... params) throws SQLException {
        QueryControls queryControls = QueryControls.builder().queryTimeout(timeout).build();
        return super.executeUpdate(queryControls, query, params);
    }

    @Override
    public int executeUpdate(QueryControls queryControls, String query, Object... params) throws SQLException {
        QueryControls newQueryControls = buildFromQueryControls(queryControls);
        return super.executeUpdate(newQueryControls, query, params);
    }

    private QueryControls buildFromQueryControls(QueryControls queryControls) {
        // A query timeout of 0 is treated as unset: with timeout 30, a caller value of 0 becomes
        // 30 while 10 stays 10; the dirty-read flag and network timeout are copied as given.
        QueryControls.QueryControlsBuilder builder = queryControls.isAllowDirtyReads() ?
                QueryControls.builder().allowDirtyReads(true) : QueryControls.builder();
        return builder
                .queryTimeout(queryControls.getQueryTimeout() == 0 ? timeout : queryControls.getQueryTimeout())
                .networkTimeout(queryControls.getNetworkTimeout())
                .build();
    }
}
