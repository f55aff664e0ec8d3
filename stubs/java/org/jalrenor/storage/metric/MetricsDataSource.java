/* Stand-in for the maker's storage library (org.jalrenor.storage): wraps a data source and times every statement run through its connections into {@link DatabaseMetrics}. */
package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.jalrenor.storage.JFrogDataSource;

public class MetricsDataSource extends JFrogDataSource {
    private final JFrogDataSource delegate;
    private final DatabaseMetrics metrics;

    public MetricsDataSource(JFrogDataSource delegate, long slowQueryThresholdMillis) {
        this.delegate = delegate;
        this.metrics = new DatabaseMetrics(slowQueryThresholdMillis);
    }

    public DatabaseMetrics getMetrics() {
        return metrics;
    }

    @Override
    protected DataSource target() {
        return delegate;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return timed(Connection.class, delegate.getConnection(), null);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return timed(Connection.class, delegate.getConnection(username, password), null);
    }

    /** Statements made by the connection are wrapped; their execute* calls are timed. */
    @SuppressWarnings("unchecked")
    private <T> T timed(Class<T> type, T target, String preparedSql) {
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            long start = System.nanoTime();
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof PreparedStatement ps && name.startsWith("prepare")) {
                return timed((Class<Object>) method.getReturnType(), ps, (String) args[0]);
            }
            if (result instanceof Statement st && name.equals("createStatement")) {
                return timed(Statement.class, st, null);
            }
            if (name.startsWith("execute")) {
                String sql = args != null && args.length > 0 && args[0] instanceof String s ? s : preparedSql;
                if (sql != null) {
                    metrics.record(sql, (System.nanoTime() - start) / 1_000_000);
                }
            }
            return result;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
