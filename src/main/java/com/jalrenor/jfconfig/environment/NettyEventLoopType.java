package com.jalrenor.jfconfig.environment;

/**
 * Netty transport for the gRPC server; an unavailable native one falls back to NIO.
 */
public enum NettyEventLoopType {
    IO_URING, EPOLL, KQUEUE, NIO
}
