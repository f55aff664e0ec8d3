/** Stand-in for the maker's Access client library (org.jalrenor.access.client): settings of an Access client. */
package org.jalrenor.access.client;

import java.util.function.Supplier;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.TenantContextProvider;

@Setter
@Accessors(fluent = true, chain = true)
public class AccessClientBuilder {
    /** The router URL, or the router URL followed by /access. */
    String serverUrl;
    ServiceId serviceId;
    ServerInfo serverInfo;
    TenantContextProvider tenantProvider;
    Supplier<String> traceIdExtractor;
    long connectionTimeout = 5_000;
    long socketTimeout = 30_000;
    /** One ping a second until Access answers, at most this many times. */
    long startupPingRetries = 30;
    /** Never join Access, e.g. a client that only verifies tokens. */
    boolean bypassAccessServer;
    boolean skipNodeRegistration;
    /** Kept for the callers: this client talks REST only. */
    String grpcUrl;
    boolean forceRest;
    boolean useSharedGrpcChannel;

    public static AccessClientBuilder newBuilder() {
        return new AccessClientBuilder();
    }

    public AccessClient create() {
        return new AccessClient(this);
    }
}
