/* Stand-in for the maker's multi-tenant library: runs each task on the shared executor under one of the tenant's permits; without a free permit the task goes to {@code onRejection}. */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Tasks of an
 * already closed call run without a permit, so its cleanup is never refused.
 */
public class TenantLimitExecutor implements Executor {
    private final TenantLimitProvider limitProvider;
    private final Executor executor;
    private final String tenantId;
    private final Consumer<Exception> onRejection;
    private final BooleanSupplier isClosed;

    public TenantLimitExecutor(TenantLimitProvider limitProvider, Executor executor, String tenantId,
                               Consumer<Exception> onRejection, BooleanSupplier isClosed) {
        this.limitProvider = limitProvider;
        this.executor = executor;
        this.tenantId = tenantId;
        this.onRejection = onRejection;
        this.isClosed = isClosed;
    }

    @Override
    public void execute(Runnable task) {
        if (isClosed.getAsBoolean()) {
            executor.execute(task);
            return;
        }
        MetricSemaphore.Lock lock = limitProvider.tryAcquire(tenantId);
        if (!lock.isAcquired()) {
            reject(new RejectedExecutionException("Tenant " + tenantId + " has no free permit"));
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    lock.release();
                }
            });
        } catch (RejectedExecutionException e) {
            lock.release();
            reject(e);
        }
    }

    /**
     * The refusal ends here: what the handler throws after it has answered the call is not handed on
     * to the caller (the transport), and the refused task does not run.
     */
    private void reject(RejectedExecutionException e) {
        try {
            onRejection.accept(e);
        } catch (RejectedExecutionException handled) {
            // answered by the handler
        }
    }
}
