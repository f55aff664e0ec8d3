package com.jalrenor.jfconfig.server.service.communication.sync.adapter;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.opentracing.SpanTaskWrapper;
import com.jalrenor.jfconfig.server.topology.ServerTopologyService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.app.server.service.communication.sync.adapter.SyncBusAdapter;
import org.jalrenor.app.server.service.communication.sync.adapter.SyncBusAdapterBase;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.event.Level;
import org.springframework.stereotype.Component;

/**
 * Sends sync changes to other servers over gRPC, retrying each send with fixed settings.
 */
@Component
@Slf4j
public class SyncBusAdapterImpl extends SyncBusAdapterBase<Server> implements SyncBusAdapter<Server> {

    private final ServerTopologyService topologyService;
    private final SyncCommunicationHandler<SyncChange, ?, Server> grpcCommunicationHandler;
    private final TenantTaskWrapper tenantWrapper;
    private final SpanTaskWrapper spanTaskWrapper;

    public SyncBusAdapterImpl(
            ServerTopologyService topologyService,
            SyncCommunicationHandler<SyncChange, ?, Server> grpcCommunicationHandler,
            TenantTaskWrapper tenantWrapper, SpanTaskWrapper spanTaskWrapper) {
        this.topologyService = topologyService;
        this.grpcCommunicationHandler = grpcCommunicationHandler;
        this.tenantWrapper = tenantWrapper;
        this.spanTaskWrapper = spanTaskWrapper;
    }

    @Override
    protected CompletableFuture executeOnServer(SyncChange data, Server s) {
        // notify by grpc
        Retryable<?> retryableFunc = grpcCommunicationHandler.getRetryableFunc(data, s);
        // Timeout 200, backoff multiplier 2, backoff delay capped at 100 ms, and 3 retries. The
        // supplier always returns true, so every failed attempt is retried until the retries run
        // out.
        return executeOnServer(
                retryableFunc,
                () -> true,
                200,
                2,
                100,
                3);
    }

    @Override
    protected boolean validateServer(Server s) {
        return topologyService.validateServer(s);
    }

    /**
     * Checked exceptions from the topology lookup are rethrown unchecked and are not declared.
     */
    @SneakyThrows
    protected List<Server> findAllServers() {
        return topologyService.findAllServers();
    }

    /**
     * Run function "funcToRetry" with retry. Retry is performed only if shouldRetry is true.
     *
     * @param funcToRetry                   The function to run.
     * @param shouldRetry                   Attempt retry only if true
     * @param timeout                       Socket timeout.
     * @param exponentialBackoffMultiplier  Set this value to a number that is higher than 1 to make the retry mechanism wait longer after each retry.
     * @param backoffMaxDelayMillis         Set exponential backoff max delay value. Prevent from waiting too long.
     * @param numberOfRetries               The number of retries to try running.
     * @return Future to be executed
     */
    protected CompletableFuture executeOnServer(Retryable<?> funcToRetry, BooleanSupplier shouldRetry, int timeout, int exponentialBackoffMultiplier, int backoffMaxDelayMillis, int numberOfRetries) {
        // Retry attempts log at DEBUG. RetryException is excluded from exception logging, so
        // retries running out do not add more log lines on top of the per-attempt output.
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder()
                .timeout(timeout)
                .exponentialBackoffMultiplier(exponentialBackoffMultiplier)
                .backoffMaxDelay(backoffMaxDelayMillis)
                .logLevel(Level.DEBUG)
                .numberOfRetries(numberOfRetries)
                .shouldRetry(shouldRetry)
                .ignoreLogExceptions(Set.of(RetryException.class))
                .build();

        // Both wrappers are applied to the retried task, so each attempt carries the caller's
        // tracing span and tenant context. Anything that reads the tenant context during the call
        // depends on this.
        return ExecutionUtils.retry(funcToRetry, retryOptions, spanTaskWrapper::addSpan, tenantWrapper::addTenantContext);
    }
}
