/*
 * MapStruct mapper that converts between the protobuf ConfigModel, PlatformConfigEntity, the
 * DbPlatformConfig storage object and PlatformConfigUpdate. With the spring component model the
 * implementation is obtained as a bean. Explicit mappings rename fields whose names differ between
 * types, and unmapped target fields are ignored rather than reported.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import com.jalrenor.jfconfig.server.mapper.JfConfigMapper;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        uses = JfConfigMapper.class,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring"
)
public interface PlatformConfigMapper {

    /**
     * The protobuf boolean accessor is getIsSecret, so its property name is isSecret while the
     * entity's is secret.
     */
    @Mapping(source = "isSecret", target = "secret")
    PlatformConfigEntity modelToEntity(ConfigModel configModel);

    @Mapping(source = "secret", target = "isSecret")
    ConfigModel entityToModel(PlatformConfigEntity configEntity);

    @Mappings({
            // The DB object names the fields key and configuration. Converting the configuration
            // value relies on methods of JfConfigMapper listed in uses.
            @Mapping(source = "configKey", target = "key"),
            @Mapping(source = "config", target = "configuration"),
            @Mapping(source = "secret", target = "isSecret")
    })
    DbPlatformConfig entityToDbObject(PlatformConfigEntity configEntity);

    @Mappings({
            @Mapping(source = "key", target = "configKey"),
            @Mapping(source = "configuration", target = "config"),
    })
    PlatformConfigEntity dbObjectToEntity(DbPlatformConfig config);

    /**
     * configuration is computed through mapConfigUpdate instead of mapped directly, so that update
     * types other than UPDATE carry an empty model.
     */
    @Mapping(target = "configuration", expression = "java(mapConfigUpdate(configUpdate))")
    AffectedConfigsResponse updateToConfigResponse(PlatformConfigUpdate configUpdate);

    ConfigModel updateToModel(PlatformConfigUpdate configUpdate);

    /**
     * Neither entity nor model has a type, so the update type is fixed to UPDATE.
     */
    @Mapping(target = "type", expression = "java(com.jalrenor.jfconfig.server.platformconfig.PlatformConfigUpdateType.UPDATE)")
    PlatformConfigUpdate entityToUpdate(PlatformConfigEntity configEntity);

    @Mapping(target = "type", expression = "java(com.jalrenor.jfconfig.server.platformconfig.PlatformConfigUpdateType.UPDATE)")
    PlatformConfigUpdate modelToUpdate(ConfigModel configModel);

    /**
     * A null type throws NullPointerException at equals. Any other non-UPDATE type, such as
     * KEEP_ALIVE, yields ConfigModel's default instance.
     */
    default ConfigModel mapConfigUpdate(PlatformConfigUpdate configUpdate) {
        return !configUpdate.getType().equals(PlatformConfigUpdateType.UPDATE)
                ? ConfigModel.getDefaultInstance()
                : updateToModel(configUpdate);
    }
}
