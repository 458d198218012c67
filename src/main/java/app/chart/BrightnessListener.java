/*
 * Seek bar listener that applies the bar value through ChartUtils.setBrightness while the bar
 * moves, and when the drag ends saves it under SET_LIGHT and applies it once more.
 */
package app.chart;

import android.util.Log;
import android.widget.SeekBar;

import com.elsania.visualchart.MainActivity;
import app.prefs.SpUtils;

public class BrightnessListener implements SeekBar.OnSeekBarChangeListener {

    public final MainActivity activity;

    public BrightnessListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores fromUser, so programmatic changes to the bar apply too; the bar's own progress
        // equals the progress argument.
        ChartUtils.setBrightness(activity, seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.i(MainActivity.TAG, "onStopTrackingTouch :-> " + seekBar.getProgress());
        // The value is stored only on release, not on each move, and apply() writes it in the
        // background.
        SpUtils.getInstance().prefs.edit().putInt("SET_LIGHT", seekBar.getProgress()).apply();
        ChartUtils.setBrightness(activity, seekBar.getProgress());
    }
}
