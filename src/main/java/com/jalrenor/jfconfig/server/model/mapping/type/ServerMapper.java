/*
 * MapStruct contract for converting between the Server model and the DbServer entity, generated as
 * a Spring bean that may use JfConfigMapper; unmapped target properties are ignored.
 */
package com.jalrenor.jfconfig.server.model.mapping.type;

import com.jalrenor.jfconfig.server.db.entity.DbServer;
import com.jalrenor.jfconfig.server.mapper.JfConfigMapper;
import com.jalrenor.jfconfig.server.model.Server;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

@Mapper(uses = {JfConfigMapper.class}, unmappedTargetPolicy = ReportingPolicy.IGNORE, componentModel = "spring")
public interface ServerMapper {

    DbServer serverToDbServer(Server server);

    Server dbServerToServer(DbServer server);
}
