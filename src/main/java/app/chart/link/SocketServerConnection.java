/*
 * Runs an OkSocket server on port 8080 and serves one client at a time as a Connection. open
 * stores the listeners and builds an IO callback that forwards reads and writes to the
 * DataHandler. It also registers an action listener that claims the client slot for the first
 * client and answers later ones with a different one-byte packet. That listener frees the slot on
 * disconnect or shutdown. Connection notices reach the main thread through the notifier runnables.
 * close clears both listeners before tearing down, so socket callbacks arriving later skip their
 * notices.
 */
package app.chart.link;

import android.util.Log;

import app.chart.ChartUtils;
import app.chart.Packet;

import com.elsania.visualchart.APP;
import com.elsania.visualchart.MainActivity.DataHandler;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.dispatcher.IRegister;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClient;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientIOCallback;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientPool;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerActionListener;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerManager;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerShutdown;
import com.xuhao.didi.socket.server.action.ServerActionAdapter;

public class SocketServerConnection implements Connection {

    private static final String TAG = SocketServerConnection.class.getSimpleName();

    /**
     * Both are set by open and nulled by close; callbacks copy them into a local once so the null
     * check and the call use the same reference.
     */
    public DataListener listener;
    public ConnectionListener handler;

    /**
     * client is the single served client; ioCallback is attached only to it and detached on
     * disconnect or close.
     */
    public IServerManager server;
    public IClient client;//服务器已连接的客户端
    public IClientIOCallback ioCallback;

    @Override
    public void open(DataListener listener, ConnectionListener handler) {
        this.listener = listener;
        this.handler = handler;
        // This only yields a register for the port; the server manager comes from registering the
        // action listener below.
        IRegister<IServerActionListener, IServerManager> createRegister = OkSocket.server(8080);

        ioCallback = new IClientIOCallback() {
            @Override
            public void onClientRead(OriginalData originalData, IClient client, IClientPool<IClient, String> clientPool) {

                // listener must be a DataHandler. close() may clear it meanwhile on the main
                // thread; a read after that is dropped. The data is handed on before logging.
                byte[] bytes = originalData.getBodyBytes();
                DataListener listener = SocketServerConnection.this.listener;
                if (listener != null)
                    ((DataHandler) listener).onDataReceived(bytes);

                Log.i(TAG, "tt_bt onClientRead-> " + ChartUtils.toHexString(bytes));
            }

            @Override
            public void onClientWrite(ISendable sendable, IClient client, IClientPool<IClient, String> clientPool) {
                // Same pattern as reads: a write after close has cleared the listener is not
                // reported.
                DataListener listener = SocketServerConnection.this.listener;
                if (listener != null)
                    ((DataHandler) listener).onDataSent();
                Log.i(TAG, "tt_bt onClientWrite-> ");
            }
        };
        //实现服务器动作,监听客户端的连接及断开
        ServerActionAdapter serverActionListener = new ServerActionAdapter() {

            @Override
            public void onClientConnected(IClient client, int serverPort, IClientPool clientPool) {
                super.onClientConnected(client, serverPort, clientPool);

                Log.i(TAG, "tt_bt onClientConnected-> " + "当前连接的客户端有=" + server.getClientPool().size());

                // Only the first client fills the slot. The connected notice is posted to the main
                // handler before the callback is attached, unless close() has cleared handler.
                if (SocketServerConnection.this.client == null) {
                    ConnectionListener handler = SocketServerConnection.this.handler;
                    if (handler != null)
                        APP.mainHandler.post(new ConnectedNotifier(handler));

                    // Attached before the reply is sent, so the reply's write is reported through
                    // ioCallback and thus onDataSent.
                    client.addIOCallback(ioCallback);
                    SocketServerConnection.this.client = client;
                    //发送一个响应事件
                    byte[] bytes = new byte[1];
                    // The accepted client receives 0x64, framed by Packet.parse as a length of 1
                    // followed by that byte.
                    bytes[0] = 0x64;
                    client.send(new Packet(bytes));

                    Log.i(TAG, "tt_bt onClientConnected-> " + "第一个连接的=" + client.getUniqueTag());
                } else {
                    // A client arriving while the slot is held gets 0x65 and no IO callback, so
                    // its reads never reach the DataHandler; it is not disconnected here.
                    byte[] bytes = new byte[1];
                    bytes[0] = 0x65;
                    client.send(new Packet(bytes));

                    Log.e(TAG, "tt_bt onClientConnected-> " + "已经连接过了");
                }
            }

            @Override
            public void onClientDisconnected(IClient client, int serverPort, IClientPool clientPool) {
                super.onClientDisconnected(client, serverPort, clientPool);
                // Detached from every departing client, whether or not it held the slot.
                client.removeIOCallback(ioCallback);
                // Only the held client's departure frees the slot and posts onDisconnected, unless
                // close() has cleared handler.
                if (SocketServerConnection.this.client != null && SocketServerConnection.this.client.equals(client)) {
                    ConnectionListener handler = SocketServerConnection.this.handler;
                    if (handler != null)
                        APP.mainHandler.post(new DisconnectedNotifier(handler));
                    SocketServerConnection.this.client = null;
                    Log.e(TAG, "tt_bt-> 客户端断开");
                }
                Log.i(TAG, "tt_bt onClientDisconnected-> " + client.getUniqueTag());
            }

            @Override
            public void onServerAlreadyShutdown(int serverPort) {
                super.onServerAlreadyShutdown(serverPort);
                // The slot is cleared without posting onDisconnected.
                SocketServerConnection.this.client = null;
                Log.i(TAG, "tt_bt onServerAlreadyShutdown-> ");
            }

            @Override
            public void onServerListening(int serverPort) {
                super.onServerListening(serverPort);

                if (SocketServerConnection.this.handler != null)
                    APP.mainHandler.post(new ListeningNotifier(SocketServerConnection.this.handler));
                Log.i(TAG, "tt_bt onServerListening-> ");
            }

            @Override
            public void onServerWillBeShutdown(int serverPort, IServerShutdown shutdown, IClientPool clientPool, Throwable throwable) {
                super.onServerWillBeShutdown(serverPort, shutdown, clientPool, throwable);
                // The supplied shutdown object is invoked, then the slot is cleared, again without
                // an onDisconnected notice.
                shutdown.shutdown();
                SocketServerConnection.this.client = null;
                Log.i(TAG, "tt_bt onServerWillBeShutdown-> ");
            }
        };
        // listen runs only when the manager is not already live; onServerListening then posts the
        // listening notice.
        server = createRegister.registerReceiver(serverActionListener);
        if (!server.isLive())
            server.listen();
    }

    @Override
    public void close() {
        // Cleared first so callbacks that are still running post no further notices.
        listener = null;
        handler = null;

        if (client != null) {
            // The callback is detached before disconnecting so nothing read during teardown is
            // forwarded; ioCallback is only nulled when a client was held.
            client.removeIOCallback(ioCallback);
            client.disconnect();
            client = null;
            ioCallback = null;
        }

        // Any exception from shutdown is printed rather than thrown, so close always returns.
        try {
            if (server != null)
                server.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(Packet packet) {
        // With no client in the slot, the packet is dropped silently.
        if (client != null)
            client.send(packet);
    }
}
