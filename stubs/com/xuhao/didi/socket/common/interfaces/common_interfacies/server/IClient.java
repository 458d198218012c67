package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

import com.xuhao.didi.core.iocore.interfaces.ISendable;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * one connected client of the server.
 */
public interface IClient {
    void addIOCallback(IClientIOCallback callback);

    void removeIOCallback(IClientIOCallback callback);

    void send(ISendable sendable);

    void disconnect();

    String getUniqueTag();
}
