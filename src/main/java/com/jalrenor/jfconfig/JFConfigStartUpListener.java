/*
 * Runs the service's startup sequence when the Spring context is refreshed. In single-tenant mode
 * it first waits for the master key, then applies database migrations; in single-tenant mode it
 * then initializes the access client and registers or heartbeats this node's server row. After
 * logging startup time and port, it publishes a ready event and a propagation event stamped with
 * the current epoch millis. Migrations must precede any server-table access.
 */
package com.jalrenor.jfconfig;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.service.communication.sync.ReadyForPropagationEvent;
import com.jalrenor.jfconfig.server.service.db.ServerStorageService;

import java.lang.management.ManagementFactory;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
@SuppressWarnings({"java:S2629"})
public class JFConfigStartUpListener implements ApplicationListener<ContextRefreshedEvent> {
    private final DatabaseMigrationExecutor migrationExecutor;
    private final ConfigurationProvider configurationProvider;
    private final ApplicationEventPublisher eventPublisher;
    private final Supplier<AccessClient> accessClientSupplier;
    private final ServerStorageService serverStorageService;

    @Override
    public void onApplicationEvent(@NotNull ContextRefreshedEvent event) {
        // The master key is resolved before migrations run. If resolving it throws, the exception
        // escapes and no migration below is applied.
        if (configurationProvider.isSingleTenant()) {
            SingleTenantMasterKeyInitializer.init(configurationProvider.getSysConfig());
        }
        log.info("JFConfig started applying migration");
        migrationExecutor.executeOnStartup();
        log.info("JFConfig finished applying migration");

        if (configurationProvider.isSingleTenant()) {
            // The supplier's result is discarded; the call is made only for its initialization
            // side effect.
            accessClientSupplier.get(); // init
            createServer();
        }

        // Uptime is JVM run time in milliseconds, so 12345 ms is printed as "12.345".
        log.info("{} ({}) service initialization completed in {} seconds. Listening on port: {}",
                "jfconfig", "jfcfg",
                String.format("%.3f", ManagementFactory.getRuntimeMXBean().getUptime() / 1000.0),
                configurationProvider.getHttpPort());

        // Published last, so listeners see migrated storage and, in single tenant, the server
        // entry. Sync changes held back until now go out to the peers.
        eventPublisher.publishEvent(new JFConfigReadyEvent(this));
        eventPublisher.publishEvent(new ReadyForPropagationEvent(ClockUtils.epochMillis()));
    }

    // The first start of a node inserts a row tagged with the running config version. Later starts
    // only heartbeat the existing row, so the stored version is not refreshed here.
    private void createServer() {
        String nodeId = configurationProvider.getNodeId();
        Optional<Server> server = serverStorageService.findServerByNodeId(nodeId);
        if (server.isEmpty()) {
            log.info("Creating new server entry for server: {}", nodeId);
            serverStorageService.saveServer(Server.builder().nodeId(nodeId)
                    .version(configurationProvider.getConfigVersion().version()).build());
        } else {
            serverStorageService.heartbeat(nodeId);
        }
    }

}
