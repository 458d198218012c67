package com.elsania.visualchart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.prefs.SpUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here, so that a phone-side client on this machine can
 * use it: {@code mvn -q test-compile exec:java -Dexec.args="wifi|bluetooth [seconds]"}. Not a test:
 * main runs the start below through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land")
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        String[] args = System.getProperty("launcher.args", "").trim().split("\\s+");
        boolean wifi = args[0].equals("wifi");
        ShadowLog.stream = System.out;
        SpUtils.getInstance().prefs.edit().putInt("IS_WIFI_MODE", wifi ? 0 : 1).commit();
        if (!wifi) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = args.length > 1 ? System.currentTimeMillis() + 1000L * Long.parseLong(args[1]) : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
