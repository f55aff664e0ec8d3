/*
 * Specialises the stream manager for platform configuration updates, as a Spring component. Its
 * keep-alive entity is a KEEP_ALIVE PlatformConfigUpdate, and every PlatformConfigUpdate event,
 * including that one when keepAlive republishes it, goes to distribute. The mapper turns each
 * update into an AffectedConfigsResponse.
 */
package com.jalrenor.jfconfig.server.grpc;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMapper;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigUpdate;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigUpdateType;
import com.jalrenor.jfconfig.server.security.AuthorizationService;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PlatformConfigGrpcServerStreamManager extends GrpcServerStreamManager<PlatformConfigUpdate, AffectedConfigsResponse> {

    private final PlatformConfigMapper mapper;

    public PlatformConfigGrpcServerStreamManager(ApplicationEventPublisher eventPublisher,
                                                 PlatformConfigMapper mapper,
                                                 TenantContextService tenantContextService,
                                                 AuthorizationService authorizationService,
                                                 ConfigurationProvider configurationProvider) {
        // This built instance is the one distribute compares by reference; a KEEP_ALIVE update
        // built anywhere else would be sent as an ordinary tenant update.
        super(eventPublisher,
                PlatformConfigUpdate.builder()
                        .type(PlatformConfigUpdateType.KEEP_ALIVE)
                        .build(),
                tenantContextService,
                authorizationService,
                configurationProvider.getAsyncKeepAliveConfiguration());
        this.mapper = mapper;
    }

    @Override
    @EventListener(PlatformConfigUpdate.class)
    public void eventListener(PlatformConfigUpdate entity) {
        distribute(entity);
    }

    @Override
    protected AffectedConfigsResponse map(PlatformConfigUpdate platformConfigUpdate) {
        return mapper.updateToConfigResponse(platformConfigUpdate);
    }
}
