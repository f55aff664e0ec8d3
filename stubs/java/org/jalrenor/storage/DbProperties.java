/* Stand-in for the maker's storage library (org.jalrenor.storage): the connection settings of one database. */
package org.jalrenor.storage;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder(toBuilder = true)
@ToString(exclude = "password")
public class DbProperties {
    @Builder.Default
    private final DbType dbType = DbType.POSTGRESQL;
    private final String url;
    private final String username;
    private final String password;
    /** Optional; Hikari finds the driver from the URL when unset. */
    private final String driverClass;
    @Builder.Default
    private final int maxOpenConnections = 20;
    @Builder.Default
    private final int minIdleConnections = 1;
    /** Queries taking at least this long are kept as slow queries. */
    @Builder.Default
    private final long slowQueryThresholdMillis = 100;
    @Builder.Default
    private final String poolName = "jfconfig";

    /**
     * Reads the keys type, url, username, password, driver, maxOpenConnections, minIdleConnections
     * and slowQueryThresholdMillis through the given lookup (null when unset).
     */
    public static DbProperties fromSettings(Function<String, String> setting) {
        DbPropertiesBuilder builder = builder().url(setting.apply("url")).username(setting.apply("username"))
                .password(setting.apply("password")).driverClass(setting.apply("driver"));
        Optional.ofNullable(setting.apply("type")).ifPresent(t -> builder.dbType(DbType.valueOf(t.toUpperCase(Locale.ROOT))));
        Optional.ofNullable(setting.apply("maxOpenConnections")).ifPresent(v -> builder.maxOpenConnections(Integer.parseInt(v)));
        Optional.ofNullable(setting.apply("minIdleConnections")).ifPresent(v -> builder.minIdleConnections(Integer.parseInt(v)));
        Optional.ofNullable(setting.apply("slowQueryThresholdMillis")).ifPresent(v -> builder.slowQueryThresholdMillis(Long.parseLong(v)));
        return builder.build();
    }
}
