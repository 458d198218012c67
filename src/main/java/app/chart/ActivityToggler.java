/*
 * Runnable that builds one activity's layout: the port view on a special device, otherwise the
 * regular view followed by setNeedTestRow.
 */
package app.chart;

import com.elsania.visualchart.MainActivity;

public class ActivityToggler implements Runnable {

    public final MainActivity activity;

    public ActivityToggler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isSpecialDevice) {
            activity.initPortView();
        } else {
            activity.initView();
            activity.setNeedTestRow();
        }
    }
}
