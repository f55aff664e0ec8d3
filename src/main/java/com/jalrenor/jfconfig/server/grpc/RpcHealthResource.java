package com.jalrenor.jfconfig.server.grpc;

import com.jalrenor.jfconfig.proto.generated.HealthResourceGrpc;
import com.jalrenor.jfconfig.proto.generated.PingRequest;
import com.jalrenor.jfconfig.proto.generated.ServerResponse;

import io.grpc.stub.StreamObserver;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * gRPC health ping used by GrpcReadinessClient. An answer means the gRPC server is serving calls;
 * the readiness token check happens in the interceptors before this is reached.
 */
@Slf4j
@Component
public class RpcHealthResource extends HealthResourceGrpc.HealthResourceImplBase {

    @Override
    public void ping(PingRequest request, StreamObserver<ServerResponse> responseObserver) {
        log.trace("health ping");
        responseObserver.onNext(ServerResponse.getDefaultInstance());
        responseObserver.onCompleted();
    }
}
