package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * a server to start and stop.
 */
public interface IServerManager {
    boolean isLive();

    void listen();

    void shutdown();

    IClientPool<IClient, String> getClientPool();
}
