/*
 * Contract for the gRPC server component. It covers the lifecycle (start returns the bound port,
 * stop, isRunning) and accessors that expose the Netty pools, buffer allocator, tenant limits and
 * call executor for monitoring.
 */
package com.jalrenor.jfconfig.server.api;

import com.jalrenor.commons.multitenantinfra.ratelimit.MetricSemaphore;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;
import com.jalrenor.jfconfig.environment.NettyEventLoopType;

import io.netty.buffer.PooledByteBufAllocator;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public interface GrpcServer {

    int getPort();

    boolean isRunning();

    int start();

    void stop();

    Map<String, Integer> getGrpcNettyPoolMetrics();

    NettyEventLoopType getNettyEventLoopType();

    PooledByteBufAllocator getAllocator();

    TenantLimitProvider getLimitProvider();

    Map<String, MetricSemaphore.Metric> getTenantLimitMetrics();

    ThreadPoolExecutor getGrpcExecutor();
}
