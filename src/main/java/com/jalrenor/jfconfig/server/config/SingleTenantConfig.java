/*
 * Spring configuration used only when SingleTenantCondition matches, supplying single-tenant gRPC
 * plumbing. Every server call goes through the inherited router channel. Interceptors add the
 * target server's node id, a bearer token and trace data. The sync and access tokens are held in
 * two static fields that the getters refresh on demand. The exception handlers set a field to null
 * on UNAUTHENTICATED, which forces the next getter call to request a new token.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.jfconfig.server.changelogs.SingleTenantMigrationExecutor;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.AuthTokenInterceptor;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.NodeIdInterceptor;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.ServerGrpcTraceInterceptor;
import com.jalrenor.jfconfig.server.service.communication.token.Response;
import com.jalrenor.jfconfig.server.service.communication.token.TokenService;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;
import com.jalrenor.jfconfig.server.service.db.ServerStorageService;
import com.jalrenor.jfconfig.server.topology.ServerTopologyService;
import com.jalrenor.jfconfig.server.topology.ServerTopologyServiceImpl;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.storage.JFrogDataSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@Conditional(SingleTenantCondition.class)
public class SingleTenantConfig extends CommonConfig {

    /**
     * Static, so the token is shared by every instance of this class. null means no token is held
     * yet, or it was discarded after an UNAUTHENTICATED error.
     */
    private static Response syncToken;
    private static Response accessToken;
    private final ServerStorageService serverStorageService;

    protected SingleTenantConfig(ConfigurationProvider configurationProvider, Supplier<AccessClient> accessClientSupplier, ServiceId serviceId, TokenService tokenService, JFrogDataSource dataSource, DbTypeProvider dbTypeProvider, MultiTenantConfiguration multiTenantConfiguration, TenantContextService tenantContextService, TenantRegistryService tenantRegistryService, Tracer tracer, ServerStorageService serverStorageService) {
        super(configurationProvider, accessClientSupplier, serviceId, tokenService, dataSource, dbTypeProvider, multiTenantConfiguration, tenantContextService, tenantRegistryService, tracer);
        this.serverStorageService = serverStorageService;
    }

    @Override
    public Function<Server, ManagedChannel> serverChannelFunc() {
        return this::getChannel;
    }

    /**
     * The server is ignored, and all servers share the router channel from CommonConfig.
     */
    private ManagedChannel getChannel(Server server) {
        return getRouterChannel();
    }

    @Override
    public ServerTopologyService getServerTopologyService() {
        // Topology comes from the servers stored in the database through ServerStorageService.
        return new ServerTopologyServiceImpl(serverStorageService, configurationProvider);
    }

    @Override
    public Function<Server, ClientInterceptor[]> getServerClientInterceptorsFunc() {
        return this::getServerClientInterceptors;
    }

    @Override
    public DatabaseMigrationExecutor getDatabaseMigrationExecutor() {
        return new SingleTenantMigrationExecutor(dataSource, dbTypeProvider.getDbType(), configurationProvider);
    }

    @Override
    public Supplier<ClientInterceptor[]> getTenantAccessClientInterceptorsFunc() {
        // There is no tenant id interceptor in single-tenant mode. The token is fetched by
        // getAccessToken each time the interceptor needs it.
        return () -> new ClientInterceptor[]{new AuthTokenInterceptor(this::getAccessToken), new ServerGrpcTraceInterceptor(tracer)};
    }

    private ClientInterceptor[] getServerClientInterceptors(Server server) {
        // The node id comes from the target server and is carried in the interceptors, since the
        // channel itself is the same for every server.
        return new ClientInterceptor[]{new NodeIdInterceptor(server.getNodeId()),
                new AuthTokenInterceptor(this::getSyncToken),
                new ServerGrpcTraceInterceptor(tracer)
        };
    }

    @Override
    public Consumer<StatusRuntimeException> getHASyncExceptionHandler() {
        return exception -> {
            if (exception != null && exception.getStatus() != null && exception.getStatus().getCode() != null && exception.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                // Clearing the static token makes the next getSyncToken call request a new one
                // instead of reusing the rejected token.
                syncToken = null;
            } else {
                log.debug("HA Sync Exception: ", exception);
            }
        };
    }

    @Override
    public Consumer<StatusRuntimeException> getAccessProxyExceptionHandler() {
        return exception -> {
            if (exception != null && exception.getStatus() != null && exception.getStatus().getCode() != null && exception.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                accessToken = null;
            } else {
                log.debug("HA Sync Exception: ", exception);
            }
        };
    }

    // The shared token is read once, as the exception handlers may reset it to null meanwhile.
    private String getSyncToken() {
        Response token = syncToken;
        // The stored token is reused while tokenService reports it valid. Otherwise a new token is
        // created and stored for later calls. For example, after the handler nulls syncToken, the
        // next call skips this branch and creates a new token.
        if(token != null && tokenService.isValid(token)) {
            return token.getTokenValue();
        }
        token = tokenService.createNewToken(tokenService::getSyncTokenReq);
        syncToken = token;
        return token.getTokenValue();
    }

    private String getAccessToken() {
        // Mirrors getSyncToken for the access token, reading the field once into a local so a
        // concurrent reset cannot turn it null between the check and the use.
        Response token = accessToken;
        if(token != null && tokenService.isValid(token)) {
            return token.getTokenValue();
        }
        token = tokenService.createNewToken(tokenService::getAccessTokenReq);
        accessToken = token;
        return token.getTokenValue();
    }
}
