/* Stand-in for the maker's common library (org.jalrenor.common): runs a Retryable asynchronously with retries, exponential backoff and a per-attempt timeout. */
package org.jalrenor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.slf4j.event.Level;

@Slf4j
public final class ExecutionUtils {
    private static final long BASE_DELAY_MILLIS = 100;
    private static final Executor EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    private ExecutionUtils() {
    }

    /**
     * timeout: millis one attempt may take (0 = none); a timed-out attempt counts as failed, and its
     * late end is ignored unless it succeeds. A RetryException or a timeout is retried,
     * numberOfRetries times at most while shouldRetry holds, after min(backoffMaxDelay, 100 *
     * multiplier^n) millis.
     */
    @Builder
    public record RetryOptions(int timeout, int exponentialBackoffMultiplier, int backoffMaxDelay, int numberOfRetries,
                               Level logLevel, BooleanSupplier shouldRetry,
                               Set<Class<? extends Throwable>> ignoreLogExceptions, Boolean truncateTraceId) {
        public RetryOptions {
            exponentialBackoffMultiplier = exponentialBackoffMultiplier < 1 ? 2 : exponentialBackoffMultiplier;
            backoffMaxDelay = backoffMaxDelay <= 0 ? 1000 : backoffMaxDelay;
            logLevel = logLevel == null ? Level.DEBUG : logLevel;
            shouldRetry = shouldRetry == null ? () -> true : shouldRetry;
            ignoreLogExceptions = ignoreLogExceptions == null ? Set.of() : ignoreLogExceptions;
            truncateTraceId = truncateTraceId == null || truncateTraceId;
        }
    }

    /**
     * The wrappers are applied here, on the caller's thread, to every attempt, so each attempt
     * carries the caller's context (span, tenant).
     */
    @SafeVarargs
    public static <T> CompletableFuture<T> retry(Retryable<T> func, RetryOptions options, UnaryOperator<Runnable>... wrappers) {
        CompletableFuture<T> result = new CompletableFuture<>();
        String traceId = MDC.get("uber-trace-id");
        if (traceId != null && options.truncateTraceId() && traceId.length() > 16) {
            traceId = traceId.substring(0, 16);
        }
        List<Runnable> attempts = new ArrayList<>();
        for (int i = 0; i <= options.numberOfRetries(); i++) {
            int attempt = i;
            String trace = traceId;
            Runnable task = () -> runAttempt(func, options, result, attempts, attempt, trace);
            for (UnaryOperator<Runnable> wrapper : wrappers) {
                task = wrapper.apply(task);
            }
            attempts.add(task);
        }
        EXECUTOR.execute(attempts.get(0));
        return result;
    }

    private static <T> void runAttempt(Retryable<T> func, RetryOptions options, CompletableFuture<T> result,
                                       List<Runnable> attempts, int attempt, String traceId) {
        if (result.isDone()) {
            return;
        }
        AtomicBoolean finished = new AtomicBoolean();
        if (options.timeout() > 0) {
            CompletableFuture.delayedExecutor(options.timeout(), TimeUnit.MILLISECONDS).execute(() -> {
                if (finished.compareAndSet(false, true)) {
                    retryOrFail(options, result, attempts, attempt, traceId, new TimeoutException("Attempt " + (attempt + 1)
                            + " timed out after " + options.timeout() + " ms"));
                }
            });
        }
        try {
            T value = func.call();
            finished.set(true);
            result.complete(value);
        } catch (Exception e) {
            if (finished.compareAndSet(false, true)) {
                retryOrFail(options, result, attempts, attempt, traceId, e);
            }
        }
    }

    private static void retryOrFail(RetryOptions options, CompletableFuture<?> result, List<Runnable> attempts, int attempt,
                               String traceId, Exception e) {
        if ((e instanceof RetryException || e instanceof TimeoutException) && attempt < options.numberOfRetries()
                && options.shouldRetry().getAsBoolean()) {
            long delay = (long) Math.min(options.backoffMaxDelay(),
                    BASE_DELAY_MILLIS * Math.pow(options.exponentialBackoffMultiplier(), attempt));
            log.atLevel(options.logLevel()).log("Attempt {}/{} failed, retrying in {} ms: {}",
                    attempt + 1, options.numberOfRetries() + 1, delay, e.getMessage());
            CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS, EXECUTOR).execute(attempts.get(attempt + 1));
        } else {
            fail(result, options, e, traceId);
        }
    }

    private static void fail(CompletableFuture<?> result, RetryOptions options, Throwable e, String traceId) {
        if (!result.completeExceptionally(e)) {
            return;
        }
        if (options.ignoreLogExceptions().stream().noneMatch(c -> c.isInstance(e))) {
            log.warn("Execution failed (trace {}): {}", traceId, e.getMessage(), e);
        } else {
            log.atLevel(options.logLevel()).log("Execution failed (trace {}): {}", traceId, e.getMessage());
        }
    }
}
