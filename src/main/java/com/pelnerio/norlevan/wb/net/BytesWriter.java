package com.pelnerio.norlevan.wb.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;

/**
 * Command channel to the whiteboard server: a DEALER socket that carries text messages both ways
 * and the raw chunks written by MessageSender. A ZeroMQ socket may only be used by one thread at a
 * time, polling included, yet the client's poller, sender and ping threads all use this channel.
 * So the DEALER belongs to a relay thread: what is sent waits in a queue for it, and what arrives
 * is passed on through an in-process pair to the socket that the client polls and reads.
 */
public class BytesWriter {

    private static final AtomicInteger channels = new AtomicInteger();

    private final ZMQ.Socket socket;
    private final LinkedBlockingQueue<Object> outgoing = new LinkedBlockingQueue<Object>();
    private ZMQ.Socket incoming;
    private volatile boolean closed;

    public BytesWriter(ZMQ.Socket socket) {
        this.socket = socket;
    }

    /**
     * The socket the client polls and reads; it exists once connect was called.
     */
    public ZMQ.Socket getSocket() {
        return incoming;
    }

    public void connect(String host, int port) {
        String address = "inproc://whiteboard-command-" + channels.incrementAndGet();
        incoming = SocketFactory.context.socket(ZMQ.PAIR);
        incoming.bind(address);
        final ZMQ.Socket relayEnd = SocketFactory.context.socket(ZMQ.PAIR);
        relayEnd.connect(address);
        relayEnd.setSendTimeOut(10);
        socket.connect("tcp://" + host + ":" + port);
        Thread relay = new Thread("Whiteboard command relay") {
            public void run() {
                relay(relayEnd);
            }
        };
        relay.setDaemon(true);
        relay.start();
    }

    /**
     * Runs until close; what was queued before close, "Bye" included, still goes out.
     */
    private void relay(ZMQ.Socket relayEnd) {
        ZMQ.Poller poller = new ZMQ.Poller(1);
        poller.register(socket, ZMQ.Poller.POLLIN);
        while (!closed || !outgoing.isEmpty()) {
            poller.poll(10);
            byte[] data;
            while ((data = socket.recv(ZMQ.DONTWAIT)) != null) {
                while (!relayEnd.send(data, 0) && !closed) {
                }
            }
            Object msg;
            while ((msg = outgoing.poll()) != null) {
                if (msg instanceof String) {
                    socket.send((String) msg);
                } else {
                    socket.send((byte[]) msg);
                }
            }
        }
        socket.close();
        relayEnd.close();
    }

    /**
     * Returns the time the message was handed to the channel.
     */
    public long send(String msg) {
        outgoing.add(msg);
        return System.currentTimeMillis();
    }

    public void write(byte[] data) {
        outgoing.add(data);
    }

    /**
     * Does not block: null when nothing is waiting.
     */
    public String receive() {
        return incoming.recvStr(ZMQ.DONTWAIT);
    }

    /**
     * jeromq 0.3.6 has no disconnect; close() ends the connection.
     */
    public void disconnect(String host, int port) {
    }

    public void close() {
        closed = true;
        if (incoming != null) {
            incoming.close();
        } else {
            socket.close();
        }
    }
}
