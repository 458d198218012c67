package com.xuhao.didi.core.pojo;

/**
 * Stand-in for the OkSocket library, which no reachable registry serves: 
 * the body of one frame a client sent.
 */
public class OriginalData {
    private final byte[] bodyBytes;

    public OriginalData(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }
}
