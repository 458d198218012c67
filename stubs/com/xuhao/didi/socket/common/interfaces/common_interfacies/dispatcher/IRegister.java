package com.xuhao.didi.socket.common.interfaces.common_interfacies.dispatcher;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * takes the listener of a server and gives the server.
 */
public interface IRegister<T, E> {
    E registerReceiver(T listener);
}
