/* Stand-in for the maker's multi-tenant library: a semaphore that counts its use and rejections. */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MetricSemaphore {
    private final int total;
    private final Semaphore semaphore;
    private final AtomicInteger maxUsed = new AtomicInteger();
    private final AtomicLong rejected = new AtomicLong();

    public MetricSemaphore(int total) {
        this.total = total;
        this.semaphore = new Semaphore(total);
    }

    public Lock tryAcquire() {
        if (!semaphore.tryAcquire()) {
            rejected.incrementAndGet();
            return new Lock(null);
        }
        maxUsed.accumulateAndGet(total - semaphore.availablePermits(), Math::max);
        return new Lock(semaphore);
    }

    public Metric getMetric() {
        int available = semaphore.availablePermits();
        return new Metric(available, total, total - available, maxUsed.get(), rejected.get());
    }

    public record Metric(long available, long totalAllowed, long used, long maxUsed, long rejectedCount) {
    }

    /** A permit, or the refusal of one; release gives a taken permit back once. */
    public static final class Lock {
        private final Semaphore semaphore;
        private final AtomicBoolean held;

        private Lock(Semaphore semaphore) {
            this.semaphore = semaphore;
            this.held = new AtomicBoolean(semaphore != null);
        }

        public boolean isAcquired() {
            return semaphore != null;
        }

        public void release() {
            if (held.compareAndSet(true, false)) {
                semaphore.release();
            }
        }
    }
}
