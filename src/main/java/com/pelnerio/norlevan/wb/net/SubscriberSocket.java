package com.pelnerio.norlevan.wb.net;

import org.zeromq.ZMQ;

/**
 * Frame channel: a SUB socket on the server's publish port (command port + 1).
 */
public class SubscriberSocket {

    private final ZMQ.Socket socket;

    public SubscriberSocket(ZMQ.Socket socket) {
        this.socket = socket;
    }

    public ZMQ.Socket getSocket() {
        return socket;
    }

    public void connect(String host, int port) {
        socket.connect("tcp://" + host + ":" + port);
        socket.subscribe(new byte[0]);
    }

    /**
     * The "sync" subscription tells the publisher to send the board's current items
     * (sync_data).
     */
    public void requestSync() {
        socket.subscribe("sync".getBytes());
    }

    public String receive() {
        return socket.recvStr(ZMQ.DONTWAIT);
    }

    public void close() {
        socket.close();
    }
}
