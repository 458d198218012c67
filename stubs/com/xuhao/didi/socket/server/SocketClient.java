package com.xuhao.didi.socket.server;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClient;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientIOCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: one client of
 * SocketServer. Frames are a 4-byte big-endian length, then the body.
 */
public class SocketClient implements IClient {
    private final Socket socket;
    private final SocketServer server;
    private final List<IClientIOCallback> callbacks = new CopyOnWriteArrayList<>();

    SocketClient(Socket socket, SocketServer server) {
        this.socket = socket;
        this.server = server;
    }

    @Override
    public void addIOCallback(IClientIOCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeIOCallback(IClientIOCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public synchronized void send(ISendable sendable) {
        try {
            socket.getOutputStream().write(sendable.parse());
        } catch (IOException e) {
            disconnect();
            return;
        }
        for (IClientIOCallback callback : callbacks) {
            callback.onClientWrite(sendable, this, server);
        }
    }

    /**
     * Closes the socket; the reader then reports the client gone.
     */
    @Override
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUniqueTag() {
        return String.valueOf(socket.getRemoteSocketAddress());
    }

    void start() {
        new Thread(() -> {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] body = new byte[input.readInt()];
                    input.readFully(body);
                    for (IClientIOCallback callback : callbacks) {
                        callback.onClientRead(new OriginalData(body), this, server);
                    }
                }
            } catch (Exception e) {
                // End of stream, a closed socket or a bad frame ends the client.
                disconnect();
                server.onClientGone(this);
            }
        }, "client-" + getUniqueTag()).start();
    }
}
