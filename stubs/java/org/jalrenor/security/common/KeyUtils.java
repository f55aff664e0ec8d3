/* Stand-in for the maker's security library (org.jalrenor.security): waits for a key to appear. */
package org.jalrenor.security.common;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class KeyUtils {
    private static final long POLL_MILLIS = 500;

    private KeyUtils() {
    }

    /**
     * Calls the reader until it gives a non-blank key, and returns it. A reader that throws counts
     * as "not there yet". Throws IllegalStateException once timeoutMillis has passed.
     */
    public static <T> T waitForKey(String keyName, long timeoutMillis, Supplier<T> reader) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        RuntimeException lastError = null;
        while (true) {
            try {
                T key = reader.get();
                if (key != null && !key.toString().isBlank()) {
                    return key;
                }
            } catch (RuntimeException e) {
                lastError = e;
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException(keyName + " was not readable within " + timeoutMillis + " ms", lastError);
            }
            log.debug("Waiting for {}", keyName);
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for " + keyName, e);
            }
        }
    }
}
