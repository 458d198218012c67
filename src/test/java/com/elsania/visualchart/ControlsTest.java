package com.elsania.visualchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.chart.ChartTable;
import app.chart.link.BluetoothConnection;
import app.chart.link.SocketServerConnection;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

/** Jobs 10 to 15: the tablet's own controls. */
public class ControlsTest extends ChartTestBase {

    private static final String SPLIT_DEVICE = "Android/rk3288/rk3288:5.1.1/LMY49F/root06121457:userdebug/test-keys";

    @Test
    public void theToggleSwitchesThePointerBetweenItsTwoImages() {
        start();
        View toggle = activity.findViewById(R.id.tv_toggle);
        toggle.performClick();
        assertEquals("1", activity.pointer.getTag());
        assertEquals(R.mipmap.an, shadowOf(activity.pointer.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals("0", activity.pointer.getTag());
        assertEquals(R.mipmap.ip, shadowOf(activity.pointer.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port")
    public void theNetworkTextShowsTheDeviceKeysOfTheScaleTable() {
        start();
        activity.findViewById(R.id.tv_network).performClick();
        assertEquals("1080:1920:" + Build.FINGERPRINT + "\n1080:1920:" + Build.MODEL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSeekBarSetsTheBrightnessAndSavesItWhenTheDragEnds() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs().edit().putInt("SET_LIGHT", 100).commit();
        start();
        SeekBar bar = activity.findViewById(R.id.sk_set_light);
        assertEquals(100, bar.getProgress());
        assertEquals(100 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        bar.setProgress(50);
        assertEquals(50 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(100, prefs().getInt("SET_LIGHT", 0));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        destroy();
        start();
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.sk_set_light)).getProgress());
    }

    @Test
    public void theSwitchControlClosesTheLinkAndOpensTheOtherMode() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startWifi();
        switchControl().performClick();
        assertEquals("切换为蓝牙模式", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.connection instanceof BluetoothConnection);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8080).close());
        destroy();

        start();
        assertTrue(activity.connection instanceof BluetoothConnection);
        switchControl().performClick();
        assertEquals("切换为wifi模式", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.connection instanceof SocketServerConnection);
        new Socket("127.0.0.1", 8080).close();
        destroy();
        assertEquals(0, prefs().getInt("IS_WIFI_MODE", -1));
    }

    @Test
    public void thePortraitTopBarFollowsTheTitleAndAConnectionAndIsRestored() {
        startWithDevice();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        View bar = activity.findViewById(R.id.scrollViewUp);
        // The phone's connection hid the bar; the title shows it again.
        assertEquals(View.GONE, bar.getVisibility());
        activity.findViewById(R.id.tv_change_network).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        destroy();

        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollViewUp).getVisibility());
        activity.findViewById(R.id.tv_change_network).performClick();
        destroy();
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.scrollViewUp).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port")
    public void theSplitDeviceShowsThePortraitChartInTwoPages() throws IOException {
        ShadowBuild.setFingerprint(SPLIT_DEVICE);
        BluetoothSocket phone = startWithDevice();
        assertEquals(0.24825, ChartTable.defaultRatio, 1e-9);
        assertPage(0, 5);
        send(phone, command(1, 5));
        assertPage(4, 10);
        assertEquals(activity.rowYPositions.get(1) + 10, ((RelativeLayout.LayoutParams) activity.pointer.getLayoutParams()).topMargin);
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port")
    public void theSplitChartTurnsThePageOnlyWhenTheRowLeavesIt() throws IOException {
        ShadowBuild.setFingerprint(SPLIT_DEVICE);
        BluetoothSocket phone = startWithDevice();
        send(phone, command(1, 5));
        View firstShown = chart().getChildAt(0);
        int target = activity.targetDirections.get(0);
        send(phone, command(0, target));
        assertEquals(6, activity.currentRow);
        assertSame(firstShown, chart().getChildAt(0));
        assertEquals(activity.rowYPositions.get(2) + 10, ((RelativeLayout.LayoutParams) activity.pointer.getLayoutParams()).topMargin);

        send(phone, command(1, 5));
        for (int i = 0; i < 2; i++) {
            send(phone, command(0, activity.targetDirections.get(activity.currentColumn) + 1));
        }
        assertEquals(4, activity.currentRow);
        assertPage(0, 5);
    }

    private LinearLayout chart() {
        return activity.findViewById(R.id.ll_container);
    }

    /** The chart shows count rows from first on. */
    private void assertPage(int first, int count) {
        assertEquals(count, chart().getChildCount());
        TextView voltage = chart().getChildAt(0).findViewById(R.id.tv_voltage_unit_text);
        assertEquals(activity.rows.get(first).voltage + "", voltage.getText().toString());
    }

    private View switchControl() {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollViewUp)).getChildAt(0)).getChildAt(1);
    }
}
