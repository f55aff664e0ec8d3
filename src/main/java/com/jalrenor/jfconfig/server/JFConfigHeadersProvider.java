/*
 * Builds the four response headers that JFConfigHeadersFilter copies onto responses: the service
 * id, a server name carrying the configured version, and frame and transport security policies.
 * The id and version are read from ServiceId and ConfigurationProvider on every call, so a changed
 * version shows up on the next response.
 */
package com.jalrenor.jfconfig.server;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import java.text.MessageFormat;
import java.util.Map;

import org.jalrenor.access.common.ServiceId;
import org.springframework.stereotype.Component;

@Component
public class JFConfigHeadersProvider {
    public static final String SERVICE_ID_HEADER = "X-JFrog-Service-Id";
    public static final String NODE_ID_HEADER = "X-Jfrog-Node-Id";
    public static final String ROUTE_TO_HEADER = "X-JFrog-Route-To";
    /**
     * MessageFormat replaces {0}, so a version string 1.2.3 yields jfconfig/1.2.3.
     */
    public static final String SERVER_HEADER_VALUE = "jfconfig/{0}";
    public static final String SERVICE_ID_HEADER_VALUE = "jfcfg@{0}";
    public static final String X_FRAME_OPTIONS_HEADER_VALUE = "DENY";
    /**
     * max-age is one year in seconds, and includeSubDomains extends the policy to subdomains.
     */
    public static final String STRICT_TRANSPORT_SECURITY_HEADER_VALUE = "max-age=31536000; includeSubDomains";
    public static final String STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";
    public static final String X_FRAME_OPTIONS = "X-Frame-Options";
    public static final String SERVER = "SERVER";

    private final ServiceId serviceId;
    private final ConfigurationProvider configurationProvider;

    public JFConfigHeadersProvider(ServiceId serviceId, ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
        this.serviceId = serviceId;
    }

    public Map<String, String> getJFConfigResponseHeaders() {
        // Map.of returns an immutable map and rejects nulls, so a null service id or version
        // throws NullPointerException here; its iteration order is unspecified.
        return Map.of(
                SERVICE_ID_HEADER, getJFConfigServiceId(),
                SERVER, MessageFormat.format(SERVER_HEADER_VALUE, getJFConfigVersion()),
                X_FRAME_OPTIONS, X_FRAME_OPTIONS_HEADER_VALUE,
                STRICT_TRANSPORT_SECURITY, STRICT_TRANSPORT_SECURITY_HEADER_VALUE
        );
    }

    private String getJFConfigServiceId() {
        return serviceId.getFormattedName();
    }

    private String getJFConfigVersion() {
        return configurationProvider.getConfigVersion().version();
    }
}
