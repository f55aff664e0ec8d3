/* Stand-in for the maker's storage library (org.jalrenor.storage): simple CRUD on one table. */
package org.jalrenor.storage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Table
 * and column names come from the caller's code; every value is bound as a parameter.
 */
public class SqlDaoHelper<T> {
    private static final QueryControls DEFAULTS = QueryControls.builder().build();

    private final JdbcHelper jdbcHelper;
    private final String table;
    private final RowMapper<T> mapper;

    /** batchSize is the callers' hint for chunked work; every query here reads all its rows. */
    public SqlDaoHelper(JdbcHelper jdbcHelper, DbType dbType, String table, RowMapper<T> mapper, int batchSize) {
        this.jdbcHelper = jdbcHelper;
        this.table = table;
        this.mapper = mapper;
    }

    public List<T> getAll() throws SQLException {
        return findAllByQuery("SELECT * FROM " + table, mapper);
    }

    public Optional<T> findFirstByProperty(String column, Object value) throws SQLException {
        return findFirstValueByQuery(mapper, "SELECT * FROM " + table + " WHERE " + column + " = ?", value);
    }

    public <V> Optional<V> findFirstValueByQuery(RowMapper<V> rowMapper, String query, Object... params) throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(DEFAULTS, query, params)) {
            return resultSet.next() ? Optional.ofNullable(rowMapper.map(resultSet)) : Optional.empty();
        }
    }

    public List<T> findAllByQuery(String query, Object... params) throws SQLException {
        return findAllByQuery(query, mapper, params);
    }

    public <V> List<V> findAllByQuery(String query, RowMapper<V> rowMapper, Object... params) throws SQLException {
        List<V> result = new ArrayList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(DEFAULTS, query, params)) {
            while (resultSet.next()) {
                result.add(rowMapper.map(resultSet));
            }
        }
        return result;
    }

    public int create(List<String> columns, Object... values) throws SQLException {
        String marks = columns.stream().map(c -> "?").collect(Collectors.joining(", "));
        return executeUpdate("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")", values);
    }

    @SafeVarargs
    public final int updateByProperty(Pair<String, ?> where, Pair<String, ?>... values) throws SQLException {
        String sets = Arrays.stream(values).map(p -> p.getLeft() + " = ?").collect(Collectors.joining(", "));
        List<Object> params = new ArrayList<>(Arrays.stream(values).map(Pair::getRight).toList());
        params.add(where.getRight());
        return executeUpdate("UPDATE " + table + " SET " + sets + " WHERE " + where.getLeft() + " = ?", params.toArray());
    }

    public int deleteByProperty(String column, Object value) throws SQLException {
        return executeUpdate("DELETE FROM " + table + " WHERE " + column + " = ?", value);
    }

    public int deleteAll() throws SQLException {
        return executeUpdate("DELETE FROM " + table);
    }

    public int executeUpdate(String query, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(DEFAULTS, query, params);
    }

    /** Maps the current row of a result set. */
    @FunctionalInterface
    public interface RowMapper<R> {
        R map(ResultSet resultSet) throws SQLException;
    }
}
