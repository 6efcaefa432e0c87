package com.pelnerio.norlevan.wb.net;

import org.zeromq.ZMQ;

/**
 * Command channel to the whiteboard server: a DEALER socket that carries text messages both ways
 * and the raw chunks written by MessageSender. The client's poller, sender and ping threads share
 * it, so each call holds its lock.
 */
public class BytesWriter {

    private final ZMQ.Socket socket;

    public BytesWriter(ZMQ.Socket socket) {
        this.socket = socket;
    }

    public ZMQ.Socket getSocket() {
        return socket;
    }

    public void connect(String host, int port) {
        socket.connect("tcp://" + host + ":" + port);
    }

    /**
     * Returns the time the message was handed to the socket.
     */
    public synchronized long send(String msg) {
        socket.send(msg);
        return System.currentTimeMillis();
    }

    public synchronized void write(byte[] data) {
        socket.send(data);
    }

    /**
     * Does not block: null when nothing is waiting.
     */
    public synchronized String receive() {
        return socket.recvStr(ZMQ.DONTWAIT);
    }

    /**
     * jeromq 0.3.6 has no disconnect; close() ends the connection.
     */
    public void disconnect(String host, int port) {
    }

    public void close() {
        socket.close();
    }
}
