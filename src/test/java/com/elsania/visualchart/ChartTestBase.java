package com.elsania.visualchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import app.chart.ChartUtils;
import app.chart.link.BluetoothConnection;
import app.prefs.SpUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Robolectric does and talks to it as a phone does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChartTestBase {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void forgetPreviousApp() {
        // SpUtils keeps its instance in a static map, which outlives each test's application.
        SpUtils.instances.clear();
    }

    static SharedPreferences prefs() {
        return SpUtils.getInstance().prefs;
    }

    static SharedPreferences config() {
        return APP.context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app in Wi-Fi mode; a test that does so destroys the activity, freeing the port. */
    MainActivity startWifi() {
        prefs().edit().putInt("IS_WIFI_MODE", 0).commit();
        start();
        waitFor(() -> !text(R.id.tv_network).isEmpty());
        return activity;
    }

    void destroy() {
        controller.pause().stop().destroy();
    }

    /** Starts the app in Bluetooth mode with the adapter on, and connects a device. */
    BluetoothSocket startWithDevice() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        return connect();
    }

    app.bluetooth.BluetoothConnection worker() {
        return ((BluetoothConnection) activity.connection).worker;
    }

    BluetoothSocket connect() {
        BluetoothServerSocket server = worker().serverSocket;
        BluetoothSocket device = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        waitFor(() -> text(R.id.tv_status).equals("已连接"));
        return device;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Sends one Bluetooth frame (int 0, int length, content) and waits until the app handled it. */
    static void send(BluetoothSocket device, byte... content) throws IOException {
        DataOutputStream out = new DataOutputStream(shadowOf(device).getInputStreamFeeder());
        out.writeInt(0);
        out.writeInt(content.length);
        out.write(content);
        // A frame of another kind is read and skipped only after the one before was handed on.
        out.writeInt(1);
        out.flush();
        InputStream read = device.getInputStream();
        waitFor(() -> available(read) == 0);
        idle();
    }

    static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The next Bluetooth frame's content the app wrote, or null when it wrote none. */
    static byte[] reply(BluetoothSocket device) throws IOException {
        idle();
        DataInputStream in = new DataInputStream(shadowOf(device).getOutputStreamSink());
        if (in.available() == 0) {
            return null;
        }
        assertEquals(0, in.readInt());
        byte[] content = new byte[in.readInt()];
        in.readFully(content);
        return content;
    }

    static byte[] command(int type, int... ints) {
        byte[] content = {(byte) type};
        for (int value : ints) {
            content = ChartUtils.concat(content, ChartUtils.intToBytes(value));
        }
        return content;
    }

    static byte[] configCommand(int pattern, int startRow, int endRow, int distance, int visualType) {
        return ChartUtils.concat(command(4, pattern, startRow, endRow, distance), new byte[]{(byte) visualType});
    }
}
