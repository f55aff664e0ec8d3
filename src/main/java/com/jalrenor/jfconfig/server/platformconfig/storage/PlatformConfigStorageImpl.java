/*
 * Persists platform configuration entries through the DAO, wrapping each call in a vavr Try so
 * that SQL failures become StorageException and outcomes are logged. A save goes saveConfig, then
 * upsert, then updateDb: the stored revision for the key is read first, and the entity is inserted
 * when no row exists or updated only when its revision is strictly newer. Stale writes surface as
 * OutdatedConfigurationException and are logged at debug level. Each public method ends with
 * get(), so a failure is rethrown to the caller rather than returned.
 */
package com.jalrenor.jfconfig.server.platformconfig.storage;

import com.jalrenor.jfconfig.server.dao.PlatformConfigDao;
import com.jalrenor.jfconfig.server.exceptions.OutdatedConfigurationException;
import com.jalrenor.jfconfig.server.exceptions.StorageException;
import com.jalrenor.jfconfig.server.platformconfig.DbPlatformConfig;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigEntity;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMapper;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;

@Service
@Slf4j
public class PlatformConfigStorageImpl implements PlatformConfigStorage {
    private final PlatformConfigDao dao;
    /**
     * Converts between database rows and entities: saves map entity to row, reads map row to
     * entity.
     */
    private final PlatformConfigMapper mapper;

    public PlatformConfigStorageImpl(PlatformConfigDao dao, PlatformConfigMapper mapper) {
        this.dao = dao;
        this.mapper = mapper;
    }

    @Override
    public void saveConfig(PlatformConfigEntity configEntity) {
        log.debug("Updating configuration: {}", configEntity);
        String configKey = configEntity.getConfigKey();
        // Outdated revisions are logged at debug and other failures at error, but the final get()
        // rethrows both, so a rejected write still reaches the caller as an exception.
        upsert(configEntity).onFailure(e -> {
            if (e instanceof OutdatedConfigurationException) {
                log.debug("Could not update configuration for key: {}; revision: {}",
                        configKey, configEntity.getRevision(), e);
            } else {
                log.error("Could not update configuration for key: {}; revision: {}",
                        configKey, configEntity.getRevision(), e);
            }
        }).onSuccess(result -> log.debug("Successfully updated config for key: {}", configKey))
                .get();
    }

    @Override
    public void saveConfigs(Collection<PlatformConfigEntity> configEntities) {
        // Entities are saved in iteration order, and the first failure, including an outdated
        // revision, aborts the remaining saves; entries already saved stay saved.
        configEntities.forEach(this::saveConfig);
    }

    @Override
    public Optional<PlatformConfigEntity> getConfig(String key) {
        // A missing row gives an empty Optional, not a failure. Only SQLException is turned into
        // StorageException; other exceptions, including any thrown by the mapper, pass through
        // unchanged to get().
        return Try.<Optional<DbPlatformConfig>>of(() -> dao.getConfig(key))
                .mapFailure(Case($(instanceOf(SQLException.class)),
                        e -> newStorageException("Could not find config for key: %s", e, key)))
                .mapTry(dbConfig -> dbConfig.map(mapper::dbObjectToEntity))
                .onFailure(e -> log.error("Could not get configuration for key: {}", key, e))
                .onSuccess(configEntity -> logOptionalConfiguration(key, configEntity.orElse(null)))
                .get();
    }

    @Override
    public void deleteConfig(String key) {
        // get() rethrows the mapped failure, so a failed delete reaches the caller.
        Try.of(() -> dao.deleteConfig(key))
                .mapFailure(Case($(instanceOf(SQLException.class)),
                        e-> newStorageException("Couldn't delete config key: %s", e, key)))
                .onFailure(e -> log.error("Could not delete configuration for key {}", key, e))
                .get();
    }

    @Override
    public void deleteConfigs(Collection<String> keys) {
        // Keys are deleted one at a time; a failing key stops the rest, since deleteConfig
        // throws on DAO failure.
        keys.forEach(this::deleteConfig);
    }

    /**
     * Returns the affected row count on success. An integrity violation, as when two writers
     * insert the same new key, is logged at debug first; since it is itself an SQLException it is
     * then wrapped as StorageException like any other SQL error.
     */
    private Try<Integer> upsert(PlatformConfigEntity configEntity) {
        String configKey = configEntity.getConfigKey();
        return Try.of(() -> dao.getCurrentRevisionByKey(configKey))
                .mapTry(optionalRevision -> updateDb(configEntity, optionalRevision.orElse(null)))
                // no affected rows means a newer revision was stored meanwhile
                .filterTry(rowsAffected -> rowsAffected > 0,
                        () -> newOutdatedException(configEntity, configKey))
                .onFailure(SQLIntegrityConstraintViolationException.class,
                        e -> logRaceCondition(configKey, e))
                .mapFailure(Case($(instanceOf(SQLException.class)),
                        e -> newStorageException("Could not upsert config for key: %s", e, configKey)));
    }

    /**
     * A null revision means no stored row, so the entity is inserted. Otherwise the incoming
     * revision must be strictly greater: with 5 stored, incoming 4 or 5 throws and incoming 6
     * updates. The check uses a revision read in a separate DAO call, so upsert also checks the
     * update's row count.
     */
    private Integer updateDb(PlatformConfigEntity configEntity, @Nullable Long currentRevision) throws SQLException {
        if (currentRevision == null) {
            return dao.insert(mapper.entityToDbObject(configEntity));
        }
        if (currentRevision >= configEntity.getRevision()) {
            throw new OutdatedConfigurationException(String.format("Outdated configuration for key `%s`; " +
                    "current config revision: %s, incoming config revision: %s",
                    configEntity.getConfigKey(), currentRevision, configEntity.getRevision()));
        }
        return dao.update(mapper.entityToDbObject(configEntity));
    }

    private void logOptionalConfiguration(String key, @Nullable PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            log.debug("No configuration found for key: {}", key);
            return;
        }
        log.debug("Configuration found: {}", configEntity);
    }

    @Nonnull
    private StorageException newStorageException(String error, Throwable t, Object... params) {
        return new StorageException(String.format(error, params), t);
    }

    private void logRaceCondition(String configKey, SQLIntegrityConstraintViolationException e) {
        log.debug("Could not insert configuration for key: {}", configKey, e);
    }

    @Nonnull
    private OutdatedConfigurationException newOutdatedException(PlatformConfigEntity configEntity, String configKey) {
        return new OutdatedConfigurationException(String.format("Outdated configuration for key `%s`; " +
                "incoming config revision: %s", configKey, configEntity.getRevision()));
    }

    @Override
    public void deleteAll() {
        // The row count returned by the DAO is only logged; a SQL failure is rethrown as
        // StorageException by get().
        Try.of(dao::deleteAll).mapFailure(Case($(instanceOf(SQLException.class)),
                e -> newStorageException("Could not delete all platform config", e)))
                .onSuccess(count -> log.debug("{} platform configurations removed successfully", count)).get();
    }

    @Override
    public List<DbPlatformConfig> getAll() {
        return Try.of(dao::getAll)
                .mapFailure(Case($(instanceOf(SQLException.class)),
                        e -> newStorageException("Could not get all platform config", e)))
                .onSuccess(configs -> log.debug("{} platform configurations fetched successfully", configs)).get();
    }

    @Override
    public List<String> getConfigKeys() {
        return Try.of(dao::getConfigKeys)
                .mapFailure(Case($(instanceOf(SQLException.class)),
                        e -> newStorageException("Could not get configuration keys", e)))
                .onSuccess(keys -> log.debug("platform configuration keys: {}", keys)).get();
    }

    @Override
    public List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern) {
        // Mapping runs before mapFailure, so only SQL errors from the DAO become StorageException;
        // an empty result gives an empty list.
        return Try.of(() -> dao.getConfigurationByKeysMatching(keyPattern))
                .mapTry(dbPlatformConfigs -> dbPlatformConfigs.stream().map(mapper::dbObjectToEntity).collect(Collectors.toList()))
                .mapFailure(Case($(instanceOf(SQLException.class)),
                        e -> newStorageException("Could not get configurations", e)))
                .get();
    }
}
