/*
 * Reads and writes string values in one private preferences file. It also keeps the received
 * notification ids as a JSON array string under a single key.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.PlotlineUtils;

/**
 * String values kept across launches in one private preferences file.
 */
public class PlotlineStorage {
    public static SharedPreferences getPreferences(Context context) {
        // Going through the application context gives every caller the same file and keeps no
        // activity alive.
        return context.getApplicationContext().getSharedPreferences("plotline_storage", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but reads see the new value right away.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static List<String> getReceivedNotificationIds(Context context) {
        try {
            // Before anything has been written, the default "[]" yields an empty list. A value
            // that is not valid JSON also yields an empty list.
            return PlotlineUtils.toStringList(new JSONArray(getString(context, "receivedNotificationIds", "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static void addReceivedNotificationId(Context context, String id) {
        List<String> ids = getReceivedNotificationIds(context);
        // No duplicate check: adding "a" twice stores ["a","a"].
        ids.add(id);
        putString(context, "receivedNotificationIds", new JSONArray(ids).toString());
    }
}
