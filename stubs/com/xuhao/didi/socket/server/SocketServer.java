package com.xuhao.didi.socket.server;

import com.xuhao.didi.socket.common.interfaces.common_interfacies.dispatcher.IRegister;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClient;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientPool;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerActionListener;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: a TCP server on
 * java.net. One thread accepts clients; each client gets a reader of its own.
 */
public class SocketServer implements IRegister<IServerActionListener, IServerManager>, IServerManager, IClientPool<IClient, String> {
    private final int port;
    private final List<SocketClient> clients = new CopyOnWriteArrayList<>();
    private IServerActionListener listener;
    private ServerSocket serverSocket;

    public SocketServer(int port) {
        this.port = port;
    }

    @Override
    public IServerManager registerReceiver(IServerActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public boolean isLive() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    @Override
    public void listen() {
        final ServerSocket server;
        try {
            server = new ServerSocket();
            serverSocket = server;
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            listener.onServerWillBeShutdown(port, this::close, this, e);
            return;
        }
        listener.onServerListening(port);
        new Thread(() -> {
            try {
                while (true) {
                    SocketClient client = new SocketClient(server.accept(), this);
                    clients.add(client);
                    listener.onClientConnected(client, port, this);
                    client.start();
                }
            } catch (IOException e) {
                // The server socket was closed.
            }
        }, "server-" + port).start();
    }

    /**
     * Announces the shutdown; the listener's call to the IServerShutdown it gets carries it out.
     */
    @Override
    public void shutdown() {
        listener.onServerWillBeShutdown(port, this::close, this, null);
    }

    private void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (SocketClient client : clients) {
            client.disconnect();
        }
        listener.onServerAlreadyShutdown(port);
    }

    void onClientGone(SocketClient client) {
        clients.remove(client);
        listener.onClientDisconnected(client, port, this);
    }

    @Override
    public IClientPool<IClient, String> getClientPool() {
        return this;
    }

    @Override
    public int size() {
        return clients.size();
    }
}
