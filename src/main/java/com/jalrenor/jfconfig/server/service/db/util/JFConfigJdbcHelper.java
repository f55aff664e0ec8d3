/*
 * Declares the JDBC access used by the storage layer: selects and updates with variable
 * parameters, plus the underlying data source, the database type and the timeout-aware helper.
 */
package com.jalrenor.jfconfig.server.service.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jalrenor.storage.DbType;

/**
 * An interface for JfConfigJdbcHelperImpl
 */
public interface JFConfigJdbcHelper {
    ResultSet executeSelect(String query, Object... params) throws SQLException;

    int executeUpdate(String query, Object... params) throws SQLException;

    DataSource getDataSource();

    DbType getDbType();

    TimeoutJdbcHelper getJdbcHelper();
}
