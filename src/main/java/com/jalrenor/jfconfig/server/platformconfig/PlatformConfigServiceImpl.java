/*
 * Serves platform configuration reads and writes and routes each call on the migration checker:
 * once migration is done it uses local storage, and before that it proxies to the access service.
 * Secret entries are encrypted with the current tenant's master key before local storage and
 * decrypted on read. Each write or delete publishes a local PlatformConfigUpdate event and a sync
 * change carrying the config key. Migration copies every config from access into storage and
 * tracks its status under the JFCONFIG_MIGRATION_DONE key. Export yields decrypted content, which
 * import re-encrypts while keeping any stored migration marker.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.server.exceptions.MigrationException;
import com.jalrenor.jfconfig.server.exceptions.StorageException;
import com.jalrenor.jfconfig.server.exceptions.TenantContextFailedException;
import com.jalrenor.jfconfig.server.platformconfig.storage.PlatformConfigStorage;
import com.jalrenor.jfconfig.server.proxy.AccessProxyService;
import com.jalrenor.jfconfig.server.service.communication.sync.JFConfigSyncChangeType;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.serializer.SyncDataConversionUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import static com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMigrationChecker.JFCONFIG_MIGRATION_DONE;
import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;

@Service
@Slf4j
public class PlatformConfigServiceImpl implements Backupable<List<PlatformConfigEntity>>, PlatformConfigService {

    /**
     * Sync type for per-key changes. One is published for each written or deleted key.
     */
    public static final SyncChangeType platformConfiguration = new SyncChangeType("platformConfiguration");
    private final ApplicationEventPublisher eventPublisher;
    private final PlatformConfigMapper mapper;
    private final PlatformConfigStorage configStorage;
    /**
     * Handles every call made before migration is done, and also the bulk fetch used by migration.
     */
    private final AccessProxyService migrationService;
    private final PlatformConfigMigrationChecker migrationChecker;
    private final TenantContextService tenantContextService;
    private final TransactionTemplate transactionTemplate;

    public PlatformConfigServiceImpl(ApplicationEventPublisher eventPublisher,
                                     PlatformConfigMapper mapper,
                                     PlatformConfigStorage configStorage,
                                     AccessProxyService migrationService,
                                     TenantContextService tenantContextService,
                                     @Qualifier("migrationChecker") PlatformConfigMigrationChecker migrationChecker,
                                     TransactionTemplate transactionTemplate) {
        this.eventPublisher = eventPublisher;
        this.mapper = mapper;
        this.configStorage = configStorage;
        this.migrationService = migrationService;
        this.migrationChecker = migrationChecker;
        this.tenantContextService = tenantContextService;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public void updateConfiguration(ConfigModel configModel) {
        log.debug("Updating config key: {}", configModel.getConfigKey());
        // Before migration the write goes to access, and events are still published, built from
        // the model as given without encryption.
        if (isMigrationDone()) {
            PlatformConfigEntity configEntity = mapper.modelToEntity(configModel);
            updateConfiguration(configEntity);
            return;
        }
        log.trace("Migration is not completed proxying to access");
        migrationService.updateConfiguration(configModel);
        publishUpdateEvents(mapper.modelToEntity(configModel));
    }

    @Override
    public void updateConfigurations(Collection<ConfigModel> configModels) {
        log.debug("Updating configs: {}", configModels);
        if (isMigrationDone()) {
            List<PlatformConfigEntity> configs = configModels.stream()
                    .map(mapper::modelToEntity)
                    .toList();
            updateConfigurations(configs);
            return;
        }
        // All models go to access in one call, followed by one event pair per model.
        migrationService.updateConfigurations(configModels);
        publishUpdateEvents(configModels.stream()
                .map(mapper::modelToEntity)
                .toList());
    }

    @Override
    public void notifyConfigurationUpdate(String configKey) {
        // When no config is found, a bare UPDATE for the key is published instead, so listeners
        // still hear about it.
        PlatformConfigUpdate platformConfigUpdate = getConfigurationAnonymous(configKey)
                .map(mapper::entityToUpdate)
                .orElseGet(() -> PlatformConfigUpdate.builder().configKey(configKey).type(PlatformConfigUpdateType.UPDATE).build());
        // Publishes only the local event, with no sync change, unlike the write paths.
        publishConfigUpdate(platformConfigUpdate);
    }

    @Override
    public Optional<PlatformConfigEntity> getConfiguration(String key) {
        return getConfigurationAnonymous(key);
    }

    private Optional<PlatformConfigEntity> getConfigurationAnonymous(String key) {
        log.debug("Retrieving config data for key: {}", key);
        try {
            // If the check throws MigrationException, the read falls through to access instead of
            // failing.
            if (isMigrationDone()) {
                return decryptSecretIfNeeded(configStorage.getConfig(key));
            }
        } catch (MigrationException ex) {
            log.warn("Migration is not completed but get config should be allowed");
        }

        // Results from access go through the same decryption step as stored ones.
        return decryptSecretIfNeeded(migrationService.getConfig(key));
    }

    private boolean isMigrationDone() {
        return migrationChecker.isMigrationDone();
    }

    /**
     * Empty and non-secret results are returned as given. A secret gets a rebuilt copy with
     * decrypted config.
     */
    private Optional<PlatformConfigEntity> decryptSecretIfNeeded(Optional<PlatformConfigEntity> config) {
        if (config.isEmpty()) {
            return config;
        }
        PlatformConfigEntity platformConfigEntity = config.get();
        if (!platformConfigEntity.isSecret()) {
            return config;
        }
        return Optional.of(platformConfigEntity.toBuilder()
                .config(getEncryptionWrapper().decryptIfNeeded(platformConfigEntity.getConfig()).getDecryptedData())
                .build());
    }

    private void updateConfiguration(PlatformConfigEntity configEntity) {
        // Encryption comes first so storage holds ciphertext. The events are then built from the
        // encrypted entity.
        configEntity = encryptSecretIfNeeded(configEntity);
        configStorage.saveConfig(configEntity);
        publishUpdateEvents(configEntity);
    }

    private void updateConfigurations(List<PlatformConfigEntity> configEntities) {
        List<PlatformConfigEntity> entities = configEntities.stream()
                .map(this::encryptSecretIfNeeded)
                .toList();
        // Saved in one storage call, then events are published entity by entity.
        configStorage.saveConfigs(entities);
        publishUpdateEvents(entities);
    }

    @Override
    public MigrationStatus migrateConfigsFromAccess() {
        // Refuses to run once migration is done. The status in the message comes from the checker.
        if (isMigrationDone()) {
            log.error("Migration already done");
            throw new MigrationException(String.format("Can't start migration as current status of migration is %s", migrationChecker.migrationStatus()));
        }
        // publish migration in-progress status before updating the database
        MigrationEvent migrationEvent = new MigrationEvent(MigrationStatus.IN_PROGRESS.name());
        SyncChange syncChange = new SyncChange(JFConfigSyncChangeType.platformConfigurationMigration, ClockUtils.epochMillis(), migrationEvent);
        log.debug("Publishing sync change for: {}", syncChange);
        eventPublisher.publishEvent(syncChange);
        eventPublisher.publishEvent(migrationEvent);
        // Stored with a revision one above the current marker, so the first run with no marker
        // writes revision 1.
        updateMigrationStatusInDb(MigrationStatus.IN_PROGRESS);
        // The stages run in order: fetch, encrypt secrets, save all, then overwrite the marker
        // with SUCCESSFUL at revision Integer.MAX_VALUE. A failing stage skips the later ones, so
        // the marker stays IN_PROGRESS until the catch below writes FAILED.
        CompletableFuture<Void> voidCompletableFuture = migrationService.getConfigsFromAccess()
                .thenApply(entities -> entities.stream().map(this::encryptSecretIfNeeded).toList())
                .thenAccept(configStorage::saveConfigs)
                .thenRun(() -> configStorage.saveConfig(
                        PlatformConfigEntity.builder()
                                .configKey(JFCONFIG_MIGRATION_DONE)
                                .config(MigrationStatus.SUCCESSFUL.name())
                                .revision(Integer.MAX_VALUE)
                                .build()
                ));
        SyncChange postChange = null;
        try {
            // Blocks the caller until the chain ends. A stage failure arrives here as an exception
            // and is handled by the catch.
            voidCompletableFuture.join();
            postChange = new SyncChange(JFConfigSyncChangeType.platformConfigurationMigration, ClockUtils.epochMillis(), new MigrationEvent(MigrationStatus.SUCCESSFUL.name()));
        } catch (Exception ex) {
            log.error("Migration failed with error {}", ex.getMessage());
            postChange = new SyncChange(JFConfigSyncChangeType.platformConfigurationMigration, ClockUtils.epochMillis(), new MigrationEvent(MigrationStatus.FAILED.name()));
            // Written one revision past the current marker, e.g. revision 2 after the IN_PROGRESS
            // write at revision 1.
            updateMigrationStatusInDb(MigrationStatus.FAILED);
        }
        log.debug("Publishing sync change for: {}", postChange);
        eventPublisher.publishEvent(postChange);
        // The local event is rebuilt from the sync change's data, so this node gets the same
        // status object as the other nodes.
        eventPublisher.publishEvent(SyncDataConversionUtils.convertData(postChange.getData(), MigrationEvent.class));
        // The returned status is read back from the checker rather than from the outcome computed
        // above.
        return migrationChecker.migrationStatus();
    }

    @Override
    public void updateMigrationStatusInDb(MigrationStatus status) {
        configStorage.saveConfig(
                PlatformConfigEntity.builder()
                        .configKey(JFCONFIG_MIGRATION_DONE)
                        .config(status.name())
                        .revision(getCurrentRevision() + 1)
                        .build()
        );
    }

    private long getCurrentRevision() {
        // Returns 0 when no marker is stored.
        return configStorage.getConfig(JFCONFIG_MIGRATION_DONE).map(PlatformConfigEntity::getRevision).orElse(0L);
    }

    private PlatformConfigEntity encryptSecretIfNeeded(PlatformConfigEntity configEntity) {
        // Non-secret entities pass through unchanged. Secret ones get a copy with encrypted
        // config.
        if (!configEntity.isSecret()) {
            return configEntity;
        }
        return configEntity.toBuilder()
                .config(getEncryptionWrapper().encryptIfNeeded(configEntity.getConfig()))
                .build();
    }

    @Override
    public void deleteConfiguration(String key) {
        // Goes through the bulk path with a one-element set. A null key makes Set.of throw
        // NullPointerException.
        deleteConfigurations(Set.of(key));
    }

    @Override
    public void deleteConfigurations(Collection<String> keys) {
        log.debug("Deleting config key: {}", keys);
        if (isMigrationDone()) {
            configStorage.deleteConfigs(keys);
        } else {
            migrationService.deleteConfigurations(keys);
        }
        // Each key gets a bare UPDATE, published locally and as a sync change, whichever backend
        // did the delete.
        keys.stream()
                .map(key -> PlatformConfigUpdate.builder()
                        .type(PlatformConfigUpdateType.UPDATE)
                        .configKey(key)
                        .build())
                .forEach(this::publishUpdateEvents);
    }

    private void publishUpdateEvents(List<PlatformConfigEntity> configEntities) {
        configEntities.forEach(this::publishUpdateEvents);
    }

    private void publishUpdateEvents(PlatformConfigEntity configEntity) {
        PlatformConfigUpdate platformConfigUpdate = mapper.entityToUpdate(configEntity);
        publishUpdateEvents(platformConfigUpdate);
    }

    /**
     * The local update event goes out first, then the sync change for other nodes.
     */
    private void publishUpdateEvents(PlatformConfigUpdate platformConfigUpdate) {
        publishConfigUpdate(platformConfigUpdate);
        publishSyncChange(platformConfigUpdate.getConfigKey());
    }

    private void publishSyncChange(String configKey) {
        SyncChange syncChange = new SyncChange(platformConfiguration, ClockUtils.epochMillis(), configKey);
        log.debug("Publishing sync change for: {}", syncChange);
        eventPublisher.publishEvent(syncChange);
    }

    private void publishConfigUpdate(PlatformConfigUpdate platformConfigUpdate) {
        log.debug("Publishing config update event for: {}", platformConfigUpdate);
        eventPublisher.publishEvent(platformConfigUpdate);
    }

    @Override
    public void importContentAndPublish(List<PlatformConfigEntity> content) {
        // Import runs in one transaction. The end events are published only after it commits, and
        // an exception from the import skips them.
        transactionTemplate.executeWithoutResult(transactionStatus -> importContent(content));
        publishImportEndEvent();
    }

    // Failures here are only logged: the import is already committed.
    private void publishImportEndEvent() {
        try {
            long timestamp = ClockUtils.epochMillis();
            ImportEndEvent importEndEvent = new ImportEndEvent(timestamp);
            eventPublisher.publishEvent(importEndEvent); // To itself
            eventPublisher.publishEvent(new SyncChange(JFConfigSyncChangeType.importEndConfig, timestamp, importEndEvent)); // To other nodes
        } catch (Exception e) {
            log.warn("Failed to publish import-end events; import is already committed", e);
        }
    }


    @Override
    public List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern) {
        log.debug("Retrieving all config data for key pattern: {}", keyPattern);
        try {
            // orElseThrow cannot fire, because each element is wrapped in a present Optional and
            // decryption keeps it present.
            if (isMigrationDone()) {
                // Secrets are decrypted as in the single-key lookup.
                return configStorage.getConfigurationByKeysMatching(keyPattern).stream()
                        .map(config -> decryptSecretIfNeeded(Optional.of(config)).orElseThrow())
                        .toList();
            }
        } catch (MigrationException ex) {
            log.warn("Migration is not completed but get request should be allowed");
        }
        // Used before migration, or when the check throws MigrationException.
        return migrationService.getConfigsByPatternKey(keyPattern);
    }

    @Override
    public void importContent(List<PlatformConfigEntity> content) {
        // Null or empty content is a no-op, so an empty import never wipes existing data.
        if (CollectionUtils.isEmpty(content)) {
            return;
        }
        // The marker is read before the wipe and saved again after it, so an import leaves a
        // stored migration state as it was.
        Optional<PlatformConfigEntity> migrationStatus = configStorage.getConfig(JFCONFIG_MIGRATION_DONE);
        configStorage.deleteAll();
        migrationStatus.ifPresent(configStorage::saveConfig);
        // Imported content is plaintext, as exportContent produces it. Secrets are encrypted again
        // here. A listed marker is left out where the stored one was kept.
        content.stream().filter(entity -> migrationStatus.isEmpty() || !JFCONFIG_MIGRATION_DONE.equals(entity.getConfigKey())).forEach(platformConfigEntity -> {
            // encrypt secrets before saving to table
            platformConfigEntity = encryptSecretIfNeeded(platformConfigEntity);
            // Saved one entity at a time. When called from importContentAndPublish, all saves
            // share that method's transaction.
            configStorage.saveConfig(platformConfigEntity);
        });
    }

    @Override
    public List<PlatformConfigEntity> exportContent() {
        // Every stored row is run through decryptIfNeeded, not only secrets. An SQLException is
        // wrapped as StorageException, and get rethrows any other failure as it is.
        return Try.of(configStorage::getAll)
                .mapTry(dbPlatformConfigs -> dbPlatformConfigs.stream()
                        .map(mapper::dbObjectToEntity)
                        .map(entity -> entity.toBuilder()
                                .config(getEncryptionWrapper().decryptIfNeeded(entity.getConfig()).getDecryptedData()) // Export need to export decrypted data, so will decrypt, then import will re-encrypt.
                                .build())
                        .toList()
                )
                .mapFailure(
                        Case($(instanceOf(SQLException.class)), e -> newStorageException("Could not export platform configurations", e))
                ).get();
    }

    @Nonnull
    private StorageException newStorageException(String error, Throwable t, Object... params) {
        // The message is built by String.format from error and params.
        return new StorageException(String.format(error, params), t);
    }

    private EncryptionWrapper getEncryptionWrapper() {
        // Without a tenant context this throws TenantContextFailedException, so any secret read or
        // write outside a tenant context fails.
        if (tenantContextService.getOptionalTenantContext().isPresent()) {
            TenantContext tc = tenantContextService.getOptionalTenantContext().get();
            return EncryptionWrapperFactory.aesKeyWrapperFromString(tc.getMasterKey());
        }
        throw new TenantContextFailedException("Unable to get tenant context");
    }

    @Override
    public boolean isMigrated() {
        // True only when the marker holds SUCCESSFUL. valueOf throws IllegalArgumentException if
        // the stored text isn't a MigrationStatus name.
        return configStorage.getConfig(JFCONFIG_MIGRATION_DONE).map(entity -> MigrationStatus.SUCCESSFUL == MigrationStatus.valueOf(entity.getConfig())).orElse(false);
    }
}
