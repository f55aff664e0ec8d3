/*
 * Defines the shared gRPC keys: Context keys carry per-call values (the token principal, username,
 * tracing span context, readiness flag and tenant context) from interceptors to later handlers,
 * and Metadata keys name request headers read as ASCII strings. Code that reads a Context key sees
 * a value only if something earlier in the same call stored it under the same constant.
 */
package com.jalrenor.jfconfig.server.security;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import io.grpc.Context;
import io.grpc.Metadata;
import io.opentracing.SpanContext;

import java.util.Optional;

import lombok.experimental.UtilityClass;

/** Keys for {@link Metadata} and {@link Context} */
@UtilityClass
public class GrpcKeys {

    /**
     * gRPC Context keys are matched by instance, not by their name string, so readers must use
     * these constants; TokenAuthenticationInterceptor stores the authenticated principal here and
     * its name under the next key.
     */
    public static final Context.Key<TokenPrincipal> JF_TOKEN_CTX_KEY = Context.key("token_principal_key");
    public static final Context.Key<String> JF_PRINCIPAL_USERNAME = Context.key("token_principal_username");

    public static final Context.Key<SpanContext> JF_OPENTRACING_SPAN_CONTEXT =
            Context.key("opentracing_span_context");

    public static final Metadata.Key<String> USER_AGENT_KEY =
            Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER);

    private static final String ERROR_MESSAGE = "error-message";
    public static final Metadata.Key<String> ERROR_MESSAGE_KEY =
            Metadata.Key.of(ERROR_MESSAGE, Metadata.ASCII_STRING_MARSHALLER);

    private static final String AUTHORIZATION = "authorization";
    public static final Metadata.Key<String> JF_TOKEN_AUTHORIZATION_KEY =
            Metadata.Key.of(AUTHORIZATION, Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Metadata keys are case-insensitive in gRPC, so this matches the header however the client
     * capitalises it.
     */
    public static final Metadata.Key<String> JF_TENANT_HEADER_KEY =
            Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);

    public static final Metadata.Key<String> JF_INTERNAL_READINESS_HEADER_KEY =
            Metadata.Key.of("X-JFrog-Internal-Readiness", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * TokenAuthenticationInterceptor skips authentication only when this holds Boolean.TRUE; an
     * absent value or false means the call is authenticated.
     */
    public static final Context.Key<Boolean> JF_INTERNAL_READINESS_CALL = Context.key("internal_readiness_call");

    /**
     * Holds an Optional, so an empty Optional and an unset key are different states to a reader.
     */
    public static final Context.Key<Optional<TenantContext>> JF_TENANT_CONTEXT = Context.key("tenant_context");
}
