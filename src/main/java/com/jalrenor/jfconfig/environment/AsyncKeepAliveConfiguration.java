package com.jalrenor.jfconfig.environment;

import lombok.Value;

/**
 * Whether gRPC stream keepalives are sent per tenant on virtual threads.
 */
@Value
public class AsyncKeepAliveConfiguration {
    boolean grpcStreamAsyncKeepaliveEnabled;
}
