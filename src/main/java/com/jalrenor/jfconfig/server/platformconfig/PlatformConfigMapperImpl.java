/*
 * Implements the platform config mapper field by field with builders. Each method returns null for
 * null input and sets reference fields only when they are non-null, leaving the builder defaults
 * otherwise. Conversions to and from DbPlatformConfig pass the configuration through
 * JfConfigMapper.byteArrayMap. entityToDbObject also passes the built object to
 * JfConfigMapper.validate before returning it. updateToConfigResponse translates the internal
 * update type into the protobuf enum and takes its configuration from the interface's default
 * mapConfigUpdate.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import com.jalrenor.jfconfig.server.mapper.JfConfigMapper;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlatformConfigMapperImpl implements PlatformConfigMapper {

    /**
     * Field-injected; the DB conversions dereference it, so they need the Spring-managed instance.
     */
    @Autowired
    private JfConfigMapper jfConfigMapper;

    @Override
    public PlatformConfigEntity modelToEntity(ConfigModel configModel) {
        if (configModel == null) {
            return null;
        }

        PlatformConfigEntity.PlatformConfigEntityBuilder platformConfigEntity = PlatformConfigEntity.builder();

        // Primitive fields (secret flag, revision, created) are copied unconditionally; only the
        // string fields are guarded.
        platformConfigEntity.secret(configModel.getIsSecret());
        if (configModel.getConfigKey() != null) {
            platformConfigEntity.configKey(configModel.getConfigKey());
        }
        if (configModel.getConfig() != null) {
            platformConfigEntity.config(configModel.getConfig());
        }
        platformConfigEntity.revision(configModel.getRevision());
        platformConfigEntity.created(configModel.getCreated());

        return platformConfigEntity.build();
    }

    @Override
    public ConfigModel entityToModel(PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            return null;
        }

        ConfigModel.Builder configModel = ConfigModel.newBuilder();

        configModel.setIsSecret(configEntity.isSecret());
        // Protobuf builder setters reject null, so a null key or config leaves that field at its
        // empty default.
        if (configEntity.getConfigKey() != null) {
            configModel.setConfigKey(configEntity.getConfigKey());
        }
        if (configEntity.getConfig() != null) {
            configModel.setConfig(configEntity.getConfig());
        }
        configModel.setRevision(configEntity.getRevision());
        configModel.setCreated(configEntity.getCreated());

        return configModel.build();
    }

    @Override
    public DbPlatformConfig entityToDbObject(PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            return null;
        }

        DbPlatformConfig.DbPlatformConfigBuilder dbPlatformConfig = DbPlatformConfig.builder();

        if (configEntity.getConfigKey() != null) {
            dbPlatformConfig.key(configEntity.getConfigKey());
        }
        if (configEntity.getConfig() != null) {
            // The entity's string is converted by byteArrayMap into the DB object's configuration
            // type; the reverse direction uses the same method name below.
            dbPlatformConfig.configuration(jfConfigMapper.byteArrayMap(configEntity.getConfig()));
        }
        dbPlatformConfig.isSecret(configEntity.isSecret());
        dbPlatformConfig.revision(configEntity.getRevision());
        dbPlatformConfig.created(configEntity.getCreated());

        DbPlatformConfig dbPlatformConfigResult = dbPlatformConfig.build();

        // validate is called on the fully built object so it sees every field. If it throws, no DB
        // object is returned.
        jfConfigMapper.validate(dbPlatformConfigResult);

        return dbPlatformConfigResult;
    }

    @Override
    public PlatformConfigEntity dbObjectToEntity(DbPlatformConfig config) {
        if (config == null) {
            return null;
        }

        PlatformConfigEntity.PlatformConfigEntityBuilder platformConfigEntity = PlatformConfigEntity.builder();

        if (config.getKey() != null) {
            platformConfigEntity.configKey(config.getKey());
        }
        if (config.getConfiguration() != null) {
            // Converts the stored configuration back into the entity's string form.
            platformConfigEntity.config(jfConfigMapper.byteArrayMap(config.getConfiguration()));
        }
        platformConfigEntity.secret(config.isSecret());
        platformConfigEntity.revision(config.getRevision());
        platformConfigEntity.created(config.getCreated());

        return platformConfigEntity.build();
    }

    @Override
    public AffectedConfigsResponse updateToConfigResponse(PlatformConfigUpdate configUpdate) {
        if (configUpdate == null) {
            return null;
        }

        AffectedConfigsResponse.Builder affectedConfigsResponse = AffectedConfigsResponse.newBuilder();

        // A null type leaves the response type unset.
        if (configUpdate.getType() != null) {
            affectedConfigsResponse.setType(platformConfigUpdateTypeToConfigUpdateType(configUpdate.getType()));
        }
        // UPDATE carries the full model; other types carry an empty one.
        affectedConfigsResponse.setConfiguration(mapConfigUpdate(configUpdate));

        return affectedConfigsResponse.build();
    }

    @Override
    public ConfigModel updateToModel(PlatformConfigUpdate configUpdate) {
        if (configUpdate == null) {
            return null;
        }

        ConfigModel.Builder configModel = ConfigModel.newBuilder();

        // Only key, config and revision are copied; isSecret and created stay at protobuf
        // defaults.
        if (configUpdate.getConfigKey() != null) {
            configModel.setConfigKey(configUpdate.getConfigKey());
        }
        if (configUpdate.getConfig() != null) {
            configModel.setConfig(configUpdate.getConfig());
        }
        configModel.setRevision(configUpdate.getRevision());

        return configModel.build();
    }

    @Override
    public PlatformConfigUpdate entityToUpdate(PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            return null;
        }

        PlatformConfigUpdate.PlatformConfigUpdateBuilder platformConfigUpdate = PlatformConfigUpdate.builder();

        if (configEntity.getConfigKey() != null) {
            platformConfigUpdate.configKey(configEntity.getConfigKey());
        }
        if (configEntity.getConfig() != null) {
            platformConfigUpdate.config(configEntity.getConfig());
        }
        platformConfigUpdate.revision(configEntity.getRevision());
        // Entities always become UPDATE events.
        platformConfigUpdate.type(PlatformConfigUpdateType.UPDATE);

        return platformConfigUpdate.build();
    }

    @Override
    public PlatformConfigUpdate modelToUpdate(ConfigModel configModel) {
        if (configModel == null) {
            return null;
        }

        PlatformConfigUpdate.PlatformConfigUpdateBuilder platformConfigUpdate = PlatformConfigUpdate.builder();

        if (configModel.getConfigKey() != null) {
            platformConfigUpdate.configKey(configModel.getConfigKey());
        }
        if (configModel.getConfig() != null) {
            platformConfigUpdate.config(configModel.getConfig());
        }
        platformConfigUpdate.revision(configModel.getRevision());
        // Models likewise always become UPDATE events.
        platformConfigUpdate.type(PlatformConfigUpdateType.UPDATE);

        return platformConfigUpdate.build();
    }

    /**
     * Maps by matching constant name, for example FULL_INVALIDATION to FULL_INVALIDATION. null
     * maps to null.
     */
    protected ConfigUpdateType platformConfigUpdateTypeToConfigUpdateType(PlatformConfigUpdateType platformConfigUpdateType) {
        if (platformConfigUpdateType == null) {
            return null;
        }

        ConfigUpdateType configUpdateType;

        switch (platformConfigUpdateType) {
            case KEEP_ALIVE:
                configUpdateType = ConfigUpdateType.KEEP_ALIVE;
                break;
            case FULL_INVALIDATION:
                configUpdateType = ConfigUpdateType.FULL_INVALIDATION;
                break;
            case UPDATE:
                configUpdateType = ConfigUpdateType.UPDATE;
                break;
            default:
                // Reached only for a PlatformConfigUpdateType constant not among the three handled
                // cases.
                throw new IllegalArgumentException("Unexpected enum constant: " + platformConfigUpdateType);
        }

        return configUpdateType;
    }
}
