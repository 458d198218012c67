package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * finishes a shutdown the server announced.
 */
public interface IServerShutdown {
    void shutdown();
}
