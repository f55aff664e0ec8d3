/*
 * Runs a gRPC server on Netty bound to 127.0.0.1. Spring starts it when it creates the bean (start
 * is @PostConstruct) and stops it on @PreDestroy or through a JVM shutdown hook. start picks the
 * Netty transport in initNettyPools, creates the call executor, optionally wraps that executor in
 * a per-tenant limiter, chains the interceptors and registers every BindableService bean. gRPC
 * runs the interceptors added last first, so TraceIdInterceptor sees each call before
 * RequestLogInterceptor, and TokenAuthenticationInterceptor runs last, just before the service.
 * The fields server, grpcExecutor and the two event loop groups are shared between start, stop and
 * the metric getters.
 */
package com.jalrenor.jfconfig.server.api;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.ratelimit.MetricSemaphore;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.environment.NettyEventLoopType;
import com.jalrenor.jfconfig.server.grpc.ExceptionInterceptor;
import com.jalrenor.jfconfig.server.grpc.GrpcClosable;
import com.jalrenor.jfconfig.server.grpc.GrpcInternalReadinessInterceptor;
import com.jalrenor.jfconfig.server.grpc.limit.GrpcExecutorSupplier;
import com.jalrenor.jfconfig.server.logback.LoggerFacade;
import com.jalrenor.jfconfig.server.logback.RequestLogInterceptor;
import com.jalrenor.jfconfig.server.multitenant.TenantContextInterceptor;
import com.jalrenor.jfconfig.server.opentracing.TraceIdInterceptor;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.security.TokenAuthenticationInterceptor;
import com.jalrenor.jfconfig.server.security.TokenAuthenticationService;
import com.jalrenor.jfconfig.server.system.InternalReadinessTokenProvider;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueIoHandler;
import io.netty.channel.kqueue.KQueueServerSocketChannel;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.uring.IoUring;
import io.netty.channel.uring.IoUringIoHandler;
import io.netty.channel.uring.IoUringServerSocketChannel;
import io.netty.util.concurrent.SingleThreadEventExecutor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GrpcServerImpl implements GrpcServer {

    private static final Logger log = LoggerFactory.getLogger(GrpcServerImpl.class);
    /**
     * Static, so every instance shares it. start sets it on both the listening channel
     * (withOption) and the accepted child channels (withChildOption).
     */
    private static final PooledByteBufAllocator allocator = PooledByteBufAllocator.DEFAULT;
    /**
     * Lombok generates getLimitProvider(), which implements the interface method.
     */
    @Getter
    private final TenantLimitProvider limitProvider;
    private final Tracer tracer;
    private final TokenAuthenticationService tokenAuthenticationService;
    private final InternalReadinessTokenProvider readinessTokenProvider;
    /**
     * Spring injects every BindableService bean here, and start registers each one on the server.
     */
    private final List<BindableService> allServices;
    private final ConfigurationProvider configurationProvider;
    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;
    /**
     * stop calls cleanUp on each of these before it shuts the server down.
     */
    private final List<GrpcClosable> grpcClosableList;
    /**
     * Stays null until start has built and started the server. isRunning and stop depend on it.
     */
    private Server server;
    /**
     * Holds 0 until start succeeds. After that it holds the actual bound port, which differs from
     * the configured one when the configured port is 0 and the OS picks a free port.
     */
    private int port;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Class<? extends ServerChannel> channelType;
    private NettyEventLoopType nettyEventLoopType;
    /**
     * This is either a virtual-thread-per-task executor or a ThreadPoolExecutor. getGrpcExecutor
     * exposes only the second kind.
     */
    private ExecutorService grpcExecutor;

    @Autowired
    public GrpcServerImpl(
            List<BindableService> allServices,
            Tracer tracer,
            TenantContextService tenantContextService,
            TenantRegistryService tenantRegistryService,
            ConfigurationProvider configurationProvider,
            TokenAuthenticationService tokenAuthenticationService,
            InternalReadinessTokenProvider readinessTokenProvider,
            List<GrpcClosable> grpcClosableList,
            @Qualifier("grpcTenantLimitProvider") TenantLimitProvider limitProvider) {
        this.allServices = allServices;
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
        this.configurationProvider = configurationProvider;
        this.tracer = tracer;
        this.tokenAuthenticationService = tokenAuthenticationService;
        this.readinessTokenProvider = readinessTokenProvider;
        this.grpcClosableList = grpcClosableList;
        this.limitProvider = limitProvider;
    }

    /**
     * Make sure the gRPC server has started before calling this.
     */
    @Override
    public int getPort() {
        // Returns 0 if start has not completed successfully.
        return port;
    }

    @Override
    public boolean isRunning() {
        // Becomes true once start assigns the server. It is set back to false only when binding
        // fails in start.
        return server != null;
    }

    @Override
    @PostConstruct
    public int start() {
        int configPort = configurationProvider.getGrpcPort();
        log.info("Starting gRPC Server on port {}", configPort);

        try {
            // This must run before the builder is created, because the builder needs bossGroup,
            // workerGroup and channelType.
            initNettyPools();
            // Because it binds to the loopback address, only clients on the same host can connect.
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", configPort);

            NettyServerBuilder serverBuilder = NettyServerBuilder.forAddress(address)
                    .bossEventLoopGroup(bossGroup)
                    .workerEventLoopGroup(workerGroup)
                    .channelType(channelType)
                    .withOption(ChannelOption.ALLOCATOR, allocator)
                    .withChildOption(ChannelOption.ALLOCATOR, allocator);
            grpcExecutor = createExecutorService();
            if (configurationProvider.isGrpcLimitPerTenantEnabled()) {
                log.info("Tenant-level gRPC limit enabled");
                // The supplier receives the shared executor and the tenant limit provider. gRPC
                // asks it for an executor on each call instead of using one fixed executor.
                serverBuilder.callExecutor(new GrpcExecutorSupplier(
                        grpcExecutor, limitProvider, configurationProvider.isMultiTenant(), new LoggerFacade()));
            } else {
                // Without tenant limits, every call runs directly on grpcExecutor.
                serverBuilder.executor(grpcExecutor);
            }
            // ----------------------
            // Interceptors order matters
            // ----------------------
            serverBuilder
                    .intercept(new TokenAuthenticationInterceptor(tokenAuthenticationService))
                    .intercept(new TenantContextInterceptor(tenantContextService, tenantRegistryService, configurationProvider))
                    .intercept(new GrpcInternalReadinessInterceptor(readinessTokenProvider))
                    .intercept(new ExceptionInterceptor())
                    .intercept(new RequestLogInterceptor(tracer, configurationProvider.getRequestLogConfiguration()))
                    .intercept(new TraceIdInterceptor(tracer));

            allServices.forEach(serverBuilder::addService);
            server = serverBuilder.build();
            // This binds the socket. A bind failure, such as the port already being in use,
            // surfaces as the IOException caught below.
            server.start();
        } catch (IOException e) {
            // Resetting server makes isRunning false, so stop skips the gRPC shutdown and only
            // closes the Netty groups. That is why the executor is terminated explicitly on the
            // line before stop.
            server = null;
            terminateThreadPoolExecutor();
            // The bean fails here, so no @PreDestroy runs: stop() shuts the Netty groups down.
            stop();
            // Wrapping the error in an unchecked exception makes bean creation fail, which aborts
            // context startup.
            throw new IllegalStateException(e);
        }
        // The port is read from the started server, so it is the real bound port even when the
        // configured port is 0.
        port = server.getPort();
        log.info("gRPC Server started, listening on {}", port);
        // The hook is registered only after a successful start. Both this hook and @PreDestroy may
        // call stop.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        return port;
    }

    private ExecutorService createExecutorService() {
        // Virtual threads put no upper bound on concurrent calls.
        if (configurationProvider.isGrpcVirtualThreadEnabled()) {
            log.info("gRPC executor using virtual threads");
            return Executors.newVirtualThreadPerTaskExecutor();
        } else {
            // A SynchronousQueue holds no tasks, so each call needs an idle or newly created
            // thread. With min 8 and max 64, the 65th concurrent call is rejected by the default
            // AbortPolicy with RejectedExecutionException. The threads are daemons, so they never
            // keep the JVM alive, and they are named jf-config-grpc-0, -1 and so on.
            return new ThreadPoolExecutor(
                    configurationProvider.getGrpcConnectorMinThreads(),
                    configurationProvider.getGrpcConnectorMaxThreads(),
                    configurationProvider.getGrpcConnectorThreadKeepAliveSecs(), TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    new ThreadFactoryBuilder().setDaemon(true).setNameFormat("jf-config-grpc-%d").build());
        }
    }

    private void initNettyPools() {
        // A native transport is used only if Netty reports it available on this platform.
        // Otherwise the NIO fallback below applies.
        NettyEventLoopType eventLoopType = configurationProvider.getGrpcEventLoopType();
        int workerThreads = configurationProvider.getGrpcNettyWorkerThreads();
        boolean isInitialized = false;
        switch (eventLoopType) {
            case IO_URING:
                if (IoUring.isAvailable()) {
                    // A single boss thread accepts connections, and the worker group handles
                    // connection I/O. A worker thread count of 0 lets Netty choose its default
                    // size.
                    bossGroup = new MultiThreadIoEventLoopGroup(1, IoUringIoHandler.newFactory());
                    workerGroup = new MultiThreadIoEventLoopGroup(workerThreads, IoUringIoHandler.newFactory());
                    channelType = IoUringServerSocketChannel.class;
                    nettyEventLoopType = NettyEventLoopType.IO_URING;
                    log.info("Using IoUring for gRPC transport");
                    isInitialized = true;
                }
                break;
            case EPOLL:
                if (Epoll.isAvailable()) {
                    bossGroup = new MultiThreadIoEventLoopGroup(1, EpollIoHandler.newFactory());
                    workerGroup = new MultiThreadIoEventLoopGroup(workerThreads, EpollIoHandler.newFactory());
                    channelType = EpollServerSocketChannel.class;
                    nettyEventLoopType = NettyEventLoopType.EPOLL;
                    log.info("Using Epoll for gRPC transport");
                    isInitialized = true;
                }
                break;
            case KQUEUE:
                if (KQueue.isAvailable()) {
                    bossGroup = new MultiThreadIoEventLoopGroup(1, KQueueIoHandler.newFactory());
                    workerGroup = new MultiThreadIoEventLoopGroup(workerThreads, KQueueIoHandler.newFactory());
                    channelType = KQueueServerSocketChannel.class;
                    nettyEventLoopType = NettyEventLoopType.KQUEUE;
                    log.info("Using KQueue for gRPC transport");
                    isInitialized = true;
                }
                break;
            // NIO needs no availability check. This case has no break, so it falls into the empty
            // default.
            case NIO:
                bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
                workerGroup = new MultiThreadIoEventLoopGroup(workerThreads, NioIoHandler.newFactory());
                channelType = NioServerSocketChannel.class;
                nettyEventLoopType = NettyEventLoopType.NIO;
                log.info("Using NIO for gRPC transport");
                isInitialized = true;
            default: // Nothing
        }

        // For example, if EPOLL is requested on macOS, Epoll.isAvailable() is false and nothing is
        // set above, so NIO is used. nettyEventLoopType then records NIO, so its getter reports
        // the transport actually in use.
        if (!isInitialized) {
            // If the requested transport isn't available on this platform, fall back to NIO
            bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
            workerGroup = new MultiThreadIoEventLoopGroup(workerThreads, NioIoHandler.newFactory());
            channelType = NioServerSocketChannel.class;
            nettyEventLoopType = NettyEventLoopType.NIO;
            log.info("Using NIO for gRPC transport");
        }
    }

    @Override
    public Map<String, Integer> getGrpcNettyPoolMetrics() {
        // Each key is "worker-" or "boss-" plus the event loop thread id, and each value is that
        // loop's pending task count. Executors that are not SingleThreadEventExecutor are skipped.
        // The map is empty if the groups were never created.
        Map<String, Integer> metrics = new HashMap<>();
        if (workerGroup != null) {
            workerGroup.spliterator().forEachRemaining(eventExecutor -> {
                if (eventExecutor instanceof SingleThreadEventExecutor s) {
                    metrics.put("worker-" + s.threadProperties().id(), s.pendingTasks());
                }
            });
        }
        if (bossGroup != null) {
            bossGroup.spliterator().forEachRemaining(eventExecutor -> {
                if (eventExecutor instanceof SingleThreadEventExecutor s) {
                    metrics.put("boss-" + s.threadProperties().id(), s.pendingTasks());
                }
            });
        }

        return metrics;
    }

    @Override
    public NettyEventLoopType getNettyEventLoopType() {
        return nettyEventLoopType;
    }

    @Override
    public PooledByteBufAllocator getAllocator() {
        return allocator;
    }

    @Override
    @PreDestroy
    public void stop() {
        // shutdown refuses new calls and waits up to 2 seconds for running ones. After that,
        // shutdownNow cancels whatever is still running.
        if (isRunning()) {
            grpcClosableList.forEach(GrpcClosable::cleanUp);
            try {
                if (!server.shutdown().awaitTermination(2, TimeUnit.SECONDS)) {
                    server.shutdownNow();
                }
            } catch (InterruptedException e) {
                server.shutdownNow();
                // Restores the interrupt flag so callers up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            // The executor is stopped only after the server, so calls that are still finishing
            // keep their threads.
            terminateThreadPoolExecutor();
        }
        // The groups are closed even if the server never started, which covers the failed-bind
        // path in start.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

    private void terminateThreadPoolExecutor() {
        // grpcExecutor is null when start failed inside initNettyPools, before the executor was
        // created.
        if (grpcExecutor == null) {
            return;
        }

        grpcExecutor.shutdown();
        try {
            // The same 2-second grace period as for the server applies, then running tasks are
            // interrupted through shutdownNow.
            if (!grpcExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                grpcExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            grpcExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Map<String, MetricSemaphore.Metric> getTenantLimitMetrics() {
        return limitProvider.getMetrics();
    }

    @Override
    public ThreadPoolExecutor getGrpcExecutor() {
        // Returns null before start or when the virtual-thread executor is used, since that
        // executor is not a ThreadPoolExecutor.
        return grpcExecutor instanceof ThreadPoolExecutor tpe ? tpe : null;
    }
}
