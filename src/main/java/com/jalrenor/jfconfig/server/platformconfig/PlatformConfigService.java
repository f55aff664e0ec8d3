/*
 * Declares platform configuration operations: single and bulk update and delete, lookups by key or
 * key pattern, change notification, import with publishing, and migration of configurations from
 * the access service with its recorded status.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.springframework.transaction.annotation.Transactional;

public interface PlatformConfigService {
    void updateConfiguration(ConfigModel configModel);

    void updateConfigurations(Collection<ConfigModel> configModels);

    void notifyConfigurationUpdate(String configKey);

    void importContentAndPublish(List<PlatformConfigEntity> content);

    Optional<PlatformConfigEntity> getConfiguration(String key);

    MigrationStatus migrateConfigsFromAccess();

    void deleteConfiguration(String key);

    void deleteConfigurations(Collection<String> keys);

    List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern);

    boolean isMigrated();

    @Transactional
    void updateMigrationStatusInDb(MigrationStatus status);
}
