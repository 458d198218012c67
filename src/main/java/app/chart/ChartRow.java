/*
 * Plain mutable record of one chart table row: voltage, current, level, gear limit, speed and
 * count, set by the constructor in that order.
 */
package app.chart;

public class ChartRow {

    public double voltage;//电压
    public double current;//电流
    public int level;//档位
    public int gearLimit;
    public double speed;//速度
    public int count;

    public ChartRow(double voltage, double current, int level, int gearLimit, double speed, int count) {
        this.voltage = voltage;
        this.current = current;
        this.level = level;
        this.gearLimit = gearLimit;
        this.speed = speed;
        this.count = count;
    }
}
