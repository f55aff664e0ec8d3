/* Stand-in for the maker's app sync framework (org.jalrenor.app.server.service.communication.sync): turns change data (JSON text or an object) into the class asked for. */
package org.jalrenor.app.server.service.communication.sync.serializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jalrenor.common.JsonUtils;

public final class SyncDataConversionUtils {
    private SyncDataConversionUtils() {
    }

    public static <T> T convertData(Object data, Class<T> type) {
        if (data == null || type.isInstance(data)) {
            return type.cast(data);
        }
        ObjectMapper mapper = JsonUtils.getInstance().getMapper();
        try {
            return data instanceof String json ? mapper.readValue(json, type) : mapper.convertValue(data, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot convert sync data to " + type.getSimpleName(), e);
        }
    }
}
