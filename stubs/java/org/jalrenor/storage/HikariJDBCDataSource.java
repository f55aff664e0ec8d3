/* Stand-in for the maker's storage library (org.jalrenor.storage): one Hikari connection pool. */
package org.jalrenor.storage;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import javax.sql.DataSource;

public class HikariJDBCDataSource extends JFrogDataSource {
    private final HikariDataSource pool;

    public HikariJDBCDataSource(HikariDataSource pool) {
        this.pool = pool;
    }

    @Override
    protected DataSource target() {
        return pool;
    }

    public HikariPoolMXBean getHikariPoolMXBean() {
        return pool.getHikariPoolMXBean();
    }
}
