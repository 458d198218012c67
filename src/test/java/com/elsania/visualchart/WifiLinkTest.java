/*
 * Robolectric tests that drive the app's TCP server on port 8080 from plain java.net sockets that
 * act as phones. Frames in both directions are a 4-byte big-endian length followed by the body, as
 * write builds them and as the expected arrays show. Every socket opened through phone() is
 * recorded, so the @After method can close it and then destroy the activity, which frees the port
 * for the next test. The tests check the one-byte greeting each phone gets, that the first phone
 * keeps the slot, and that the port is closed once the activity is destroyed.
 */
package com.elsania.visualchart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Job 2: a phone on TCP port 8080 steers the app. */
public class WifiLinkTest extends ChartTestBase {

    private final List<Socket> phones = new ArrayList<>();

    /**
     * Phones are closed before the activity is destroyed; destroy is skipped when a test has
     * already called it.
     */
    @After
    public void closeLink() throws IOException {
        for (Socket phone : phones) {
            phone.close();
        }
        if (!activity.isDestroyed()) {
            destroy();
        }
    }

    @Test
    public void aPhoneConnectsAndSteersTheChart() throws IOException {
        startWifi();
        assertTrue(text(R.id.tv_network).startsWith("网络:"));
        Socket phone = phone();
        // A length of 1 followed by the one-byte greeting 0x64.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x64}, read(phone, 5));
        waitFor(() -> text(R.id.tv_status).equals("已连接"));

        write(phone, configCommand(0, 0, 2, 1, 0));
        // The reply to the config frame has a length of 5 followed by five body bytes.
        assertArrayEquals(new byte[]{0, 0, 0, 5, 2, 0, 0, 0, 0}, read(phone, 9));
        assertEquals("2.5米", text(R.id.tv_assist_title));
    }

    @Test
    public void theFirstPhoneHoldsTheSlotUntilItLeavesAndClosingFreesThePort() throws Exception {
        // With no active network, the network label must show the no-network text instead of an
        // address.
        shadowOf((ConnectivityManager) APP.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startWifi();
        assertEquals("无网络连接", text(R.id.tv_network));
        Socket first = phone();
        read(first, 5);
        Socket second = phone();
        // The second phone gets 0x65 instead of 0x64, and the config it sends next must leave the
        // title unchanged.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, read(second, 5));
        write(second, configCommand(0, 0, 2, 1, 0));
        // The sleep gives the app time to receive the frame and idle() runs the main looper, so an
        // unchanged title shows the command was ignored, not just still waiting.
        Thread.sleep(300);
        idle();
        assertEquals("5米", text(R.id.tv_assist_title));

        first.close();
        waitFor(() -> text(R.id.tv_status).equals("已断开"));
        // Once the first phone has gone, a new phone gets the first-phone greeting again.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x64}, read(phone(), 5));

        destroy();
        // A refused connection proves that destroy closed the server socket.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8080).close());
    }

    private Socket phone() throws IOException {
        Socket phone = new Socket("127.0.0.1", 8080);
        // The 5-second read timeout stops a missing reply from hanging the test.
        phone.setSoTimeout(5000);
        phones.add(phone);
        return phone;
    }

    private static void write(Socket phone, byte[] content) throws IOException {
        DataOutputStream out = new DataOutputStream(phone.getOutputStream());
        out.writeInt(content.length);
        out.write(content);
        out.flush();
    }

    /** Reads n bytes, running the main looper while the app answers there. */
    private static byte[] read(Socket phone, int n) throws IOException {
        DataInputStream in = new DataInputStream(phone.getInputStream());
        // Waiting until n bytes are available keeps readFully from blocking while the main looper,
        // which sends the replies, is not running.
        waitFor(() -> available(in) >= n);
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }
}
