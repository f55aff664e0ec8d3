package com.jalrenor.jfconfig.server.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import lombok.experimental.UtilityClass;

/**
 * Provides utility functions for objects mappings
 */
@UtilityClass
public class ObjectMapperUtils {

    /**
     * Creates the configured Jackson {@link ObjectMapper} instance.
     */
    public static ObjectMapper createObjectMapper() {
        // With canonicalization off, field names are not kept in a shared symbol table, so each
        // parse allocates its own name strings.
        JsonFactory jsonFactory = new JsonFactoryBuilder()
                .configure(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES, false)
                .build();
        // Every call builds a new mapper, so no configuration is shared between instances.
        ObjectMapper mapper = JsonMapper.builder(jsonFactory)
                // Write dates as text instead of numeric timestamps
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                // Enable case-insensitive enum handling
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
                // Don't fail when an unwrapped type carries a type identifier
                .disable(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS)
                // Skip null and absent values on serialization
                .serializationInclusion(JsonInclude.Include.NON_ABSENT)
                // Disable empty beans to fail & Disable unknown properties failure
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .build();
        // The PROPERTIES mode binds single-argument constructors by property name, and it only
        // sees parameter names that were compiled into the bytecode.
        mapper.registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES));
        // This module is needed to handle java.time types, and with timestamps disabled they are
        // written as ISO text.
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }
}
