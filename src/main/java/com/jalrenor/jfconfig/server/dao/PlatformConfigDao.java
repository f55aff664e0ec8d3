/*
 * Reads and writes rows of the jfconfig_platform_config table through one SqlDaoHelper, built in
 * the constructor with a row mapper that turns each result row into a DbPlatformConfig. Inserts
 * stamp created and modified with the same clock reading. Updates only overwrite a row whose
 * stored revision is lower than the incoming one, so a stale or repeated write matches no row.
 * Lookups go by exact key, by LIKE pattern, or over the whole table, and deletes go by key or over
 * the whole table.
 */
package com.jalrenor.jfconfig.server.dao;

import com.jalrenor.jfconfig.server.platformconfig.DbPlatformConfig;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;
import com.jalrenor.jfconfig.server.service.db.util.JFConfigJdbcHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.jalrenor.common.ClockUtils;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.stereotype.Repository;

@Repository
public class PlatformConfigDao {
    private static final String JFCONFIG_PLATFORM_CONFIG = "jfconfig_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String GET_ALL_KEYS = "SELECT config_key FROM jfconfig_platform_config";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String IS_SECRET_COLUMN = "is_secret";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * The revision bound in the WHERE clause makes the update conditional: with a stored revision
     * of 5, an incoming revision 6 matches and writes, while 5 or 4 matches nothing and leaves the
     * row as it was.
     */
    private static final String UPDATE_QUERY =
            "UPDATE jfconfig_platform_config SET configuration = ?,revision = ?,modified = ?,is_secret = ?" +
                    " WHERE config_key = ? AND revision < ?";
    private static final String CURRENT_REVISION_QUERY =
            "SELECT revision FROM jfconfig_platform_config WHERE config_key=?";
    /**
     * The pattern is bound as given, so callers supply their own % and _ wildcards; for example
     * "db.%" matches every key that starts with "db.".
     */
    private static final String GET_ALL_BY_PATTERN =
            "SELECT * FROM jfconfig_platform_config WHERE config_key LIKE ?";
    private final SqlDaoHelper<DbPlatformConfig> platformConfigDaoHelper;

    public PlatformConfigDao(JFConfigJdbcHelper jdbcHelper, DbTypeProvider dbTypeProvider) {
        // The mapper passed here is what turns rows into DbPlatformConfig for the helper's own
        // finders, which getConfig, getAll and getConfigurationByKeysMatching rely on since they
        // pass no mapper of their own.
        this.platformConfigDaoHelper =
                new SqlDaoHelper<>(jdbcHelper.getJdbcHelper(), dbTypeProvider.getDbType(),
                        JFCONFIG_PLATFORM_CONFIG, this::getConfigFromResultSet, 100);
    }

    /**
     * Yields an empty Optional when no row has this key, and reads only the revision column rather
     * than the whole row.
     */
    public Optional<Long> getCurrentRevisionByKey(String key) throws SQLException {
        return platformConfigDaoHelper.findFirstValueByQuery(rs -> rs.getLong(REVISION_COLUMN),
                CURRENT_REVISION_QUERY, key);
    }

    public int insert(DbPlatformConfig config) throws SQLException {
        // One clock reading feeds both created and modified, so a freshly inserted row has the two
        // equal.
        long now = ClockUtils.epochMillis();
        // Column names and values pair up by position, so the order of this list must match the
        // order of the values after it; the secret flag is stored as a byte.
        return platformConfigDaoHelper.create(List.of(
                KEY_COLUMN,
                REVISION_COLUMN,
                CREATED_COLUMN,
                MODIFIED_COLUMN,
                CONFIGURATION_COLUMN,
                IS_SECRET_COLUMN
        ), config.getKey(),
                config.getRevision(),
                now,
                now,
                config.getConfiguration(),
                DaoUtils.booleanAsByte(config.isSecret()));
    }

    public int update(DbPlatformConfig config) throws SQLException {
        long now = ClockUtils.epochMillis();
        // Values are bound in UPDATE_QUERY's placeholder order, and the revision appears twice:
        // first as the new stored value, last as the lower bound in the WHERE clause.
        return platformConfigDaoHelper.executeUpdate(UPDATE_QUERY,
                config.getConfiguration(),
                config.getRevision(),
                now,
                DaoUtils.booleanAsByte(config.isSecret()),
                config.getKey(),
                config.getRevision());
    }

    public Optional<DbPlatformConfig> getConfig(String key) throws SQLException {
        return platformConfigDaoHelper.findFirstByProperty(KEY_COLUMN, key);
    }

    public List<DbPlatformConfig> getAll() throws SQLException {
        return platformConfigDaoHelper.getAll();
    }

    /**
     * The mapper reads created but not modified, so rows loaded through this DAO carry no modified
     * timestamp.
     */
    private DbPlatformConfig getConfigFromResultSet(ResultSet resultSet) throws SQLException {
        return DbPlatformConfig.builder()
                .key(resultSet.getString(KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(REVISION_COLUMN))
                .isSecret(resultSet.getBoolean(IS_SECRET_COLUMN))
                .created(resultSet.getLong(CREATED_COLUMN))
                .build();
    }

    public int deleteConfig(String key) throws SQLException {
        return platformConfigDaoHelper.deleteByProperty(KEY_COLUMN, key);
    }

    public int deleteAll() throws SQLException {
        return platformConfigDaoHelper.deleteAll();
    }

    public List<String> getConfigKeys() throws SQLException {
        // Selects only the key column, so configuration bytes are not loaded for every row.
        return platformConfigDaoHelper.findAllByQuery(GET_ALL_KEYS, res -> res.getString(KEY_COLUMN));
    }

    public List<DbPlatformConfig> getConfigurationByKeysMatching(String keyPattern) throws SQLException {
        // GET_ALL_BY_PATTERN selects every column, so its rows go through the same mapper as
        // getAll.
        return platformConfigDaoHelper.findAllByQuery(GET_ALL_BY_PATTERN, keyPattern);
    }
}
