/*
 * Runs a vision-chart screen: it draws rows of rotated or picked symbols, moves a pointer along
 * them, and scores a row-by-row test driven by a phone over a Wi-Fi socket server or a Bluetooth
 * connection. Each incoming packet goes to socketListener, which dispatches on its first byte:
 * config packets are stored in "config_info" and trigger resetView, and answer packets are checked
 * against targetDirections and move currentRow and currentColumn. Other types jump to a row,
 * restart the test or rescale the chart. Views are rebuilt by initView in landscape, which shows
 * the current row with its neighbours, or by initPortView in portrait, which shows every row or a
 * five-row window. Each rebuild generates fresh random directions and places the pointer. Progress
 * and results go back to the phone as packets starting with 0x02, 0x03, 0x06, 0x08 or 0x09.
 */
package com.elsania.visualchart;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import base.chart.metrics.ChartMetrics;

import app.chart.ActivityToggler;
import app.chart.ActivityUpdater;
import app.chart.BrightnessListener;
import app.chart.ChartRow;
import app.chart.ChartTable;
import app.chart.ChartUtils;
import app.chart.Packet;
import app.chart.link.BluetoothConnection;
import app.chart.link.Connection;
import app.chart.link.ConnectionListener;
import app.chart.link.DataListener;
import app.chart.link.SocketServerConnection;
import app.prefs.SpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * All test state is kept in public fields. ActivityUpdater, ActivityToggler and BrightnessListener
 * are built with this activity as their argument, and the state is read and written both in the
 * connection callbacks and in runnables posted with runOnUiThread.
 */
public class MainActivity extends Activity {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Filled in onCreate. With visualType 2 each direction value 0..6 produced by
     * generateRandomList(level, 7) is used directly as an index into this array by addRowImages.
     */
    public int imageResIds[]=new int[7];
    /**
     * Value 2 turns answers into cursor moves handled by moveCursor, with no scoring.
     * updateNeededCorrectNum has tables only for 0 and 1, and loadConfig forces 1 whenever the
     * visual type is 1.
     */
    public int pattern = 0; //检查方式
    /**
     * 起始行号（配置值加5）。
     */
    public int startRow = 0;
    /**
     * 终止行号（配置值加10）。
     */
    public int endRow = 0;
    /**
     * Index into rows of the row under test. Every navigation path (advanceRow, goBack, the
     * voltage-view branch, a type 1 packet, loadConfig) changes it, and both layouts read it.
     */
    public int currentRow = 0;
    /**
     * In scoring modes this indexes testDirections and targetDirections and grows by one per
     * answer. In pattern 2 it is a plain column index that moveCursor keeps within 0..level-1.
     */
    public int currentColumn = 0;
    /**
     * 0 selects ChartTable.primaryRows (5 m label); any other value selects secondaryRows (2.5 m
     * label).
     */
    public int distance;

    /**
     * A fresh copy of one ChartTable list made by loadConfig, so the removals there do not touch
     * the shared table.
     */
    public List<ChartRow> rows;
    public DisplayMetrics displayMetrics;
    public LinearLayout rowContainer;
    public TextView distanceText;
    public ImageView pointer;
    public TextView networkText;
    public TextView toggleButton;
    public TextView statusText;
    /**
     * Built by selectTestIndices. Its length matches the row's column count, and currentColumn
     * walks through it in order.
     */
    public List<Integer> testDirections; // 当前行需要测试的列的下标集合
    /**
     * Parallel to testDirections: element i is the direction value found at column
     * testDirections.get(i).
     */
    public List<Integer> targetDirections = new ArrayList<>(); // 当前需要测试的方向项
    /**
     * Number of correct answers in the current row that lets the non-voltage branch call
     * advanceRow; reset by updateNeededCorrectNum.
     */
    public int neededCorrectNum = 0;

    // 控制advanceRow()方法是否进入下一行
    public boolean canAdvance = true;
    /**
     * One entry per answer given on the current row. Every row change clears it.
     */
    public List<Boolean> answers = new ArrayList<>();
    /**
     * Holds a copy of the answers of the row just left in the voltage-view branch. A null value
     * means no previous row is known, as after a row jump, resetView or restartTest.
     */
    public List<Boolean> previousAnswers;
    /**
     * Counts goBack calls made while already on row 0. From the second one on, each call sends a
     * 0x06 packet, and only restartTest sets it back to 0.
     */
    public int backCount = 0;

    // 标志：是否没有出现错误
    public boolean noErrorSoFar = true;
    // ========== 其他标志 ==========
    public boolean isSpecialDevice; //特殊设备上分段显示行
    /**
     * True for every orientation except landscape; set once in onCreate before loadConfig reads
     * it.
     */
    public boolean isPortrait;

    /* ========== 蓝牙socket相关 ========== */
    public int connectionMode; // 1: 蓝牙 0: wifi
    /**
     * Replaced by initConnection. sendPacket and sendPattern skip sending while it is null.
     */
    public Connection connection;

    /**
     * What the links call with the data they carry.
     */
    public interface DataHandler extends DataListener {
        void onDataReceived(byte[] data);

        void onDataSent();
    }

    /**
     * What the links call when their state changes.
     */
    public interface ConnectionHandler extends ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onListening();
    }

    /**
     * Decodes each packet by the type parsed from byte 0; each integer in the payload is four
     * bytes turned into an int by ChartUtils.bytesToInt. Types 4, 0, 1, 5 and 7 are handled, and
     * any other type is ignored.
     */
    public DataListener socketListener = new DataHandler() {

        @Override
        public void onDataReceived(byte[] data) {
            // An empty packet becomes type 0, and the length check in that branch then drops it.
            int type = data.length > 0 ? ChartUtils.parseType(data[0]) : 0;
            Log.i(TAG, "tt_bt onSocketRead-> " + Arrays.toString(data));
            if (type == 4) {//收到配置
                // The config packet reads bytes 1 through 17, so anything shorter than 18 bytes is
                // dropped before indexing.
                if (data.length <= 17) {
                    return;
                }
                byte pa[] = {data[1], data[2], data[3], data[4]};
                byte sr[] = {data[5], data[6], data[7], data[8]};
                byte er[] = {data[9], data[10], data[11], data[12]};
                byte dis[] = {data[13], data[14], data[15], data[16]};
                //根据收到的信息初始化检查的方向图片
                visualType = data[17];//视图图形类型
                int paI = ChartUtils.bytesToInt(pa);
                int srI = ChartUtils.bytesToInt(sr);
                int erI = ChartUtils.bytesToInt(er);
                int disI = ChartUtils.bytesToInt(dis);
                Log.i(TAG, "tt_bt onClientRead-> pattern: " + paI
                        + " ,startRow: " + srI
                        + " ,endRow: " + erI + " ,distance: " + disI
                );
                // Values are stored exactly as received; loadConfig applies the +5 start and +10
                // end offsets when it reads "pattern", "start_row", "end_row" and "distance" back.
                getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("visualType", visualType).apply();
                getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("pattern", paI).apply();
                getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("start_row", srI).apply();
                getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("end_row", erI).apply();
                getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("distance", disI).apply();
                // 修改视图
                resetView();
            } else if (type == 0) {//收到结果
                // An answer packet needs a type byte plus one four-byte integer.
                if (data.length < 5) {
                    return;
                }
                byte res[] = {data[1], data[2], data[3], data[4]};
                int result = ChartUtils.bytesToInt(res);
                if (pattern != 2) {
                    // The expected direction for the column now being tested; currentColumn has to
                    // stay below targetDirections.size() until the row is decided.
                    int targetDirection = targetDirections.get(currentColumn);
                    if (result == targetDirection) {
                        answers.add(true);
                    } else {
                        answers.add(false);
                    }
                    // In the voltage view a row is judged only once answers.size() equals the
                    // row's level, that is after every column was answered.
                    if (visualType == 1) {
                        if (!answers.contains(false) && answers.size() == rows.get(currentRow).level) {
                            // 当前行全部答对
                            if (previousAnswers != null && previousAnswers.contains(false) || (currentRow == rows.size() - 1)) { // previousAnswers始终表示前一行的答案
                                // 前一行有错或已是最后一行，结束检测
                                sendAnswerResult(currentRow);//通知手机：结束检测，并回传结果
                            } else {
                                // 用赋值新对象的方法，避免了第二次添加List的脏数据
                                previousAnswers = new ArrayList<>(answers);
                                // Reached when the row is fully correct and the previous one is
                                // unknown or also fully correct, so the test climbs one row.
                                currentRow++;
                                currentColumn = 0;
                                answers.clear();
                                // 切换到下一行
                                runOnUiThread(() -> onNextRow());
                                // The phone is told the new row after the UI update is posted; the
                                // post does not wait for the redraw.
                                sendCurrentRow(currentRow); //通知手机：切换到下一个测试行(currentRow)
                            }
                        } else if (answers.contains(false) && answers.size() == rows.get(currentRow).level) {
                            // 当前行有错
                            if ((previousAnswers != null && !previousAnswers.contains(false)) || (currentRow == 0)) { //前一行全对，或已是第一行
                                // 结束检测，输出结果
                                sendAnswerResult(currentRow);
                            } else {  // 退回到上一行
                                // Reached when the row has an error and previousAnswers is null
                                // above row 0, or also had an error. For example, an error on
                                // start row 6 steps to row 5, and a fully correct row 5 then ends
                                // the test because previousAnswers now contains false.
                                previousAnswers = new ArrayList<>(answers);
                                currentRow--;
                                currentColumn = 0;
                                answers.clear();
                                //switch view
                                runOnUiThread(() -> onPreviousRow());
                                sendCurrentRow(currentRow);  //通知手机：切换到新的测试行(currentRow)
                            }
                        } else {
                            // 指针前进到下一个位置
                            currentColumn++;
                            // Neither all answered nor decided: the pointer moves to the next
                            // tested column and ActivityUpdater redraws it on the UI thread.
                            runOnUiThread(new ActivityUpdater(MainActivity.this));
                        }
                    } else {
                        Log.e("execute", "defaultRow:" + currentRow + "answers:" + answers.toString());
                        // Counts are taken over the whole answers list on every packet, so they
                        // always describe the current row so far.
                        int currentCorrectNum = 0;
                        int currentWrongNum = 0;
                        for (int i = 0; i < answers.size(); i++) {
                            if (answers.get(i)) {
                                currentCorrectNum++;
                            } else {
                                currentWrongNum++;
                            }
                        }
                        // 出现错误时重新计算需要答对的数量
                        if (currentWrongNum > 0) {
                            // The first wrong answer latches noErrorSoFar to false until
                            // restartTest. updateNeededCorrectNum then switches to its after-error
                            // table, and it is recomputed on every answer while the row holds a
                            // wrong one.
                            if (noErrorSoFar) {
                                noErrorSoFar = false;
                            }
                            updateNeededCorrectNum();
                        }
                        Log.e("execute", "needCorrectNum：" + neededCorrectNum + "currentCorrectNum：" + currentCorrectNum);
                        // 判断是继续测试当前行、前进到下一行、返回上一行还是结束测试
                        if (answers.size() < rows.get(currentRow).level) {
                            if (currentCorrectNum < neededCorrectNum) {
                                // Once wrong answers reach neededCorrectNum the row is given up.
                                // For example, with 2 needed, two wrong answers give 2 > 1 and
                                // goBack runs; with 1 needed, the first wrong answer already does.
                                if (currentWrongNum > neededCorrectNum - 1) {
                                    // 退回上一行
                                    goBack();
                                } else {
                                    currentColumn++;
                                    // 指针前进到下一个位置
                                    runOnUiThread(new ActivityUpdater(MainActivity.this));
                                }
                            } else if (currentCorrectNum == neededCorrectNum) {
                                // 已经符合答对了，无需再测了
                                advanceRow();
                            }
                        } else {
                            // Every column has been answered, so the row passes only when the
                            // correct count equals neededCorrectNum.
                            if (currentCorrectNum < neededCorrectNum) {
                                // 回上一行
                                goBack();
                            } else if (currentCorrectNum == neededCorrectNum) {
                                // 答对了当前行，进入下一行
                                advanceRow();
                            }
                        }
                    }
                } else {
                    // Pattern 2: the number received is a direction code that moves the cursor,
                    // and nothing is scored.
                    moveCursor(result);
                }

            } else if (type == 1) {//收到改变当前测试行的命令
                if (data.length < 5) {
                    return;
                }
                byte res[] = {data[1], data[2], data[3], data[4]};
                int row = ChartUtils.bytesToInt(res);
                // Jumps to a row outside rows, or arriving before rows exists, are ignored.
                if (rows == null || row < 0 || row >= rows.size()) {
                    return;
                }
                // A jump keeps noErrorSoFar and backCount, so an earlier error still selects the
                // stricter needed-correct table.
                currentRow = row;
                currentColumn = 0;
                answers.clear();
                previousAnswers = null; // 用null作为标识。
                canAdvance = true;
                // The view rebuild is handed to an ActivityToggler built with this activity and
                // posted to the UI thread.
                runOnUiThread(new ActivityToggler(MainActivity.this));
            } else if (type == 5) {//收到活动重启命令
                // 复位
                restartTest();
            } else if (type == 7) {//收到适配屏幕命令
                if (data.length < 5) {
                    return;
                }
                byte res[] = {data[1], data[2], data[3], data[4]};
                int width = ChartUtils.bytesToInt(res);

                // Width 0 restores the per-device ratio from setPadWidth. Any other value becomes
                // width / screen width in pixels; for example, 1600 sent to an 800-px-wide screen
                // sets defaultRatio to 2.0.
                if (width == 0) {
                    setPadWidth();
                } else {
                    ChartTable.defaultRatio = 1.0 * width / displayMetrics.widthPixels;
                }

                // resetView reloads the config and rebuilds the rows after the ratio change.
                resetView();

                Log.i(TAG, "onClientRead :平板宽度-> " + width);
            }
        }

        @Override
        public void onDataSent() {

        }
    };

    public ConnectionListener connectionListener = new ConnectionHandler() {

        @Override
        public void onConnected() {
            statusText.setText("已连接");
            // 连接后隐藏上方操作栏。
            if (isPortrait) {
                // After connecting in portrait the connection panel is hidden; tapping
                // tv_change_network shows it again.
                findViewById(R.id.scrollViewUp).setVisibility(View.GONE);
            }
        }

        @Override
        public void onDisconnected() {
            statusText.setText("已断开");
        }

        @Override
        public void onListening() {
            // Wi-Fi mode shows this device's IPv4 address, or a no-network text.
            if (connectionMode == 0) {
                if (ChartUtils.isNetworkAvailable(MainActivity.this)) {
                    String ip;
                    try {
                        int ipAddress = ((WifiManager) MainActivity.this.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
                        // getIpAddress keeps the first octet in the lowest byte, so bytes are read
                        // from low to high; 0x0100A8C0 becomes 192.168.0.1. The & 0xff masks drop
                        // the sign bits that >> carries in.
                        ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
                    } catch (Exception e) {
                        // On failure the error message is shown in place of the address.
                        ip = " 获取IP出错鸟!!!!请保证是WIFI,或者请重新打开网络!\n" + e.getMessage();
                    }
                    networkText.setText("网络:" + ip);
                } else {
                    networkText.setText("无网络连接");
                }
            } else {
                // Bluetooth mode shows the adapter name instead.
                networkText.setText("蓝牙:" + BluetoothAdapter.getDefaultAdapter().getName());
            }

            Log.i(TAG, "tt_bt onServerListening-> ");
        }
    };

    /**
     * Codes 3 and 6 move one column left and 1 and 2 move one right, clamped to 0..level-1; any
     * other code is ignored. The pointer is redrawn only when the column changed.
     */
    public final void moveCursor(int result) {
        switch (result) {
            case 3:
            case 6:
                if ((currentColumn - 1) > -1) {
                    currentColumn--;
                    runOnUiThread(new ActivityUpdater(MainActivity.this));
                }
                break;
            case 1:
            case 2:
                if (currentColumn + 1 < rows.get(currentRow).level) {
                    currentColumn++;
                    runOnUiThread(new ActivityUpdater(MainActivity.this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the UI thread: it reloads config and clears row progress but, unlike restartTest,
     * keeps noErrorSoFar and backCount. In landscape initView rebuilds and the following
     * setNeedTestRow returns at once.
     */
    public final void resetView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadConfig();
                currentColumn = 0;
                answers.clear();
                previousAnswers = null;
                canAdvance = true;
                if (isPortrait) {
                    initPortView();
                } else {
                    initView();
                    setNeedTestRow();
                }
            }
        });
    }

    /**
     * Locals shadow the fields so the offsets are applied before this.startRow and this.endRow are
     * set. For example, a stored start_row 2 gives startRow 7 normally. In the voltage view the -5
     * cancels the +5 so it stays 2, and end_row comes from primaryRows.size() before +10.
     */
    public final void loadConfig() {
        // 其余配置变量由手机端设置。
        int pattern;
        int startRow;
        int endRow;

        SharedPreferences sp = getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE);
        pattern = sp.getInt("pattern", 0);
        if (1 == ChartMetrics.getVisualType(getApplicationContext())) {
            pattern = 1;
        }
        startRow = sp.getInt("start_row", 0);
        if (1 == ChartMetrics.getVisualType(getApplicationContext())) {
            startRow = startRow - 5;
        }
        endRow = sp.getInt("end_row", 0);
        if (1 == ChartMetrics.getVisualType(getApplicationContext())) {
            endRow = ChartTable.primaryRows.size();
        }

        distance = sp.getInt("distance", 0);
        visualType = ChartMetrics.getVisualType(getApplicationContext());
        //起始行=startRow+5，终止行=endRow + 10。
        startRow = startRow + 5;
        this.startRow = startRow;
        this.pattern = pattern;
        if (pattern != 0) {
            currentRow = startRow; //单行模式无需把start_row视为开始测试位置
        } else {
            // Pattern 0 always starts from the first row whatever start_row says.
            currentRow = 0;
        }
        // The new row goes to the phone at once. During onCreate connection is still null, so
        // sendPacket drops it.
        sendCurrentRow(currentRow);
        endRow = endRow + 10;
        this.endRow = endRow;

        if (distance == 0) {
            // 标准行，5米
            rows = new ArrayList<>(ChartTable.primaryRows);
            if (visualType != 1) {
                // remove(int) shifts later entries down, so the second call removes what was index
                // 11 in the source list. The list needs at least 12 rows here.
                rows.remove(9);
                rows.remove(10);
            }
            distanceText.setText("5米");
            if (isPortrait) {
                ((TextView) findViewById(R.id.tv_title)).setText("标准检查5米");
            }

        } else {
            // 次标准行，2.5米
            rows = new ArrayList<>(ChartTable.secondaryRows);
            if (visualType != 1) {
                rows.remove(9);
                rows.remove(10);
            }
            distanceText.setText("2.5米");
            if (isPortrait) {
                ((TextView) findViewById(R.id.tv_title)).setText("标准检查2.5米");
            }
        }

    }

    /**
     * Like resetView, but it also clears noErrorSoFar and backCount for a fresh test. initView
     * returns immediately in portrait, and initPortView runs only there.
     */
    public final void restartTest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadConfig();
                currentColumn = 0;
                answers.clear();
                previousAnswers = null;
                canAdvance = true;
                noErrorSoFar = true;
                backCount = 0;
                initView();
                if (isPortrait) {
                    initPortView();
                }
            }
        });
    }

    /**
     * Landscape pointer placement. Y centres the block of entry.gearLimit rows on screen and picks
     * the slot of currentRow; X steps by column width from a fixed left inset.
     */
    public final void initPointLocation() {
        if (isPortrait) {
            initPortPoint();
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
        ChartRow entry = rows.get(currentRow);
        int screenHeight = displayMetrics.heightPixels - ChartUtils.dpToPx(MainActivity.this, 0);
        Log.i(TAG, "tt_bt initPointLocation-> " + screenHeight);
        int screenWidth = displayMetrics.widthPixels - ChartUtils.dpToPx(MainActivity.this, 35 * 4);
        int eachRowHeight = screenHeight / entry.gearLimit;
        // Screen width minus 140 dp, split evenly into one column per symbol.
        int eachColumnWidth = screenWidth / entry.level;

        // Symbol height in px is speed divided by the chart scale, the same formula initView uses
        // for the images.
        int currentRowSize = (int) Math.round(entry.speed / ChartMetrics.getScale(this));
        int aboveRowSize;
        // aboveRowSize first holds the row index above, then is reused for that row's symbol
        // height.
        if (currentRow <= 0) {
            aboveRowSize = 0;
        } else {
            aboveRowSize = currentRow - 1;//前一行
        }
        aboveRowSize = (int) Math.round(rows.get(aboveRowSize).speed / ChartMetrics.getScale(this));

        int offsetY = 0;
        int rowOffset;
        // Slot of currentRow among the displayed rows, matching initView. With three rows the
        // current one is in the middle, unless it is the last row, where the last three rows are
        // shown and it sits in slot 2.
        if (entry.gearLimit == 1) {
            rowOffset = 0;
        } else if ((entry.gearLimit == 2) || (entry.gearLimit == 3 && currentRow < (rows.size() - 1))) {
            rowOffset = 1;
        } else {
            rowOffset = 2;
        }

        int spaceHeight = (int) Math.round(ChartTable.baseValue / ChartMetrics.getScale(this));
        int offsetUnit = currentRowSize;
        if (entry.gearLimit > 1) {
            offsetUnit = aboveRowSize;
        }
        // Example: height 800, unit 100, 3 rows, gap 50 gives (800 - 300 - 100) / 2 = 200 at the
        // top. Slot 1 then gives 200 + 200 + 50 + 20 = 470, which is 20 px below that slot's
        // symbols, which span 350 to 450.
        offsetY = displayMetrics.heightPixels - offsetUnit * entry.gearLimit - (entry.gearLimit - 1) * spaceHeight;
        offsetY = offsetY / 2;
        offsetY = offsetY + offsetUnit * (rowOffset + 1);
        offsetY += spaceHeight * rowOffset;
        offsetY += 20;
        int startX = 0;
        if (pattern != 2) { //pattern=2 时 根据当前行数和列数确定图标的位置
            // 70 dp of left inset plus half a column centres the pointer under a column.
            startX = ChartUtils.dpToPx(MainActivity.this, 42 + 28);
            // Scoring modes point at the column being tested, which testDirections maps from
            // currentColumn.
            startX += eachColumnWidth / 2 + (testDirections.get(currentColumn)) * eachColumnWidth;
        } else {
            startX = ChartUtils.dpToPx(MainActivity.this, 42 + 28);
            startX += eachColumnWidth / 2 + (currentColumn) * eachColumnWidth;
            //发送指针所在行的方向集合
            sendPattern(currentColumn, rowDirections.get(rowOffset));
            Log.i(TAG, "tt_bt initPointLocation-> " + rowDirections.toString() + "  :  " + targetDirections.toString());
        }
        params.setMargins(startX, offsetY, 0, 0);
        pointer.setLayoutParams(params);
    }

    /**
     * Portrait pointer placement: columns share the width minus 95 dp, X starts 45 dp in, and Y is
     * the row's stored position plus 10 px.
     */
    public final void initPortPoint() {
        Log.i(TAG, "tt_bt initPortPoint-> " + currentRow);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
        int eachColumnWidth = (displayMetrics.widthPixels - ChartUtils.dpToPx(MainActivity.this, 39 + 28 * 2)) / rows.get(currentRow).level;
        int startX = 0;
        if (pattern != 2) { //pattern=2 时 根据当前行数和列数确定图标的位置
            startX = ChartUtils.dpToPx(MainActivity.this, 31 + 14) + eachColumnWidth / 2 + (testDirections.get(currentColumn)) * eachColumnWidth;
        } else {
            startX = ChartUtils.dpToPx(MainActivity.this, 31 + 14) + eachColumnWidth / 2 + (currentColumn) * eachColumnWidth;
            // In the later window of the special device rowDirections and rowYPositions start at
            // rows index 4, so currentRow - 4 is the local index; row 7 maps to entry 3.
            if (isSpecialDevice && !hasFiveRows()) {
                sendPattern(currentColumn, rowDirections.get(currentRow - 5 + 1));
            } else {
                sendPattern(currentColumn, rowDirections.get(currentRow));
            }
            Log.i(TAG, "tt_bt initPointLocation-> " + rowDirections.toString() + "  :  " + targetDirections.toString());

        }

        if (isSpecialDevice && !hasFiveRows()) {
            params.setMargins(startX, rowYPositions.get(currentRow - 5 + 1) + 10, 0, 0);
        } else {
            params.setMargins(startX, rowYPositions.get(currentRow) + 10, 0, 0);
        }

        pointer.setLayoutParams(params);
    }

    // 判断是否为五行。
    public final boolean hasFiveRows() {
        // Five entries are taken to mean the rows 0 to 4 window is shown; refreshPortView and the
        // index offsets rely on this.
        return rowDirections.size() == 5;
    }

    /**
     * Portrait only: one Y value per shown row, in shown order, rebuilt by initPortView.
     */
    public List<Integer> rowYPositions = new ArrayList<>();    //每一行的Y坐标
    /**
     * Direction values per built row, in build order. That order follows rows index only when the
     * build starts at row 0.
     */
    public List<List<Integer>> rowDirections = new ArrayList<>();    //每一行的方向集合

    /**
     * Clears and rebuilds every portrait row with new random directions, then sets the tested
     * columns or the cursor.
     */
    public final void initPortView() {
        Log.i(TAG, "tt_bt initPortView-> ");
        rowYPositions.clear();
        rowDirections.clear();
        rowContainer.removeAllViews();

        int startRow = 0;
        int endRow = rows.size();
        // The special device shows rows 0-4 while currentRow < 5 and otherwise rows 4 to the end,
        // so row 4 appears in both windows.
        if (isSpecialDevice) {
            if (currentRow >= 5) {
                startRow = 4;
            }
            if (currentRow < 5) {
                endRow = 5;
            }
        }
        int rowY = 0;
        for (int i = startRow; i < endRow; i++) {
            ChartRow entry = rows.get(i);
            View view = View.inflate(MainActivity.this, R.layout.row_template_main, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // px is the row's top margin: a scaled gap on the special device, 52 px elsewhere.
            // size is the symbol height: the scaled speed on the special device, entry.count
            // elsewhere.
            int px = isSpecialDevice ? (int) Math.round(ChartTable.baseValue / ChartMetrics.getScale(this)) : 52;
            int size = isSpecialDevice ? (int) Math.round(entry.speed / ChartMetrics.getScale(this)) : entry.count;

            int minGap = ChartUtils.dpToPx(MainActivity.this, 35);
            // Symbols larger than 35 dp keep the plain gap, and the first row gets no margin.
            // Smaller ones pull the margin up by half their shortfall and by half the previous
            // row's shortfall when that one is small too; with minGap 70, size 40, previous 50 and
            // px 52 this gives 52 - 10 - 15 = 27.
            if (size > minGap) {
                if (i == 0) {
                    px = 0; // <-----------------设置第一行的y坐标
                }
            } else {
                int entrySize;
                if (isSpecialDevice) {
                    int listIndex = rows.indexOf(entry);
                    entrySize = (int) Math.round(rows.get(listIndex - 1).speed / ChartMetrics.getScale(this));
                } else {
                    entrySize = rows.get(i - 1).count;
                }

                if (entrySize > minGap) {
                    px = px - (minGap - size) / 2;
                } else {
                    px = (int) Math.round(px - (minGap - entrySize) / 2.0 - (minGap - size) / 2.0);
                }
            }
            params.setMargins(0, px, 0, 0);

            view.setLayoutParams(params);

            rowContainer.addView(view);

            // The gap the rows are laid out with: 52 px on other devices.
            int spaceHeight = isSpecialDevice ? (int) Math.round(ChartTable.baseValue / ChartMetrics.getScale(this)) : 52;
            // rowY adds spaceHeight and symbol heights only; with heights 100 and 80 and a gap of
            // 52 the stored values are 100 and 232.
            if (i == 0) {
                rowY = size;
            } else {
                rowY = spaceHeight + size + rowY;
            }
            rowYPositions.add(rowY);

            TextView currentUnitText = view.findViewById(R.id.tv_current_unit_text);
            currentUnitText.setText(entry.current + "");
            TextView voltageUnitText = view.findViewById(R.id.tv_voltage_unit_text);
            voltageUnitText.setText(entry.voltage + "");

            LinearLayout container = view.findViewById(R.id.ll_container_row_template);

            // INVISIBLE hides the voltage label but keeps its space in the row layout.
            if (visualType == 1) {
                voltageUnitText.setVisibility(View.INVISIBLE);
            } else {
                voltageUnitText.setVisibility(View.VISIBLE);
            }

            //设置字体
            if (isSpecialDevice) {
                currentUnitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                voltageUnitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }

            // Directions are regenerated on each rebuild, so the same row shows new symbols each
            // time the view is rebuilt.
            List<Integer> dirIndexList = generateDirections(entry.level);
            rowDirections.add(dirIndexList);

            addRowImages(entry, size, container, dirIndexList);

        }

        // Scoring modes choose tested columns through setNeedTestRow; pattern 2 places the cursor
        // on the middle column instead.
        if (pattern != 2) {
            setNeedTestRow();
        } else {
            selectMiddleColumn();
            initPortPoint();
        }

    }

    /**
     * Pairs with initConnection: when the adapter reports a state change while enabled in
     * Bluetooth mode, the connection is opened with both listeners.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    if (connectionMode == 1 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // 蓝牙被打开，开始监听；
                        connection.open(socketListener, connectionListener);
                    }

                    Log.i(TAG, "tt_bt onReceive-> 蓝牙状态改变 " + BluetoothAdapter.getDefaultAdapter().isEnabled());

                    break;
            }
        }
    };

    /**
     * Wi-Fi mode opens a SocketServerConnection at once. Bluetooth mode opens only when the
     * adapter is already on; otherwise bluetoothReceiver opens it once the adapter is enabled.
     */
    public final void initConnection() {
        if (connectionMode == 0) {
            connection = new SocketServerConnection();
            connection.open(socketListener, connectionListener);
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            connection = new BluetoothConnection();

            if (bluetoothAdapter.isEnabled()) {
                connection.open(socketListener, connectionListener);
            } else {
                // 申请打开蓝牙，后由广播通知已打开
                // If enable() cannot switch the adapter on directly, the system enable dialog is
                // shown instead. The connection is then opened by bluetoothReceiver.
                if (!bluetoothAdapter.isEnabled()) {
                    if (!bluetoothAdapter.enable()) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 11);
                    }
                }
            }
        }
    }

    /**
     * Selects the symbols: 0 is one image rotated in 90° steps, 1 is the voltage image rotated in
     * 45° steps, and 2 picks one of seven images.
     */
    public int visualType;

    /**
     * Landscape only. It shows the current row alone when gearLimit is 1; otherwise it shows
     * previous, current and next rows, or the last three when on the last row.
     */
    public final void initView() {
        if (isPortrait) {
            return;
        }

        rowDirections.clear();
        rowContainer.removeAllViews();

        ChartRow current = rows.get(currentRow);
        ChartRow entry = null;
        Log.i(TAG, "tt_bt initView-> " + currentRow);
        for (int it = 0; it < current.gearLimit; it++) {
            // The neighbour reads need currentRow to be at least 1, or at least 2 on the last row,
            // whenever gearLimit is above 1.
            if (current.gearLimit > 1) {
                if (currentRow < rows.size() - 1) {
                    if (it == 0) {
                        entry = rows.get(currentRow - 1);
                    } else if (it == 1) {
                        entry = rows.get(currentRow);
                    } else {
                        entry = rows.get(currentRow + 1);
                    }
                } else {
                    if (it == 0) {
                        entry = rows.get(currentRow - 2);
                    } else if (it == 1) {
                        entry = rows.get(currentRow - 1);
                    } else {
                        entry = rows.get(currentRow);
                    }
                }
            } else {
                entry = current;
            }

            int px = (int) Math.round(entry.speed / ChartMetrics.getScale(this));
            View view = View.inflate(MainActivity.this, R.layout.row_template_main, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The first row gets no top margin; later rows get the scaled gap, reduced for symbols
            // under 35 dp the same way initPortView does.
            if (rowContainer.getChildCount() > 0) {
                int margin = (int) Math.round(ChartTable.baseValue / ChartMetrics.getScale(this)); // <------这里可以调行间距。
                int minGap = ChartUtils.dpToPx(MainActivity.this, 35f);
                if (px > minGap) {
                    params.setMargins(0, margin, 0, 0);
                } else {
                    // indexOf finds the entry's position in rows, so this reads the symbol height
                    // of the row just above it.
                    int size = (int) Math.round(rows.get(rows.indexOf(entry) - 1).speed / ChartMetrics.getScale(this));
                    if (size > minGap) {
                        params.setMargins(0, margin - (minGap - px) / 2, 0, 0);
                    } else {
                        params.setMargins(0, margin - (minGap - size) / 2 - (minGap - px) / 2, 0, 0);
                    }
                }
            }
            view.setLayoutParams(params);

            rowContainer.addView(view);

            LinearLayout container = view.findViewById(R.id.ll_container_row_template);

            TextView currentUnitText = view.findViewById(R.id.tv_current_unit_text);
            currentUnitText.setText(entry.current + "");
            TextView voltageUnitText = view.findViewById(R.id.tv_voltage_unit_text);
            voltageUnitText.setText(entry.voltage + "");

            if (visualType == 1) { //电压视图
                voltageUnitText.setVisibility(View.INVISIBLE);
            } else {
                voltageUnitText.setVisibility(View.VISIBLE);
            }

            List<Integer> dirIndexList = generateDirections(entry.level);
            rowDirections.add(dirIndexList);

            if (pattern != 2) {
                // entry was taken from rows, so == matches only the current row's own object.
                if (entry == rows.get(currentRow)) {
                    testDirections = selectTestIndices(dirIndexList); //表示当前行的每一列中哪几列需要测试，包含在dirIndexList对应的下标
                    targetDirections.clear();
                    // Example: directions [2,0,3,1] with tested columns [2,0] give targets [3,2].
                    for (int i = 0; i < testDirections.size(); i++) {
                        targetDirections.add(dirIndexList.get(testDirections.get(i)));
                    }
                    updateNeededCorrectNum();
                    Log.e("初始化", "需要测试的方向集合" + targetDirections.toString());
                }
            } else {
                if (entry == rows.get(currentRow)) {
                    selectMiddleColumn();
                }
            }
            Log.i(TAG, "tt_bt initView-> 列数=" + entry.level);
            addRowImages(entry, px, container, dirIndexList);
        }

        // Runs after the loop because it reads testDirections and rowDirections built above.
        initPointLocation();
    }

    /**
     * Returns level direction values for one row, using a rule that depends on visualType.
     */
    public final List<Integer> generateDirections(int level) {
        if (visualType == 1) {
            // 电压视图
            return generateRandomList(level, 8);
        } else if (visualType == 2) {
            // 随机视图
            return generateRandomList(level, 7);
        } else {
            // 虚拟视图（标Ｅ）
            // 规则：值必须是一个四的全排列的集合，然后剩余的随机
            List<Integer> res = new ArrayList<>();
            // Each full group of four is a permutation of 0..3 whose first value differs from the
            // previous group's last, and the remainder is the head of another such permutation. No
            // two neighbours are equal; for example level 6 could give [1,3,0,2,3,0].
            int four = level / 4;
            int remain = level % 4;
            for (int i = 0; i < four; ++i) {
                int last = -1;
                if (res.size() > 0) {
                    last = res.get(res.size() - 1);
                }
                res.addAll(shuffleFour(last));
            }
            if (remain > 0) {
                List<Integer> randomRemainder;
                if (res.size() > 0) {
                    int last = res.get(res.size() - 1);
                    randomRemainder = shuffleFour(last);
                } else {
                    // 特殊情况，level不足4
                    randomRemainder = shuffleFour(-1);
                }
                List<Integer> remainder = new ArrayList<>();
                for (int i = 0; i < remain; ++i) {
                    remainder.add(randomRemainder.get(i));
                }
                res.addAll(remainder);
            }
            return res;
        }
    }

    /**
     * Builds n values from 0..m-1 in which each differs from the one before and none appears more
     * than twice. Each position rebuilds the candidate list and picks one uniformly. If no
     * candidate remains, as past 2*m values, Random.nextInt(0) throws IllegalArgumentException.
     */
    public static List<Integer> generateRandomList(int n, int m) {
        // 创建一个 List 来存储生成的随机数
        List<Integer> randomList = new ArrayList<>();
        // 本次可选的候选值
        List<Integer> list = new ArrayList<>();

        // 使用 Random 类生成随机数
        Random random = new Random();

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                // The first position has no previous value or counts, so every value 0..m-1 is a
                // candidate.
                if (randomList.size() == 0) {
                    list.add(j);
                } else {
                    if (j == randomList.get(randomList.size() - 1)) {
                        continue;
                    } else {
                        // 统计j已经出现的次数，最多出现两次
                        int count = 0;
                        for (int k = 0; k < randomList.size(); k++) {
                            if (randomList.get(k) == j) {
                                count++;
                            }
                        }
                        if (count == 2) {
                            continue;
                        } else {
                            list.add(j);
                        }
                    }
                }
            }
            randomList.add(list.get(random.nextInt(list.size())));
            list.clear();
        }
        // 返回生成的随机数列表
        return randomList;
    }

    /**
     * Level 5 selects column 2; level 4 selects column 1, the left one of the two middle columns.
     */
    public final void selectMiddleColumn() {
        int level = rows.get(currentRow).level;
        int result = level / 2;
        if (level % 2 == 0) {
            currentColumn = --result;
        } else {
            currentColumn = result;
        }

    }

    /**
     * Returns a random order of 0..3. If the first value equals last, the first two are swapped,
     * so the result never starts with last; with -1 no swap happens.
     */
    public final List<Integer> shuffleFour(int last) {
        // Draws without replacement, so the result holds each of 0..3 once.
        List<Integer> original = new ArrayList<>();
        for (int x = 0; x < 4; ++x) {
            original.add(x);
        }
        Random random = new Random();
        List<Integer> res = new ArrayList<>();
        for (int x = 0; x < 4; ++x) {
            int t = random.nextInt(original.size());
            res.add(original.get(t));
            original.remove(t);
        }
        if (res.get(0) == last) {
            // 交换0,1
            int x = res.get(0);
            res.set(0, res.get(1));
            res.set(1, x);
        }
        Log.i("four", res.toString());
        return res;
    }

    /**
     * Returns one column index per column of the row. Voltage and random views, and E rows under
     * four columns, get a random order of all columns. Longer E rows get, for each group of four,
     * one column for each value in a shared random order of 0..3, chosen among all columns holding
     * that value.
     */
    public final List<Integer> selectTestIndices(List<Integer> dirIndexList) {
        Random random = new Random();
        List<Integer> needList = new ArrayList<>();
        // 随机选取当前方向集合里的某个位置
        // 电压视图和随机视图，随机
        if (visualType == 1 || visualType == 2) {
            return generateRandomIndices(dirIndexList.size());
        }
        // 不足4个气泡的虚拟视图，随机
        if (dirIndexList.size() < 4) {
            needList = generateRandomIndices(dirIndexList.size());
        } else {
            // 半随机：每四个里面必有一个
            List<Integer> randomSet = shuffleFour(-1);
            // 总长至少是四！
            // 例如总长为10，前8里面的所有四，后2个选全的四个里的其中两个。
            int total = dirIndexList.size();
            for (int i = 0; i < total; i += 4) {
                // remain matters only in the last, partial group; with total 6 the second group
                // takes columns for the first two values of randomSet.
                int remain = total % 4; //每组四个，余下的个数
                // 完整的一组取4个，最后不足四个的一组取余数个
                int repeat = i + 4 <= total ? 4 : remain;
                for (int j = 0; j < repeat; ++j) {
                    List<Integer> indexList = new ArrayList<>();
                    // 寻找指定值的全部位置
                    int target = randomSet.get(j);
                    for (int k = 0; k < dirIndexList.size(); ++k) {
                        // The search covers the whole row, not only the current group, so the same
                        // column can be picked more than once. It finds a match because each full
                        // group from generateDirections holds every value 0..3.
                        if (dirIndexList.get(k) == target) {
                            indexList.add(k);
                        }
                    }
                    Log.i("groupby  i=" + i, "indexList" + indexList.toString());
                    // 在重复位置中选取任一个
                    needList.add(indexList.get(random.nextInt(indexList.size()))); //needList表示当前行的每一列中哪几列需要测试
                    Log.i("groupby  i=" + i, "needList" + needList.toString());
                }
            }
        }
        Log.e("初始化", "需要测试的索引集合" + needList.toString());
        return needList;
    }

    /**
     * A random permutation of 0..size-1, for example [2,0,1] for size 3.
     */
    public final List<Integer> generateRandomIndices(int size) {
        Random random = new Random();
        List<Integer> needList = new ArrayList<>();
        List<Integer> remaining = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            remaining.add(i);
        }
        for (int i = 0; i < size; ++i) {
            int t = random.nextInt(remaining.size());
            needList.add(remaining.get(t));
            remaining.remove(t);
        }
        Log.e("初始化", "需要测试的索引集合" + needList.toString());
        return needList;
    }


    /**
     * initView returns in portrait and setNeedTestRow returns in landscape, so only one of them
     * acts on a given device.
     */
    public void onNextRow() {
        if (isSpecialDevice) {
            refreshPortView();
        } else {
            initView();
            setNeedTestRow();
        }
    }

    /**
     * Same as onNextRow; the direction of the move makes no difference to the rebuild.
     */
    public void onPreviousRow() {
        if (isSpecialDevice) {
            refreshPortView();
        } else {
            initView();
            setNeedTestRow();
        }
    }

    /**
     * Order matters: displayMetrics before setPadWidth, views and isPortrait before loadConfig,
     * and layout before initConnection, so the listeners have their text views. The receiver is
     * registered last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 检查出错标志被设置时直接结束
        if (SpUtils.getInstance().getBoolean("IS_CHECK_ERROR")) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // The array position matches the direction value that addRowImages looks up.
        imageResIds[0] = R.mipmap.d_q;
        imageResIds[1] = R.mipmap.d_w;
        imageResIds[2] = R.mipmap.d_e;
        imageResIds[3] = R.mipmap.d_r;
        imageResIds[4] = R.mipmap.d_a;
        imageResIds[5] = R.mipmap.d_s;
        imageResIds[6] = R.mipmap.d_d;
        setFullscreenFlags(this);
        hideSystemUi(this);

        displayMetrics = ChartUtils.getDisplayMetrics(this);

        setPadWidth();

        rowContainer = findViewById(R.id.ll_container);
        distanceText = findViewById(R.id.tv_assist_title);
        pointer = findViewById(R.id.iv_row_chart_pointer);
        networkText = findViewById(R.id.tv_network);
        networkText.setOnClickListener(v -> Toast.makeText(MainActivity.this, ChartUtils.getDeviceInfo(MainActivity.this), Toast.LENGTH_LONG).show());
        statusText = findViewById(R.id.tv_status);
        toggleButton = findViewById(R.id.tv_toggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pointer's tag toggles between "0" and "1" and selects one of two images. The
                // layout has to give the pointer a tag, since getTag() is dereferenced here.
                if (pointer.getTag().equals("0")) {
                    pointer.setImageResource(R.mipmap.an);
                    pointer.setTag("1");
                } else {
                    pointer.setImageResource(R.mipmap.ip);
                    pointer.setTag("0");
                }
            }
        });

        // Anything other than landscape, including an undefined orientation, counts as portrait.
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        String deviceinfo = displayMetrics.widthPixels + ":" + displayMetrics.heightPixels + ":" + Build.FINGERPRINT;

        // Exact match on one fixed width:height:fingerprint string; only that device gets the
        // windowed portrait layout.
        isSpecialDevice = deviceinfo.equals("1080:1920:Android/rk3288/rk3288:5.1.1/LMY49F/root06121457:userdebug/test-keys");

        loadConfig();

        if (isPortrait) {
            initPortView();

            ((TextView) findViewById(R.id.tv_change_network)).setTextSize(40);
            ((TextView) findViewById(R.id.tv_assist_title)).setTextSize(20);
            ((TextView) findViewById(R.id.tv_voltage_unit_text)).setTextSize(20);

        } else {
            initView();
        }

        // Default 1 means Bluetooth on the first run; 0 is Wi-Fi despite the key name.
        connectionMode = SpUtils.getInstance().prefs.getInt("IS_WIFI_MODE", 1);

        initConnection();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);

        if (isPortrait) {
            findViewById(R.id.tv_change_network).setOnClickListener(v -> {
                View sv = findViewById(R.id.scrollViewUp);
                sv.setVisibility(sv.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });

            // The flag is written before the dialog is shown, so the hint appears only on the
            // first portrait start.
            if (SpUtils.getInstance().prefs.getBoolean("IS_FIRST_RUN", true)) {
                SpUtils.getInstance().prefs.edit().putBoolean("IS_FIRST_RUN", false).apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("如果需要显示切换连接方式,请点击标题");
                builder.setPositiveButton("确定", null);
                AlertDialog alert = builder.create();
                alert.setCancelable(true);
                alert.show();
            }
            // Restores the panel visibility that onDestroy saved.
            if (SpUtils.getInstance().getBoolean("IS_NEED_SHOW_PORT_VIE")) {
                findViewById(R.id.scrollViewUp).setVisibility(View.VISIBLE);
            }
        }

        SeekBar seekBar = findViewById(R.id.sk_set_light);
        // Brightness defaults to 255; BrightnessListener handles later changes from the seek bar.
        int lightValue = SpUtils.getInstance().prefs.getInt("SET_LIGHT", 255);
        ChartUtils.setBrightness(this, lightValue);
        seekBar.setProgress(lightValue);
        seekBar.setOnSeekBarChangeListener(new BrightnessListener(this));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            connection.close();
        }
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) {
            // onCreate提前结束时广播未注册
        }
        if (isPortrait) {
            View sv = findViewById(R.id.scrollViewUp);
            // Saves whether the connection panel was open, read back in onCreate.
            SpUtils.getInstance().prefs.edit().putBoolean("IS_NEED_SHOW_PORT_VIE", sv.getVisibility() == View.VISIBLE).apply();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rows 0-4 with the first window, or rows 5 and up with the later window, reuse the built
     * views and only pick new tested columns. Otherwise the window is rebuilt; moving from row 4
     * to row 5 is an example.
     */
    public final void refreshPortView() {
        if (currentRow < 5 && hasFiveRows()) {
            setNeedTestRow();
        } else if (currentRow >= 5 && !hasFiveRows()) {
            setNeedTestRow();
        } else {
            initPortView();
        }
    }

    /**
     * Portrait only. It uses the same target mapping as initView, and initPortPoint runs after
     * testDirections is set because it reads it.
     */
    public final void setNeedTestRow() {
        if (!isPortrait) {
            return;
        }
        List<Integer> dirIndexList;
        if (isSpecialDevice && !hasFiveRows()) {
            // The later window starts at rows index 4, hence the offset.
            dirIndexList = rowDirections.get(currentRow - 5 + 1);
        } else {
            dirIndexList = rowDirections.get(currentRow);
        }
        testDirections = selectTestIndices(dirIndexList);
        targetDirections.clear(); // 当前测试行的评判依据
        for (int i = 0; i < testDirections.size(); ++i) {
            targetDirections.add(dirIndexList.get(testDirections.get(i)));
        }
        Log.i(TAG, "tt_bt setNeedTestRow-> ");
        initPortPoint();
        updateNeededCorrectNum();
    }

    /**
     * Looks up the display ratio by width:height:fingerprint, then by width:height:model, and
     * falls back to a fixed ratio for unknown devices.
     */
    public final void setPadWidth() {
        String device = displayMetrics.widthPixels + ":" + displayMetrics.heightPixels + ":" + Build.FINGERPRINT;
        Log.i(TAG, "setPadWidth :-> " + device);
        if (ChartTable.resolutionScales.get(device) != null) {
            ChartTable.defaultRatio = ChartTable.resolutionScales.get(device);
        } else {
            device = displayMetrics.widthPixels + ":" + displayMetrics.heightPixels + ":" + Build.MODEL;
            if (ChartTable.resolutionScales.get(device) != null) {
                ChartTable.defaultRatio = ChartTable.resolutionScales.get(device);
            } else {
                ChartTable.defaultRatio = 0.1789;//未知设备使用默认显示比例
            }
            Log.i(TAG, "setPadWidth2 :-> " + device + "  ->" + ChartTable.defaultRatio);
        }

    }

    public void viewChangeConnect(View view) {
        if (connection != null) {
            connection.close();
        }
        // 0 becomes 1 and every other value becomes 0.
        connectionMode = (connectionMode == 0) ? 1 : 0;

        initConnection();

        if (connectionMode == 0) {
            Toast.makeText(MainActivity.this, "切换为wifi模式", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.this, "切换为蓝牙模式", Toast.LENGTH_LONG).show();
        }

        SpUtils.getInstance().prefs.edit().putInt("IS_WIFI_MODE", connectionMode).apply();
    }

    /**
     * View 0 uses one image rotated 90° per value, view 1 the voltage image rotated 45° per value,
     * and view 2 the indexed image unrotated. A value of 3 gives 270° or 135°, and any other
     * visualType leaves the image empty.
     */
    public final void addRowImages(ChartRow rowEntry, int heightPx, LinearLayout container, List<Integer> directionIndex) {
        // Cells have zero width and weight 1, so they share the row width evenly. Each image is a
        // heightPx square.
        for (int column = 0; column < rowEntry.level; ++column) {
            RelativeLayout layout = new RelativeLayout(MainActivity.this);
            ImageView imgView = new ImageView(MainActivity.this);
            if (visualType == 0) {
                imgView.setImageResource(R.mipmap.e);
            } else if (visualType == 1) {
                imgView.setImageResource(R.drawable.voltage_e);
            } else if (visualType == 2) {
                imgView.setImageResource(imageResIds[directionIndex.get(column)]);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(heightPx, heightPx);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            imgView.setLayoutParams(lp);
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (visualType == 0) {
                imgView.setRotation(directionIndex.get(column) * 90);
            } else if (visualType == 1) {
                imgView.setRotation(directionIndex.get(column) * 45);
            }
            layout.addView(imgView);
            layout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            container.addView(layout);
        }
    }

    /**
     * Sends 0x03 followed by the bytes ChartUtils.intToBytes gives for the row index.
     */
    public final void sendResult(int res) {
        byte info[] = {0x03};//手机通知
        byte row[] = ChartUtils.intToBytes(res);
        sendPacket(new Packet(ChartUtils.concat(info, row)));
        Log.v("socket", "send 0x03 通知手机端结果 : " + ChartUtils.toHexString(ChartUtils.concat(info, row)));
    }

    /**
     * Sends 0x02 with the row index, which the phone uses as its selected row.
     */
    public final void sendCurrentRow(int res) {
        byte info[] = {0x02}; //手机控制
        byte row[] = ChartUtils.intToBytes(res);
        sendPacket(new Packet(ChartUtils.concat(info, row)));
        Log.v("socket", "send 0x02 控制手机端的当前选中行数 : " + ChartUtils.toHexString(ChartUtils.concat(info, row)));
    }

    public void setFullscreenFlags(Activity activity) {
        // 隐藏状态栏
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(params);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * An error on this row reports the row below with this row's correct count, or row 0 with 0;
     * answers [T,F,T] on row 5 report row 4 and 2. A clean row after a failed one reports this row
     * with the earlier count. The count is cut to one byte.
     */
    public final void sendAnswerResult(int row) {
        int correctNum = 0;
        if (answers.contains(false)) {
            for (Boolean b : answers) {
                if (b) correctNum++;
            }
            if (row == 0) {
                correctNum = 0;//第一行有错时不回传答对数
            } else {
                row--;//回传上一行
            }
        } else if (previousAnswers != null && previousAnswers.contains(false)) {
            for (Boolean b : previousAnswers) {
                if (b) correctNum++;
            }
        }
        byte[] info = {0x09}; // 检测结束，要求手机端显示结果
        byte[] cur = ChartUtils.intToBytes(row); //结果行
        byte[] corNum = {(byte) correctNum};//答对数量
        sendPacket(new Packet(ChartUtils.concat(ChartUtils.concat(info, cur), corNum)));
        Log.v("socket", "send 0x03 通知手机端结果 : " + ChartUtils.toHexString(ChartUtils.concat(info, cur)));
    }

    /**
     * Pattern 0: 1 below row 10, else 4; after an error, rows 0-2 need 1, rows 3-6 need 2, rows
     * 7-9 need 3 and later rows need 4. Pattern 1: 1 below row 10, else 2; after an error, 1 below
     * row 3 else 2, or 1 once goBack cleared canAdvance. Pattern 2 keeps the old value.
     */
    public final void updateNeededCorrectNum() {
        if (pattern == 0) {
            if (noErrorSoFar) {
                if (currentRow < 10) {
                    neededCorrectNum = 1;
                } else {
                    neededCorrectNum = 4;
                }
            } else {
                if (currentRow == 0) {
                    neededCorrectNum = 1;
                } else if (currentRow > 0 && currentRow < 3) {
                    neededCorrectNum = 1;
                } else if (currentRow > 2 && currentRow < 7) {
                    // 规则，3，4，5，6行，有两个正确即可
                    neededCorrectNum = 2;
                } else if (currentRow > 6 && currentRow < 10) {
                    neededCorrectNum = 3;
                } else if (currentRow > 9) {
                    neededCorrectNum = 4;
                }
            }
        } else if (pattern == 1) {
            if (noErrorSoFar) {
                if (currentRow < 10) {
                    neededCorrectNum = 1;
                } else {
                    neededCorrectNum = 2;
                }
            } else {
                // 但若曾经出现过错，则根据canAdvance分两种情况
                if (canAdvance) {
                    if (currentRow < 3) {
                        neededCorrectNum = 1;
                    } else {
                        neededCorrectNum = 2;
                    }
                } else {
                    neededCorrectNum = 1;
                }
            }
        }
        Log.e("execute", "needCorrectNum：" + neededCorrectNum + "currentCorrectNum：" + 0);
    }

    /**
     * canAdvance latches false once currentRow reaches endRow, or after goBack; after that every
     * call reports sendResult. For example, with endRow 13 row 12 advances to 13, and passing row
     * 13 sends its result.
     */
    public final void advanceRow() {
        if (canAdvance) {
            if (currentRow < endRow) {
                canAdvance = true;
            } else {
                canAdvance = false;
            }
        }
        if (canAdvance) {
            // At the last row of the chart the result is sent instead of advancing.
            if (currentRow < rows.size() - 1) {
                currentRow++;
                currentColumn = 0;
                answers.clear();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSpecialDevice) {
                            refreshPortView();
                        } else {
                            initView();
                            setNeedTestRow();
                        }
                    }
                });
                sendCurrentRow(currentRow);
            } else {
                Log.e("execute", "检测结果为：" + rows.get(currentRow).voltage);
                sendResult(currentRow);
            }

        } else {
            Log.e("execute", "检测结果为：" + rows.get(currentRow).voltage);
            sendResult(currentRow);
        }

    }

    /**
     * Steps back one row and stops later advancing. On row 0 it stays there and counts the
     * attempt, leaving canAdvance unchanged.
     */
    public final void goBack() {
        // 连续退回，直到第一行后通知手机端
        if (currentRow > 0) {
            currentRow--;
            currentColumn = 0;
            answers.clear();
            // 退回了上一行，之后不再前进。
            canAdvance = false;
        } else {
            currentRow = 0;
            currentColumn = 0;
            answers.clear();
            backCount++;
            // The second and every later back step on row 0 sends 0x06.
            if (backCount > 1) {
                byte info[] = {0x06};
                sendPacket(new Packet(info));
                Log.v("socket", "send 0x06 手机端显示其他选项弹窗 : " + ChartUtils.toHexString(info));
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSpecialDevice) {
                    refreshPortView();
                } else {
                    initView();
                    setNeedTestRow();
                }
            }
        });
        // The phone is told the new row even when the row stayed at 0.
        sendCurrentRow(currentRow);
    }

    // 隐藏系统UI
    public void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Packets are dropped while no connection exists, as during onCreate before initConnection.
     */
    public final void sendPacket(Packet packet) {
        if (connection != null) {
            connection.send(packet);
        }
    }

    /**
     * The packet is 0x08, the column byte, then one byte per direction; column 2 with [1,3,0]
     * gives {0x08, 2, 1, 3, 0}. The parameters shadow the fields of the same names.
     */
    public final void sendPattern(int currentColumn, final List<Integer> rowDirections) {
        byte info[] = new byte[rowDirections.size() + 2];
        info[0] = 0x08;
        info[1] = (byte) currentColumn;
        for (int i = 0; i < rowDirections.size(); i++) {
            info[i + 2] = (byte) (int) rowDirections.get(i);
        }
        Packet packet = new Packet(info);
        if (connection != null) {
            connection.send(packet);
        }
    }
}
