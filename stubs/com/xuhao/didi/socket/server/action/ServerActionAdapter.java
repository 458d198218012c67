package com.xuhao.didi.socket.server.action;

import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClient;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientPool;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerActionListener;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerShutdown;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * a server listener that does nothing until overridden.
 */
public abstract class ServerActionAdapter implements IServerActionListener {
    @Override
    public void onClientConnected(IClient client, int serverPort, IClientPool clientPool) {
    }

    @Override
    public void onClientDisconnected(IClient client, int serverPort, IClientPool clientPool) {
    }

    @Override
    public void onServerListening(int serverPort) {
    }

    @Override
    public void onServerWillBeShutdown(int serverPort, IServerShutdown shutdown, IClientPool clientPool, Throwable throwable) {
    }

    @Override
    public void onServerAlreadyShutdown(int serverPort) {
    }
}
