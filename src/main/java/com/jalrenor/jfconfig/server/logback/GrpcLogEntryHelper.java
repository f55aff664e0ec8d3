/*
 * Fills an access-log style request entry for a gRPC server call, so that gRPC traffic is logged
 * in the same fields as HTTP requests. The method path becomes the request URI and a short code
 * built from the call type becomes the method. Scheme, query and protocol get fixed values, and
 * the remote address and user agent come from the call attributes and headers. Status and timing
 * are not set here; the caller fills them in when the call closes.
 */
package com.jalrenor.jfconfig.server.logback;

import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;

import java.net.SocketAddress;
import java.util.Optional;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;

public final class GrpcLogEntryHelper {

    private GrpcLogEntryHelper() {
        // Nothing to do
    }

    public static void populateLogEntry(ServerCall<?, ?> call, Metadata headers, HttpRequestLogEntry logEntry) {
        // Matches the request-uri in access.log
        String fullMethodName = call.getMethodDescriptor().getFullMethodName();
        // Matches the method-uri in access.log
        // S = safe, I = idempotent, UNA = unary, CST = client-streaming , SST = server-streaming , BIS = bi-streaming
        String callType = toShortName(call.getMethodDescriptor().getType());
        boolean idempotent = call.getMethodDescriptor().isIdempotent();
        boolean safe = call.getMethodDescriptor().isSafe();
        // Each flag takes one character before the call-type code, so a unary method that is
        // idempotent but not safe yields "-IUNA".
        String combinedType = (safe ? "S" : "-") + (idempotent ? "I" : "-") + callType;
        SocketAddress remoteSocketAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
        // When the transport has no remote address, an empty string is stored instead of null.
        String remoteAddress = Optional.ofNullable(remoteSocketAddress)
                .map(Object::toString).orElse("");
        logEntry.method(combinedType)
                .requestUri(fullMethodName)
                .query("grpc")
                .scheme("grpc")
                .protocol("HTTP/2")
                .remoteAddress(remoteAddress)
                .requestContentLength(-1L) // N/A
                .userAgent(headers.get(GrpcKeys.USER_AGENT_KEY));
    }

    public static String toShortName(MethodDescriptor.MethodType type) {
        switch (type) {
            case UNARY:
                return "UNA";
            case CLIENT_STREAMING:
                return "CST";
            case SERVER_STREAMING:
                return "SST";
            case BIDI_STREAMING:
                return "BIS";
            // UNKNOWN and any constant not listed here both fall through to "UNK".
            case UNKNOWN:
            default:
                return "UNK";
        }
    }
}
