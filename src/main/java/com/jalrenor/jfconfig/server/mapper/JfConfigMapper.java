/*
 * MapStruct mapper that validates each Validatable target after mapping and converts between
 * String and byte[] as UTF-8, with null mapping to null both ways.
 */
package com.jalrenor.jfconfig.server.mapper;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jalrenor.common.mapper.Validatable;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;

@Mapper(componentModel = "spring")
public interface JfConfigMapper {

    @AfterMapping
    default void validate(@MappingTarget Validatable object) {
        object.validate();
    }

    default byte[] byteArrayMap(String source) {
        return source == null ? null : source.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes with the same charset the String-to-bytes method encodes with, so a round trip keeps
     * the text unchanged.
     */
    default String byteArrayMap(byte[] source) {
        return source == null ? null : IOUtils.toString(source, StandardCharsets.UTF_8.name());
    }

}
