package com.xuhao.didi.socket.client.sdk;

import com.xuhao.didi.socket.common.interfaces.common_interfacies.dispatcher.IRegister;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerActionListener;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerManager;
import com.xuhao.didi.socket.server.SocketServer;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * the entry point, a TCP server on a port.
 */
public final class OkSocket {
    public static IRegister<IServerActionListener, IServerManager> server(int port) {
        return new SocketServer(port);
    }
}
