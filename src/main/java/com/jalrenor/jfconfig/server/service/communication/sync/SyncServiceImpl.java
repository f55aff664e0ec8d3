/*
 * Sends local configuration changes to peer servers and applies changes received from them. Spring
 * SyncChange events enter onSyncChange: before ReadyForPropagationEvent they are buffered, and
 * afterwards they are published through the bus adapter, with each peer reported as failed probed
 * at its readiness endpoint to decide how to log it. Changes from peers arrive through the "sync"
 * RpcHandler at applyChangeOnServer, which rejects stale changes per type using the timestamps map
 * and dispatches to the applier registered for that type. A read-write lock keeps the ready flag
 * and the buffer consistent with each other.
 */
package com.jalrenor.jfconfig.server.service.communication.sync;

import com.google.common.collect.Lists;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.JFConfigHeadersProvider;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.rest.resources.LivenessReadinessResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.app.server.service.communication.sync.RpcHandler;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncService;
import org.jalrenor.app.server.service.communication.sync.adapter.SyncBusAdapter;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("syncService")
public class SyncServiceImpl implements SyncService {
    private static final Logger log = LoggerFactory.getLogger(SyncServiceImpl.class);

    /**
     * onSyncChange holds the read lock while it checks the flag and buffers or publishes; the
     * write lock only flips the flag, so it waits for in-flight buffering to finish.
     */
    private final ReadWriteLock propagationReadyRWLock = new ReentrantReadWriteLock();
    /**
     * Last applied change timestamp per type, seeded with the construction time, so changes much
     * older than start-up are rejected; types with no applier are absent and read as 0.
     */
    private final Map<SyncChangeType, Long> timestamps;
    private final Map<SyncChangeType, SyncApplier> allAppliers;
    private final SyncBusAdapter<Server> syncBusAdapter;

    /**
     * Synchronized because several threads can add to it at once while holding only the shared
     * read lock.
     */
    private final List<SyncChange> preHealthySyncChanges = Collections.synchronizedList(Lists.newArrayList());

    /**
     * False until ReadyForPropagationEvent, which the start-up listener publishes once the node is
     * ready; changes before it are buffered.
     */
    private boolean readyForPropagation = false;

    private final ConfigurationProvider configurationProvider;
    private final RestTemplate restTemplate;
    private final Tracer tracer;
    private static final String READINESS_ENDPOINT = "/jfconfig/api/v1/system/readiness";


    /**
     * Clock skew at or above this many milliseconds is logged as a warning, smaller skew only at
     * debug.
     */
    private static final long FUTURE_DIFF_WARN_THRESHOLD_MILLIS = 200L;

    @Autowired
    public SyncServiceImpl(List<SyncApplier> appliers,
                           SyncBusAdapter<Server> syncBusAdapter,
                           ConfigurationProvider configurationProvider,
                           @Qualifier("sslRestTemplate") RestTemplate restTemplate,
                           Tracer tracer) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two appliers
        // reporting the same type make construction fail.
        allAppliers = appliers.stream()
                .map(applier -> Pair.of(applier.getType(), applier))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

        timestamps = appliers.stream()
                .map(SyncApplier::getType)
                .collect(Collectors.toMap(Function.identity(), k -> ClockUtils.epochMillis()));

        this.syncBusAdapter = syncBusAdapter;
        this.configurationProvider = configurationProvider;
        this.restTemplate = restTemplate;
        this.tracer = tracer;
    }

    @EventListener(SyncChange.class)
    public void onSyncChange(SyncChange data) {
        propagationReadyRWLock.readLock().lock();
        try {
            log.trace("Got to SyncServiceImpl::onSyncChange with data: {}, readyForPropagation: {}", data, readyForPropagation);
            if(readyForPropagation) {
                // Publish the change to all other servers
                publishChange(data);
            } else {
                preHealthySyncChanges.add(data);
            }
        } finally {
            propagationReadyRWLock.readLock().unlock();
        }
    }

    public void publishChange(SyncChange data) {
        // When sync is disabled the change is dropped with a warning, and buffered changes drained
        // later are dropped the same way.
        if (configurationProvider.getSyncConfig().getEnabled()) {
            log.debug("Publishing change: {}", data);
            // Publish the change to all other servers
            Map<Server, Boolean> servers = syncBusAdapter.publishChange(data);

            // Only peers mapped to false are probed; peers mapped to true need nothing more.
            servers.entrySet().stream()
                    .filter(entry -> !entry.getValue())
                    .forEach(entry -> handleUnresponsiveServer(entry.getKey()));
        } else {
            log.warn("Skipping sync since it is disabled");
        }
    }

    private void handleUnresponsiveServer(Server server) {
        String url = null;
        HttpHeaders headers = new HttpHeaders();
        if (configurationProvider.isSingleTenant()) {
            url = configurationProvider.getRouterUrl();
            log.debug("Setting route_to header to {}", server.getNodeId());
            headers.set(JFConfigHeadersProvider.ROUTE_TO_HEADER, server.getNodeId());
        } else {
            url = String.format("https://%s:%d", server.getIp(), configurationProvider.getSysConfig().helper().getRouterExternalPort());
        }

        log.debug("Checking readiness of server at {}", url);

        // Forwards the active trace ID so the probe joins the current trace; with no active trace
        // the header is simply omitted.
        tracer.getActiveTraceID().ifPresent(traceId -> headers.set("uber-trace-id", traceId));
        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);

        try {
            ResponseEntity<LivenessReadinessResponse> response = restTemplate.exchange(
                    url + READINESS_ENDPOINT,
                    HttpMethod.GET,
                    requestEntity,
                    LivenessReadinessResponse.class);

            // A 200 means the peer was ready yet still missed the change, which is the case logged
            // as an error; other statuses mean it was not ready yet.
            if (response.getStatusCode().value() == HttpStatus.OK.value()) {
                log.error("Could not propagate changes to another jfconfig server: (name={}, lastHeartBeat={})",
                        server.getNodeId(),
                        server.getLastHeartbeat());
            } else {
                log.debug("Server {} is not ready to accept sync changes. Skipping sync", server.getIp());
            }
        } catch (Exception e) {
            log.warn("Error while checking readiness of server at {} : {}", url, e.getMessage());
            log.debug("Error while checking readiness of server", e);
        }
    }

    @EventListener(ReadyForPropagationEvent.class)
    public void sendBufferedSyncChanges(ReadyForPropagationEvent readyForPropagationEvent) {
        log.debug("Got ReadyForPropagationEvent with timestamp: {}", readyForPropagationEvent.getTimestamp());
        // The flag is set first: the write lock waits for any onSyncChange still buffering, and
        // later changes publish directly, so the buffer is complete when drained below.
        setReadyForPropagation();

        preHealthySyncChanges.forEach(this::publishChange);
        // Cleared only after every buffered change is published; with the flag already set, no new
        // entries can be added in between.
        preHealthySyncChanges.clear();
    }

    private void setReadyForPropagation() {
        propagationReadyRWLock.writeLock().lock();
        try {
            readyForPropagation = true;
        } finally {
            propagationReadyRWLock.writeLock().unlock();
        }
    }

    /**
     * Returns false for stale or unknown-type changes and true once applied; changes stamped in
     * the future are logged but still accepted.
     */
    @Override
    public Boolean applyChangeOnServer(SyncChange data) {
        final long now = ClockUtils.epochMillis();
        // Example: now 1000, change at 1250 gives a diff of 250 and a warning; a change at 1100
        // gives 100 and only a debug line.
        if (data.getChangeTimestamp() > now) {
            final long diff = data.getChangeTimestamp() - now;
            if (diff >= FUTURE_DIFF_WARN_THRESHOLD_MILLIS) {
                log.warn("Received an update from the future : time : {}, diff : {} ! Please validate that clocks are synchronized", data.getChangeTimestamp(), diff);
            } else {
                log.debug("Received an update from the future : time : {}, diff : {} ! Please validate that clocks are synchronized", data.getChangeTimestamp(), diff);
            }
        }

        // Make sure we don't override configuration with an older version
        Long lastTimestamp = timestamps.getOrDefault(data.getChangeType(), 0L);
        long changeTimestamp = data.getChangeTimestamp();

        int maximumFutureTimeDiffMillis =
                configurationProvider.getSyncConfig().getMaximumFutureTimeDiffMillis();
        // Tolerates changes up to the configured margin older than the last applied one: last 1000
        // with margin 300 rejects a change at 600 (700 > 600) but accepts one at 700.
        if ((lastTimestamp - maximumFutureTimeDiffMillis) > changeTimestamp) {
            log.warn("Skipping old sync from {}. Server last updated to {}", data.getChangeTimestamp(), lastTimestamp);
            return false;
        }

        log.debug("Applying sync change from {} of type {}", data.getChangeTimestamp(), data.getChangeType());

        SyncApplier applier = allAppliers.get(data.getChangeType());
        if (applier == null) {
            log.info("Received unknown change type {} at {}", data.getChangeType(), data.getChangeTimestamp());
            // Receiving a change type we don't know. Do nothing
            return false;
        }
        // If applyChange throws, the timestamp below is not recorded, so a retry of the same
        // change is not treated as stale.
        applier.applyChange(data.getData());
        log.debug("Using applier {} to process {}", applier.getClass().getSimpleName(), data.getChangeType());

        timestamps.put(data.getChangeType(), data.getChangeTimestamp());
        return true;
    }

    /**
     * Exposes one handler, registered as "sync" and bound to SyncChange, that routes peer messages
     * to applyChangeOnServer.
     */
    public List<RpcHandler<SyncChange>> handlers() {
        return List.of(getSyncFunctionDesc());
    }

    /*
     ApplyChangeOnServer function descriptor.
     @return apply change on server function descriptor
    */
    private RpcHandler<SyncChange> getSyncFunctionDesc() {
        return new RpcHandler<>(this::applyChangeOnServer, "sync", SyncChange.class);
    }
}
