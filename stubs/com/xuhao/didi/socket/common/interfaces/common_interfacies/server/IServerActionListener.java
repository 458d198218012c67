package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * told of clients coming and going and of the server's state.
 */
public interface IServerActionListener {
    void onClientConnected(IClient client, int serverPort, IClientPool clientPool);

    void onClientDisconnected(IClient client, int serverPort, IClientPool clientPool);

    void onServerListening(int serverPort);

    /**
     * The listener finishes the shutdown by calling shutdown.shutdown().
     */
    void onServerWillBeShutdown(int serverPort, IServerShutdown shutdown, IClientPool clientPool, Throwable throwable);

    void onServerAlreadyShutdown(int serverPort);
}
