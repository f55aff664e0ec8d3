/** Stand-in for the maker's Access client library (org.jalrenor.access.common.rpc): orderly gRPC channel shutdown. */
package org.jalrenor.access.common.rpc;

import io.grpc.ManagedChannel;

import java.util.concurrent.TimeUnit;

public final class GrpcUtils {
    private GrpcUtils() {
    }

    /** Lets calls in flight finish for up to 5 seconds, then cancels what is left. */
    public static void shutdown(ManagedChannel channel) {
        channel.shutdown();
        try {
            if (!channel.awaitTermination(5, TimeUnit.SECONDS)) {
                channel.shutdownNow();
            }
        } catch (InterruptedException e) {
            channel.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
