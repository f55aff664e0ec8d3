/*
 * Shared base for the JSON layouts. A subclass turns a logging event into an entry object and
 * passes it to writeValueAsString. It gets back one JSON document followed by the line separator,
 * serialized by one mapper that every subclass shares.
 */
package com.jalrenor.jfconfig.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.jfconfig.server.exceptions.JsonLoggingException;
import com.jalrenor.jfconfig.server.utils.ObjectMapperUtils;

/**
 * Base class for common logback json layout.
 */
abstract class JsonLogLayoutBase extends LayoutBase<ILoggingEvent> {

    private final static ObjectMapper objectMapper = ObjectMapperUtils.createObjectMapper();

    protected String writeValueAsString(Object data) {
        try {
            String finalLog = objectMapper.writeValueAsString(data);
            return finalLog + CoreConstants.LINE_SEPARATOR;
        } catch (JsonProcessingException e) {
            // A serialization failure surfaces as an unchecked JsonLoggingException that carries
            // the original cause.
            throw new JsonLoggingException("Failed to marshal log entry.", e);
        }
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
