/*
 * Frames a byte payload for sending over the socket library: parse prefixes a 4-byte big-endian
 * length, so a 1-byte payload becomes 5 bytes, 00 00 00 01 then the byte.
 */
package app.chart;

import com.xuhao.didi.core.iocore.interfaces.ISendable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Packet implements ISendable {

    public byte[] content;

    public Packet(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public byte[] parse() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + content.length);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.putInt(content.length);
        byteBuffer.put(content);
        return byteBuffer.array();
    }
}
