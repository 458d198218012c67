/*
 * Accepts one incoming Bluetooth RFCOMM connection at a time, reads framed packets from it on a
 * background thread, and reports connection and data events to listeners on the main thread. The
 * constructor calls listen, which opens a server socket and runs accept on ChartUtils.executor,
 * then hands the accepted socket to readLoop. When the loop fails or the connection ends, it
 * disconnects and, while reconnect is set, calls listen again. send writes the same framing that
 * readLoop parses.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.chart.ChartUtils;
import app.chart.Packet;
import app.chart.link.ConnectionListener;
import app.chart.link.DataListener;

import com.elsania.visualchart.APP;
import com.elsania.visualchart.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection {
	private static final String TAG = "c.b.a.l.i.d";

	public ConnectionListener stateListener;
	public DataListener dataListener;
	public BluetoothSocket socket;
	public BluetoothServerSocket serverSocket;
	public DataOutputStream output;
	/**
	 * Cleared by disconnect so the read loop stops after its current read.
	 */
	public boolean running;
	/**
	 * While set, send drops any new packet rather than waiting.
	 */
	public boolean sending;
	/**
	 * Set before listen so that the first dropped connection also reopens listening.
	 */
	public boolean reconnect;
	
	public BluetoothConnection( DataListener dataListener, ConnectionListener stateListener) {
		this.dataListener = dataListener;
		this.stateListener = stateListener;
		reconnect = true;
		//开启监听
		listen();
	}
	
	//线程，循环读取数据
	public void readLoop(final BluetoothSocket s){
		this.socket = s;
		try {
			Log.i(TAG, "tt_bt-> 开始连接");
			// Sockets from accept are normally already connected, so connect runs only when they
			// are not.
			if (!socket.isConnected()) {
				socket.connect();
			}
			
			// Output is set before event 1 is posted, because the connected handler calls send,
			// which writes to this stream.
			output = new DataOutputStream(socket.getOutputStream());
			
			dispatchEvent(1, socket.getRemoteDevice());
			DataInputStream input = new DataInputStream(socket.getInputStream());
			
			running = true;
			Log.i(TAG, "tt_bt-> 连接成功");
			while (running) {
				// 数据格式：包类型，长度，内容
				int type = input.readInt();
				switch (type) {
					case 0: // 数据包
						byte content[] = readContent(input, input.readInt());
						dispatchEvent(2, content);
						break;
					default:
						break;
				}
			}
		} catch (Throwable e) {
			// Any failure lands here, including end of stream, a bad length, or the socket being
			// closed by disconnect.
			disconnect();

			if (reconnect) {
				listen();//断开后再启用监听
			}

			Log.e(TAG, "tt_bt-> BluetoothSocket.connect异常,断开蓝牙"+e.toString());
		}
	}
	
	// 按实际到达的数据分块读取包内容
	private static byte[] readContent(DataInputStream input, int length) throws IOException {
		// A negative length becomes an IOException, which ends readLoop through its catch.
		if (length < 0) {
			throw new IOException("Invalid packet length: " + length);
		}
		byte[] chunk = new byte[8192];
		// The initial capacity is capped at 8192, so a large declared length is not allocated up
		// front. For length 20000, each read takes at most 8192 bytes, then 8192, then 3616, or
		// fewer if less has arrived.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
			// The stream ended before the declared length arrived.
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
	
	//监听蓝牙
	public void listen(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter or Bluetooth off, nothing listens and no event is sent.
		if(adapter == null || !adapter.isEnabled()){//蓝牙适配器不可用
			return;
		}
		try {
			serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(TAG, sppUuid);
		} catch (IOException e) {
			Log.e(TAG, "tt_bt listen-> listenUsingInsecureRfcommWithServiceRecord"+e.toString());
			return;
		}

		Log.i(TAG, "tt_bt listen-> 蓝牙监听");
		if (stateListener != null){
			APP.mainHandler.post(() -> ((MainActivity.ConnectionHandler) stateListener).onListening());
		}

		ChartUtils.executor.execute(() -> {
			try {
				Log.i(TAG, "tt_bt listen-> start accept111111111111111");
				// Blocks until one client connects. The server socket is then closed, so a single
				// connection is served, and readLoop runs on this executor thread until it ends.
				BluetoothSocket client = serverSocket.accept(); // 阻塞
				Log.i(TAG, "tt_bt listen-> client close");
				serverSocket.close();
				Log.i(TAG, "tt_bt listen-> loopRead");
				readLoop(client);
				Log.i(TAG, "tt_bt listen-> loopRead finish22222222222222");
			} catch (IOException e) {
				Log.e(TAG, "tt_bt listen-> mSSocket.accept =22222222222222 "+e.toString());
			}
		});
	}
	
	// 在主线程分发事件：0 断开，1 已连接，2 收到数据，3 已发送
	public final void dispatchEvent(final int event, final Object obj) {
			Runnable runnable = () -> {
				try {
					switch (event) {
						case 0:
							if(stateListener == null) {
								return;
							}
							((MainActivity.ConnectionHandler) stateListener).onDisconnected();
							break;
						case 1:
							if(stateListener != null) {
								((MainActivity.ConnectionHandler) stateListener).onConnected();
							}
							// On each connection, a one-byte packet holding 100 is sent from the
							// main thread.
							send(new Packet(new byte[] { 100 }));
							break;
						case 2:
							if(dataListener == null) {
								return;
							}
							((MainActivity.DataHandler) dataListener).onDataReceived((byte[]) obj);
							break;
						case 3:
							if(dataListener == null) {
								return;
							}
							((MainActivity.DataHandler) dataListener).onDataSent();
							break;
						default:
							break;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			};
		APP.mainHandler.post(runnable);
	}

	public void disconnect() {
		try {
			running = false;
			if (socket != null)
				socket.close();
			dispatchEvent(0, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void send(Packet p) {
		// The flag is reset after the write, whether it succeeds or fails.
		if (sending) {
			Log.i(TAG, "tt_bt checkSend-> 正在发送其它数据,请稍后再发...");
			return;
		}
		sending = true;
		try {
			// Framing matches readLoop: the packet {100} goes out as 4 + 4 + 1 = 9 bytes.
			output.writeInt(0);
			output.writeInt(p.getContent().length);
			output.write(p.getContent());
			output.flush();
			dispatchEvent(3, "发送短消息：" + p);
		} catch (Throwable e) {
			// Closing the socket here also makes the blocked read in readLoop fail, so
			// re-listening happens there.
			disconnect();
			Log.e(TAG, "tt_bt-> 发送消息异常,断开蓝牙"+e.toString());
		}
		sending = false;
	}
	
	//蓝牙服务的UUID号
	public final static UUID sppUuid = UUID
			.fromString("00001234-0000-1000-8000-00805F9B34FB");
}
