/*
 * Robolectric tests that start the chart activity through ChartTestBase and check what it draws:
 * the rows, the titles and where the pointer's layout margins place it, in portrait and landscape.
 * Expected pointer positions are rebuilt from the screen width and the activity's own fields
 * (testDirections, rowYPositions, rows, currentRow), so start() must have filled these before any
 * assertion reads them. A check-error flag in shared preferences is also shown to close the
 * activity as soon as it starts.
 */
package com.elsania.visualchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.chart.ChartRow;
import app.chart.ChartUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;

/** Job 1: start and draw the chart. */
public class StartTest extends ChartTestBase {

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port")
    public void portraitDrawsEveryRowWithThePointerOnATestedColumn() {
        start();
        // The 5米 table less its two dropped rows.
        assertRows(14);
        assertEquals("标准检查5米", text(R.id.tv_title));
        // Each of the two columns gets half of the width left after a 95 dp reserve; if the width
        // were 1080 px and 95 dp came to 95 px, a column would be (1080 - 95) / 2 = 492 px.
        int columnWidth = (activity.displayMetrics.widthPixels - ChartUtils.dpToPx(activity, 95)) / 2;
        // Taking away the 45 dp offset and half a column leaves the column's left edge, so the
        // integer division on the next line gives the column index: with 492 px columns, a left of
        // 492 gives 1, and any left from 492 to 983 also gives 1.
        int left = margins().leftMargin - ChartUtils.dpToPx(activity, 45) - columnWidth / 2;
        assertEquals((int) activity.testDirections.get(0), left / columnWidth);
        // The pointer's top sits 10 px below the first row's stored Y position.
        assertEquals(activity.rowYPositions.get(0) + 10, margins().topMargin);
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port")
    public void thePortraitPointerSitsUnderTheTestedRowsSymbols() throws IOException {
        BluetoothSocket phone = startWithDevice();
        // Rows are sent one after another, and the pointer must follow each new row rather than
        // stay on the first.
        for (int row : new int[]{3, 8, 13}) {
            send(phone, command(1, row));
            View shown = ((LinearLayout) activity.findViewById(R.id.ll_container)).getChildAt(row);
            // The row's count is used as the symbols' height in pixels: a row with top 300, height
            // 120 and count 40 expects 300 + (120 + 40) / 2 + 10 = 390, and the 1 px tolerance
            // absorbs rounding in the halving.
            int size = activity.rows.get(row).count;
            // The symbols sit in the middle of their row; the pointer goes 10 px below them.
            assertEquals(shown.getTop() + (shown.getHeight() + size) / 2 + 10, margins().topMargin, 1);
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void landscapeDrawsTheTestedRowWithThePointerOnATestedColumn() {
        start();
        // Landscape shows only one row, the current one, which is why assertRows reads currentRow
        // when isPortrait is false.
        assertRows(1);
        assertEquals("5米", text(R.id.tv_assist_title));
        // Same column arithmetic as in portrait, with a 140 dp reserve and a 70 dp offset.
        int columnWidth = (activity.displayMetrics.widthPixels - ChartUtils.dpToPx(activity, 140)) / 2;
        int left = margins().leftMargin - ChartUtils.dpToPx(activity, 70) - columnWidth / 2;
        assertEquals((int) activity.testDirections.get(0), left / columnWidth);
        // The landscape top bar stays in view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollViewUp).getVisibility());
    }

    @Test
    public void aCheckErrorClosesTheActivityAtOnce() {
        // commit() writes synchronously, so the flag is stored before start() reads it.
        prefs().edit().putBoolean("IS_CHECK_ERROR", true).commit();
        assertTrue(start().isFinishing());
    }

    private RelativeLayout.LayoutParams margins() {
        // The cast requires the pointer to sit in a RelativeLayout; any other parent would throw
        // ClassCastException here.
        return (RelativeLayout.LayoutParams) activity.pointer.getLayoutParams();
    }

    /** Each row shows its voltage and current and one symbol a column. */
    private void assertRows(int count) {
        LinearLayout container = activity.findViewById(R.id.ll_container);
        assertEquals(count, container.getChildCount());
        for (int i = 0; i < count; i++) {
            View row = container.getChildAt(i);
            // In portrait the i-th child must match rows[i]; in landscape the single child must
            // match rows[currentRow].
            ChartRow entry = activity.rows.get(activity.isPortrait ? i : activity.currentRow);
            // Concatenating with "" turns the numeric field into the exact string the TextView
            // must hold.
            assertEquals(entry.voltage + "", ((android.widget.TextView) row.findViewById(R.id.tv_voltage_unit_text)).getText().toString());
            assertEquals(entry.current + "", ((android.widget.TextView) row.findViewById(R.id.tv_current_unit_text)).getText().toString());
            // A row's level must equal the number of symbol views in its row template.
            assertEquals(entry.level, ((ViewGroup) row.findViewById(R.id.ll_container_row_template)).getChildCount());
        }
    }
}
