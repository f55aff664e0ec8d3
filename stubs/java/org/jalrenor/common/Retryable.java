/* Stand-in for the maker's common library (org.jalrenor.common): one attempt of a task that ExecutionUtils.retry repeats. */
package org.jalrenor.common;

@FunctionalInterface
public interface Retryable<T> {
    T call() throws Exception;
}
