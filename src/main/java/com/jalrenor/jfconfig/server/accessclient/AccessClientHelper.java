/*
 * Runs a call against the Access client and retries it while Access rejects the token, giving the
 * client time to rejoin. ensureAuth is the entry point, callWithRetry loops, and waitForRejoin
 * logs and sleeps between attempts. Other failures pass through at once, with checked exceptions
 * wrapped in AccessClientException.
 */
package com.jalrenor.jfconfig.server.accessclient;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.Callable;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClientException;
import org.jalrenor.access.client.AccessClientHttpException;

@UtilityClass
@Slf4j
public class AccessClientHelper {

    private static final int AUTH_FAILURE_RETRY_INTERVAL = 1000; // 1 second
    /**
     * The loop makes at most 15 calls, with a one-second sleep after each auth failure, so about
     * 15 seconds of waiting in all.
     */
    private static final int AUTH_FAILURE_MAX_RETRY = 15;

    public static <T> T ensureAuth(Callable<T> call) {
        try {
            return callWithRetry(call);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions reaching here include an InterruptedException from the sleep
            // between retries.
            throw new AccessClientException(e);
        }
    }

    private static <T> T callWithRetry(Callable<T> call) throws InterruptedException {
        RuntimeException lastException;
        int retryAttempt = 0;
        do {
            try {
                return call.call();
            } catch (AccessClientHttpException e) {
                if (e.getStatusCode() != 401) {
                    throw e;
                }
                lastException = e;
                retryAttempt++;
                waitForRejoin();
            } catch (StatusRuntimeException e) {
                if (e.getStatus().getCode() != Status.Code.UNAUTHENTICATED) {
                    throw e;
                }
                lastException = e;
                retryAttempt++;
                waitForRejoin();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new AccessClientException(e);
            }
        } while (retryAttempt < AUTH_FAILURE_MAX_RETRY);
        // Reached after the fifteenth auth failure, following one last sleep, and rethrows that
        // failure unchanged.
        throw lastException;
    }

    private static void waitForRejoin() throws InterruptedException {
        String msg = "Access Token is invalid, waiting for access client to rejoin and retrying...";
        log.warn(msg);
        Thread.sleep(AUTH_FAILURE_RETRY_INTERVAL); // Wait a bit before retrying
    }
}
