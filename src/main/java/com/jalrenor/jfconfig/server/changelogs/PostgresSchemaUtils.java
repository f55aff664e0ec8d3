/*
 * Reports whether Flyway's history table already exists in PostgreSQL's public schema, so the
 * factory can pin the default schema to public. It opens and closes its own connection. It returns
 * false when the URL sets a schema itself, when the table is absent, or on any SQL error.
 */
package com.jalrenor.jfconfig.server.changelogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class PostgresSchemaUtils {

    public static boolean isTableInPublicSchema(DataSource dataSource, String flywayTableName, Logger log) {
        try (Connection connection = dataSource.getConnection()) {
            String connectionUrl = connection.getMetaData().getURL();

            // 1. Check URL parameters first
            if (connectionUrl.contains("currentSchema") || connectionUrl.contains("search_path")) {
                log.debug("Connection URL contains schema parameters (currentSchema or search_path). Skipping schema check.");
                return false;
            }

            // 2. Fallback: Query the database to see if the table is actually in 'public'
            String sql = "SELECT 1 FROM pg_tables WHERE schemaname = 'public' AND tablename = ? LIMIT 1";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // The table name is bound as a parameter and compared exactly against
                // `pg_tables.tablename`.
                stmt.setString(1, flywayTableName);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        log.debug("Found {} table in 'public' schema via direct query.", flywayTableName);
                        return true;
                    }
                }
            }

            log.debug("No {} table found in 'public' schema.", flywayTableName);
            return false;

        } catch (SQLException e) {
            // Errors, including failure to connect, are logged and treated as "not in public".
            log.error("Error checking public schema for table {}", flywayTableName, e);
            return false;
        }
    }
}
