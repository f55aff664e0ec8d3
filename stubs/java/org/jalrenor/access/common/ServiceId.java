/** Stand-in for the maker's Access client library (org.jalrenor.access.common): a service id "type@instance", e.g. "jfcfg@01abc". */
package org.jalrenor.access.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class ServiceId {
    private final String serviceType;
    @Getter
    private final String instanceId;

    public ServiceId(String serviceType, String instanceId) {
        if (serviceType == null || serviceType.isBlank() || instanceId == null || instanceId.isBlank()
                || (serviceType + instanceId).matches(".*[@/\\s].*")) {
            throw new IllegalArgumentException("Invalid service id parts: '" + serviceType + "', '" + instanceId + "'");
        }
        this.serviceType = serviceType;
        this.instanceId = instanceId;
    }

    /** Parses "type@instance"; anything else throws IllegalArgumentException. */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static ServiceId fromFormattedName(String formattedName) {
        String[] parts = formattedName == null ? new String[0] : formattedName.trim().split("@", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid service id '" + formattedName + "', expected <type>@<instance>");
        }
        return new ServiceId(parts[0], parts[1]);
    }

    public static ServiceId valueOf(String formattedName) {
        return fromFormattedName(formattedName);
    }

    @JsonValue
    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
