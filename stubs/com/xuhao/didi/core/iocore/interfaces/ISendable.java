package com.xuhao.didi.core.iocore.interfaces;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * what a client sends, as the bytes that go on the wire.
 */
public interface ISendable {
    byte[] parse();
}
