package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * the clients a server holds.
 */
public interface IClientPool<T, K> {
    int size();
}
