/*
 * Keeps per-tenant lists of gRPC response streams and pushes mapped messages to them. subscribe
 * checks the shutdown flag and the service-admin token, then adds the observer under the current
 * tenant. distribute maps an entity and writes it to the current tenant's observers, or for the
 * keep-alive entity to every tenant, optionally with one virtual-thread task per tenant. A failed
 * write evicts the observer and updates counters that the getters read, an import-end event
 * completes and drops the current tenant's observers, and cleanUp completes everything and stops
 * new work. Writes, completions and error notifications on one observer all lock that observer.
 */
package com.jalrenor.jfconfig.server.grpc;

import com.google.protobuf.AbstractMessage;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.environment.AsyncKeepAliveConfiguration;
import com.jalrenor.jfconfig.server.exceptions.TenantContextFailedException;
import com.jalrenor.jfconfig.server.jobs.HeartbeatEvent;
import com.jalrenor.jfconfig.server.platformconfig.ImportEndEvent;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Context;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;
import io.vavr.control.Try;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * T is the entity fed to distribute and M is the protobuf message that map produces from it and
 * writes to each observer.
 */
@Slf4j
public abstract class GrpcServerStreamManager<T, M extends AbstractMessage> implements GrpcClosable {

    private final ApplicationEventPublisher eventPublisher;
    private final TenantContextService tenantContextService;
    private final AuthorizationService authorizationService;
    /**
     * Compared by reference in distribute, so only this exact instance takes the keep-alive path.
     */
    private final T keepAliveMessage;
    private final boolean asyncKeepaliveEnabled;

    /**
     * Copy-on-write lists let writers iterate a stable snapshot while evictions remove entries. A
     * tenant's list stays in the map even when empty, except after cleanUp.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<StreamObserver<M>>> observersByTenant = new ConcurrentHashMap<>();
    /**
     * Incremented only on the async keep-alive path, where an observer that is not ready is
     * skipped rather than written.
     */
    private final ConcurrentHashMap<String, AtomicLong> skippedNotReadyByTenant = new ConcurrentHashMap<>();
    /**
     * Bumped once per actual eviction, so it always equals the sum of the two reason counters
     * below.
     */
    private final AtomicLong disconnectsTotal = new AtomicLong();
    private final AtomicLong evictedCancelledTotal = new AtomicLong();
    private final AtomicLong evictedErrorTotal = new AtomicLong();

    /**
     * Null when async keep-alive is off; only the async branch and the null-guarded close in
     * cleanUp use it.
     */
    private final ExecutorService tenantDispatcher;
    /**
     * Volatile so that the flag set in cleanUp is seen by subscribe, distribute and running batch
     * tasks on other threads.
     */
    private volatile boolean shuttingDown;

    protected enum EvictionReason { CANCELLED, ERROR }

    protected GrpcServerStreamManager(ApplicationEventPublisher eventPublisher,
                                      T keepAliveMessage,
                                      TenantContextService tenantContextService,
                                      AuthorizationService authorizationService,
                                      AsyncKeepAliveConfiguration asyncKeepAliveConfiguration) {
        this.eventPublisher = eventPublisher;
        this.keepAliveMessage = keepAliveMessage;
        this.authorizationService = authorizationService;
        this.tenantContextService = tenantContextService;
        this.asyncKeepaliveEnabled = asyncKeepAliveConfiguration.isGrpcStreamAsyncKeepaliveEnabled();
        this.tenantDispatcher = asyncKeepaliveEnabled
                ? Executors.newVirtualThreadPerTaskExecutor()
                : null;
        log.info("Stream distributor initialized: asyncKeepalive={}", asyncKeepaliveEnabled);
    }

    /**
     * Observers that are not ServerCallStreamObserver have no flow-control signal and are treated
     * as always ready.
     */
    private static boolean isReady(StreamObserver<?> observer) {
        return !(observer instanceof ServerCallStreamObserver<?> server) || server.isReady();
    }

    /**
     * True only for a StatusRuntimeException whose code is CANCELLED; any other exception type,
     * even one carrying a CANCELLED status, counts as not cancelled.
     */
    private static boolean isCancelled(Throwable t) {
        return t instanceof StatusRuntimeException sre
                && Status.CANCELLED.getCode().equals(sre.getStatus().getCode());
    }

    /**
     * Unwraps a single level of CompletionException; deeper nesting is returned as the first
     * cause.
     */
    private static Throwable unwrap(Throwable t) {
        return (t instanceof CompletionException && t.getCause() != null) ? t.getCause() : t;
    }

    /**
     * The observer is registered only if the authorization call and the tenant lookup both return
     * normally. Subscribing the same observer twice puts it in the list twice.
     */
    public void subscribe(StreamObserver<M> observer) {
        if (shuttingDown) {
            observer.onError(Status.UNAVAILABLE
                    .withDescription("Server is shutting down")
                    .asRuntimeException());
            return;
        }

        // Runs before the tenant lookup, so an unauthorized caller with no tenant still gets the
        // authorization outcome first.
        authorizationService.assertServiceAdmin(GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current()));

        String tenantId = currentTenantId();
        observersByTenant
                .computeIfAbsent(tenantId, k -> new CopyOnWriteArrayList<>())
                .add(observer);
        log.debug("Registered new observer for tenant {}, total observers: {}",
                tenantId, observersByTenant.get(tenantId).size());
    }

    /**
     * Copies current sizes into a new map; tenants whose lists were emptied by postImport or
     * evictions appear with 0.
     */
    public Map<String, Integer> getConnectedObservers() {
        Map<String, Integer> snapshot = new HashMap<>();
        observersByTenant.forEach((tenantId, observers) -> snapshot.put(tenantId, observers.size()));
        return snapshot;
    }

    public long getDisconnectedObserverCount() {
        return disconnectsTotal.get();
    }

    public Map<String, Long> getSkippedNotReadyByTenant() {
        Map<String, Long> snapshot = new HashMap<>();
        skippedNotReadyByTenant.forEach((tenantId, counter) -> snapshot.put(tenantId, counter.get()));
        return snapshot;
    }

    public long getEvictedCancelledCount() {
        return evictedCancelledTotal.get();
    }

    public long getEvictedErrorCount() {
        return evictedErrorTotal.get();
    }

    /**
     * The published keep-alive entity comes back through a subclass listener for T into
     * distribute, which recognises it by reference.
     */
    @EventListener(HeartbeatEvent.class)
    public void keepAlive(HeartbeatEvent heartbeatEvent) {
        log.debug("Got keepalive event, timestamp: {}", heartbeatEvent.getTimestamp());
        eventPublisher.publishEvent(keepAliveMessage);
    }

    @EventListener(ImportEndEvent.class)
    public void postImport() {
        String tenantId = currentTenantId();
        CopyOnWriteArrayList<StreamObserver<M>> observers;
        // Atomically swap the tenant's list for an empty one, retrying on concurrent changes
        do {
            // replace below succeeds only if the mapping still holds this exact list instance, so
            // a concurrent postImport or cleanUp forces another read.
            observers = observersByTenant.get(tenantId);
            if (observers == null) {
                return;
            }
        } while (!observersByTenant.replace(tenantId, observers, new CopyOnWriteArrayList<>()));

        // Completion happens after the list is detached, and these observers are not counted as
        // disconnects or evictions.
        observers.forEach(this::completeQuietly);
    }

    @Override
    public void cleanUp() {
        // Set first so that subscribe rejects newcomers and distribute and batch tasks stop while
        // the observers are being closed.
        shuttingDown = true;
        log.debug("Closing all observers");

        // Copies the map before clearing it so that completion runs on observers no longer
        // reachable from the map.
        Map<String, CopyOnWriteArrayList<StreamObserver<M>>> snapshot = new HashMap<>(observersByTenant);
        observersByTenant.clear();

        snapshot.values().stream()
                .flatMap(Collection::stream)
                .forEach(this::completeQuietly);

        if (tenantDispatcher != null) {
            // close waits for submitted batch tasks to finish; those tasks check shuttingDown
            // before each write, so they end early.
            tenantDispatcher.close();
        }
    }

    public abstract void eventListener(T entity);

    protected abstract M map(T entity);

    protected void distribute(T entity) {
        if (shuttingDown) {
            log.debug("Skipping distribution during shutdown");
            return;
        }
        // The keep-alive entity is mapped as well, so map must handle it.
        M message = map(entity);

        if (entity == keepAliveMessage) {
            distributeKeepAlive(message);
            return;
        }

        // Tenant updates need a tenant context and reach only that tenant's observers, written one
        // by one on the caller's thread; an unknown tenant gets an empty list and nothing is sent.
        String tenantId = currentTenantId();
        observersByTenant
                .getOrDefault(tenantId, new CopyOnWriteArrayList<>())
                .forEach(observer -> writeSync(message, observer, tenantId));
    }

    private void distributeKeepAlive(M message) {
        log.debug("Distributing keepalive to {} tenant(s)", observersByTenant.size());

        // Async mode submits one task per non-empty tenant, so a slow tenant delays only its own
        // batch. Sync mode writes every observer of every tenant on the caller's thread with no
        // readiness check.
        if (asyncKeepaliveEnabled) {
            observersByTenant.forEach((tenantId, observers) -> {
                if (observers.isEmpty()) {
                    return;
                }
                tenantDispatcher.execute(() -> writeTenantBatch(message, observers, tenantId));
            });
        } else {
            observersByTenant.forEach((tenantId, observers) ->
                    observers.forEach(observer -> writeSync(message, observer, tenantId)));
        }
    }

    private void writeTenantBatch(M message, List<StreamObserver<M>> observers, String tenantId) {
        for (StreamObserver<M> observer : observers) {
            if (shuttingDown) {
                return;
            }
            // Checked between observers, so a batch that has started stops before its next write
            // once shutdown begins.
            writeKeepAlive(message, observer, tenantId);
        }
    }

    private void writeKeepAlive(M message, StreamObserver<M> observer, String tenantId) {
        // A full buffer skips this keepalive and adds to the tenant's counter, but the observer
        // stays registered.
        if (!isReady(observer)) {
            log.debug("Skipping keepalive for tenant {} - observer not ready (buffer full)", tenantId);
            skippedNotReadyByTenant.computeIfAbsent(tenantId, k -> new AtomicLong()).incrementAndGet();
            return;
        }
        try {
            deliver(message, observer);
        } catch (Throwable t) {
            // Any Throwable, including Errors, goes to handleWriteFailure here, whereas writeSync
            // catches only Exceptions.
            handleWriteFailure(observer, tenantId, t);
        }
    }

    private void writeSync(M message, StreamObserver<M> observer, String tenantId) {
        try {
            deliver(message, observer);
        } catch (StatusRuntimeException e) {
            // A CANCELLED client is only evicted, since it is gone, while any other status also
            // receives an INTERNAL error.
            boolean cancelled = Status.CANCELLED.getCode().equals(e.getStatus().getCode());
            evict(observer, tenantId, cancelled ? EvictionReason.CANCELLED : EvictionReason.ERROR);
            if (!cancelled) {
                notifyError(observer, e);
            }
        } catch (Exception e) {
            evict(observer, tenantId, EvictionReason.ERROR);
            notifyError(observer, e);
        }
    }

    // StreamObserver is not thread-safe, so writes to the same observer are serialized
    private void deliver(M message, StreamObserver<M> observer) {
        synchronized (observer) {
            observer.onNext(message);
        }
    }

    /**
     * After unwrapping, a cancelled cause is only evicted; any other failure is evicted and then
     * completed with onCompleted rather than onError, so the client sees a normal end of stream.
     */
    void handleWriteFailure(StreamObserver<M> observer, String tenantId, Throwable t) {
        Throwable cause = unwrap(t);
        if (isCancelled(cause)) {
            log.debug("Observer cancelled for tenant {}, removing", tenantId);
            evict(observer, tenantId, EvictionReason.CANCELLED);
            return;
        }
        log.warn("Observer write failed for tenant {}: {} [{}]",
                tenantId, cause.getMessage(), cause.getClass().getSimpleName());
        evict(observer, tenantId, EvictionReason.ERROR);
        completeGracefully(observer, cause);
    }

    private void evict(StreamObserver<M> observer, String tenantId, EvictionReason reason) {
        // A null tenant searches every tenant's list. Counters move only when a removal happened,
        // so when two failures evict the same observer, the second finds nothing and counts
        // nothing.
        boolean removed = tenantId != null
                ? removeFromTenant(observer, tenantId)
                : removeFromAnyTenant(observer);
        if (!removed) {
            return;
        }
        disconnectsTotal.incrementAndGet();
        switch (reason) {
            case CANCELLED -> evictedCancelledTotal.incrementAndGet();
            case ERROR -> evictedErrorTotal.incrementAndGet();
        }
    }

    private boolean removeFromTenant(StreamObserver<M> observer, String tenantId) {
        CopyOnWriteArrayList<StreamObserver<M>> observers = observersByTenant.get(tenantId);
        if (observers != null && observers.remove(observer)) {
            log.debug("Evicted observer for tenant {}, remaining: {}", tenantId, observers.size());
            return true;
        }
        return false;
    }

    private boolean removeFromAnyTenant(StreamObserver<M> observer) {
        for (CopyOnWriteArrayList<StreamObserver<M>> observers : observersByTenant.values()) {
            // Stops at the first list that held the observer, so a copy registered under a second
            // tenant is left in place.
            if (observers.remove(observer)) {
                return true;
            }
        }
        return false;
    }

    private void completeGracefully(StreamObserver<M> observer, Throwable cause) {
        log.warn("Completing observer stream gracefully, client can re-subscribe. Reason: {} [{}]",
                cause.getMessage(), cause.getClass().getSimpleName());
        completeQuietly(observer);
    }

    private void completeQuietly(StreamObserver<M> observer) {
        // CANCELLED from onCompleted is ignored and other failures are only logged. Nothing
        // propagates to the caller. It takes the observer's write lock, as deliver does.
        Try.run(() -> {
                    synchronized (observer) {
                        observer.onCompleted();
                    }
                })
                .recoverWith(StatusRuntimeException.class,
                        e -> Status.CANCELLED.getCode().equals(e.getStatus().getCode())
                                ? Try.success(null)
                                : Try.failure(e))
                .onFailure(e -> log.warn("Exception thrown while trying onCompleted: ", e));
    }

    private void notifyError(StreamObserver<M> observer, Exception e) {
        // The INTERNAL description starts from the exception message. Failing to deliver it is
        // only logged. It takes the observer's write lock, as deliver does.
        Try.run(() -> {
                    synchronized (observer) {
                        observer.onError(Status.INTERNAL.withDescription(e.getMessage())
                                .augmentDescription("failed to send message")
                                .withCause(e)
                                .asRuntimeException());
                    }
                })
                .onFailure(t1 -> log.error("failed to notify {} client about error: ", observer, t1));
    }

    /**
     * Throws TenantContextFailedException when the context service reports no tenant; subscribe,
     * postImport and non-keep-alive distribution all depend on it.
     */
    private String currentTenantId() {
        return tenantContextService.getOptionalTenantContext()
                .map(TenantContext::getId)
                .orElseThrow(() -> new TenantContextFailedException("Tenant context not found"));
    }
}
