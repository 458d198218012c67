/*
 * Holds static lookup data for the chart: a default ratio, a base value, per-display scale
 * factors, and two 16-row tables. The row tables link voltage, current, level, gear limit, speed
 * and count. Both row tables use the same voltage and current steps.
 */
package app.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartTable {

    //固定的蓝牙地址, 未被使用
    static {
        new ArrayList<String>() {{
            add("02:00:00:00:00:01");
            add("02:00:00:00:00:02");
        }};
    }


    /**
     * Equals the factor stored under two of the resolutionScales keys.
     */
    public static double defaultRatio = 0.1789;//换算比率

    /**
     * Evaluates to 24.
     */
    public static double baseValue = 6 * 4;

    /**
     * Keys join two numbers and a device string with colons, each mapping to its own factor; like
     * the lists, this map is an anonymous subclass filled by an instance initializer and stays
     * public and mutable.
     */
    public static Map<String, Double> resolutionScales = new HashMap<String, Double>() {{
        put("1280:800:A10H(M3T3)", 0.1703);
        put("1920:1080:rk3368", 0.1531);
        put("1920:1080:Android/rd398s1a/rk3288:6.0.1/MXC89K/alpha12031833:userdebug/test-keys", 0.24825);
        put("1920:1080:Android/rd398e1a/rk3288:7.1.2/NHG47K/bravo01211515:userdebug/test-keys", 0.1789);
        put("1920:1080:Android/rd398e1a/rk3288:7.1.2/NHG47K/bravo01081754:userdebug/test-keys", 0.1789);
        put("1080:1920:Android/rk3288/rk3288:5.1.1/LMY49F/root06121457:userdebug/test-keys", 0.24825);
        put("1920:1080:Android/rk3288/rk3288:7.1.2/NHG47K/charlie10261505:eng/test-keys", 0.2445);
        put("1280:800:Android/rk3288/rk3288:7.1.2/NHG47K/charlie10261505:eng/test-keys", 0.1682);
        put("540:1920:rk3288", 246.0);
    }};//不同分辨率系数不一样

    /**
     * Voltage rises from 4 to 5.3 and current from 0.1 to 2, level climbs from 2 to 8 and
     * gearLimit from 1 to 3, while speed and count fall, from 72.72 and 158 in the first row to
     * 3.64 and 8 in the last.
     */
    public static List<ChartRow> primaryRows = new ArrayList<ChartRow>() {{

        add(new ChartRow(4, 0.1, 2, 1, 72.72, 158));
        add(new ChartRow(4.1, 0.12, 2, 1, 57.76, 126));

        add(new ChartRow(4.2, 0.15, 2, 1, 45.88, 99));
        add(new ChartRow(4.3, 0.2, 3, 1, 36.45, 80));

        add(new ChartRow(4.4, 0.25, 3, 1, 28.95, 63));
        add(new ChartRow(4.5, 0.3, 4, 3, 23.0, 50));

        add(new ChartRow(4.6, 0.4, 4, 3, 18.27, 40));
        add(new ChartRow(4.7, 0.5, 5, 3, 14.51, 32));

        add(new ChartRow(4.8, 0.6, 6, 3, 11.53, 26));
        add(new ChartRow(4.85, 0.7, 6, 3, 10.27, 23));

        add(new ChartRow(4.9, 0.8, 7, 3, 9.16, 20));
        add(new ChartRow(4.95, 0.9, 7, 3, 8.16, 18));

        add(new ChartRow(5, 1.0, 8, 3, 7.27, 16));
        add(new ChartRow(5.1, 1.2, 8, 3, 5.78, 12));

        add(new ChartRow(5.2, 1.5, 8, 3, 4.59, 10));
        add(new ChartRow(5.3, 2, 8, 3, 3.64, 8));
    }};

    /**
     * Each speed is half the primaryRows speed at the same step, e.g. 72.72 becomes 36.36;
     * gearLimit is 2 instead of 1 at 4.3 and 4.4, and counts are mostly about half.
     */
    public static List<ChartRow> secondaryRows = new ArrayList<ChartRow>() {{

        add(new ChartRow(4, 0.1, 2, 1, 36.36, 79));
        add(new ChartRow(4.1, 0.12, 2, 1, 28.88, 63));

        add(new ChartRow(4.2, 0.15, 2, 1, 22.94, 49));
        add(new ChartRow(4.3, 0.2, 3, 2, 18.225, 40));

        add(new ChartRow(4.4, 0.25, 3, 2, 14.475, 32));
        add(new ChartRow(4.5, 0.3, 4, 3, 11.5, 25));

        add(new ChartRow(4.6, 0.4, 4, 3, 9.135, 20));
        add(new ChartRow(4.7, 0.5, 5, 3, 7.255, 16));

        add(new ChartRow(4.8, 0.6, 6, 3, 5.765, 13));
        add(new ChartRow(4.85, 0.7, 6, 3, 5.135, 23));


        add(new ChartRow(4.9, 0.8, 7, 3, 4.58, 10));
        add(new ChartRow(4.95, 0.9, 7, 3, 4.08, 18));

        add(new ChartRow(5, 1.0, 8, 3, 3.635, 8));
        add(new ChartRow(5.1, 1.2, 8, 3, 2.89, 6));

        add(new ChartRow(5.2, 1.5, 8, 3, 2.295, 5));
        add(new ChartRow(5.3, 2, 8, 3, 1.82, 4));
    }};

}
