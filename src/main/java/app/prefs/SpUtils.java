/*
 * Keeps SpUtils wrappers over SharedPreferences in a static map, created on first use. getInstance
 * only ever uses the key "spUtils", which serves as both the map key and the preferences file
 * name. APP.context must be set before the first call.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import com.elsania.visualchart.APP;

@SuppressLint("ApplySharedPref")
public final class SpUtils {
    public static ArrayMap<String, SpUtils> instances = new ArrayMap<>();
    public SharedPreferences prefs;

    public SpUtils(String fileName) {
        prefs = APP.context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance() {
        String key = "spUtils";
        SpUtils instance = instances.get(key);
        if (instance == null) {
            instance = new SpUtils(key);
            instances.put(key, instance);
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return prefs.getBoolean(key, false);
    }

}
