/*
 * Connection that delegates to app.bluetooth.BluetoothConnection, creating the worker on open.
 * open must run before send or close, since worker is null until then.
 */
package app.chart.link;

import app.chart.Packet;

import java.io.IOException;

public class BluetoothConnection implements Connection {

    public app.bluetooth.BluetoothConnection worker;

    @Override
    public void open(DataListener listener, ConnectionListener handler) {
        worker = new app.bluetooth.BluetoothConnection(listener, handler);
    }

    @Override
    public void close() {
        // reconnect is cleared before the socket is closed and the worker disconnected.
        worker.reconnect = false;
        try {
            if (null != worker.serverSocket)
                worker.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        worker.disconnect();
    }

    @Override
    public void send(Packet packet) {
        worker.send(packet);
    }
}
