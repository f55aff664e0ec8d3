/*
 * Runs a periodic heartbeat from bean construction to shutdown. Before the readiness service
 * reports JFConfig as initialized, ticks only log. After that, each tick records this node's
 * heartbeat in server storage, in single-tenant mode only, and publishes a HeartbeatEvent carrying
 * the current epoch millis to Spring listeners. On shutdown the task is cancelled and this node's
 * server record is deleted.
 */
package com.jalrenor.jfconfig.server.jobs;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.opentracing.ScopeContext;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.service.db.ServerStorageService;
import com.jalrenor.jfconfig.server.system.ReadinessService;

import io.opentracing.Span;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ClockUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class HeartBeatJob {

    /**
     * Used only to format the timestamp in the debug log, e.g. 20240101120000 for noon on January
     * 1.
     */
    public final static String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

    private final TaskScheduler taskScheduler;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Assigned unconditionally in init; shutdown dereferences it without a null check.
     */
    private ScheduledFuture<?> scheduledFuture;
    private final Tracer tracer;
    private final ReadinessService readinessService;
    private final ServerStorageService serverStorageService;
    private final ConfigurationProvider configurationProvider;

    public HeartBeatJob(TaskScheduler taskScheduler, ConfigurationProvider configurationProvider, ApplicationEventPublisher eventPublisher,
                        Tracer tracer, ReadinessService readinessService, ServerStorageService serverStorageService) {
        this.taskScheduler = taskScheduler;
        this.eventPublisher = eventPublisher;
        this.tracer = tracer;
        this.readinessService = readinessService;
        this.serverStorageService = serverStorageService;
        this.configurationProvider = configurationProvider;
    }

    @PostConstruct
    public void init() {
        log.info("Starting a Heartbeat job");
        // The interval comes from the healthcheck setting. PeriodicTrigger defaults to fixed
        // delay, so runs never overlap.
        scheduledFuture = taskScheduler.schedule(() -> {
            Span span = tracer.startServerSpan("HeartBeatJob");
            try (ScopeContext ignoredScope = tracer.activate(span)) {
                if (!readinessService.isJfconfigInitialized()) {
                    log.debug("JFConfig is not initialized yet. Not publishing HeartbeatEvent");
                } else {
                    // Only update the DB heartbeat in single tenant mode
                    if (configurationProvider.isSingleTenant()) {
                        String nodeId = configurationProvider.getNodeId();
                        log.debug("Starting Access Heartbeat job");
                        // The result is only logged; a failed update does not stop the event from
                        // being published.
                        boolean success = serverStorageService.heartbeat(nodeId);
                        log.debug("Heartbeat update to server {}, success: {}", nodeId, success);
                    }
                    log.debug("Publishing Event at {}", ClockUtils.getFormattedDateTimeNow(TIMESTAMP_FORMAT));
                    // Published in both single-tenant and multi-tenant mode.
                    eventPublisher.publishEvent(new HeartbeatEvent(ClockUtils.epochMillis()));
                }
            } finally {
                span.finish();
            }
        }, new PeriodicTrigger(configurationProvider.getHealthcheckInterval()));

    }

    @PreDestroy
    public void shutdown() {
        log.debug("Stopping the heartbeat job");
        //noinspection ResultOfMethodCallIgnored
        scheduledFuture.cancel(true);
        // The node's server record is removed after the task is cancelled, and the console message
        // is printed only when deleteServer returns true.
        String nodeId = configurationProvider.getNodeId();
        log.debug("Deleting server {}", nodeId);
        if (serverStorageService.deleteServer(nodeId)) {
            System.out.println("Server Shutting down, removed server from HA: " + nodeId);
        }
    }
}
