package com.jalrenor.jfconfig.server.system;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.proto.generated.HealthResourceGrpc;
import com.jalrenor.jfconfig.proto.generated.PingRequest;
import com.jalrenor.jfconfig.server.api.GrpcServer;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.TenantIdInterceptor;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.rpc.GrpcUtils;
import org.springframework.stereotype.Component;

/**
 * gRPC client used by {@link ReadinessService} to check that this node's own gRPC server is up. It opens a single
 * plaintext loopback channel to 127.0.0.1:&lt;grpc port&gt; and invokes {@code HealthResource.ping} with a 5 second
 * deadline. Every call carries the interceptor backed by {@link InternalReadinessTokenProvider}, plus the tenant id
 * interceptor in multi-tenant mode. Any error is mapped to {@code false}.
 */
@Slf4j
@Component
public class GrpcReadinessClient {

    private static final String LOCALHOST = "127.0.0.1";
    private static final long PING_DEADLINE_SECONDS = 5;

    private final ConfigurationProvider configurationProvider;
    private final TenantContextService tenantContextService;
    private final GrpcServer grpcServer;
    private final InternalReadinessTokenProvider tokenProvider;

    /**
     * Null until initChannel runs, which is why shutdownChannel checks it.
     */
    private ManagedChannel channel;

    public GrpcReadinessClient(ConfigurationProvider configurationProvider,
                               TenantContextService tenantContextService,
                               GrpcServer grpcServer,
                               InternalReadinessTokenProvider tokenProvider) {
        this.configurationProvider = configurationProvider;
        this.tenantContextService = tenantContextService;
        this.grpcServer = grpcServer;
        this.tokenProvider = tokenProvider;
    }

    @PostConstruct
    void initChannel() {
        // The port is read once here. A port change needs a new bean to take effect.
        channel = ManagedChannelBuilder.forAddress(LOCALHOST, configurationProvider.getGrpcPort())
                .usePlaintext()
                .build();
    }

    @PreDestroy
    void shutdownChannel() {
        if (channel != null) {
            GrpcUtils.shutdown(channel);
        }
    }

    /**
     * @return {@code true} iff this node's local gRPC server is running and responds to {@code HealthResource.ping}
     *         within the deadline; {@code false} on any error (logged at the matching severity) or when the
     *         server is not running.
     */
    public boolean check() {
        // Skipping the ping when the server is down avoids waiting out the deadline on a call that
        // cannot succeed.
        if (!grpcServer.isRunning()) {
            return false;
        }
        try {
            log.debug("readiness api grpc call check start");
            // Interceptors are built per call, so the tenant id comes from the tenant context of
            // the calling thread at call time.
            HealthResourceGrpc.newBlockingStub(channel)
                    .withInterceptors(readinessClientInterceptors())
                    .withDeadlineAfter(PING_DEADLINE_SECONDS, TimeUnit.SECONDS)
                    .ping(PingRequest.getDefaultInstance());
            return true;
        } catch (StatusRuntimeException e) {
            // An expired deadline is logged as a warning with the deadline in seconds. Any other
            // gRPC status is logged as an error.
            if (e.getStatus().getCode() == Status.Code.DEADLINE_EXCEEDED) {
                log.warn("readiness grpc ping deadline exceeded after {} seconds", PING_DEADLINE_SECONDS, e);
            } else {
                log.error("readiness grpc check error", e);
            }
            return false;
        } catch (Exception e) {
            log.error("readiness grpc check error", e);
            return false;
        }
    }

    /**
     * The readiness token interceptor is always added. The tenant id interceptor is added only in
     * multi-tenant mode.
     */
    private ClientInterceptor[] readinessClientInterceptors() {
        List<ClientInterceptor> interceptors = new ArrayList<>();
        interceptors.add(new InternalReadinessClientInterceptor(tokenProvider));
        if (configurationProvider.isMultiTenant()) {
            interceptors.add(new TenantIdInterceptor(tenantContextService));
        }
        return interceptors.toArray(ClientInterceptor[]::new);
    }
}
