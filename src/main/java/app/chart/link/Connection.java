/*
 * Transport contract: open with listeners, send packets, then close.
 */
package app.chart.link;

import app.chart.Packet;

public interface Connection {

    void open(DataListener listener, ConnectionListener handler);

    void send(Packet packet);

    void close();
}
