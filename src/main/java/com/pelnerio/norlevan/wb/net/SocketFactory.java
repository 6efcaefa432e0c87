/*
 * Creates the whiteboard client's command and subscriber sockets, all from one ZeroMQ context with
 * one I/O thread.
 */
package com.pelnerio.norlevan.wb.net;

import org.zeromq.ZMQ;

/**
 * Creates the client's sockets from one ZeroMQ context.
 */
public class SocketFactory {

    static final ZMQ.Context context = ZMQ.context(1);

    public BytesWriter createCommandSocket() {
        ZMQ.Socket socket = context.socket(ZMQ.DEALER);
        // After close, unsent messages are kept for up to one second.
        socket.setLinger(1000);
        return new BytesWriter(socket);
    }

    public SubscriberSocket createSubscriber() {
        return new SubscriberSocket(context.socket(ZMQ.SUB));
    }
}
