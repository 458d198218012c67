package com.elsania.visualchart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;

import java.io.DataOutputStream;
import java.io.IOException;

/** Job 3: a device on the RFCOMM server steers the app. */
public class BluetoothLinkTest extends ChartTestBase {

    @Test
    public void aDeviceConnectsAndSteersTheChart() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("tablet");
        start();
        assertEquals("蓝牙:tablet", text(R.id.tv_network));
        BluetoothSocket device = connect();
        assertArrayEquals(new byte[]{100}, reply(device));

        send(device, configCommand(0, 0, 2, 1, 0));
        assertArrayEquals(command(2, 0), reply(device));
        assertEquals("2.5米", text(R.id.tv_assist_title));
    }

    @Test
    public void anAdapterTurnedOnByTheAppOpensTheLinkOnItsStateBroadcast() {
        start();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(worker());
        // Android sends this when the adapter comes on; Robolectric leaves it to the test.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertTrue(text(R.id.tv_network).startsWith("蓝牙:"));
        connect();
    }

    @Test
    public void theAppListensAgainAfterADeviceLeavesOrSendsABadLength() throws IOException {
        BluetoothSocket device = startWithDevice();
        BluetoothServerSocket first = worker().serverSocket;
        shadowOf(device).getInputStreamFeeder().close();
        waitFor(() -> text(R.id.tv_status).equals("已断开") && worker().serverSocket != first);

        device = connect();
        BluetoothServerSocket second = worker().serverSocket;
        DataOutputStream out = new DataOutputStream(shadowOf(device).getInputStreamFeeder());
        out.writeInt(0);
        out.writeInt(-1);
        out.flush();
        waitFor(() -> text(R.id.tv_status).equals("已断开") && worker().serverSocket != second);
        connect();
    }

    @Test
    public void aClosedLinkDoesNotListenAgain() throws Exception {
        BluetoothSocket device = startWithDevice();
        BluetoothServerSocket server = worker().serverSocket;
        destroy();
        // Robolectric's socket ends the app's read only when the device's side closes.
        shadowOf(device).getInputStreamFeeder().close();
        Thread.sleep(300);
        idle();
        assertSame(server, worker().serverSocket);
    }
}
