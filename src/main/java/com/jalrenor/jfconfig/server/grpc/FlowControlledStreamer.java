/*
 * Sends a list to a gRPC stream only while the transport reports ready, resuming from the same
 * iterator each time the on-ready handler fires, and completes the stream once the list is
 * exhausted. drain and onCancel share one lock and the terminated flag, so after completion, an
 * error or cancellation, nothing more is sent. start registers the cancel and ready handlers and
 * then runs the first drain.
 */
package com.jalrenor.jfconfig.server.grpc;

import io.grpc.stub.ServerCallStreamObserver;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Drains a list of items to a gRPC {@link ServerCallStreamObserver}, honoring gRPC
 * flow control by gating sends on {@code isReady()}.
 */
final class FlowControlledStreamer<T> {

    private final ServerCallStreamObserver<T> observer;
    private final Iterator<T> iterator;
    private final String ctx;
    private final Logger log;
    private final Lock lock = new ReentrantLock();
    /**
     * Guarded by lock; it is set once by completion, error or cancellation and never cleared.
     */
    private boolean terminated = false;

    FlowControlledStreamer(ServerCallStreamObserver<T> observer, List<T> items, String ctx, Logger log) {
        this.observer = observer;
        this.iterator = items.iterator();
        this.ctx = ctx;
        this.log = log;
    }

    void start() {
        // Handlers are registered before the first drain, so a readiness change or cancel during
        // that drain still reaches this object.
        observer.setOnCancelHandler(this::onCancel);
        observer.setOnReadyHandler(this::drain);
        drain();
    }

    private void drain() {
        lock.lock();
        try {
            if (terminated) {
                return;
            }
            // With 10 items and a transport that turns unready after 4, four are sent and the loop
            // stops; a later on-ready callback calls drain again to continue with the fifth.
            while (iterator.hasNext() && observer.isReady()) {
                observer.onNext(iterator.next());
            }
            if (!iterator.hasNext()) {
                terminated = true;
                observer.onCompleted();
            }
        } catch (RuntimeException e) {
            // If onCompleted itself throws after terminated is set, no second error is reported on
            // a stream that was already ended.
            if (!terminated) {
                terminated = true;
                GrpcResponseUtils.onError(e, ctx, log, observer);
            }
        } finally {
            lock.unlock();
        }
    }

    private void onCancel() {
        lock.lock();
        try {
            if (!terminated) {
                terminated = true;
                log.warn("Client cancelled the stream context: {}", ctx);
            }
        } finally {
            lock.unlock();
        }
    }
}
