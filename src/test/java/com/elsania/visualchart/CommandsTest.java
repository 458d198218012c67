package com.elsania.visualchart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.chart.ChartTable;
import app.chart.ChartUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 4 to 9: the phone's commands, and the test's rules they rest on. */
@Config(qualifiers = "w1920dp-h1080dp-land")
public class CommandsTest extends ChartTestBase {

    private BluetoothSocket phone;

    @Before
    public void connectPhone() throws IOException {
        phone = startWithDevice();
        reply(phone);
    }

    @Test
    public void aConfigIsSavedAndRedrawsTheChart() throws IOException {
        send(phone, configCommand(1, 2, 3, 1, 2));
        // Patterns other than 0 start at the start row, which is stored +5.
        assertArrayEquals(command(2, 7), reply(phone));
        assertEquals(1, config().getInt("pattern", -1));
        assertEquals(2, config().getInt("start_row", -1));
        assertEquals(3, config().getInt("end_row", -1));
        assertEquals(1, config().getInt("distance", -1));
        assertEquals(2, config().getInt("visualType", -1));
        assertEquals(13, activity.endRow);
        assertEquals("2.5米", text(R.id.tv_assist_title));
        // The 2.5米 rows less two; row 7 shows with its neighbours.
        assertEquals(ChartTable.secondaryRows.size() - 2, activity.rows.size());
        assertEquals(3, chart().getChildCount());
        ViewGroup cells = cells(1);
        assertEquals(activity.rows.get(7).level, cells.getChildCount());
        for (int i = 0; i < cells.getChildCount(); i++) {
            assertEquals(activity.imageResIds[activity.rowDirections.get(1).get(i)], shadowOf(symbol(cells, i).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void theEAndVoltageSymbolsTurnByTheirDirections() throws IOException {
        int[][] kinds = {{0, R.mipmap.e, 90}, {1, R.drawable.voltage_e, 45}};
        for (int[] kind : kinds) {
            send(phone, configCommand(0, 0, 0, 0, kind[0]));
            ViewGroup cells = cells(0);
            for (int i = 0; i < cells.getChildCount(); i++) {
                ImageView symbol = symbol(cells, i);
                assertEquals(kind[1], shadowOf(symbol.getDrawable()).getCreatedFromResId());
                assertEquals(activity.rowDirections.get(0).get(i) * kind[2], symbol.getRotation(), 0);
            }
        }
        // The voltage view keeps every row of the table.
        assertEquals(ChartTable.primaryRows.size(), activity.rows.size());
    }

    @Test
    public void aRightAnswerAdvancesTheRow() throws IOException {
        answer(true);
        assertArrayEquals(command(2, 1), reply(phone));
        assertEquals(1, activity.currentRow);
        assertEquals("4.1", ((android.widget.TextView) chart().getChildAt(0).findViewById(R.id.tv_voltage_unit_text)).getText().toString());
    }

    @Test
    public void theCursorMovesWithinTheRowAndSendsItsDirections() throws IOException {
        send(phone, configCommand(2, 0, 0, 0, 0));
        reply(phone);
        reply(phone);
        // Row 5 has four columns; the cursor starts on the left middle one.
        assertEquals(1, activity.currentColumn);
        send(phone, command(0, 1));
        assertEquals(2, activity.currentColumn);
        assertArrayEquals(directions(2), reply(phone));
        send(phone, command(0, 6));
        assertArrayEquals(directions(1), reply(phone));
    }

    @Test
    public void aRowCommandJumpsToARowInsideTheTable() throws IOException {
        answer(false);
        send(phone, command(1, 3));
        assertEquals(3, activity.currentRow);
        assertEquals(0, activity.answers.size());
        assertEquals(activity.rows.get(3).level, cells(0).getChildCount());
        send(phone, command(1, 14));
        send(phone, command(1, -1));
        assertEquals(3, activity.currentRow);
    }

    @Test
    public void aRestartReloadsTheConfigAndResetsTheCounts() throws IOException {
        answer(false);
        assertEquals(1, activity.backCount);
        config().edit().putInt("distance", 1).commit();
        drain();
        send(phone, command(5));
        assertArrayEquals(command(2, 0), reply(phone));
        assertEquals(0, activity.backCount);
        assertTrue(activity.noErrorSoFar);
        assertEquals("2.5米", text(R.id.tv_assist_title));
    }

    @Test
    public void aScreenWidthSetsTheScaleOrTakesTheDeviceTable() throws IOException {
        send(phone, command(7, 960));
        assertEquals(0.5, ChartTable.defaultRatio, 1e-9);
        assertEquals(Math.round(72.72 / 0.5), symbol(cells(0), 0).getLayoutParams().height);
        send(phone, command(7, 0));
        assertEquals(0.1789, ChartTable.defaultRatio, 1e-9);
        ShadowBuild.setModel("rk3368");
        send(phone, command(7, 0));
        assertEquals(0.1531, ChartTable.defaultRatio, 1e-9);
        assertEquals(Math.round(72.72 / 0.1531), symbol(cells(0), 0).getLayoutParams().height);
    }

    @Test
    public void theNeededCorrectCountFollowsThePatternRowAndErrors() {
        // Rows 0 to 13: before any error, after one, and after one and a go-back (pattern 1).
        int[][] pattern0 = {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4}, {1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4}};
        int[][] pattern1 = {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, {1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
        int[][][] patterns = {pattern0, pattern1};
        for (int pattern = 0; pattern < 2; pattern++) {
            for (int table = 0; table < patterns[pattern].length; table++) {
                activity.pattern = pattern;
                activity.noErrorSoFar = table == 0;
                activity.canAdvance = table < 2;
                for (int row = 0; row < 14; row++) {
                    activity.currentRow = row;
                    activity.updateNeededCorrectNum();
                    assertEquals("pattern " + pattern + " table " + table + " row " + row, patterns[pattern][table][row], activity.neededCorrectNum);
                }
            }
        }
    }

    @Test
    public void wrongAnswersGoBackAndTheSecondGoBackAtRowZeroSends06() throws IOException {
        send(phone, command(1, 3));
        answer(false);
        assertNull(reply(phone));
        // After an error row 3 needs two right: the second wrong answer goes back.
        answer(false);
        assertArrayEquals(command(2, 2), reply(phone));
        // Once gone back, the next row passed ends the test on it.
        answer(true);
        assertArrayEquals(command(3, 2), reply(phone));

        send(phone, command(1, 0));
        answer(false);
        assertArrayEquals(command(2, 0), reply(phone));
        answer(false);
        assertArrayEquals(new byte[]{6}, reply(phone));
        assertArrayEquals(command(2, 0), reply(phone));
    }

    @Test
    public void theTestEndsAtTheEndRowAndAtTheLastRow() throws IOException {
        // end_row 0 gives end row 10, which needs four right answers.
        send(phone, command(1, 10));
        for (int i = 0; i < 4; i++) {
            answer(true);
        }
        assertArrayEquals(command(3, 10), reply(phone));

        config().edit().putInt("end_row", 5).commit();
        send(phone, command(5));
        drain();
        send(phone, command(1, 13));
        for (int i = 0; i < 4; i++) {
            answer(true);
        }
        assertArrayEquals(command(3, 13), reply(phone));
    }

    @Test
    public void theVoltageViewJudgesWholeRowsAndEndsWithTheCorrectCount() throws IOException {
        send(phone, configCommand(0, 0, 0, 0, 1));
        drain();
        answer(true);
        assertNull(reply(phone));
        answer(true);
        assertArrayEquals(command(2, 1), reply(phone));
        // A wrong row after a right one ends the test on the row above, with this row's right count.
        answer(false);
        answer(true);
        assertArrayEquals(new byte[]{9, 0, 0, 0, 0, 1}, reply(phone));
    }

    @Test
    public void theCursorStopsAtTheRowsEnds() throws IOException {
        send(phone, configCommand(2, 0, 0, 0, 0));
        drain();
        int level = activity.rows.get(activity.currentRow).level;
        for (int i = 0; i < level; i++) {
            send(phone, command(0, 2));
        }
        assertEquals(level - 1, activity.currentColumn);
        drain();
        send(phone, command(0, 1));
        assertNull(reply(phone));
        for (int i = 0; i < level; i++) {
            send(phone, command(0, 3));
        }
        assertEquals(0, activity.currentColumn);
        drain();
        send(phone, command(0, 6));
        assertNull(reply(phone));
    }

    @Test
    public void shortCommandsAreIgnored() throws IOException {
        byte[][] shorts = {java.util.Arrays.copyOf(configCommand(0, 0, 0, 1, 0), 17), {0, 0, 0, 0}, {1, 0, 0, 0}, {7, 0, 0, 0}};
        for (byte[] command : shorts) {
            send(phone, command);
        }
        assertNull(reply(phone));
        assertEquals(0, activity.currentRow);
        assertEquals("5米", text(R.id.tv_assist_title));
    }

    @Test
    public void directionListsKeepTheirRules() {
        for (int run = 0; run < 200; run++) {
            activity.visualType = 0;
            List<Integer> e = activity.generateDirections(10);
            for (int block = 0; block + 4 <= 8; block += 4) {
                List<Integer> four = new ArrayList<>(e.subList(block, block + 4));
                Collections.sort(four);
                assertEquals(List.of(0, 1, 2, 3), four);
            }
            assertNotEquals(e.get(3), e.get(4));
            assertNotEquals(e.get(7), e.get(8));
            // A row is judged after level answers, so as many tests are picked: 4, 4, then 2.
            assertEquals(e.size(), activity.selectTestIndices(e).size());
            List<Integer> random = MainActivity.generateRandomList(8, 7);
            for (int i = 0; i < random.size(); i++) {
                assertTrue(random.get(i) >= 0 && random.get(i) < 7);
                assertTrue(Collections.frequency(random, random.get(i)) <= 2);
                assertTrue(i == 0 || !random.get(i).equals(random.get(i - 1)));
            }
        }
    }

    private void answer(boolean right) throws IOException {
        int target = activity.targetDirections.get(activity.currentColumn);
        send(phone, command(0, right ? target : target + 1));
    }

    private void drain() throws IOException {
        while (reply(phone) != null) {
            // Drop what the app sent so far.
        }
    }

    private byte[] directions(int column) {
        List<Integer> row = activity.rowDirections.get(1);
        byte[] packet = {8, (byte) column};
        for (int direction : row) {
            packet = ChartUtils.concat(packet, new byte[]{(byte) direction});
        }
        return packet;
    }

    private LinearLayout chart() {
        return activity.findViewById(R.id.ll_container);
    }

    private ViewGroup cells(int shownRow) {
        return chart().getChildAt(shownRow).findViewById(R.id.ll_container_row_template);
    }

    private static ImageView symbol(ViewGroup cells, int i) {
        return (ImageView) ((ViewGroup) cells.getChildAt(i)).getChildAt(0);
    }
}
