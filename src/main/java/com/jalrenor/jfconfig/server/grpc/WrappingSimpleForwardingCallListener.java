/*
 * Forwards a gRPC server call's half-close, cancel, complete and ready events to a delegate
 * listener, passing each through the subclass's wrap hook; incoming messages are forwarded
 * unwrapped.
 */
package com.jalrenor.jfconfig.server.grpc;

import io.grpc.ForwardingServerCallListener;
import io.grpc.ServerCall;

public abstract class WrappingSimpleForwardingCallListener<Q>
        extends ForwardingServerCallListener.SimpleForwardingServerCallListener<Q> {

    public WrappingSimpleForwardingCallListener(ServerCall.Listener<Q> delegate) {
        super(delegate);
    }

    @Override
    public void onHalfClose() {
        wrap(super::onHalfClose);
    }

    @Override
    public void onCancel() {
        wrap(super::onCancel);
    }

    @Override
    public void onComplete() {
        wrap(super::onComplete);
    }

    @Override
    public void onReady() {
        wrap(super::onReady);
    }

    /**
     * Receives the superclass forwarding call; the delegate sees the event only if the
     * implementation runs listenerCall.
     */
    protected abstract void wrap(Runnable listenerCall);

}
