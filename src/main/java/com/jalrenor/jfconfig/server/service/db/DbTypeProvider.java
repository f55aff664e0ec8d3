package com.jalrenor.jfconfig.server.service.db;

import org.jalrenor.storage.DbType;

/**
 * A getter for the {@link DbType} after it has been determined.
 */
public interface DbTypeProvider {

    /**
     * Single-tenant mode reads this from DbProperties; multi-tenant mode always returns
     * POSTGRESQL.
     */
    DbType getDbType();
}
