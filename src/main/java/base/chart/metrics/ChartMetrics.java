package base.chart.metrics;

import android.content.Context;

import app.chart.ChartTable;

/**
 * The chart's current settings: the visual type the phone configured and the pixel scale.
 */
public final class ChartMetrics {

    public static int getVisualType(Context context) {
        return context.getSharedPreferences("config_info", Context.MODE_PRIVATE).getInt("visualType", 0);
    }

    public static double getScale(Context context) {
        return ChartTable.defaultRatio;
    }
}
