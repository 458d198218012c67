package app.chart;

import com.elsania.visualchart.MainActivity;

/**
 * Lets initPointLocation for one activity be passed wherever a Runnable is expected.
 */
public class ActivityUpdater implements Runnable {

    public final MainActivity activity;

    public ActivityUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.initPointLocation();
    }
}
