/*
 * Runnable posted to the main handler that calls onDisconnected; the listener must be a
 * MainActivity.ConnectionHandler or the cast fails.
 */
package app.chart.link;

import com.elsania.visualchart.MainActivity.ConnectionHandler;

public final class DisconnectedNotifier implements Runnable {
    private final ConnectionListener listener;

    public DisconnectedNotifier(ConnectionListener connectionListener) {
        this.listener = connectionListener;
    }

    @Override
    public final void run() {
        ((ConnectionHandler) this.listener).onDisconnected();
    }
}
